/*
 * Models one class or interface declaration, including nested ones named p.Outer.Inner. parse()
 * creates the field and method models. resolve() maps supertypes and referenced types to project
 * types through the project's type map, updates both sides of each link together
 * (referencedTypeList with typesThatReferenceThis, superTypes with subTypes) and adds hierarchy
 * edges. Metrics must be extracted before detectCodeSmells and exportResults read them. For
 * incremental runs, reset() and removeObsoleteObjects() drop stale results and links, so the next
 * resolve() redoes only the types they touched.
 */
package Velnotor.sourceModel;

import Velnotor.InputArgs;
import Velnotor.metrics.MethodMetrics;
import Velnotor.smells.implementationSmells.ImplementationSmellDetector;
import Velnotor.smells.models.ImplementationSmell;
import Velnotor.smells.models.TestSmell;
import Velnotor.smells.testSmells.TestSmellDetector;
import Velnotor.utils.CSVUtils;
import Velnotor.utils.Telemetry;
import Velnotor.utils.XMLExporter;
import Velnotor.utils.models.Edge;
import Velnotor.utils.models.Vertex;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 *  Represents a class or an interface.
 */
public class SM_Type extends SM_SourceItem implements Vertex {

	private final TypeDeclaration typeDeclaration;
	private final String filepath;
	private final SM_Package parentPkg;
	private final InputArgs inputArgs;
	private final String qualifiedName;
	private TypeDeclaration containerClass;
	private String containerName;

	private final List<SM_Type> nestedTypes = new ArrayList<>();
	private final List<SM_Method> methodList = new ArrayList<>();
	private final List<SM_Field> fieldList = new ArrayList<>();
	private final List<SM_Type> referencedTypeList = new ArrayList<>();
	/**
	 * Filled by other types' addReference and emptied by their clearOwnLinks, not by this type's
	 * own resolve.
	 */
	private final List<SM_Type> typesThatReferenceThis = new ArrayList<>();
	private final List<SM_Type> superTypes = new ArrayList<>();
	/**
	 * Kept in step with the superTypes lists of other types through resolveSuperTypes and
	 * clearOwnLinks.
	 */
	private final List<SM_Type> subTypes = new ArrayList<>();
	private final List<SM_Type> smTypesInNewStatements = new ArrayList<>();
	private SM_Type superClass;

	private final Map<SM_Method, MethodMetrics> metricsMapping = new HashMap<>();
	private final Map<SM_Method, List<ImplementationSmell>> implSmellMapping = new HashMap<>();
	private final Map<SM_Method, List<TestSmell>> testSmellMapping = new HashMap<>();

	private boolean isParseRequired = true;
	/**
	 * True from construction until reset(), which is the only place that clears it.
	 */
	private boolean isResolveRequired = true;
	/**
	 * Set by removeObsoleteObjects when a link to an obsolete file was dropped; it makes resolve()
	 * run again.
	 */
	private boolean isSecondRoundResolveRequired = false;
	/**
	 * Set after the first resolve, and from then on later resolves are skipped unless the
	 * second-round flag is set.
	 */
	private boolean isResolved = false;

