/*
 * Record of one design smell found for a type. Its toString row holds project, package, type,
 * smell name and cause, comma-separated and ending with a newline.
 */
package Velnotor.smells.models;

public class DesignSmell {

    private final String projectName;
    private final String packageName;
    private final String typeName;
    /**
     * smellName and cause are public and not final, so they can be changed after construction; the
     * row then shows the current values.
     */
    public String smellName;
    public String cause;

    public DesignSmell(String projectName, String packageName, String typeName, String smellName, String cause) {
        this.projectName = projectName;
        this.packageName = packageName;
        this.typeName = typeName;
        this.smellName = smellName;
        this.cause = cause;
    }

    public String getSmellName() {
        return smellName;
    }

    public String getcauseName() {
        return cause;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The row of DesignSmells.csv.
     */
    @Override
    public String toString() {
        return projectName + "," + packageName + "," + typeName + "," + smellName + "," + cause + "\n";
    }
}
