/*
 * Checks one method for implementation smells and records each finding as an ImplementationSmell.
 * detect() first runs the checks that need only the method model and its metrics: abstract calls
 * from constructors, complexity, length, parameter count and parameter names. It then walks the
 * body once with BodyVisitor, whose handlers check conditions, catch blocks, identifiers, number
 * literals, switches and statement lengths. All findings go through addSmell into one list that
 * detect() returns, so a second call appends them again.
 */
package Velnotor.smells.implementationSmells;

import Velnotor.metrics.MethodMetrics;
import Velnotor.smells.ThresholdsDTO;
import Velnotor.smells.models.ImplementationSmell;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SourceItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Checks one method for the ten implementation smells.
 */
public class ImplementationSmellDetector {

    /**
     * Public smell names, stored in each record as its smell name.
     */
    public static final String ABSTRACT_FUNCTION_CALL_FROM_CONSTRUCTOR = "Abstract Function Call From Constructor";
    public static final String COMPLEX_CONDITIONAL = "Complex Conditional";
    public static final String COMPLEX_METHOD = "Complex Method";
    public static final String EMPTY_CATCH_CLAUSE = "Empty catch clause";
    public static final String LONG_IDENTIFIER = "Long Identifier";
    public static final String LONG_METHOD = "Long Method";
    public static final String LONG_PARAMETER_LIST = "Long Parameter List";
    public static final String LONG_STATEMENT = "Long Statement";
    public static final String MAGIC_NUMBER = "Magic Number";
    public static final String MISSING_DEFAULT = "Missing default";

    private static final String CAUSE = "The tool detected the smell in this method because ";

    private final MethodMetrics methodMetrics;
    private final SourceItemInfo info;
    private final ThresholdsDTO thresholds = new ThresholdsDTO();
    private final List<ImplementationSmell> smells = new ArrayList<>();

    public ImplementationSmellDetector(MethodMetrics methodMetrics, SourceItemInfo info) {
        this.methodMetrics = methodMetrics;
        this.info = info;
    }

    public List<ImplementationSmell> detect() {
        SM_Method method = methodMetrics.getMethod();
        // Only for constructors. Each entry in getCalledMethods that is abstract and declared in
        // the same type gives its own smell; abstract methods declared in supertypes are not
        // matched.
        if (method.isConstructor()) {
            for (SM_Method called : method.getCalledMethods()) {
                if (called.getParentType() == method.getParentType() && called.isAbstract())
                    addSmell(ABSTRACT_FUNCTION_CALL_FROM_CONSTRUCTOR, "the constructor calls the abstract method " + called.getName() + ".");
            }
        }
        // The complexity, line and parameter limits are all strict.
        if (methodMetrics.getCyclomaticComplexity() > thresholds.getComplexMethod())
            addSmell(COMPLEX_METHOD, "its cyclomatic complexity is " + methodMetrics.getCyclomaticComplexity()
                    + " (more than " + thresholds.getComplexMethod() + ").");
        if (methodMetrics.getNumOfLines() > thresholds.getLongMethod())
            addSmell(LONG_METHOD, "it has " + methodMetrics.getNumOfLines() + " lines (more than " + thresholds.getLongMethod() + ").");
        if (methodMetrics.getNumOfParameters() > thresholds.getLongParameterList())
            addSmell(LONG_PARAMETER_LIST, "it has " + methodMetrics.getNumOfParameters() + " parameters (more than "
                    + thresholds.getLongParameterList() + ").");
        // Parameters are checked here because BodyVisitor sees only the body. Catch, for-each and
        // typed lambda variables inside the body arrive through its SingleVariableDeclaration
        // handler.
        for (Object parameter : method.getMethodDeclaration().parameters())
            checkIdentifier(((SingleVariableDeclaration) parameter).getName().getIdentifier());
        // Methods without a body get only the checks above.
        if (method.getMethodDeclaration().getBody() != null)
            method.getMethodDeclaration().getBody().accept(new BodyVisitor());
        return smells;
    }

