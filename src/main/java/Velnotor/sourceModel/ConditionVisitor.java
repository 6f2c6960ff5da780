/*
 * Gathers every if statement an AST walk reaches, in visiting order and including nested ones,
 * since visit returns true. The getter returns the live list, which keeps growing across walks.
 */
package Velnotor.sourceModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IfStatement;

public class ConditionVisitor extends ASTVisitor {

	private final List<IfStatement> conditionalNodes = new ArrayList<>();

	@Override
	public boolean visit(IfStatement node) {
		conditionalNodes.add(node);
		return true;
	}

	public List<IfStatement> getAllConditionalNodes() {
		return conditionalNodes;
	}
}
