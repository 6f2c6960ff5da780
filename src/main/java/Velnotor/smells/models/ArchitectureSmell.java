/*
 * Immutable record of one smell found for a package, with no type or method name. toString joins
 * project, package, smell name and cause with commas and ends with a newline. Values are written
 * as they are, so a comma inside one adds a column.
 */
package Velnotor.smells.models;

public class ArchitectureSmell {

    private final String projectName;
    private final String packageName;
    private final String smellName;
    private final String cause;

    public ArchitectureSmell(String projectName, String packageName, String smellName, String cause) {
        this.projectName = projectName;
        this.packageName = packageName;
        this.smellName = smellName;
        this.cause = cause;
    }

    public String getSmellName() {
        return smellName;
    }

    public String getCause() {
        return cause;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * The row of ArchitectureSmells.csv.
     */
    @Override
    public String toString() {
        return projectName + "," + packageName + "," + smellName + "," + cause + "\n";
    }
}
