/*
 * Collects the absolute paths of changed .java files that lie under a subproject of a repository,
 * taken from JGit diff entries.
 */
package Velnotor;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;

public class ChangedFiles {
    private final List<String> changedFiles;

    public ChangedFiles() {
        changedFiles = new ArrayList<>();
    }

    public List<String> getChangedFiles() {
        return changedFiles;
    }

    public void add(String repoPath, String subproject, DiffEntry diff) {
        String newPath = diff.getNewPath();
        // Uses the new path, so a deleted file (new path /dev/null in JGit) is dropped; the
        // extension test ignores case.
        if (newPath != null && newPath.toLowerCase().endsWith(".java")) {
            String subprojectPath = Paths.get(repoPath, subproject).toString();

            String curFilePath = new File(repoPath, diff.getNewPath()).getAbsolutePath();
            if(curFilePath.startsWith(subprojectPath)) {
                changedFiles.add(curFilePath);
            }
        }
    }
}
