/*
 * Runs the analysis on one source snapshot or across the commits of one or more branches, building
 * an SM_Project and running its analysis for each. The multi-commit paths copy the source tree to
 * a temp location and get the branches from Commits. They then switch the copy to each commit in
 * turn and write that commit's results to a subfolder of the base output folder named after the
 * commit. analyzeMultiCommit builds a fresh project per commit. analyzeMultiCommitOptimized keeps
 * one project per branch and updates it from the changed files, rebuilding it when
 * determineProjectReset says so.
 */
package Velnotor;

import Velnotor.sourceModel.SM_Project;
import Velnotor.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Analysis {

    /**
     * Fraction of a snapshot's Java files that may change before the optimized walk rebuilds its
     * project.
     */
    private static final double CHANGE_THRESHOLD = 0.1;

    public static void analyze(InputArgs argsObj) {
        SM_Project project = new SM_Project(argsObj);
        project.analyze();
    }

    public static void analyzeMultiCommit(InputArgs argsObj) {
        InputArgs curArgsObj = argsObj.clone();

        // prepare temp project to iterate over commits
        String newSourcePath = Commits.copyProjectToTempDir(curArgsObj.getOriginalSourceFolder(),
                curArgsObj.getProjectName(), curArgsObj.getTempLocation());
        // The temp copy becomes the input folder, so commit switching happens there and not in the
        // original tree.
        curArgsObj.setCopiedSourceFolder(newSourcePath);
        curArgsObj.setInputOutputFolders(newSourcePath, curArgsObj.getOutputFolder());

        List<String> branchesToAnalyze = Commits.getBranchesToAnalyze(curArgsObj.getCopiedSourceFolder(), curArgsObj.getBranchName());
        int branchCounter=1;
        int totalBranches = branchesToAnalyze.size();
        // Captured before the loops because setInputOutputFolders replaces the output folder on
        // every commit; reading it inside them would nest each commit folder inside the previous
        // one.
        String baseOutPath = curArgsObj.getOutputFolder();

        for (String branch : branchesToAnalyze) {
            Commits commits = new Commits(curArgsObj, branch);
            String curCommit = commits.getNextCommit();

            int totalCommits = commits.getTotalCommits();
            // These are 1-based positions for the log line: a getFromCommitIndex of 4 and a
            // getToCommitIndex of 9 make the first line read 5/10.
            int i = commits.getFromCommitIndex() + 1;
            int toCommitIndex = commits.getToCommitIndex() + 1;

            while (curCommit != null) {
                Logger.log("Branch " + branchCounter + "/" + totalBranches + "; Analyzing commit " + i + "/" + toCommitIndex + " (Total commits: " + totalCommits + ") : " + curCommit);

                int exitCode = commits.switchToCommit(curCommit);
                // A positive exit code skips the commit; i still advances so later log positions
                // count it.
                if (exitCode > 0) {
                    Logger.log("Skipping analysis of this commit.");
                    curCommit = commits.getNextCommit();
                    i++;
                    continue;
                }

                // Results of commit h go to baseOutPath/h, so commits do not write into the same
                // folder.
                curArgsObj.setInputOutputFolders(curArgsObj.getCurrentSourceFolder(),
                        baseOutPath + File.separator + curCommit);

                SM_Project project = new SM_Project(curArgsObj);
                project.analyze();

                curCommit = commits.getNextCommit();
                i++;
            }

            branchCounter++;
        }
    }

    public static void analyzeMultiCommitOptimized(InputArgs argsObj) {
        InputArgs curArgsObj = argsObj.clone();

        // prepare temp project to iterate over commits
        String newSourcePath = Commits.copyProjectToTempDir(curArgsObj.getOriginalSourceFolder(),
                curArgsObj.getProjectName(), curArgsObj.getTempLocation());
        curArgsObj.setCopiedSourceFolder(newSourcePath);
        curArgsObj.setInputOutputFolders(newSourcePath, curArgsObj.getOutputFolder());

        List<String> branchesToAnalyze = Commits.getBranchesToAnalyze(curArgsObj.getCopiedSourceFolder(), curArgsObj.getBranchName());
        int branchCounter=1;
        int totalBranches = branchesToAnalyze.size();

        for (String branch : branchesToAnalyze) {
            // analyzeBranch reads its base output folder from this clone before setting per-commit
            // folders on it.
            analyzeBranch(curArgsObj.clone(), branchCounter, totalBranches, branch);
            branchCounter++;
        }

        // The temp copy is removed after all branches are done; a failed delete is only logged.
        deleteTempDir(newSourcePath);
    }

    private static void deleteTempDir(String tempFolderPath) {
        try {
            FileUtils.deleteDirectory(new File(tempFolderPath));
        }
        catch (IOException e) {
            Logger.log("Could not delete temp directory.");
        }
    }

    /**
     * The first analyzed commit gets a full analysis. Each later one passes the files changed
     * since the last analyzed commit to the same SM_Project, unless determineProjectReset asks for
     * a new project and a full analysis.
     */
    private static void analyzeBranch(InputArgs curArgsObj, int branchCounter, int totalBranches, String branch) {
        Commits commits = new Commits(curArgsObj, branch);
        String curCommit = commits.getNextCommit();
        String prevCommit = null;

        int totalCommits = commits.getTotalCommits();
        int i = commits.getFromCommitIndex() + 1;
        int toCommitIndex = commits.getToCommitIndex() + 1;

        SM_Project project = new SM_Project(curArgsObj);
        String baseOutPath = curArgsObj.getOutputFolder();

        // Counts commits since the last reset, skipped ones included; a reset sets it to 1 and the
        // loop end raises it, so the next commit is checked with 2.
        int resetCounter=1;
        int totalFiles = getJavaFileCount(Paths.get(curArgsObj.getCurrentSourceFolder(), curArgsObj.getSubproject()).toString(), 0);

        while (curCommit != null) {
            Logger.log("Branch " + branchCounter + "/" + totalBranches + "; Analyzing commit " + i + "/" + toCommitIndex + " (Total commits: " + totalCommits + ") : " + curCommit);

            int exitCode = commits.switchToCommit(curCommit);
            // A skipped commit is not analyzed, so prevCommit stays the last analyzed one.
            if (exitCode > 0) {
                Logger.log("Skipping analysis of this commit.");
                curCommit = commits.getNextCommit();
                i++;
                resetCounter++;
                continue;
            }
            
            curArgsObj.setInputOutputFolders(curArgsObj.getCurrentSourceFolder(),
                    baseOutPath + File.separator + curCommit);

            // On the first analyzed commit prevCommit is null; the change count cannot matter
            // there, since that commit always rebuilds.
            ChangedFiles allChangedFiles = commits.getChangedFiles(prevCommit, curCommit);
            Logger.log("Total changed files in this commit: " + allChangedFiles.getChangedFiles().size());

            // Recounted for each commit because the checked-out tree changes between commits.
            totalFiles = getJavaFileCount(Paths.get(curArgsObj.getCurrentSourceFolder(), curArgsObj.getSubproject()).toString(), 0);
            boolean isResetRequired = determineProjectReset(totalFiles, allChangedFiles.getChangedFiles().size(), resetCounter);
            if(prevCommit == null)
                isResetRequired = true;
            if(isResetRequired) {
                Logger.log("Resetting the project");
                project = new SM_Project(curArgsObj);
                resetCounter=1;
            }
            // A new project needs a full analysis; a kept one only reanalyzes the files changed
            // between prevCommit and curCommit.
            if(prevCommit == null || isResetRequired)
                project.analyze();
            else
                project.analyzeMultiCommitOptimized(allChangedFiles.getChangedFiles(), prevCommit, curCommit);

            //Updating for next iteration
            prevCommit = curCommit;
            curCommit = commits.getNextCommit();
            i++;
            resetCounter++;
        }
    }

    private static void printChangedFiles(ChangedFiles allChangedFiles) {
        System.out.println("---changed files---");
        for (String aFile : allChangedFiles.getChangedFiles()) {
            System.out.println(aFile);
        }
    }

    /**
     * For example, 200 files give a limit of 20.0, so 21 changed files reset and 20 do not. Trees
     * of 10 files or fewer never reset on size, and a counter of 100 resets regardless of changes.
     */
    private static boolean determineProjectReset(int totalFiles, int changedFileCount, int i) {
        if (totalFiles > 10 && totalFiles * CHANGE_THRESHOLD < changedFileCount) {
            return true;
        }
        return i % 100 == 0;
    }

    /**
     * Counts .java files below path recursively, threading the running total through curCount;
     * start with 0.
     */
    private static int getJavaFileCount(String path,int curCount) {

        File root = new File( path );
        File[] list = root.listFiles();

        // listFiles gives null when path is not a readable directory, so such a path adds nothing.
        if (list == null) return curCount;

        for ( File f : list ) {
            // Links are skipped so that one pointing back up the tree cannot make the recursion
            // endless.
            if(Files.isSymbolicLink(f.toPath()))
                continue;

            if ( f.isDirectory() ) {
                curCount = getJavaFileCount(f.getAbsolutePath(),curCount);
            }
            else if(f.getName().endsWith(".java")) {
                curCount++;
            }
        }
        
        return curCount;
    }

}
