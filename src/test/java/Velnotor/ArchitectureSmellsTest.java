/*
 * Checks that each architecture smell rule fires only on the packages built to trigger it, and
 * that a dense package graph is reported in a single row.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchitectureSmellsTest {

    @Test
    void eachRuleFiresOnItsPackageOnly(@TempDir Path tmp) throws Exception {
        // a and b depend on each other. amb and iface declare methods taking several Object-like
        // parameters, while notamb's single int parameter must not fire. core depends on util,
        // which depends on both ext classes. app, conn, ext and tst are meant to stay clean.
        List<String> sources = new ArrayList<>(List.of(
                "package a;\nclass A { b.B b; }", "package b;\nclass B { a.A a; }",
                "package amb;\npublic class Amb { public void handle(Object o, String s) { } }",
                "package iface;\npublic interface Api { void apply(Object o); }", "package notamb;\npublic class NotAmb { public void handle(int x) { } }",
                "package conn;\nclass C1 { C2 c; }", "package conn;\nclass C2 { }",
                "package core;\nclass Core { util.U u; }", "package util;\nclass U { ext.E1 e1; ext.E2 e2; }",
                "package app;\nclass App { core.Core c; }", "package ext;\nclass E1 { E2 e; }", "package ext;\nclass E2 { }",
                "package tst;\nclass XTest { @Test void t() { } }", "package tst;\nclass Helper { }"));
        // Thirty-one empty, unrelated classes make god both large and split into one group per
        // class.
        for (int i = 1; i <= 31; i++)
            sources.add("package god;\nclass G" + i + " { }");
        Path out = Projects.analyze(tmp, sources.toArray(new String[0]));

        // An exact set, so any smell on notamb, conn, app, ext or tst fails the test.
        assertEquals(Set.of("a:Cyclic Dependency", "a:Scattered Functionality", "b:Scattered Functionality", "amb:Ambiguous Interface", "iface:Ambiguous Interface",
                "god:God Component", "god:Feature Concentration", "core:Unstable Dependency"),
                Projects.columns(out, "ArchitectureSmells.csv", 1, 2));
        String rows = String.join("\n", Projects.rows(out, "ArchitectureSmells.csv"));
        assertTrue(rows.contains("in a cycle: a; b."));
        // util depends on ext while core depends on util, so util is the less stable package named
        // for core.
        assertTrue(rows.contains("less stable packages: util."));
        assertTrue(rows.contains("unconnected groups of types are [G1]; [G10]"));
    }

    @Test
    void denseStructureIsReportedOnceOnTheFirstPackage(@TempDir Path tmp) throws Exception {
        List<String> sources = new ArrayList<>();
        // Each of the four classes holds a field of each of the other three, giving twelve
        // directed package dependencies.
        for (int i = 1; i <= 4; i++) {
            StringBuilder source = new StringBuilder("package p" + i + ";\npublic class C" + i + " {");
            for (int j = 1; j <= 4; j++)
                source.append(i == j ? "" : " p" + j + ".C" + j + " c" + j + ";");
            sources.add(source + " }");
        }
        Path out = Projects.analyze(tmp, sources.toArray(new String[0]));

        // Only p1 reports the smell, although all four packages form the same dense graph.
        assertEquals(List.of("p1"), Projects.rows(out, "ArchitectureSmells.csv").stream()
                .filter(row -> row.contains("Dense Structure")).map(row -> row.split(",")[1]).toList());
        // The reported figure for four fully connected packages with twelve edges is 6.0.
        assertTrue(String.join("\n", Projects.rows(out, "ArchitectureSmells.csv")).contains("graph is 6.0."));
    }
}
