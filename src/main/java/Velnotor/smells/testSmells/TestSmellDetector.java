/*
 * Checks one method, taken from a MethodMetrics, for test smells and collects each finding as a
 * TestSmell in one list. That list is shared by every detect method and is never cleared. detect
 * runs the seven method-level checks in a fixed order and adds the class-level constructor check
 * only when the constructor flag asks for it. Each check first requires the method to be a test.
 * It then reads counts and flags from SM_Method or MethodMetrics and records a smell through
 * initializeCodeSmell. The public check methods return the same accumulating list, so calling a
 * check again appends its findings again.
 */
package Velnotor.smells.testSmells;

import Velnotor.metrics.MethodMetrics;
import Velnotor.smells.models.TestSmell;
import Velnotor.sourceModel.ConditionVisitor;
import Velnotor.sourceModel.MethodInvVisitor;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SM_Type;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;

public class TestSmellDetector {

	/**
	 * Source of the method under analysis and of its statement count; every check starts from
	 * methodMetrics.getMethod().
	 */
	private final MethodMetrics methodMetrics;
	/**
	 * When false, detect skips detectConstructorInitialization, which examines the whole parent
	 * class rather than just this method.
	 */
	private final boolean isAnalyzeClassLevelSmells;
	/**
	 * Accumulates findings from every check; all detect methods append to it and return this same
	 * instance.
	 */
	private final List<TestSmell> smells;

	public TestSmellDetector(MethodMetrics methodMetrics, boolean analyzeClassLevelSmells) {
		this.methodMetrics = methodMetrics;
		this.smells = new ArrayList<>();
		this.isAnalyzeClassLevelSmells = analyzeClassLevelSmells;
	}

	/**
	 * Runs the method-level checks in sequence, then the class-level one if enabled, and returns
	 * the combined list. A single test can produce several smells, e.g. both assertion roulette
	 * and eager test.
	 */
	public List<TestSmell> detect() {
		this.detectAssertionRoulette();
		this.detectMissingAssertion();
		this.detectEmptyTest();
		this.detectIgnoredTests();
		this.detectEagerTest();
		this.detectExceptionHandling();
		this.detectConditionalTestLogic();
		if (this.isAnalyzeClassLevelSmells)
			this.detectConstructorInitialization();
		return this.smells;
	}

