package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommitsTest {

    /** Five commits on main and two more on side that add, change, delete and rename files, a test class too. */
    private static List<String> makeRepository(Path repository) throws Exception {
        List<String> ids = new ArrayList<>();
        try (Git git = Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call()) {
            String[][] steps = {
                    {"src/p/A.java", "package p;\npublic class A { public int f; public int run(B b) { return b.go() + 7; } }"},
                    {"src/p/B.java", "package p;\npublic class B { public int go() { return 2; } }"},
                    {"src/q/C.java", "package q;\nimport p.*;\npublic class C extends B { A a = new A(); public int go() { return a.run(this) * 3; } }",
                            "src/q/CTest.java", "package q;\nclass CTest { @Test void t() { } }"},
                    {"src/p/B.java", "package p;\npublic class B { public int go() { return 5; } public q.C make() { return new q.C(); } }",
                            "src/q/CTest.java", null},
                    {"src/p/A.java", null, "src/p/A2.java",
                            "package p;\npublic class A2 { public int run(B b) { switch (b.go()) { case 1: return 0; } return 1; } }",
                            "src/q/C.java", "package q;\nimport p.*;\npublic class C extends B { A2 a = new A2(); public int go() { return a.run(this); } }"},
                    {"src/q/C.java", null, "src/p/B.java", "package p;\npublic class B { public int go() { return 5; } }"},
                    {"src/q/D.java", "package q;\nclass D { p.B b; }"}};
            for (int i = 0; i < steps.length; i++) {
                if (i == 5)
                    git.checkout().setCreateBranch(true).setName("side").setStartPoint(ids.get(3)).call();
                for (int f = 0; f < steps[i].length; f += 2) {
                    File file = repository.resolve(steps[i][f]).toFile();
                    file.getParentFile().mkdirs();
                    if (steps[i][f + 1] == null)
                        file.delete();
                    else
                        Files.writeString(file.toPath(), steps[i][f + 1]);
                }
                git.add().addFilepattern(".").call();
                git.add().addFilepattern(".").setUpdate(true).call();
                ids.add(git.commit().setMessage("step " + i).setAuthor("t", "t@t").setCommitter("t", "t@t").call().getName());
            }
        }
        return ids;
    }

    private static Set<String> lines(Path file) throws Exception {
        return new HashSet<>(Files.readAllLines(file));
    }

    @Test
    void bothModesWriteTheSameRowsForEveryCommit(@TempDir Path tmp) throws Exception {
        List<String> ids = makeRepository(tmp.resolve("repo"));
        String repo = tmp.resolve("repo").toString();
        String temp = Files.createDirectory(tmp.resolve("temp")).toString();

        assertEquals(0, Velnotor.run(new String[] {"-i", repo, "-o", tmp.resolve("full").toString(), "-ac", "-t", temp}));
        assertEquals(0, Velnotor.run(new String[] {"-i", repo, "-o", tmp.resolve("optimized").toString(), "-aco", "-t", temp}));

        assertEquals(Set.copyOf(ids), Set.of(tmp.resolve("full").toFile().list()));
        assertEquals(Set.copyOf(ids), Set.of(tmp.resolve("optimized").toFile().list()));
        for (String id : ids) {
            for (String csv : tmp.resolve("full").resolve(id).toFile().list())
                assertEquals(lines(tmp.resolve("full").resolve(id).resolve(csv)), lines(tmp.resolve("optimized").resolve(id).resolve(csv)), id + " " + csv);
        }
        assertTrue(Projects.rows(tmp.resolve("full").resolve(ids.get(4)), "ImplementationSmells.csv").getFirst().contains(",A2,run,Missing default,"));
        assertFalse(new File(temp, "repo").exists());
    }

    @Test
    void branchAndCommitRangeNarrowTheRun(@TempDir Path tmp) throws Exception {
        List<String> ids = makeRepository(tmp.resolve("repo"));
        Path out = tmp.resolve("out");

        assertEquals(0, Velnotor.run(new String[] {"-i", tmp.resolve("repo").toString(), "-o", out.toString(), "-ac", "-b", "side",
                "-fc", ids.get(1).substring(0, 8), "-tc", ids.get(5), "-sp", "src/p", "-t", Files.createDirectory(tmp.resolve("temp")).toString()}));

        assertEquals(Set.of(ids.get(1), ids.get(2), ids.get(3), ids.get(5)), Set.of(out.toFile().list()));
        assertEquals(Set.of("A", "B"), Projects.columns(out.resolve(ids.get(2)), "TypeMetrics.csv", 2));
    }
}
