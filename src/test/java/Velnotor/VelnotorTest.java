/*
 * End-to-end checks of the command-line entry point on a project with two packages. They cover the
 * default CSV output, the XML output with the debug log, and exit code 1 for bad option sets.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelnotorTest {

    /**
     * Item sits in shop and Cart in shop.cart. Cart creates an Item and multiplies its price by
     * 42, which gives a dependency across packages, a magic number and a hard-wired dependency.
     */
    private static final String[] SOURCES = {
            "package shop;\npublic class Item {\n    private int price;\n    public int getPrice() {\n        return price;\n    }\n}\n",
            "package shop.cart;\nimport shop.Item;\npublic class Cart {\n    private Item item = new Item();\n    public int total() {\n        return item.getPrice() * 42;\n    }\n}\n"};

    @Test
    void writesTheCsvFilesOfOneFolder(@TempDir Path tmp) throws Exception {
        Path out = Projects.analyze(tmp, SOURCES);

        // Without -x the run writes seven CSV files, and without -d it writes no debug.log.
        assertEquals(7, Files.list(out).filter(file -> file.toString().endsWith(".csv")).count());
        assertEquals("Project Name,Package Name,Type Name,Method Name,LOC,CC,PC,Line no",
                Files.readAllLines(out.resolve("MethodMetrics.csv")).getFirst());
        String itemFile = tmp.resolve("proj/src/shop/Item.java").toAbsolutePath().toString();
        assertTrue(Projects.rows(out, "TypeMetrics.csv").contains("proj,shop,Item,1,0,1,1,6,1,0,0,0.0,1,0," + itemFile + ",2"));
        assertEquals(List.of("proj,shop,Item,getPrice,3,1,0,4", "proj,shop.cart,Cart,total,3,1,0,5"), Projects.rows(out, "MethodMetrics.csv"));
        assertTrue(Projects.columns(out, "ImplementationSmells.csv", 3, 4).contains("total:Magic Number"));
        assertTrue(Projects.columns(out, "TestabilitySmells.csv", 2, 3).contains("Cart:Hard-wired Dependency"));
        assertFalse(Files.exists(out.resolve("debug.log")));
    }

    @Test
    void writesOneXmlFileWithTheSameFigures(@TempDir Path tmp) throws Exception {
        Path project = Projects.write(tmp.resolve("proj"), SOURCES);
        Path out = tmp.resolve("out");

        // -x replaces the CSV files with one proj.xml named after the project folder, and -d adds
        // debug.log.
        assertEquals(0, Velnotor.run(new String[] {"-i", project.toString(), "-o", out.toString(), "-x", "-d"}));

        String xml = Files.readString(out.resolve("proj.xml"));
        assertTrue(xml.contains("<ComponentMetric DependentComponents=\"shop\" LOC=\"6\" Name=\"shop.cart\""));
        // The attributes carry the same values as Item's CSV row, with LCOM printed to two
        // decimals.
        assertTrue(xml.contains("DIT=\"0\" FANIN=\"1\" FANOUT=\"0\" LCOM=\"0.00\" LOC=\"6\" NC=\"0\" NOF=\"1\" NOM=\"1\" NOP=\"0\" NOPF=\"0\" NOPM=\"1\" Name=\"Item\" WMC=\"1\""));
        assertTrue(xml.contains("<Name>Magic Number</Name>"));
        assertTrue(xml.contains("<ImplSmellCount>1</ImplSmellCount>"));
        assertFalse(Files.exists(out.resolve("TypeMetrics.csv")));
        assertTrue(Files.readString(out.resolve("debug.log")).contains("Package: shop.cart"));
    }

    @Test
    void printsTheUsageWhenAnOptionIsMissingOrWrong(@TempDir Path tmp) {
        // run returns 1 when -o or -i is missing, when an unknown option follows valid ones, and
        // for -ci with -r and -o.
        assertEquals(1, Velnotor.run(new String[] {"-i", tmp.toString()}));
        assertEquals(1, Velnotor.run(new String[] {"-o", tmp.toString()}));
        assertEquals(1, Velnotor.run(new String[] {"-i", tmp.toString(), "-o", tmp.toString(), "--unknown"}));
        assertEquals(1, Velnotor.run(new String[] {"-ci", "-r", "norepository", "-o", tmp.toString()}));
    }
}
