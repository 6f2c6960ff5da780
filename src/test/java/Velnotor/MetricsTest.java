/*
 * Builds five types in one package, with inheritance, an interface and uses across types, then
 * checks TypeMetrics.csv and MethodMetrics.csv against hand counts. Type columns 2 to 13 hold the
 * name followed by NOF, NOPF, NOM, NOPM, LOC, WMC, NC, DIT, LCOM, FANIN and FANOUT, the same order
 * as the XML attributes that VelnotorTest checks for Item.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsTest {

    @Test
    void typeAndMethodMetricsFollowTheirRules(@TempDir Path tmp) throws Exception {
        Path out = Projects.analyze(tmp,
                """
                package m;
                public class Shape {
                    public int a, c;
                    private int b;
                    public Shape() { a = 1; }
                    public int area(int x, java.util.List<Integer> list) {
                        if (x > 0 && x < 5 || x == 7) x++;
                        for (int i = 0; i < x; i++) x--;
                        for (int v : list) x += v;
                        while (x > 100) x--;
                        do { x++; } while (x < 0);
                        switch (x) { case 1: x = 2; break; default: x = 3; }
                        try { x = x / 2; } catch (RuntimeException e) { x = 0; }
                        return x > 0 ? this.a : -x;
                    }
                    private int other() { return b; }
                }
                """,
                "package m;\nclass Circle extends Shape { }\n",
                "package m;\nclass Dot extends Circle { int size() { return new User().use(); } }\n",
                "package m;\ninterface Api { int LIMIT = 1; void apply(); }\n", "package m;\nclass User { Shape s; int use() { return s.area(1, null); } }\n");

        Set<String> types = Projects.columns(out, "TypeMetrics.csv", 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        // Shape: 3 fields, 2 public; 3 methods, 2 public; LOC 16; WMC 11+1+1; one subtype; groups
        // {Shape, area} and {other}; only User references it, the subtype does not.
        assertTrue(types.contains("Shape:3:2:3:2:16:13:1:0:0.67:1:0"), types.toString());
        // Dot sits two levels below Shape, so DIT is 2, and its call into User gives FANOUT 1.
        // Shape's NC of 1 counts Circle but not Dot.
        assertTrue(types.contains("Dot:0:0:1:0:1:1:0:2:0.0:0:1"), types.toString());
        // The interface constant LIMIT counts as a public field, and apply counts as a public
        // method.
        assertTrue(types.contains("Api:1:1:1:1:1:1:0:0:0.0:0:0"), types.toString());
        // User's FANIN of 1 comes from Dot, and its FANOUT of 1 comes from its use of Shape.
        assertTrue(types.contains("User:1:0:1:0:1:1:0:0:0.0:1:1"), types.toString());
        // Columns 3, 5 and 6 are method name, CC and PC. The constructor appears as Shape, the
        // bodiless apply still gets CC 1, and Circle, which declares no methods, has no row.
        assertEquals(Set.of("Shape:1:0", "apply:1:0", "area:11:2", "other:1:0", "size:1:0", "use:1:0"),
                Projects.columns(out, "MethodMetrics.csv", 3, 5, 6));
        assertTrue(Projects.rows(out, "MethodMetrics.csv").contains("proj,m,Shape,area,10,11,2,6"));
    }
}
