/*
 * Wraps one variable of a field declaration and reads its name, declared type text, definition
 * line and modifiers straight from the JDT nodes. The modifier checks also treat any field
 * declared directly in an interface as public, static and final.
 */
package Velnotor.sourceModel;

import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * One variable of a field declaration.
 */
public class SM_Field {

	private final FieldDeclaration fieldDeclaration;
	private final VariableDeclarationFragment fragment;

	SM_Field(FieldDeclaration fieldDeclaration, VariableDeclarationFragment fragment) {
		this.fieldDeclaration = fieldDeclaration;
		this.fragment = fragment;
	}

	public String getName() {
		return fragment.getName().getIdentifier();
	}

	public int getDefLineNo() {
		// The root is cast to CompilationUnit, so the fragment must sit in a tree parsed as a
		// whole unit. The line comes from the fragment's own start, so in "int a,\n b;" the
		// variable b reports the second line.
		return ((CompilationUnit) fragment.getRoot()).getLineNumber(fragment.getStartPosition());
	}

	public String getTypeName() {
		// The type belongs to the whole declaration, so every variable of "int a, b;" reports the
		// same text.
		return fieldDeclaration.getType().toString();
	}

	public boolean isPublic() {
		return Modifier.isPublic(fieldDeclaration.getModifiers()) || isInInterface();
	}

	public boolean isStatic() {
		return Modifier.isStatic(fieldDeclaration.getModifiers()) || isInInterface();
	}

	public boolean isFinal() {
		return Modifier.isFinal(fieldDeclaration.getModifiers()) || isInInterface();
	}

	/**
	 * Interface fields are public, static and final whether written so or not.
	 */
	private boolean isInInterface() {
		// Only the direct parent is checked, so a field of a class nested inside an interface is
		// judged by its own modifiers.
		return fieldDeclaration.getParent() instanceof TypeDeclaration type && type.isInterface();
	}
}
