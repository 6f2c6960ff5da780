/*
 * Writes analysis results as CSV files in one output folder. initialize empties each known file
 * down to its header line, and callers then append rows. Every write opens and closes the file
 * again, and rows are written exactly as given, so callers supply the commas and line ends. Write
 * errors surface as UncheckedIOException.
 */
package Velnotor.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class CSVUtils {

    /**
     * Each entry pairs a file name with the header written to it, so adding an output file means
     * adding an entry here.
     */
    private static final String[][] HEADERS = {
            {"TypeMetrics.csv", "Project Name,Package Name,Type Name,NOF,NOPF,NOM,NOPM,LOC,WMC,NC,DIT,LCOM,FANIN,FANOUT,File path,Line no"},
            {"MethodMetrics.csv", "Project Name,Package Name,Type Name,Method Name,LOC,CC,PC,Line no"},
            {"DesignSmells.csv", "Project Name,Package Name,Type Name,Design Smell,Cause of the Smell"},
            {"ImplementationSmells.csv", "Project Name,Package Name,Type Name,Method Name,Implementation Smell,Cause of the Smell"},
            {"ArchitectureSmells.csv", "Project Name,Package Name,Architecture Smell,Cause of the Smell"},
            {"TestabilitySmells.csv", "Project Name,Package Name,Type Name,Testability Smell,Cause of the Smell,File path"},
            {"TestSmells.csv", "Project Name,Package Name,Type Name,Method Name,Test Smell,Cause of the Smell,File path"}};

    /**
     * Creates the output folder and writes every CSV file anew with its header line.
     */
    public static void initialize(String outputFolder) {
        // mkdirs also creates missing parents and returns false for a folder that already exists,
        // so a second run does not fail here.
        new File(outputFolder).mkdirs();
        for (String[] header : HEADERS)
            write(outputFolder + File.separator + header[0], header[1] + "\n", false);
    }

    /**
     * Appends the row as it is; rows end with a line break.
     */
    public static void addToCSVFile(String path, String row) {
        write(path, row, true);
    }

    /**
     * Opens the file once per element, and each row's text comes from toString, so the element
     * classes decide the row format.
     */
    public static void addAllToCSVFile(String path, List<?> smells) {
        for (Object smell : smells)
            addToCSVFile(path, smell.toString());
    }

    private static void write(String path, String text, boolean append) {
        try (FileWriter writer = new FileWriter(path, append)) {
            writer.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
