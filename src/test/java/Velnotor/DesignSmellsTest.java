/*
 * Builds one project whose classes each trigger or just miss a design smell rule, then checks
 * DesignSmells.csv by type and smell name. sources supplies hand-written classes plus generated
 * groups sized to thresholds: Many's methods, Wide's R subclasses held by Hub, the V classes
 * called by Envious, and the D0 to D7 chain.
 */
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
        // Each class aims at one rule or one near miss. Imperative has one method spanning 100
        // line breaks, Facets seven fields each read by a single method, and Broken only fields.
        // Dup has the same name in d and e. Envy calls three Target methods in env but two in two.
        // Checks and Patterns test two pairs of types with instanceof. Base holds a Circle though
        // Circle extends it, Circle empties draw and Square throws from it. Holder, OnlyCtor and
        // their subclasses reach the parent only through constructors, super calls, a protected
        // field or a private method of the same name.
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
                "package d;\npublic interface Consts { public int LIMIT = 10; }",
                "package d;\nclass Patterns { boolean same(Object o) { return o instanceof Circle c || o instanceof Square s; }"
                        + " boolean other(Object o) { return o instanceof Target t || o instanceof Envy e; } }",
                "package d;\nclass Generic { boolean kind(Object o) { return o instanceof java.util.Map<?, ?> || o instanceof java.util.List<?>; } }",
                "package d;\nclass Holder { Holder(int n) { } private void secret() { } public void show() { } }",
                "package d;\nclass SubHolder extends Holder { SubHolder() { super(3); } private void secret() { } void twice() { super.show(); } }",
                "package d;\nclass OnlyCtor { protected int size; OnlyCtor(int s) { } }",
                "package d;\nclass FromCtor extends OnlyCtor { FromCtor() { super(3); } int size() { return size; } }",
                "package d;\nclass SomeTest { @Test void t() { } }"));
        StringBuilder hub = new StringBuilder("package d;\nclass Hub {");
        StringBuilder many = new StringBuilder("package d;\nclass Many {");
        StringBuilder envious = new StringBuilder("package d;\nclass Envious { void all() {");
        // One loop builds all four groups: 31 public methods in Many, 21 R classes, 6 V classes
        // and D1 to D7.
        for (int i = 1; i <= 31; i++) {
            many.append(" public void m").append(i).append("() { }");
            if (i <= 21) {
                // Each R extends Wide and holds a Hub, while Hub holds every R.
                sources.add("package d;\nclass R" + i + " extends Wide { Hub h; }");
                hub.append(" R").append(i).append(" r").append(i).append(";");
            }
            if (i <= 6) {
                sources.add("package d;\nclass V" + i + " { void a() { } void b() { } void c() { } }");
                // Three calls on each V, matching the three calls env makes on Target.
                envious.append(" new V").append(i).append("().a(); new V").append(i).append("().b(); new V").append(i).append("().c();");
            }
            // Each D extends the one before, so D7 is seven levels below D0, one more than D6.
            if (i <= 7)
                sources.add("package d;\nclass D" + i + " extends D" + (i - 1) + " { }");
        }
        sources.add(hub + " }");
        sources.add(many + " }");
        sources.add(envious + " } }");
        sources.add("package d;\nclass Wide { }");
        return sources;
    }

    @Test
    void eachRuleFiresAndStopsAtItsThreshold(@TempDir Path tmp) throws Exception {
        // All sources go into one project, so rules that count across types see every class.
        Path out = Projects.analyze(tmp, sources().toArray(new String[0]));
        // Columns 2 and 3 give the type and the smell, compared here as Type:Smell.
        Set<String> smells = Projects.columns(out, "DesignSmells.csv", 2, 3);

        for (String expected : List.of("Imperative:Imperative Abstraction", "Facets:Multifaceted Abstraction", "Unnecessary:Unnecessary Abstraction",
                "Caller:Unutilized Abstraction", "Dup:Duplicate Abstraction", "Envy:Feature Envy", "Target:Deficient Encapsulation",
                "Checks:Unexploited Encapsulation", "Patterns:Unexploited Encapsulation", "Patterns:Missing Hierarchy", "Broken:Broken Modularization", "Many:Insufficient Modularization",
                "Hub:Hub-like Modularization", "CycA:Cyclically-dependent Modularization", "Wide:Wide Hierarchy", "D7:Deep Hierarchy",
                "Paths:Multipath Hierarchy", "Base:Cyclic Hierarchy", "Circle:Rebellious Hierarchy", "Square:Rebellious Hierarchy",
                "Base:Unfactored Hierarchy", "Checks:Missing Hierarchy", "Stranger:Broken Hierarchy"))
            assertTrue(smells.contains(expected), expected + " in " + smells);
        // Each of these sits on the safe side of a rule and must not be reported.
        for (String unexpected : List.of("Broken:Unnecessary Abstraction", "Target:Unutilized Abstraction", "Base:Unutilized Abstraction",
                "D6:Deep Hierarchy", "Caller:Broken Hierarchy", "J:Multipath Hierarchy", "Envy:Unutilized Abstraction",
                "Consts:Deficient Encapsulation", "SubHolder:Rebellious Hierarchy", "SubHolder:Broken Hierarchy", "FromCtor:Broken Hierarchy"))
            assertFalse(smells.contains(unexpected), unexpected);
        // Test classes get no design smells at all.
        assertFalse(Projects.columns(out, "DesignSmells.csv", 2).contains("SomeTest"));
        // One feature envy for env and all, naming the type called first, none for two; the package keeps one smell per cycle.
        assertEquals(2, Projects.rows(out, "DesignSmells.csv").stream().filter(row -> row.contains("Feature Envy")).count());
        String rows = String.join("\n", Projects.rows(out, "DesignSmells.csv"));
        assertTrue(rows.contains("method all calls 3 methods of V1 ") && rows.contains("the types Map; List with"), rows);
        // The CycA and CycB cycle gives one row, with both types' qualified names.
        assertEquals(1, Projects.rows(out, "DesignSmells.csv").stream().filter(row -> row.endsWith("in a cycle: d.CycA; d.CycB.")).count());
    }
}
