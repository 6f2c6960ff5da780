/*
 * Models one method declaration of a project type and keeps the key of its resolved binding, which
 * SM_Project.findMethod compares against to map call bindings back to model methods. resolve()
 * walks the body to fill the set of called project methods, so the project's type map must be
 * built before it runs. The other queries (direct field accesses, assert and fail counts, testing
 * inside catch blocks, call chains) walk the tree again on each call and also depend on resolved
 * bindings.
 */
package Velnotor.sourceModel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;

public class SM_Method extends SM_SourceItem {

	private final MethodDeclaration methodDeclaration;
	private final SM_Type parentType;
	private final String bindingKey;
	/**
	 * A LinkedHashSet drops repeated callees while keeping first-seen order, so printDebugLog
	 * lists each callee once in source order.
	 */
	private final Set<SM_Method> calledMethods = new LinkedHashSet<>();

	SM_Method(MethodDeclaration methodDeclaration, SM_Type parentType) {
		this.methodDeclaration = methodDeclaration;
		this.parentType = parentType;
		this.name = methodDeclaration.getName().getIdentifier();
		IMethodBinding binding = methodDeclaration.resolveBinding();
		// Without a resolved binding the key stays null, and findMethod's
		// binding.getKey().equals(...) can then not match this method as a call target.
		this.bindingKey = binding == null ? null : binding.getKey();
	}

	public SM_Type getParentType() {
		return parentType;
	}

	public String getQualifiedName() {
		// Uses the simple type name, so same-named types in different packages and overloads of
		// one method give the same text.
		return parentType.getName() + "." + name;
	}

	public MethodDeclaration getMethodDeclaration() {
		return methodDeclaration;
	}

	String getBindingKey() {
		return bindingKey;
	}

	public boolean isConstructor() {
		return methodDeclaration.isConstructor();
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(methodDeclaration.getModifiers());
	}

	/**
	 * Declared public, or a member of an interface that is not private.
	 */
	public boolean isPublic() {
		int modifiers = methodDeclaration.getModifiers();
		// An interface method without private is implicitly public, so a default or abstract
		// interface method counts even without the keyword.
		return Modifier.isPublic(modifiers) || (parentType.isInterface() && !Modifier.isPrivate(modifiers));
	}

	public boolean isTest() {
		return hasAnnotation("Test");
	}

	public boolean isTestIgnored() {
		return hasAnnotation("Ignore") || hasAnnotation("Disabled");
	}

	private boolean hasAnnotation(String annotationName) {
		for (Object modifier : methodDeclaration.modifiers()) {
			// The regex strips everything up to the last dot, so both @Test and @org.junit.Test
			// match "Test"; the annotation's package is not checked.
			if (modifier instanceof Annotation annotation
					&& annotation.getTypeName().getFullyQualifiedName().replaceAll(".*\\.", "").equals(annotationName))
				return true;
		}
		return false;
	}

	/**
	 * The project methods this method calls, found by binding in resolve().
	 */
	public Set<SM_Method> getCalledMethods() {
		return calledMethods;
	}

	@Override
	public void parse() {
	}

	@Override
	public void resolve() {
		// Cleared first so that a second resolve, after a changed file, keeps no callees from the
		// earlier pass.
		calledMethods.clear();
		methodDeclaration.accept(new ASTVisitor() {
			@Override
			public boolean visit(MethodInvocation node) {
				// Returning true keeps descending, so calls inside arguments, lambdas and
				// anonymous classes of the body are collected too.
				addCalledMethod(node.resolveMethodBinding());
				return true;
			}

			@Override
			public boolean visit(SuperMethodInvocation node) {
				addCalledMethod(node.resolveMethodBinding());
				return true;
			}
		});
	}

	private void addCalledMethod(IMethodBinding binding) {
		// findMethod returns null for a missing binding or a method outside the project, so
		// library calls never enter the set.
		SM_Method method = getProject().findMethod(binding);
		if (method != null)
			calledMethods.add(method);
	}

	private SM_Project getProject() {
		return parentType.getParentPkg().getParentProject();
	}

	/**
	 * Fields of its own type named directly or through this., in order, without repeats.
	 */
	public List<SM_Field> getDirectFieldAccesses() {
		List<SM_Field> fields = new ArrayList<>();
		methodDeclaration.accept(new ASTVisitor() {
			@Override
			public boolean visit(SimpleName node) {
				IBinding binding = node.resolveBinding();
				// Only field bindings whose declaring type maps to this very type pass; locals,
				// parameters and fields inherited from a superclass are skipped.
				if (!(binding instanceof IVariableBinding variable) || !variable.isField()
						|| getProject().findType(variable.getDeclaringClass()) != parentType)
					return false;
				ASTNode parent = node.getParent();
				// In a.b only the qualifier a can be a direct access; the b part is a field
				// reached through another object.
				if (parent instanceof QualifiedName qualified && qualified.getName() == node)
					return false;
				// obj.f is skipped while this.f counts. Returning false here costs nothing because
				// a SimpleName has no children.
				if (parent instanceof FieldAccess access && !(access.getExpression() instanceof ThisExpression))
					return false;
				// The model field is matched by identifier, and the contains check keeps
				// first-access order without repeats.
				for (SM_Field field : parentType.getFieldList()) {
					if (field.getName().equals(node.getIdentifier()) && !fields.contains(field))
						fields.add(field);
				}
				return false;
			}
		});
		return fields;
	}