	public SM_Type(TypeDeclaration typeDeclaration, String filepath, SM_Package parentPkg, InputArgs inputArgs) {
		this.typeDeclaration = typeDeclaration;
		this.filepath = filepath;
		this.parentPkg = parentPkg;
		this.inputArgs = inputArgs;
		this.name = typeDeclaration.getName().getIdentifier();
		String qualified = name;
		// Climbs the parents and prefixes each enclosing type declaration's name, so Inner inside
		// Outer in package p becomes p.Outer.Inner.
		for (ASTNode node = typeDeclaration.getParent(); node != null; node = node.getParent()) {
			if (node instanceof TypeDeclaration outer)
				qualified = outer.getName().getIdentifier() + "." + qualified;
		}
		this.qualifiedName = parentPkg.getName().isEmpty() ? qualified : parentPkg.getName() + "." + qualified;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public String getFullyQualifiedName() {
		return qualifiedName;
	}

	public SM_Package getParentPkg() {
		return parentPkg;
	}

	public String getFilePath() {
		return filepath;
	}

	public TypeDeclaration getTypeDeclaration() {
		return typeDeclaration;
	}

	public List<SM_Method> getMethodList() {
		return methodList;
	}

	public List<SM_Field> getFieldList() {
		return fieldList;
	}

	public boolean isInterface() {
		return typeDeclaration.isInterface();
	}

	public boolean isStatic() {
		return Modifier.isStatic(typeDeclaration.getModifiers());
	}

	public AccessStates getAccessModifier() {
		int modifiers = typeDeclaration.getModifiers();
		// Checked in the order public, protected, private; with none of them the result is
		// DEFAULT.
		if (Modifier.isPublic(modifiers))
			return AccessStates.PUBLIC;
		if (Modifier.isProtected(modifiers))
			return AccessStates.PROTECTED;
		if (Modifier.isPrivate(modifiers))
			return AccessStates.PRIVATE;
		return AccessStates.DEFAULT;
	}

	public void addNestedClass(SM_Type nestedClass) {
		nestedTypes.add(nestedClass);
	}

	public void setNestedClass(TypeDeclaration containerClass, String containerName) {
		this.containerClass = containerClass;
		this.containerName = containerName;
	}

	public boolean getIsParseRequired() {
		return isParseRequired;
	}

	/**
	 * True for a type that is new in this analysis, until reset().
	 */
	public boolean getIsResolvedRequired() {
		return isResolveRequired;
	}

	public void setIsSecondRoundResolveRequired(boolean isRequired) {
		isSecondRoundResolveRequired = isRequired;
	}

	public List<SM_Type> getReferencedTypeList() {
		return referencedTypeList;
	}

	public List<SM_Type> getTypesThatReferenceThis() {
		return typesThatReferenceThis;
	}

	public List<SM_Type> getSuperTypes() {
		return superTypes;
	}

	/**
	 * The project superclass named by extends, or null.
	 */
	public SM_Type getSuperClass() {
		return superClass;
	}

	public List<SM_Type> getSubTypes() {
		return subTypes;
	}

	public List<SM_Type> getSmTypesInNewStatements() {
		return smTypesInNewStatements;
	}

	/**
	 * A type with at least one test method.
	 */
	public boolean isTestClass() {
		for (SM_Method method : methodList) {
			if (method.isTest())
				return true;
		}
		return false;
	}

	/**
	 * Public static fields that are not final.
	 */
	public List<SM_Field> getGlobalFieldList() {
		List<SM_Field> globalFields = new ArrayList<>();
		for (SM_Field field : fieldList) {
			// SM_Field treats interface fields as final, so no interface field appears here.
			if (field.isPublic() && field.isStatic() && !field.isFinal())
				globalFields.add(field);
		}
		return globalFields;
	}

	@Override
	public void parse() {
		for (FieldDeclaration field : typeDeclaration.getFields()) {
			// Each fragment becomes its own SM_Field, so "int a, b;" yields two fields.
			for (Object fragment : field.fragments())
				fieldList.add(new SM_Field(field, (VariableDeclarationFragment) fragment));
		}
		// getMethods returns only the methods declared directly in this type, not those of nested
		// types.
		for (MethodDeclaration method : typeDeclaration.getMethods())
			methodList.add(new SM_Method(method, this));
		// parse() appends to the lists without clearing them; this flag records that it has run.
		isParseRequired = false;
	}

	/**
	 * Resolves a type that is new or flagged for a second round; otherwise does nothing.
	 */
	@Override
	public void resolve() {
		// A new type is resolved once, and an already resolved type is resolved again only when
		// removeObsoleteObjects has flagged it.
		if (isResolved && !isSecondRoundResolveRequired)
			return;
		// Old links are first removed from both sides, so another pass leaves no stale back-links
		// and adds no duplicate subtypes.
		clearOwnLinks();
		for (SM_Method method : methodList)
			method.resolve();
		resolveSuperTypes();
		resolveReferences();
		isResolved = true;
		isSecondRoundResolveRequired = false;
	}

	private void clearOwnLinks() {
		for (SM_Type type : referencedTypeList)
			type.typesThatReferenceThis.remove(this);
		for (SM_Type type : superTypes)
			type.subTypes.remove(this);
		referencedTypeList.clear();
		superTypes.clear();
		smTypesInNewStatements.clear();
		superClass = null;
	}

	private SM_Project getProject() {
		return parentPkg.getParentProject();
	}

	private void resolveSuperTypes() {
		getProject().getHierarchyGraph().addVertex(this);
		List<Type> supers = new ArrayList<>();
		if (typeDeclaration.getSuperclassType() != null)
			supers.add(typeDeclaration.getSuperclassType());
		for (Object type : typeDeclaration.superInterfaceTypes())
			supers.add((Type) type);
		for (Type type : supers) {
			SM_Type superType = getProject().findType(type.resolveBinding());
			// Library supertypes, the type itself and a type named twice are skipped.
			if (superType == null || superType == this || superTypes.contains(superType))
				continue;
			// Comparing by identity with the extends node tells the superclass apart from the
			// interfaces.
			if (type == typeDeclaration.getSuperclassType())
				superClass = superType;
			superTypes.add(superType);
			superType.subTypes.add(this);
			// The hierarchy edge runs from the subtype to its supertype.
			getProject().getHierarchyGraph().addEdge(new Edge(this, superType));
		}
	}

	/**
	 * Other project types named in the body: fields, parameters, return and local variable types,
	 * type arguments, casts, instanceof and new expressions, and the declaring types of the methods
	 * and fields it uses. Nested types are visited on their own.
	 */
	private void resolveReferences() {
		ASTVisitor visitor = new ASTVisitor() {
			@Override
			public boolean visit(TypeDeclaration node) {
				// Member types are handled by their own SM_Type, so the walk does not enter their
				// bodies; the outer type only reaches them through its body declarations.
				return false;
			}

			@Override
			public boolean visit(SimpleType node) {
				addReference(node.resolveBinding());
				// Returning true continues into type arguments, so List<Foo> also records Foo.
				return true;
			}

			@Override
			public boolean visit(QualifiedType node) {
				addReference(node.resolveBinding());
				return true;
			}

			@Override
			public boolean visit(MethodInvocation node) {
				if (node.resolveMethodBinding() != null)
					addReference(node.resolveMethodBinding().getDeclaringClass());
				return true;
			}

			@Override
			public boolean visit(SimpleName node) {
				IBinding binding = node.resolveBinding();
				if (binding instanceof IVariableBinding variable && variable.isField())
					addReference(variable.getDeclaringClass());
				return true;
			}

			@Override
			public boolean visit(ClassInstanceCreation node) {
				// The created type is also a SimpleType child that visit(SimpleType) records, so
				// new Foo() puts Foo in both referencedTypeList and smTypesInNewStatements.
				SM_Type type = getProject().findType(node.getType().resolveBinding());
				if (type != null && !smTypesInNewStatements.contains(type))
					smTypesInNewStatements.add(type);
				return true;
			}
		};
		for (Object declaration : typeDeclaration.bodyDeclarations())
			((ASTNode) declaration).accept(visitor);
	}

	private void addReference(ITypeBinding binding) {
		SM_Type type = getProject().findType(binding);
		// Library types, the type itself and repeats are skipped, and the back-link is added once.
		if (type == null || type == this || referencedTypeList.contains(type))
			return;
		referencedTypeList.add(type);
		if (!type.typesThatReferenceThis.contains(this))
			type.typesThatReferenceThis.add(this);
	}

	public void extractMethodMetrics() {
		for (SM_Method method : methodList) {
			MethodMetrics methodMetrics = new MethodMetrics(method);
			methodMetrics.extractMetrics();
			// Replaces any earlier entry for the same method object.
			metricsMapping.put(method, methodMetrics);
		}
	}

	public MethodMetrics getMethodMetrics(SM_Method method) {
		return metricsMapping.get(method);
	}

	/**
	 * Implementation and test smells of every method; only the first method's test smell
	 * detector looks at the class level.
	 */
	public void detectCodeSmells() {
		SourceItemInfo info = new SourceItemInfo(parentPkg.getParentProject().getName(), parentPkg.getName(), name);
		// Only the first method in methodList gets true; a type without methods runs no detector
		// at all.
		boolean isFirstMethod = true;
		for (SM_Method method : methodList) {
			// Reads the metrics from extractMethodMetrics, which must have run first, or the
			// detectors are given null.
			implSmellMapping.put(method, new ImplementationSmellDetector(metricsMapping.get(method), info).detect());
			testSmellMapping.put(method, new TestSmellDetector(metricsMapping.get(method), isFirstMethod).detect());
			isFirstMethod = false;
		}
	}

	public List<ImplementationSmell> getImplementationSmells(SM_Method method) {
		// A method without detection results gets an immutable empty list.
		return implSmellMapping.getOrDefault(method, List.of());
	}

	public List<TestSmell> getTestSmells(SM_Method method) {
		return testSmellMapping.getOrDefault(method, List.of());
	}

	/**
	 * Method metrics and implementation smells go to the XML writer or the CSV files; test smells
	 * go to CSV only.
	 */
	public void exportResults(XMLExporter xmlWriter) {
		String outputFolder = inputArgs.getOutputFolder() + File.separator;
		for (SM_Method method : methodList) {
			MethodMetrics metrics = metricsMapping.get(method);
			if (inputArgs.isXMLFormat()) {
				xmlWriter.addMethodMetric(metrics);
				xmlWriter.addImplSmells(getImplementationSmells(method));
				continue;
			}
			// Columns are project, package, type, method, lines, cyclomatic complexity, parameter
			// count and start line.
			CSVUtils.addToCSVFile(outputFolder + "MethodMetrics.csv", parentPkg.getParentProject().getName()
					+ "," + parentPkg.getName() + "," + name + "," + method.getName()
					+ "," + metrics.getNumOfLines() + "," + metrics.getCyclomaticComplexity()
					+ "," + metrics.getNumOfParameters() + "," + metrics.getStartLineNo() + "\n");
			CSVUtils.addAllToCSVFile(outputFolder + "ImplementationSmells.csv", getImplementationSmells(method));
			CSVUtils.addAllToCSVFile(outputFolder + "TestSmells.csv", getTestSmells(method));
		}
	}

	public void sendImplSmellTelemetryRecord() {
		for (SM_Method method : methodList) {
			for (ImplementationSmell smell : getImplementationSmells(method))
				Telemetry.sendSmellTelemetryRecord(smell);
		}
	}

	/**
	 * Clears the metrics and smells, and the mark of a new type.
	 */
	public void reset() {
		metricsMapping.clear();
		implSmellMapping.clear();
		testSmellMapping.clear();
		// After this the type no longer counts as new, so only a freshly built type reports
		// getIsResolvedRequired as true.
		isResolveRequired = false;
	}

	/**
	 * True when this type came from the file. Otherwise drops every link to the types of that file
	 * and, if there was one, flags itself for a second resolve.
	 */
	public boolean removeObsoleteObjects(String filepath) {
		// A type declared in that file only reports true and keeps its links.
		if (this.filepath.equals(filepath))
			return true;
		boolean isLinked = false;
		for (List<SM_Type> list : List.of(referencedTypeList, typesThatReferenceThis, superTypes, subTypes, smTypesInNewStatements))
			isLinked |= list.removeIf(type -> type.filepath.equals(filepath));
		// The superclass is also in superTypes, so a dropped superclass has already set isLinked
		// above.
		if (superClass != null && superClass.filepath.equals(filepath))
			superClass = null;
		if (isLinked)
			isSecondRoundResolveRequired = true;
		return false;
	}

	@Override
	public int getLOC() {
		return MethodMetrics.getLineCount(typeDeclaration);
	}

	/**
	 * Design smells per 1000 lines.
	 */
	@Override
	public float getSmellDensity() {
		int loc = getLOC();
		// With 3 smells in 250 lines the density is 3 * 1000 / 250 = 12.0; a type with zero lines
		// gives 0 instead of dividing by zero.
		return loc == 0 ? 0 : parentPkg.getSmellCountFromType(this) * 1000f / loc;
	}

	@Override
	public void printDebugLog(PrintWriter writer) {
		// containerName stays null for a type never passed to setNestedClass, which prints no
		// "nested in" note.
		print(writer, "\tType: " + qualifiedName + (containerName == null ? "" : " (nested in " + containerName + ")"));
		print(writer, "\tFile: " + filepath);
		for (SM_Field field : fieldList)
			print(writer, "\t\tField: " + field.getTypeName() + " " + field.getName());
		print(writer, "\tSupertypes: " + superTypes.stream().map(SM_Type::getName).toList());
		print(writer, "\tReferenced types: " + referencedTypeList.stream().map(SM_Type::getName).toList());
		for (SM_Method method : methodList)
			method.printDebugLog(writer);
	}
}