    private void checkIdentifier(String identifier) {
        if (identifier.length() > thresholds.getLongIdentifier())
            addSmell(LONG_IDENTIFIER, "the identifier " + identifier + " has " + identifier.length()
                    + " characters (more than " + thresholds.getLongIdentifier() + ").");
    }

    private void checkStatement(ASTNode statement) {
        // getLength is the node's source length in characters, including everything nested in it.
        if (statement.getLength() > thresholds.getLongStatement())
            addSmell(LONG_STATEMENT, "a statement has " + statement.getLength() + " characters (more than "
                    + thresholds.getLongStatement() + ").");
    }

    private void addSmell(String smellName, String cause) {
        smells.add(new ImplementationSmell(info.getProjectName(), info.getPackageName(), info.getTypeName(),
                methodMetrics.getMethod().getName(), smellName, CAUSE + cause));
    }

    /**
     * Every handler returns true, so nested nodes, including those inside lambdas and anonymous
     * classes, are also visited and reported.
     */
    private class BodyVisitor extends ASTVisitor {

        @Override
        public boolean visit(IfStatement node) {
            // Only if conditions are measured; loop conditions and ?: are not.
            int operators = countConditionalOperators(node.getExpression());
            if (operators > thresholds.getComplexConditional())
                addSmell(COMPLEX_CONDITIONAL, "a condition has " + operators + " && or || operators (more than "
                        + thresholds.getComplexConditional() + ").");
            return true;
        }

        @Override
        public boolean visit(CatchClause node) {
            // A block holding only comments has no statements and counts as empty.
            if (node.getBody().statements().isEmpty())
                addSmell(EMPTY_CATCH_CLAUSE, "a catch clause of " + node.getException().getType() + " has an empty block.");
            return true;
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            checkIdentifier(node.getName().getIdentifier());
            return true;
        }

        @Override
        public boolean visit(SingleVariableDeclaration node) {
            checkIdentifier(node.getName().getIdentifier());
            return true;
        }

        @Override
        public boolean visit(NumberLiteral node) {
            // With a Number value, 1.0 and 0x0 count as one and zero. Otherwise the raw token must
            // be "0" or "1", so 1.0 would be reported. A minus sign is a separate prefix node, so
            // -1 is not reported.
            Object value = node.resolveConstantExpressionValue();
            if (value instanceof Number number ? number.doubleValue() != 0 && number.doubleValue() != 1
                    : !node.getToken().equals("0") && !node.getToken().equals("1"))
                addSmell(MAGIC_NUMBER, "it uses the number " + node.getToken() + ".");
            return true;
        }

        @Override
        public boolean visit(SwitchStatement node) {
            // Only SwitchCase entries directly in the statement list are checked. Switch
            // expressions are a different node type and are not checked here.
            boolean hasDefault = false;
            for (Object statement : node.statements())
                hasDefault |= statement instanceof SwitchCase switchCase && switchCase.isDefault();
            if (!hasDefault)
                addSmell(MISSING_DEFAULT, "a switch statement has no default case.");
            return true;
        }

        @Override
        public boolean visit(ExpressionStatement node) {
            // Only expression, declaration, return and throw statements are measured.
            checkStatement(node);
            return true;
        }

        @Override
        public boolean visit(VariableDeclarationStatement node) {
            checkStatement(node);
            return true;
        }

        @Override
        public boolean visit(ReturnStatement node) {
            checkStatement(node);
            return true;
        }

        @Override
        public boolean visit(ThrowStatement node) {
            checkStatement(node);
            return true;
        }
    }

    /**
     * Counts every && and || in the expression tree, nested ones included. The one-element array
     * lets the anonymous visitor update the count.
     */
    private static int countConditionalOperators(ASTNode expression) {
        int[] count = {0};
        expression.accept(new ASTVisitor() {
            @Override
            public boolean visit(InfixExpression node) {
                if (node.getOperator() == InfixExpression.Operator.CONDITIONAL_AND || node.getOperator() == InfixExpression.Operator.CONDITIONAL_OR)
                    count[0] += 1 + node.extendedOperands().size();
                return true;
            }
        });
        return count[0];
    }
}
