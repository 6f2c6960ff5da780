/*
 * Lists the commit ids of one branch with JGit, puts them oldest first, and narrows them to an
 * inclusive index window taken from the -fc and -tc prefixes. A caller walks that window with
 * getNextCommit and checks each id out with switchToCommit. It then asks getChangedFiles for the
 * diff against the id before it. Every Git call reopens the repository at the current source
 * folder of the shared InputArgs, so each call follows whatever that folder is at the time. The
 * static helpers copy a project folder elsewhere and pick the branches to walk.
 */
package Velnotor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import Velnotor.utils.Logger;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;

/**
 * The commits of one branch, oldest first, in the repository at the current source folder.
 */
public class Commits {

    private final InputArgs inputArgs;
    /**
     * Full commit ids, newest first as git log yields them until the constructor reverses the
     * list.
     */
    private final List<String> commitIds = new ArrayList<>();
    /**
     * Inclusive bounds of the walk; with neither -fc nor -tc they cover the whole list, e.g. 0 and
     * 4 for five commits.
     */
    private final int fromCommitIndex;
    private final int toCommitIndex;
    /**
     * Index of the id getNextCommit returns next; it only grows, so one object can be walked only
     * once.
     */
    private int nextCommitIndex;

    public Commits(InputArgs inputArgs, String branch) {
        this.inputArgs = inputArgs;
        try (Git git = Git.open(new File(inputArgs.getCurrentSourceFolder()))) {
            // resolve turns the branch name into a commit id, and log walks from that commit back
            // through its ancestors.
            for (RevCommit commit : git.log().add(git.getRepository().resolve(branch)).call())
                commitIds.add(commit.getName());
        } catch (IOException | GitAPIException e) {
            // Checked JGit failures are rethrown unchecked, so a read error propagates to the
            // caller and ends the run.
            throw new IllegalStateException("Cannot read the commits of branch " + branch, e);
        }
        // Index 0 becomes the oldest commit, so the walk runs forward in history.
        Collections.reverse(commitIds);
        // An id that matches nothing falls back without notice to the first or last commit; e.g. a
        // -tc prefix found in no commit walks to the newest one.
        fromCommitIndex = findCommit(inputArgs.getFromCommit(), 0);
        toCommitIndex = findCommit(inputArgs.getToCommit(), commitIds.size() - 1);
        nextCommitIndex = fromCommitIndex;
    }

    /**
     * The index of the commit that the id or its prefix names, else the given default.
     */
    private int findCommit(String id, int defaultIndex) {
        // The first match in oldest-first order wins, so a short prefix shared by two commits
        // picks the older one; a null id skips the loop.
        for (int i = 0; id != null && i < commitIds.size(); i++) {
            if (commitIds.get(i).startsWith(id))
                return i;
        }
        return defaultIndex;
    }

    /**
     * Copies the folder, .git included, to tempLocation/projectName, replacing an old copy.
     */
    public static String copyProjectToTempDir(String sourceFolder, String projectName, String tempLocation) {
        File destination = Paths.get(tempLocation, projectName).toAbsolutePath().toFile();
        try {
            // Canonical paths catch a destination that is the input folder reached by another
            // path, which the delete below would otherwise erase.
            if (destination.getCanonicalPath().equals(new File(sourceFolder).getCanonicalPath()))
                throw new IllegalArgumentException("The temporary copy would replace the input folder: choose another -t");
            // Deleting first drops files an earlier copy had that the source no longer has.
            FileUtils.deleteDirectory(destination);
            FileUtils.copyDirectory(new File(sourceFolder), destination);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return destination.getPath();
    }

    /**
     * The given branch, or every local branch.
     */
    public static List<String> getBranchesToAnalyze(String repositoryPath, String branch) {
        if (branch != null)
            return List.of(branch);
        List<String> branches = new ArrayList<>();
        try (Git git = Git.open(new File(repositoryPath))) {
            // shortenRefName turns refs/heads/main into main, a name that the constructor's
            // resolve accepts.
            git.branchList().call().forEach(ref -> branches.add(Repository.shortenRefName(ref.getName())));
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("Cannot list the branches of " + repositoryPath, e);
        }
        return branches;
    }

    public String getNextCommit() {
        // Returns null once the window is used up, and on the first call when -fc names a commit
        // after -tc.
        if (nextCommitIndex > toCommitIndex)
            return null;
        return commitIds.get(nextCommitIndex++);
    }

    public int getTotalCommits() {
        return commitIds.size();
    }

    public int getFromCommitIndex() {
        return fromCommitIndex;
    }

    public int getToCommitIndex() {
        return toCommitIndex;
    }

    /**
     * A forced checkout of the commit: 0 on success, 1 when it fails.
     */
    public int switchToCommit(String commitId) {
        try (Git git = Git.open(new File(inputArgs.getCurrentSourceFolder()))) {
            // Forced, so changes left in the working tree by an earlier step are discarded instead
            // of blocking the checkout.
            git.checkout().setName(commitId).setForced(true).call();
            return 0;
        } catch (IOException | GitAPIException | JGitInternalException e) {
            Logger.log("Could not check out " + commitId + ": " + e.getMessage());
            return 1;
        }
    }

    /**
     * The Java files that changed from prevCommit to curCommit; every file of curCommit when
     * prevCommit is null.
     */
    public ChangedFiles getChangedFiles(String prevCommit, String curCommit) {
        ChangedFiles changedFiles = new ChangedFiles();
        // Passed along with each diff entry, whose paths JGit gives relative to the repository
        // root.
        String repositoryPath = new File(inputArgs.getCurrentSourceFolder()).getAbsolutePath();
        try (Git git = Git.open(new File(repositoryPath)); ObjectReader reader = git.getRepository().newObjectReader()) {
            // With no previous commit the old side is an empty tree, so every file of curCommit
            // shows up as added.
            AbstractTreeIterator oldTree = prevCommit == null ? new EmptyTreeIterator() : getTree(git, reader, prevCommit);
            for (DiffEntry diff : git.diff().setOldTree(oldTree).setNewTree(getTree(git, reader, curCommit)).call())
                changedFiles.add(repositoryPath, inputArgs.getSubproject(), diff);
        } catch (IOException | GitAPIException e) {
            throw new IllegalStateException("Cannot compare " + prevCommit + " and " + curCommit, e);
        }
        return changedFiles;
    }

    private static AbstractTreeIterator getTree(Git git, ObjectReader reader, String commitId) throws IOException {
        CanonicalTreeParser tree = new CanonicalTreeParser();
        tree.reset(reader, git.getRepository().parseCommit(git.getRepository().resolve(commitId)).getTree());
        return tree;
    }
}