	/**
	 * Reports conditional test logic when some if statement inside the test's declaration contains
	 * an assert or fail call.
	 */
	public List<TestSmell> detectConditionalTestLogic() {
		SM_Method method = this.methodMetrics.getMethod();
		if (method.isTest()) {
			if (checkCondTestLogic(method.getMethodDeclaration())) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.COND_TEST_LOGIC, method.getName());
				smells.add(initializeCodeSmell(TestConstants.COND_TEST_LOGIC, method.getName(), cause, "",
						method.getParentType().getFilePath()));
			}
		}
		return this.smells;
	}

	/**
	 * Walks the whole method AST for if statements and inspects each one's subtree, so the
	 * condition, the then branch and any else branch are all searched. Only IfStatement nodes are
	 * examined. It stops at the first if that holds a counted assertion.
	 */
	private boolean checkCondTestLogic(ASTNode astNode) {
		ConditionVisitor conditionVisitor = new ConditionVisitor();
		astNode.accept(conditionVisitor);
		for (IfStatement ifStmt : conditionVisitor.getAllConditionalNodes()) {
			if (getAssertionCallCount(ifStmt) > 0)
				return true;
		}
		return false;
	}

	/**
	 * Counts calls whose simple name starts with "assert" or equals "fail" anywhere under the
	 * given node.
	 */
	private int getAssertionCallCount(ASTNode astNode) {
		MethodInvVisitor invVisitor = new MethodInvVisitor();
		astNode.accept(invVisitor);
		int count = 0;
		for (MethodInvocation invocation : invVisitor.getCalledMethods()) {
			SimpleName name = invocation.getName();
			// considering no inter-procedural analysis.
			// So, if the assertion calls are of own methods, we don't count them.
			if (name.toString().startsWith("assert") || name.toString().equals("fail")) {
				// For example, assertTrue(x) with no resolvable binding counts 1. A call named
				// assertValid whose binding resolves counts 0.
				if (invocation.resolveMethodBinding() == null)
					count++;
			}
		}
		return count;
	}

	/**
	 * At most one smell per test. A try-catch around assertions takes precedence; the throwing
	 * check runs only when that flag is false.
	 */
	public List<TestSmell> detectExceptionHandling() {
		SM_Method method = methodMetrics.getMethod();
		if (method.isTest()) {
			if (method.isTestingWithinCatchBlock()) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.EXCEPTIONAL_HANDLING,
						method.getName());
				smells.add(initializeCodeSmell(TestConstants.EXCEPTIONAL_HANDLING, method.getName(), cause, "",
						method.getParentType().getFilePath()));
			} else if (method.isThrowingException()) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.THROW_FROM_TEST, method.getName());
				smells.add(initializeCodeSmell(TestConstants.EXCEPTIONAL_HANDLING, method.getName(), cause, "",
						method.getParentType().getFilePath()));
			}
		}
		return smells;
	}

	/**
	 * Flags a test that calls more than one distinct production method and also has more than one
	 * assertion.
	 */
	public List<TestSmell> detectEagerTest() {

		SM_Method method = methodMetrics.getMethod();
		if (method.isTest()) {
			StringBuilder calledMethods = new StringBuilder();
			List<SM_Method> nonTestCalledMethods = new ArrayList<>();
			for (SM_Method calledMethod : method.getCalledMethods()) {
				// Skips methods declared in any class that has a test method, and drops repeats
				// using List.contains. For example, calling Foo.a twice and Foo.b once gives two
				// distinct methods.
				if (!isTestClass(calledMethod.getParentType()) && !nonTestCalledMethods.contains(calledMethod)) {
					nonTestCalledMethods.add(calledMethod);
					// Separates names with "; " only once the builder already holds a name, so the
					// list has no leading separator.
					if (!calledMethods.toString().equals(""))
						calledMethods.append("; ");
					calledMethods.append(calledMethod.getQualifiedName());
				}
			}
			int totalNonTestMethodCalls = nonTestCalledMethods.size();
			int assertionCount = method.getAssertionCallCount();

			// Both thresholds are strict. Two production calls with two assertions report a smell
			// with telemetry "2"; a single production call never does, whatever the assertion
			// count.
			if (totalNonTestMethodCalls > 1 && assertionCount > 1) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.EAGER_TEST, method.getName())
						+ calledMethods;
				smells.add(initializeCodeSmell(TestConstants.EAGER_TEST, method.getName(), cause,
						Integer.toString(totalNonTestMethodCalls), method.getParentType().getFilePath()));
			}
		}
		return smells;
	}

	/**
	 * Looks at every method of the analysed method's parent class and records one smell per
	 * constructor that directly accesses any field. This runs only when that class has a test
	 * method.
	 */
	public List<TestSmell> detectConstructorInitialization() {
		SM_Type type = this.methodMetrics.getMethod().getParentType();
		if (isTestClass(type)) {
			for (SM_Method method : type.getMethodList()) {
				if (method.isConstructor() && method.getDirectFieldAccesses().size() > 0) {
					String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.CONSTRUCTOR_INIT,
							method.getName());
					smells.add(initializeCodeSmell(TestConstants.CONSTRUCTOR_INIT, method.getName(), cause, "",
							method.getParentType().getFilePath()));
				}
			}
		}
		return smells;
	}

	/**
	 * A class counts as a test class as soon as any one of its methods is a test; a class with no
	 * methods is not.
	 */
	private boolean isTestClass(SM_Type type) {
		for (SM_Method method : type.getMethodList()) {
			if (method.isTest())
				return true;
		}
		return false;
	}

	/**
	 * Both conditions come from SM_Method flags; a method marked ignored but not a test is not
	 * reported.
	 */
	public List<TestSmell> detectIgnoredTests() {
		SM_Method method = this.methodMetrics.getMethod();
		if (method.isTest() && method.isTestIgnored()) {
			String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.IGNORED_TEST, method.getName());
			smells.add(initializeCodeSmell(TestConstants.IGNORED_TEST, method.getName(), cause, "",
					method.getParentType().getFilePath()));
		}
		return this.smells;
	}

	public List<TestSmell> detectEmptyTest() {
		SM_Method method = this.methodMetrics.getMethod();
		if (method.isTest()) {
			// Uses the statement count from MethodMetrics rather than the AST, so a test whose
			// body holds only comments counts as empty.
			int statementCount = this.methodMetrics.getNumberOfStmts();
			if (statementCount == 0) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.EMPTY_TEST, method.getName());
				smells.add(initializeCodeSmell(TestConstants.EMPTY_TEST, method.getName(), cause, "",
						method.getParentType().getFilePath()));
			}
		}
		return this.smells;
	}

	/**
	 * Uses the assert-and-fail count from SM_Method, not the local getAssertionCallCount helper.
	 */
	public List<TestSmell> detectMissingAssertion() {
		SM_Method method = this.methodMetrics.getMethod();
		if (method.isTest()) {
			int assertionCount = method.getAssertAndFailCount();
			if (assertionCount == 0) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.MISSING_ASSERTIONS,
						method.getName());
				smells.add(initializeCodeSmell(TestConstants.MISSING_ASSERTIONS, method.getName(), cause, "",
						method.getParentType().getFilePath()));
			}
		}
		return this.smells;
	}

	/**
	 * Counts only assertions that carry no description message. For example, three such assertions
	 * give the cause "...are: 3" and telemetry "3", while one undescribed assertion is not
	 * reported.
	 */
	public List<TestSmell> detectAssertionRoulette() {
		SM_Method method = this.methodMetrics.getMethod();
		if (method.isTest()) {
			int assertionCount = method.getAssertAndFailWithoutDescriptionCount();
			if (assertionCount > 1) {
				String cause = TestConstants.GetSmellCauseDescription(TestSmellCause.MANY_ASSERTIONS, method.getName())
						+ assertionCount;
				smells.add(initializeCodeSmell(TestConstants.ASSERTION_ROULETTE, method.getName(), cause,
						Integer.toString(assertionCount), method.getParentType().getFilePath()));
			}
		}
		return this.smells;
	}

	/**
	 * Project, package and class names always come from the analysed method's parent type; only
	 * methodName, the smell name, cause, telemetry and path come from the caller.
	 */
	private TestSmell initializeCodeSmell(String smellName, String methodName, String cause, String telemetryText,
			String filepath) {
		return new TestSmell(
				methodMetrics.getMethod().getParentType().getParentPkg().getParentProject().getName(),
				methodMetrics.getMethod().getParentType().getParentPkg().getName(),
				methodMetrics.getMethod().getParentType().getName(), methodName, smellName, cause, telemetryText,
				filepath);
	}
}
