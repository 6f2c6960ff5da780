/*
 * Gathers every MethodInvocation node an AST walk reaches, nested ones included. super.m() calls
 * and constructor calls are other node types and are not recorded.
 */
package Velnotor.sourceModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.MethodInvocation;

public class MethodInvVisitor extends ASTVisitor {

	private final List<MethodInvocation> calledMethods = new ArrayList<>();

	@Override
	public boolean visit(MethodInvocation node) {
		calledMethods.add(node);
		return true;
	}

	public List<MethodInvocation> getCalledMethods() {
		return calledMethods;
	}
}
