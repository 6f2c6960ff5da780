/*
 * Analyses one abstract class in which each method carries one implementation smell, with a few
 * near misses beside them, and checks the rows of ImplementationSmells.csv. The expected set pairs
 * the method-name column with the smell-name column, and the row count makes sure that no rule
 * fires twice and that none fires on the near misses.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImplementationSmellsTest {

    @Test
    void eachRuleFiresOnItsMethodAndNotInsideItsThreshold(@TempDir Path tmp) throws Exception {
        // eightBranches has one if fewer than complex, and the thirty-character local sits beside
        // a longer parameter name. The text block is cut and spliced to give one method body of
        // 100 blank lines and one string literal of 120 x's on a single line.
        Path out = Projects.analyze(tmp, """
                package impl;
                public abstract class Shape {
                    public Shape() { area(); }
                    abstract int area();
                    boolean conditional(boolean a, boolean b, boolean c, boolean d) {
                        if (a && b && c || d) return a;
                        if (a && b || c) return b;
                        return c;
                    }
                    int complex(int a) {
                        if (a > 0) a--; if (a > 0) a--; if (a > 0) a--; if (a > 0) a--;
                        if (a > 0) a--; if (a > 0) a--; if (a > 0) a--; if (a > 0) a--;
                        return a;
                    }
                    int eightBranches(int a) {
                        if (a > 0) a--; if (a > 0) a--; if (a > 0) a--; if (a > 0) a--;
                        if (a > 0) a--; if (a > 0) a--; if (a > 0) a--;
                        return a;
                    }
                    void emptyCatch() { try { area(); } catch (RuntimeException e) { } }
                    void identifier(int aParameterNameLongerThanThirtyChars) { int exactlyThirtyCharactersLongNam = 0; }
                    void longMethod() {""" + "\n".repeat(100) + """
                    }
                    void params(int a, int b, int c, int d, int e) { }
                    String statement() { return \"""" + "x".repeat(120) + """
                ";
                    }
                    double magic() { return 42 + 0 + 1 + 0.0 + 1L + 0x1 + 1.0f; }
                    void missingDefault(int a) { switch (a) { case 0: break; } switch (a) { default: break; } }
                }
                """);

        // The constructor is reported with the type name Shape in the method column. conditional
        // and missingDefault each hold a second condition or switch, yet each method appears here
        // only once.
        assertEquals(Set.of("Shape:Abstract Function Call From Constructor", "conditional:Complex Conditional", "complex:Complex Method",
                "emptyCatch:Empty catch clause", "identifier:Long Identifier", "longMethod:Long Method", "params:Long Parameter List",
                "statement:Long Statement", "magic:Magic Number", "missingDefault:Missing default"),
                Projects.columns(out, "ImplementationSmells.csv", 3, 4));
        // Ten rows match the ten set entries, so each pair has exactly one row. eightBranches
        // yields none, and identifier, conditional, missingDefault and magic each report only one
        // of their candidates.
        assertEquals(10, Projects.rows(out, "ImplementationSmells.csv").size());
        List<String> log = Files.readAllLines(out.resolve("ImplementationSmells.csv"));
        // The last column is the explanation, and it names the literal that was found.
        assertTrue(log.contains("proj,impl,Shape,magic,Magic Number,The tool detected the smell in this method because it uses the number 42."));
    }
}
