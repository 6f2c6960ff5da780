/*
 * Holds the project, package and type names of one source item; each is set in the constructor and
 * only read afterwards.
 */
package Velnotor.sourceModel;

public class SourceItemInfo {

	private final String projectName;
	private final String packageName;
	private final String typeName;

	public SourceItemInfo(String projectName, String packageName, String typeName) {
		this.projectName = projectName;
		this.packageName = packageName;
		this.typeName = typeName;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getTypeName() {
		return typeName;
	}
}
