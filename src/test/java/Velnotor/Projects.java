/*
 * Test helper that lays out Java sources as a project folder, runs the analyzer on it and reads
 * the CSV rows back. analyze calls write and then Velnotor.run, while rows and columns read the
 * files that run leaves in the output folder.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes small source trees and reads what the start writes for them.
 */
class Projects {

    /**
     * Each source must contain "class X" or "interface X", because the first such match names the
     * file. For "package a.b;" with class C the file is root/src/a/b/C.java, and without a package
     * it goes straight under src. Two sources with the same package and type name overwrite each
     * other.
     */
    static Path write(Path root, String... sources) throws IOException {
        for (String source : sources) {
            Matcher pkg = Pattern.compile("package ([\\w.]+);").matcher(source);
            Matcher type = Pattern.compile("(class|interface) (\\w+)").matcher(source);
            type.find();
            Path file = root.resolve("src").resolve(pkg.find() ? pkg.group(1).replace('.', '/') : "").resolve(type.group(2) + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source);
        }
        return root;
    }

    /** Analyses the sources in the folder proj and returns the output folder. */
    static Path analyze(Path tmp, String... sources) throws IOException {
        Path out = tmp.resolve("out");
        // The project folder is named proj, and that name becomes the first column of every output
        // row. The run must return 0.
        assertEquals(0, Velnotor.run(new String[] {"-i", write(tmp.resolve("proj"), sources).toString(), "-o", out.toString()}));
        return out;
    }

    static List<String> rows(Path out, String csvFile) throws IOException {
        List<String> lines = Files.readAllLines(out.resolve(csvFile));
        // Drops the header line.
        return lines.subList(1, lines.size());
    }

    /** The given columns of each row, joined by ":". */
    static Set<String> columns(Path out, String csvFile, int... columns) throws IOException {
        Set<String> values = new LinkedHashSet<>();
        for (String row : rows(out, csvFile)) {
            // Cells are split at every comma, so a text cell that holds commas shifts the later
            // columns. The set also merges equal rows, so callers use rows() when a count matters.
            String[] cells = row.split(",");
            StringBuilder value = new StringBuilder();
            for (int column : columns)
                value.append(value.isEmpty() ? "" : ":").append(cells[column]);
            values.add(value.toString());
        }
        return values;
    }
}
