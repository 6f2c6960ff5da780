/*
 * Computes size and complexity numbers for one method from its Eclipse JDT declaration: lines,
 * parameters, cyclomatic complexity and statements. extractMetrics must run before the getters,
 * which return zero until then. The static helpers countDecisions and getLineCount work on any
 * node inside a parsed CompilationUnit.
 */
package Velnotor.metrics;

import Velnotor.sourceModel.SM_Method;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.WhileStatement;

public class MethodMetrics {

    private final SM_Method method;
    private int numOfLines;
    private int cyclomaticComplexity;
    private int numOfParameters;
    private int numberOfStmts;

    public MethodMetrics(SM_Method method) {
        this.method = method;
    }

    public void extractMetrics() {
        numOfLines = getLineCount(method.getMethodDeclaration());
        numOfParameters = method.getMethodDeclaration().parameters().size();
        // One path plus one per decision, e.g. a method with a single if (a && b) scores 1 + 1 + 1
        // = 3.
        cyclomaticComplexity = 1 + countDecisions(method.getMethodDeclaration());
        Block body = method.getMethodDeclaration().getBody();
        // Reset so that a second call does not add to the first count.
        numberOfStmts = 0;
        // Abstract and interface methods have no body and keep zero statements.
        if (body != null) {
            body.accept(new ASTVisitor() {
                @Override
                public void preVisit(ASTNode node) {
                    // Blocks only group statements, so { x(); } counts one; the visitor also
                    // enters lambdas and local or anonymous classes and counts their statements.
                    if (node instanceof Statement && !(node instanceof Block))
                        numberOfStmts++;
                }
            });
        }
    }

    /**
     * Branches: if, for, enhanced for, while, do, case but default, catch, ?: and each && and ||.
     */
    public static int countDecisions(ASTNode node) {
        // A one-element array, because the anonymous visitor can only change a captured
        // effectively final local through the object it holds.
        int[] count = {0};
        node.accept(new ASTVisitor() {
            @Override
            public void preVisit(ASTNode child) {
                // The starting node is visited too, and decisions inside nested lambdas and
                // anonymous classes count toward the enclosing node.
                if (child instanceof IfStatement || child instanceof ForStatement || child instanceof EnhancedForStatement
                        || child instanceof WhileStatement || child instanceof DoStatement || child instanceof CatchClause
                        || child instanceof ConditionalExpression
                        || (child instanceof SwitchCase switchCase && !switchCase.isDefault()))
                    count[0]++;
                // When JDT stores a || b || c as one node with c as an extended operand, this adds
                // 2, one per operator.
                if (child instanceof InfixExpression infix && (infix.getOperator() == InfixExpression.Operator.CONDITIONAL_AND
                        || infix.getOperator() == InfixExpression.Operator.CONDITIONAL_OR))
                    count[0] += 1 + infix.extendedOperands().size();
            }
        });
        return count[0];
    }

    public static int getLineCount(ASTNode node) {
        CompilationUnit unit = (CompilationUnit) node.getRoot();
        return unit.getLineNumber(node.getStartPosition() + node.getLength() - 1) - unit.getLineNumber(node.getStartPosition()) + 1;
    }

    public SM_Method getMethod() {
        return method;
    }

    public int getNumOfLines() {
        return numOfLines;
    }

    public int getCyclomaticComplexity() {
        return cyclomaticComplexity;
    }

    public int getNumOfParameters() {
        return numOfParameters;
    }

    public int getNumberOfStmts() {
        return numberOfStmts;
    }

    public int getStartLineNo() {
        // Starts at the name, so Javadoc and annotations above the method are skipped, unlike
        // getLineCount, which starts at the declaration.
        return ((CompilationUnit) method.getMethodDeclaration().getRoot()).getLineNumber(method.getMethodDeclaration().getName().getStartPosition());
    }
}
