/*
 * Builds small Git repositories commit by commit and runs the commit analysis in both modes, ac
 * and aco, checking that they write the same CSV rows for each commit. The helpers write or delete
 * files, stage and commit them, and makeRepository adds a side branch. Further tests cover first
 * commits that cannot be checked out, types that depend on a changed type, and narrowing a run by
 * branch, commit range and source path.
 */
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
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommitsTest {

    /** Writes, or with null deletes, the files of each step and commits them; returns the commit ids. */
    private static List<String> commit(Git git, String[]... steps) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String[] step : steps) {
            // A step holds path and content pairs, so f moves by two.
            for (int f = 0; f < step.length; f += 2) {
                File file = new File(git.getRepository().getWorkTree(), step[f]);
                file.getParentFile().mkdirs();
                if (step[f + 1] == null)
                    file.delete();
                else
                    Files.writeString(file.toPath(), step[f + 1]);
            }
            // The first add stages new and changed files; the second, with setUpdate, stages
            // deletions, which a plain add of "." leaves out.
            git.add().addFilepattern(".").call();
            git.add().addFilepattern(".").setUpdate(true).call();
            // A fixed author and committer keep the commits independent of the local Git config.
            ids.add(git.commit().setMessage("step").setAuthor("t", "t@t").setCommitter("t", "t@t").call().getName());
        }
        return ids;
    }

    private static Git init(Path repository) throws Exception {
        // Naming the first branch main keeps checkouts and -b independent of the default branch
        // setting.
        return Git.init().setDirectory(repository.toFile()).setInitialBranch("main").call();
    }

    /** Five commits on main and two more on side that add, change, delete and rename files, a test class too. */
    private static List<String> makeRepository(Path repository) throws Exception {
        try (Git git = init(repository)) {
            // Commits 0 to 4 add A, then B, then C with CTest; then change B and delete CTest;
            // then replace A with A2, whose switch has no default.
            List<String> ids = commit(git,
                    new String[] {"src/p/A.java", "package p;\npublic class A { public int f; public int run(B b) { return b.go() + 7; } }"},
                    new String[] {"src/p/B.java", "package p;\npublic class B { public int go() { return 2; } }"},
                    new String[] {"src/q/C.java", "package q;\nimport p.*;\npublic class C extends B { A a = new A(); public int go() { return a.run(this) * 3; } }",
                            "src/q/CTest.java", "package q;\nclass CTest { @Test void t() { } }"},
                    new String[] {"src/p/B.java", "package p;\npublic class B { public int go() { return 5; } public q.C make() { return new q.C(); } }",
                            "src/q/CTest.java", null},
                    new String[] {"src/p/A.java", null, "src/p/A2.java",
                            "package p;\npublic class A2 { public int run(B b) { switch (b.go()) { case 1: return 0; } return 1; } }",
                            "src/q/C.java", "package q;\nimport p.*;\npublic class C extends B { A2 a = new A2(); public int go() { return a.run(this); } }"});
            // side starts from commit 3 and gets commits 5 and 6, which delete C, undo B's change
            // and add D.
            git.checkout().setCreateBranch(true).setName("side").setStartPoint(ids.get(3)).call();
            ids.addAll(commit(git, new String[] {"src/q/C.java", null, "src/p/B.java", "package p;\npublic class B { public int go() { return 5; } }"},
                    new String[] {"src/q/D.java", "package q;\nclass D { p.B b; }"}));
            return ids;
        }
    }

    private static Set<String> lines(Path file) throws Exception {
        // A set, because row order may differ between the modes.
        return new HashSet<>(Files.readAllLines(file));
    }

    /** Runs both modes on root/repo, into root/ac and root/aco, and compares the rows of each commit. */
    private static void assertBothModesAgree(Path root, List<String> ids) throws Exception {
        // Both modes share one temp folder; the first test checks that the clone is gone from it
        // afterwards.
        String temp = Files.createDirectories(root.resolve("temp")).toString();
        for (String mode : List.of("ac", "aco"))
            assertEquals(0, Velnotor.run(new String[] {"-i", root.resolve("repo").toString(), "-o", root.resolve(mode).toString(), "-" + mode, "-t", temp}));
        // aco must write exactly one folder per expected commit; ac's folders are listed and
        // compared file by file below.
        assertEquals(Set.copyOf(ids), Set.of(root.resolve("aco").toFile().list()));
        for (String id : ids) {
            // Goes through ac's files and compares each with the file of the same name under aco.
            for (String csv : root.resolve("ac").resolve(id).toFile().list())
                assertEquals(lines(root.resolve("ac").resolve(id).resolve(csv)), lines(root.resolve("aco").resolve(id).resolve(csv)), id + " " + csv);
        }
    }

    @Test
    void bothModesWriteTheSameRowsForEveryCommit(@TempDir Path tmp) throws Exception {
        List<String> ids = makeRepository(tmp.resolve("repo"));

        assertBothModesAgree(tmp, ids);
        assertEquals(Set.copyOf(ids), Set.of(tmp.resolve("ac").toFile().list()));
        // In commit 4, the first implementation smell row is A2.run's switch without a default.
        assertTrue(Projects.rows(tmp.resolve("ac").resolve(ids.get(4)), "ImplementationSmells.csv").getFirst().contains(",A2,run,Missing default,"));
        // The clone in temp, named after the repo folder, is removed after the run.
        assertFalse(new File(tmp.resolve("temp").toFile(), "repo").exists());
    }

    @Test
    void optimizedModeParsesAgainTheTypesThatUseAChangedType(@TempDir Path tmp) throws Exception {
        String a = "package p;\npublic class A { public int a() { return 1; } }";
        // Commit 0 adds A and B, which calls A; commit 1 deletes A; the revert then brings A back.
        try (Git git = init(tmp.resolve("deleted/repo"))) {
            List<String> ids = commit(git, new String[] {"p/A.java", a, "p/B.java", "package p;\nclass B { private A a; int b() { return a.a(); } }"},
                    new String[] {"p/A.java", null});
            // The revert is a third commit, and B's row matches only if aco parses B again once A
            // returns.
            git.revert().include(git.getRepository().resolve(ids.get(1))).call();
            ids.add(git.getRepository().resolve("HEAD").getName());
            assertBothModesAgree(tmp.resolve("deleted"), ids);
        }
        try (Git git = init(tmp.resolve("moved/repo"))) {
            // Y's foo moves into its new superclass Z, so X's call y.foo() now resolves through Z,
            // and X has to be parsed again.
            assertBothModesAgree(tmp.resolve("moved"), commit(git,
                    new String[] {"q/Y.java", "package q;\npublic class Y { public int foo() { return 1; } }", "q/Z.java", "package q;\npublic class Z { }",
                            "q/X.java", "package q;\nclass X { private Y y; int m() { return y.foo(); } }"},
                    new String[] {"q/Y.java", "package q;\npublic class Y extends Z { }", "q/Z.java", "package q;\npublic class Z { public int foo() { return 1; } }"}));
        }
    }

    @Test
    void aFirstCommitThatCannotBeCheckedOutIsSkipped(@TempDir Path tmp) throws Exception {
        String a = "package p;\npublic class A { public int a() { return 1; } }";
        String b = "package p;\nclass B extends A { int b() { return a() + 2; } }";
        // The first commit tracks the file out, where the work tree now holds a build folder.
        try (Git git = init(tmp.resolve("conflict/repo"))) {
            List<String> ids = commit(git, new String[] {"p/A.java", a, "out", "x"}, new String[] {"out", null, "p/B.java", b});
            // A real out folder holding a file blocks checking out the first commit's out file.
            Files.writeString(Files.createDirectory(tmp.resolve("conflict/repo/out")).resolve("A.class"), "");
            // Only commit 1 is expected, so commit 0 must be skipped.
            assertBothModesAgree(tmp.resolve("conflict"), ids.subList(1, 2));
        }
        // The first commit tracks a file whose name is too long for the file system.
        try (Git git = init(tmp.resolve("long/repo")); ObjectInserter inserter = git.getRepository().newObjectInserter()) {
            commit(git, new String[] {"p/A.java", a});
            // An empty blob for the index entry under the 300-character name.
            ObjectId blob = inserter.insert(Constants.OBJ_BLOB, new byte[0]);
            inserter.flush();
            // Editing the index directly adds a file name longer than the 255-byte limit of common
            // file systems, which no work tree can hold.
            DirCacheEditor editor = git.getRepository().lockDirCache().editor();
            editor.add(new DirCacheEditor.PathEdit("n".repeat(300)) {
                public void apply(DirCacheEntry entry) {
                    entry.setFileMode(FileMode.REGULAR_FILE);
                    entry.setObjectId(blob);
                }
            });
            editor.commit();
            // Amending replaces the first commit with one that tracks the long name.
            git.commit().setMessage("long").setAmend(true).setCommitter("t", "t@t").call();
            assertBothModesAgree(tmp.resolve("long"), commit(git, new String[] {"p/B.java", b}));
        }
    }

    @Test
    void branchAndCommitRangeNarrowTheRun(@TempDir Path tmp) throws Exception {
        List<String> ids = makeRepository(tmp.resolve("repo"));
        Path out = tmp.resolve("out");

        // Branch side, from commit 1 (given by an 8-character prefix) to commit 5, analysing only
        // files under src/p.
        assertEquals(0, Velnotor.run(new String[] {"-i", tmp.resolve("repo").toString(), "-o", out.toString(), "-ac", "-b", "side",
                "-fc", ids.get(1).substring(0, 8), "-tc", ids.get(5), "-sp", "src/p", "-t", Files.createDirectory(tmp.resolve("temp")).toString()}));

        // Commits 1, 2, 3 and 5 lie on side within the range; commit 4 is only on main, and commit
        // 6 comes after -tc.
        assertEquals(Set.of(ids.get(1), ids.get(2), ids.get(3), ids.get(5)), Set.of(out.toFile().list()));
        // Commit 2 also holds C, but -sp src/p leaves only A and B.
        assertEquals(Set.of("A", "B"), Projects.columns(out.resolve(ids.get(2)), "TypeMetrics.csv", 2));
    }
}
