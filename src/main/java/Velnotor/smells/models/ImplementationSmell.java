/*
 * Immutable record of one smell found in a method, located by project, package, type and method
 * name. Getters cover every field except the project name. toString writes all six values in
 * constructor order, comma-separated and ending with a newline, with no quoting, so a comma inside
 * a value adds a column.
 */
package Velnotor.smells.models;

public class ImplementationSmell {

    private final String projectName;
    private final String packageName;
    private final String typeName;
    private final String methodName;
    private final String smellName;
    private final String cause;

    public ImplementationSmell(String projectName, String packageName, String typeName, String methodName, String smellName, String cause) {
        this.projectName = projectName;
        this.packageName = packageName;
        this.typeName = typeName;
        this.methodName = methodName;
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

    public String getTypeName() {
        return typeName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The row of ImplementationSmells.csv.
     */
    @Override
    public String toString() {
        return projectName + "," + packageName + "," + typeName + "," + methodName + "," + smellName + "," + cause + "\n";
    }
}
