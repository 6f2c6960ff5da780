/*
 * Record of one testability smell found in a type. Its toString row is comma-separated and ends
 * with a newline, with the file path after the cause.
 */
package Velnotor.smells.models;

public class TestabilitySmell {

    private final String projectName;
    private final String packageName;
    private final String typeName;
    /**
     * Public and not final, so the smell name can be reassigned after construction; the other
     * fields cannot.
     */
    public String smellName;
    private final String cause;
    private final String telemetryText;
    private final String filePath;

    public TestabilitySmell(String projectName, String packageName, String typeName, String smellName, String cause,
            String telemetryText, String filePath) {
        this.projectName = projectName;
        this.packageName = packageName;
        this.typeName = typeName;
        this.smellName = smellName;
        this.cause = cause;
        this.telemetryText = telemetryText;
        this.filePath = filePath;
    }

    /**
     * The row of TestabilitySmells.csv.
     */
    @Override
    public String toString() {
        return projectName + "," + packageName + "," + typeName + "," + smellName + "," + cause + "," + filePath + "\n";
    }
}
