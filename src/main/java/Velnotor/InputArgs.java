/*
 * Holds every option of a run in package-private fields that Velnotor writes directly, with
 * getters for the rest of the program. The source folder exists in three forms, each with its own
 * setter and getter. getProjectName derives the project name from the original one only, while
 * Commits reads the current one. clone gives an independent copy that a caller can change without
 * touching the original.
 */
package Velnotor;

import java.nio.file.Paths;

/**
 * The options of one run. Velnotor fills the fields from the command line; AnalyzeCI and the
 * multi-commit analysis change the folders as they go.
 */
public class InputArgs implements Cloneable {

    /**
     * getProjectName reads the name from this folder rather than the current one, so it does not
     * change when the current folder does.
     */
    String originalSourceFolder;
    String currentSourceFolder;
    String copiedSourceFolder;
    String outputFolder;
    boolean xmlFormat;
    boolean debug;
    String branchName;
    String fromCommit;
    String toCommit;
    String tempLocation;
    /**
     * Empty, not null, when unset, like classpaths below.
     */
    String subproject = "";
    String classpaths = "";
    String repoOwner;
    String repositoryPath;
    String repositoryName;
    String PAT;
    String hostname = "github.com";
    String licenseKey;

    public String getProjectName() {
        // normalize drops dot segments before the last element is taken, e.g. ./proj/. gives proj
        // and a bare . gives the name of the working folder.
        return Paths.get(originalSourceFolder).toAbsolutePath().normalize().getFileName().toString();
    }

    /**
     * Sets only the current folder; Velnotor sets the original one itself just before calling
     * this.
     */
    public void setInputOutputFolders(String sourceFolder, String outputFolder) {
        this.currentSourceFolder = sourceFolder;
        this.outputFolder = outputFolder;
    }

    public void setOriginalSourceFolder(String originalSourceFolder) {
        this.originalSourceFolder = originalSourceFolder;
    }

    public void setCopiedSourceFolder(String copiedSourceFolder) {
        this.copiedSourceFolder = copiedSourceFolder;
    }

    public void setClasspaths(String classpaths) {
        this.classpaths = classpaths;
    }

    public String getOriginalSourceFolder() {
        return originalSourceFolder;
    }

    public String getCurrentSourceFolder() {
        return currentSourceFolder;
    }

    public String getCopiedSourceFolder() {
        return copiedSourceFolder;
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public boolean isXMLFormat() {
        return xmlFormat;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getFromCommit() {
        return fromCommit;
    }

    public String getToCommit() {
        return toCommit;
    }

    public String getTempLocation() {
        return tempLocation;
    }

    public String getSubproject() {
        return subproject;
    }

    /** Folders and jars separated by ";". */
    public String getClasspaths() {
        return classpaths;
    }

    public String getRepoOwner() {
        return repoOwner;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getPAT() {
        return PAT;
    }

    public String getHostname() {
        return hostname;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public InputArgs clone() {
        try {
            return (InputArgs) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be thrown, since the class implements Cloneable; it is wrapped only to drop
            // the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