	private List<MethodInvocation> getAssertAndFailCalls() {
		MethodInvVisitor visitor = new MethodInvVisitor();
		methodDeclaration.accept(visitor);
		List<MethodInvocation> calls = new ArrayList<>();
		for (MethodInvocation invocation : visitor.getCalledMethods()) {
			String callName = invocation.getName().getIdentifier();
			// Any call whose name begins with "assert", such as assertEquals or assertThat, counts
			// whatever class declares it.
			if (callName.startsWith("assert") || callName.equals("fail"))
				calls.add(invocation);
		}
		return calls;
	}

	public int getAssertionCallCount() {
		int count = 0;
		for (MethodInvocation invocation : getAssertAndFailCalls()) {
			// Counts the same list as getAssertAndFailCount, minus the fail calls.
			if (invocation.getName().getIdentifier().startsWith("assert"))
				count++;
		}
		return count;
	}

	public int getAssertAndFailCount() {
		return getAssertAndFailCalls().size();
	}

	/**
	 * Calls with no more arguments than the plain form: 0 for fail, 1 for assertTrue,
	 * assertFalse, assertNull and assertNotNull, 2 for every other assert.
	 */
	public int getAssertAndFailWithoutDescriptionCount() {
		int count = 0;
		for (MethodInvocation invocation : getAssertAndFailCalls()) {
			int plainArguments = switch (invocation.getName().getIdentifier()) {
				case "fail" -> 0;
				case "assertTrue", "assertFalse", "assertNull", "assertNotNull" -> 1;
				default -> 2;
			};
			// assertEquals("msg", a, b) has 3 arguments, more than 2, so it is not counted;
			// assertEquals(a, b) has 2 and is counted.
			if (invocation.arguments().size() <= plainArguments)
				count++;
		}
		return count;
	}

	public boolean isTestingWithinCatchBlock() {
		for (MethodInvocation invocation : getAssertAndFailCalls()) {
			// Climbs from the call up to this method's declaration, which encloses it, so a catch
			// clause anywhere on that path counts, including one inside a nested lambda.
			for (ASTNode node = invocation; node != methodDeclaration; node = node.getParent()) {
				if (node instanceof CatchClause)
					return true;
			}
		}
		return false;
	}

	public boolean isThrowingException() {
		return !methodDeclaration.thrownExceptionTypes().isEmpty();
	}

	/**
	 * Each chain of at least min calls in one expression, such as a.b().c().d(), whose calls all
	 * resolve to project methods, listed from the outermost call inward.
	 */
	public List<List<SM_Method>> getLongMethodChains(int min) {
		List<List<SM_Method>> chains = new ArrayList<>();
		MethodInvVisitor visitor = new MethodInvVisitor();
		methodDeclaration.accept(visitor);
		for (MethodInvocation invocation : visitor.getCalledMethods()) {
			// A call that is the receiver of another call is skipped, so each chain is walked
			// once, starting from its outermost call.
			if (invocation.getParent() instanceof MethodInvocation outer && outer.getExpression() == invocation)
				continue;
			List<SM_Method> chain = new ArrayList<>();
			// Walks inward through the receivers: for a.b().c().d() the nodes are d(), c(), b()
			// and then the name a, which ends the walk.
			for (ASTNode node = invocation; ; node = ((MethodInvocation) node).getExpression()) {
				// A node that is not a project method call closes the current run, which is kept
				// if it reaches min, and counting starts over further in. With min 3 and every
				// call in the project, the run [d, c, b] is kept at a. If c is a library call, [d]
				// is dropped at c, and then [b] is dropped at a.
				SM_Method method = node instanceof MethodInvocation call ? getProject().findMethod(call.resolveMethodBinding()) : null;
				if (method != null) {
					chain.add(method);
					continue;
				}
				if (chain.size() >= min)
					chains.add(chain);
				chain = new ArrayList<>();
				if (!(node instanceof MethodInvocation))
					break;
			}
		}
		return chains;
	}

	@Override
	public void printDebugLog(PrintWriter writer) {
		print(writer, "\t\tMethod: " + name);
		print(writer, "\t\tCalled methods: " + calledMethods.stream().map(SM_Method::getQualifiedName).toList());
	}
}
