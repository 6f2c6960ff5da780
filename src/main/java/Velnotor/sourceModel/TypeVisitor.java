/*
 * Walks a parsed compilation unit and turns each type declaration into an SM_Type that records the
 * unit's file path, the package and the input arguments.
 */
package Velnotor.sourceModel;

import Velnotor.InputArgs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Makes one SM_Type per type declaration of the unit, nested ones too, outermost first.
 */
public class TypeVisitor extends ASTVisitor {

	/**
	 * Filled in visit order as the walk runs, so read it only after the unit has accepted this
	 * visitor.
	 */
	private final List<SM_Type> typeList = new ArrayList<>();
	private final CU cu;
	private final SM_Package pkg;
	private final InputArgs inputArgs;

	public TypeVisitor(CU cu, SM_Package pkg, InputArgs inputArgs) {
		this.cu = cu;
		this.pkg = pkg;
		this.inputArgs = inputArgs;
	}

	@Override
	public boolean visit(TypeDeclaration typeDeclaration) {
		typeList.add(new SM_Type(typeDeclaration, cu.filepath, pkg, inputArgs));
		return true;
	}

	public List<SM_Type> getTypeList() {
		return typeList;
	}
}
