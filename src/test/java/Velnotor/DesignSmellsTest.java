package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignSmellsTest {

    private static List<String> sources() {
        List<String> sources = new ArrayList<>(List.of(
                "package d;\npublic class Imperative { public void only() {" + "\n".repeat(100) + "} }",
                "package d;\nclass Facets { int a, b, c, d, e, f, g; int ma() { return a; } int mb() { return b; } int mc() { return c; }"
                        + " int md() { return d; } int me() { return e; } int mf() { return f; } int mg() { return g; } }",
                "package d;\nclass Unnecessary { int x; }",
                "package d;\nclass Broken { int a, b, c, d, e; }",
                "package d;\nclass Dup { }",
                "package e;\nclass Dup { Target t; }",
                "package d;\npublic class Target { public int open; int a() { return 0; } int b() { return 0; } int c() { return 0; } }",
                "package d;\nclass Envy { int env(Target t) { return t.a() + t.b() + t.c(); } int two(Target t) { return t.a() + t.b(); } }",
                "package d;\nclass Checks { boolean same(Object o) { return o instanceof Circle || o instanceof Square; }"
                        + " boolean other(Object o) { return o instanceof Target || o instanceof Envy; } }",
                "package d;\nclass CycA { CycB b; }",
                "package d;\nclass CycB { CycA a; }",
                "package d;\ninterface I { }",
                "package d;\ninterface J extends I { }",
                "package d;\nclass Paths implements I, J { }",
                "package d;\nclass Base { Circle c; void draw() { System.out.println(); } }",
                "package d;\nclass Circle extends Base { void draw() { } int size() { return 2; } }",
                "package d;\nclass Square extends Base { void draw() { throw new IllegalStateException(); } int size() { return 2; } }",
                "package d;\nclass Stranger extends Base { void other() { } }",
                "package d;\nclass Caller extends Base { void other() { draw(); } }",
                "package d;\nclass D0 { }",
                "package d;\nclass SomeTest { @Test void t() { } }"));
        StringBuilder hub = new StringBuilder("package d;\nclass Hub {");
        StringBuilder many = new StringBuilder("package d;\nclass Many {");
        for (int i = 1; i <= 31; i++) {
            many.append(" public void m").append(i).append("() { }");
            if (i <= 21) {
                sources.add("package d;\nclass R" + i + " extends Wide { Hub h; }");
                hub.append(" R").append(i).append(" r").append(i).append(";");
            }
            if (i <= 7)
                sources.add("package d;\nclass D" + i + " extends D" + (i - 1) + " { }");
        }
        sources.add(hub + " }");
        sources.add(many + " }");
        sources.add("package d;\nclass Wide { }");
        return sources;
    }

    @Test
    void eachRuleFiresAndStopsAtItsThreshold(@TempDir Path tmp) throws Exception {
        Path out = Projects.analyze(tmp, sources().toArray(new String[0]));
        Set<String> smells = Projects.columns(out, "DesignSmells.csv", 2, 3);

        for (String expected : List.of("Imperative:Imperative Abstraction", "Facets:Multifaceted Abstraction", "Unnecessary:Unnecessary Abstraction",
                "Caller:Unutilized Abstraction", "Dup:Duplicate Abstraction", "Envy:Feature Envy", "Target:Deficient Encapsulation",
                "Checks:Unexploited Encapsulation", "Broken:Broken Modularization", "Many:Insufficient Modularization",
                "Hub:Hub-like Modularization", "CycA:Cyclically-dependent Modularization", "Wide:Wide Hierarchy", "D7:Deep Hierarchy",
                "Paths:Multipath Hierarchy", "Base:Cyclic Hierarchy", "Circle:Rebellious Hierarchy", "Square:Rebellious Hierarchy",
                "Base:Unfactored Hierarchy", "Checks:Missing Hierarchy", "Stranger:Broken Hierarchy"))
            assertTrue(smells.contains(expected), expected + " in " + smells);
        for (String unexpected : List.of("Broken:Unnecessary Abstraction", "Target:Unutilized Abstraction", "Base:Unutilized Abstraction",
                "D6:Deep Hierarchy", "Caller:Broken Hierarchy", "J:Multipath Hierarchy", "Envy:Unutilized Abstraction"))
            assertFalse(smells.contains(unexpected), unexpected);
        assertFalse(Projects.columns(out, "DesignSmells.csv", 2).contains("SomeTest"));
        // One feature envy for env, none for two; the package keeps one smell per cycle.
        assertEquals(1, Projects.rows(out, "DesignSmells.csv").stream().filter(row -> row.contains("Feature Envy")).count());
        assertEquals(1, Projects.rows(out, "DesignSmells.csv").stream().filter(row -> row.endsWith("in a cycle: d.CycA; d.CycB.")).count());
    }
}
