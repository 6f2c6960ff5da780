/*
 * Immutable record of one smell found in a test method, located by project, package, type and
 * method name. The only getter returns the smell name. toString writes a comma-separated row
 * ending with a newline.
 */
package Velnotor.smells.models;

public class TestSmell {

    private final String projectName;
    private final String packageName;
    private final String typeName;
    private final String methodName;
    private final String smellName;
    private final String cause;
    private final String telemetryText;
    private final String filePath;

    public TestSmell(String projectName, String packageName, String typeName, String methodName, String smellName,
            String cause, String telemetryText, String filePath) {
        this.projectName = projectName;
        this.packageName = packageName;
        this.typeName = typeName;
        this.methodName = methodName;
        this.smellName = smellName;
        this.cause = cause;
        this.telemetryText = telemetryText;
        this.filePath = filePath;
    }

    public String getSmellName() {
        return smellName;
    }

    /**
     * The row of TestSmells.csv.
     */
    @Override
    public String toString() {
        // The file path comes after the cause, as the last column.
        return projectName + "," + packageName + "," + typeName + "," + methodName + "," + smellName + "," + cause + "," + filePath + "\n";
    }
}
