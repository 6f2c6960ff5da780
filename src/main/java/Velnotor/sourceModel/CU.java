package Velnotor.sourceModel;

import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * One parsed source file. isProcessingRequired stays true until its package has parsed it.
 */
public class CU {

	final CompilationUnit compilationUnit;
	final String filepath;
	boolean isProcessingRequired = true;

	public CU(CompilationUnit compilationUnit, String filepath) {
		this.compilationUnit = compilationUnit;
		this.filepath = filepath;
	}
}
