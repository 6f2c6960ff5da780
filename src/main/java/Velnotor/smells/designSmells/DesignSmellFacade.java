/*
 * Checks one type of the model for abstraction, encapsulation, modularization and hierarchy smells
 * and records each finding as a DesignSmell. detect() runs the four groups in a fixed order. Each
 * group appends to the shared smells list through addSmell, which stamps every record with the
 * project, package and type names from info. Most checks compare TypeMetrics values with limits
 * from a ThresholdsDTO. The rest walk the project's packages, its dependency and hierarchy graphs,
 * or the JDT syntax trees and bindings of method declarations. The returned list is the field
 * itself, so a second call to detect() appends every finding again.
 */
package Velnotor.smells.designSmells;

import Velnotor.metrics.TypeMetrics;
import Velnotor.smells.ThresholdsDTO;
import Velnotor.smells.models.DesignSmell;
import Velnotor.sourceModel.SM_Field;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SM_Package;
import Velnotor.sourceModel.SM_Type;
import Velnotor.sourceModel.SourceItemInfo;
import Velnotor.utils.models.Graph;
import Velnotor.utils.models.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PatternInstanceofExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;

/**
 * Runs the design smell rules (abstraction, encapsulation, modularization and hierarchy) on one
 * type of the project.
 */
public class DesignSmellFacade {

    /**
     * Prefixed to every cause in addSmell. Lists inside causes are joined with "; ", which keeps
     * commas out of them; DesignSmell.toString uses commas as its column separator.
     */
    private static final String CAUSE = "The tool detected the smell in this class because ";

    private final TypeMetrics typeMetrics;
    private final SourceItemInfo info;
    private final SM_Type type;
    /**
     * A fresh ThresholdsDTO per facade; every limit below is read from it at check time.
     */
    private final ThresholdsDTO thresholds = new ThresholdsDTO();
    /**
     * Filled by the four groups in their call order and handed back by detect() as is.
     */
    private final List<DesignSmell> smells = new ArrayList<>();

    public DesignSmellFacade(TypeMetrics typeMetrics, SourceItemInfo info) {
        this.typeMetrics = typeMetrics;
        this.info = info;
        this.type = typeMetrics.getType();
    }

    /**
     * The order of these four calls fixes the order of smells in the result, with abstraction
     * first and hierarchy last.
     */
    public List<DesignSmell> detect() {
        detectAbstractionSmells();
        detectEncapsulationSmells();
        detectModularizationSmells();
        detectHierarchySmells();
        return smells;
    }

    private void addSmell(String smellName, String cause) {
        smells.add(new DesignSmell(info.getProjectName(), info.getPackageName(), info.getTypeName(), smellName, CAUSE + cause));
    }

    /**
     * Six checks. The first five report at most once per type, and Feature Envy reports at most
     * once per method.
     */
    private void detectAbstractionSmells() {
        boolean isClass = !type.isInterface();
        List<SM_Method> methods = type.getMethodList();
        // Needs a class, not an interface, whose method list holds exactly one public entry, and a
        // line count strictly above the limit. With a limit of 100, a class with one public method
        // and 150 lines is reported.
        if (isClass && methods.size() == 1 && methods.getFirst().isPublic() && typeMetrics.getNumOfLines() > thresholds.getImperativeAbstractionLOC())
            addSmell("Imperative Abstraction", "the class has only one method (" + methods.getFirst().getName() + ") and "
                    + typeMetrics.getNumOfLines() + " lines (more than " + thresholds.getImperativeAbstractionLOC() + ").");
        // Unlike most checks here, all three limits are inclusive (>=), and interfaces are checked
        // too.
        if (typeMetrics.getLcom() >= thresholds.getMultifacetedAbstractionLCOM() && typeMetrics.getNumOfFields() >= thresholds.getMultifacetedAbstractionNOF()
                && typeMetrics.getNumOfMethods() >= thresholds.getMultifacetedAbstractionNOM())
            addSmell("Multifaceted Abstraction", "the class has LCOM " + typeMetrics.getLcom() + "; " + typeMetrics.getNumOfFields()
                    + " fields and " + typeMetrics.getNumOfMethods() + " methods.");
        // Shares the field limit with Broken Modularization, so a class without methods gets
        // exactly one of the two. With a limit of 5, three fields give Unnecessary Abstraction
        // here, and five fields give Broken Modularization later.
        if (isClass && methods.isEmpty() && typeMetrics.getNumOfFields() < thresholds.getBrokenModularizationNOF())
            addSmell("Unnecessary Abstraction", "the class has no methods and only " + typeMetrics.getNumOfFields() + " fields.");
        // Applies to interfaces too; both counts must be zero.
        if (typeMetrics.getNumOfFanInTypes() == 0 && typeMetrics.getNumOfChildren() == 0)
            addSmell("Unutilized Abstraction", "no other type of the project uses it or inherits from it.");
        // Scans every type of every package in the project, matching on simple name and skipping
        // this type by identity; the cause lists the others' qualified names.
        List<String> duplicates = new ArrayList<>();
        for (SM_Package pkg : type.getParentPkg().getParentProject().getPackageList()) {
            for (SM_Type other : pkg.getTypeList()) {
                if (other != type && other.getName().equals(type.getName()))
                    duplicates.add(other.getQualifiedName());
            }
        }
        if (!duplicates.isEmpty())
            addSmell("Duplicate Abstraction", "other types have the same name: " + String.join("; ", duplicates) + ".");
        for (SM_Method method : methods) {
            Map<SM_Type, Set<SM_Method>> callsPerType = new LinkedHashMap<>();
            // The method counts as using its own class once getDirectFieldAccesses has any entry
            // or any called method belongs to this type. This flag covers the whole method, not
            // one target type.
            boolean usesOwnType = !method.getDirectFieldAccesses().isEmpty();
            for (SM_Method called : method.getCalledMethods()) {
                usesOwnType |= called.getParentType() == type;
                // A set per declaring type means repeated calls to one method count once. The
                // LinkedHashMap keeps first-call order, so the first type over the limit is the
                // one reported.
                callsPerType.computeIfAbsent(called.getParentType(), t -> new LinkedHashSet<>()).add(called);
            }
            for (Map.Entry<SM_Type, Set<SM_Method>> entry : callsPerType.entrySet()) {
                // Example with a limit of 3: a method that touches no fields and calls a.x(),
                // a.y() and a.z() of type A is reported. One added call to any method of this type
                // clears it.
                if (!usesOwnType && entry.getKey() != type && entry.getValue().size() >= thresholds.getFeatureEnvyCalls()) {
                    addSmell("Feature Envy", "the method " + method.getName() + " calls " + entry.getValue().size()
                            + " methods of " + entry.getKey().getName() + " and uses nothing of its own class.");
                    break;
                }
            }
        }
    }

    /**
     * Three smells, each reported at most once per type.
     */
    private void detectEncapsulationSmells() {
        List<String> publicFields = new ArrayList<>();
        for (SM_Field field : type.getFieldList()) {
            // A field counts when it is public and not both static and final, so public static
            // mutable fields and public final instance fields both count.
            if (field.isPublic() && !(field.isStatic() && field.isFinal()))
                publicFields.add(field.getName());
        }
        if (!publicFields.isEmpty())
            addSmell("Deficient Encapsulation", "it has public fields that are not static final: " + String.join("; ", publicFields) + ".");
        // Only the first cause of each kind is kept, so each smell is reported once even when
        // several methods match.
        String unexploited = null;
        String missing = null;
        for (SM_Method method : type.getMethodList()) {
            List<ITypeBinding> checkedTypes = getInstanceofTypes(method);
            // A method needs at least two distinct instanceof types before a shared supertype can
            // be looked for.
            if (checkedTypes.size() < 2)
                continue;
            String cause = "the method " + method.getName() + " checks the types " + getNames(checkedTypes) + " with instanceof";
            // Only supertypes declared in the project count, so library supertypes such as
            // java.lang.Object do not make types share one. The project name set is rebuilt for
            // each qualifying method.
            if (isSharingSuperType(checkedTypes, getProjectTypeNames()))
                unexploited = unexploited == null ? cause + " although they share a supertype." : unexploited;
            else
                missing = missing == null ? cause + " and they share no supertype." : missing;
        }
        if (unexploited != null)
            addSmell("Unexploited Encapsulation", unexploited);
        if (missing != null)
            addSmell("Missing Hierarchy", missing);
    }

    private void detectModularizationSmells() {
        // Complement of the Unnecessary Abstraction check: a class with no methods and at least
        // the field limit.
        if (!type.isInterface() && type.getMethodList().isEmpty() && typeMetrics.getNumOfFields() >= thresholds.getBrokenModularizationNOF())
            addSmell("Broken Modularization", "the class has no methods and " + typeMetrics.getNumOfFields() + " fields.");
        // Any one of the three strict limits is enough.
        if (typeMetrics.getNumOfPublicMethods() > thresholds.getInsufficientModularizationNOPM()
                || typeMetrics.getNumOfMethods() > thresholds.getInsufficientModularizationNOM()
                || typeMetrics.getWeightedMethodsPerClass() > thresholds.getInsufficientModularizationWMC())
            addSmell("Insufficient Modularization", "the class has " + typeMetrics.getNumOfPublicMethods() + " public methods; "
                    + typeMetrics.getNumOfMethods() + " methods and WMC " + typeMetrics.getWeightedMethodsPerClass() + ".");
        // Fan-in and fan-out must both exceed their limits.
        if (typeMetrics.getNumOfFanInTypes() > thresholds.getHubLikeModularizationFanIn()
                && typeMetrics.getNumOfFanOutTypes() > thresholds.getHubLikeModularizationFanOut())
            addSmell("Hub-like Modularization", "the class has fan-in " + typeMetrics.getNumOfFanInTypes() + " and fan-out "
                    + typeMetrics.getNumOfFanOutTypes() + ".");
        List<Vertex> cycle = type.getParentPkg().getParentProject().getDependencyGraph().getStronglyConnectedComponent(type);
        // A component larger than one means other types share it with this type. Names are sorted,
        // so the listed text does not depend on the graph's order.
        if (cycle.size() > 1)
            addSmell("Cyclically-dependent Modularization", "these types depend on each other in a cycle: "
                    + cycle.stream().map(Vertex::getFullyQualifiedName).sorted().collect(Collectors.joining("; ")) + ".");
    }

    private void detectHierarchySmells() {
        // Wide and Deep Hierarchy use strict limits on direct children and inheritance depth.
        if (typeMetrics.getNumOfChildren() > thresholds.getWideHierarchyNC())
            addSmell("Wide Hierarchy", "it has " + typeMetrics.getNumOfChildren() + " direct subtypes.");
        if (typeMetrics.getInheritanceDepth() > thresholds.getDeepHierarchyDIT())
            addSmell("Deep Hierarchy", "its inheritance depth is " + typeMetrics.getInheritanceDepth() + ".");
        Graph hierarchy = type.getParentPkg().getParentProject().getHierarchyGraph();
        Map<Vertex, Integer> paths = new LinkedHashMap<>();
        countPaths(hierarchy, type, paths);
        for (Map.Entry<Vertex, Integer> entry : paths.entrySet()) {
            if (entry.getValue() > 1) {
                addSmell("Multipath Hierarchy", "it reaches its supertype " + entry.getKey().getFullyQualifiedName() + " along "
                        + entry.getValue() + " paths.");
                // Only the first supertype with more than one route, in discovery order, is named.
                break;
            }
        }
        Set<SM_Type> allSubTypes = new LinkedHashSet<>();
        // All direct and indirect subtypes; referring to any of them counts as Cyclic Hierarchy.
        collectTypes(type, SM_Type::getSubTypes, allSubTypes);
        for (SM_Type referenced : type.getReferencedTypeList()) {
            if (allSubTypes.contains(referenced)) {
                addSmell("Cyclic Hierarchy", "it refers to its subtype " + referenced.getName() + ".");
                break;
            }
        }
        detectRebelliousHierarchy();
        detectUnfactoredHierarchy();
        detectBrokenHierarchy();
    }

    /**
     * Depth-first walk that follows every route, treating the neighbours of a vertex as its
     * supertypes. A supertype reached by k routes is counted k times and walked k times.
     */
    private void countPaths(Graph hierarchy, Vertex from, Map<Vertex, Integer> paths) {
        for (Vertex superType : hierarchy.getNeighbours(from)) {
            // Stepping back onto the starting type would restart the walk from it, so that vertex
            // is neither counted nor followed.
            if (superType == type)
                continue;
            paths.merge(superType, 1, Integer::sum);
            countPaths(hierarchy, superType, paths);
        }
    }

    /**
     * Every type reached from the type through the given links, such as all its subtypes.
     */
    private static void collectTypes(SM_Type type, Function<SM_Type, List<SM_Type>> links, Set<SM_Type> types) {
        for (SM_Type linked : links.apply(type)) {
            // Set.add returns false for a type already seen, so each type is expanded once and a
            // loop in the links ends.
            if (types.add(linked))
                collectTypes(linked, links, types);
        }
    }

    /**
     * Reports only the first method of this type that overrides a supertype method with a body
     * that is empty or a single throw.
     */
    private void detectRebelliousHierarchy() {
        Set<SM_Type> superTypes = new LinkedHashSet<>();
        // Every direct and indirect supertype in the source model, in depth-first order, which is
        // the order findOverridden searches.
        collectTypes(type, SM_Type::getSuperTypes, superTypes);
        for (SM_Method method : type.getMethodList()) {
            Block body = method.getMethodDeclaration().getBody();
            // A null body, as in abstract or interface methods, never counts; a body whose only
            // statement is a throw does.
            boolean isRebellious = body != null && (body.statements().isEmpty()
                    || (body.statements().size() == 1 && body.statements().getFirst() instanceof ThrowStatement));
            SM_Method overridden = isRebellious ? findOverridden(method, superTypes) : null;
            if (overridden != null) {
                addSmell("Rebellious Hierarchy", "the method " + method.getName() + " overrides a method of "
                        + overridden.getParentType().getName() + " with an empty body or only a throw.");
                return;
            }
        }
    }

    /**
     * Groups methods of the direct subtypes by signature plus printed body text. Two subtypes
     * landing in one group gives the smell.
     */
    private void detectUnfactoredHierarchy() {
        List<SM_Type> subTypes = type.getSubTypes();
        Map<String, List<String>> owners = new HashMap<>();
        for (SM_Type subType : subTypes) {
            for (SM_Method method : subType.getMethodList()) {
                Block body = method.getMethodDeclaration().getBody();
                if (body != null)
                    owners.computeIfAbsent(getSignature(method) + body, k -> new ArrayList<>()).add(subType.getName());
            }
        }
        // HashMap order decides which group is named when several have more than one owner; only
        // one is reported.
        for (List<String> names : owners.values()) {
            if (names.size() > 1) {
                addSmell("Unfactored Hierarchy", "its subtypes " + names.stream().sorted().collect(Collectors.joining("; "))
                        + " declare the same method with the same body.");
                return;
            }
        }
    }

    private void detectBrokenHierarchy() {
        SM_Type superClass = type.getSuperClass();
        // There is no check without a superclass in the source model. A superclass with only
        // constructors, or with no methods at all (allMatch holds on an empty stream), is skipped
        // too.
        if (superClass == null || superClass.getMethodList().stream().allMatch(SM_Method::isConstructor))
            return;
        for (SM_Method method : type.getMethodList()) {
            // Only the direct superclass is searched, not its ancestors. One override or one call
            // into it clears the smell.
            if (findOverridden(method, Set.of(superClass)) != null)
                return;
            for (SM_Method called : method.getCalledMethods()) {
                if (called.getParentType() == superClass)
                    return;
            }
        }
        // Also reached when this type declares no methods at all.
        addSmell("Broken Hierarchy", "it neither overrides nor calls a method of its superclass " + superClass.getName() + ".");
    }

    /**
     * Returns the first overridable method in the given supertypes with an equal signature. Return
     * types, and access other than private, are not compared.
     */
    private static SM_Method findOverridden(SM_Method method, Set<SM_Type> superTypes) {
        if (!isOverridable(method))
            return null;
        for (SM_Type superType : superTypes) {
            for (SM_Method superMethod : superType.getMethodList()) {
                if (isOverridable(superMethod) && getSignature(superMethod).equals(getSignature(method)))
                    return superMethod;
            }
        }
        return null;
    }

    /**
     * Constructors, private and static methods neither override nor are overridden.
     */
    private static boolean isOverridable(SM_Method method) {
        // Modifiers come from the declaration syntax only, so only explicitly written private or
        // static count.
        int modifiers = method.getMethodDeclaration().getModifiers();
        return !method.isConstructor() && !Modifier.isPrivate(modifiers) && !Modifier.isStatic(modifiers);
    }

    /**
     * Name and erased parameter types, such as run(java.lang.String;int).
     */
    private static String getSignature(SM_Method method) {
        // Without a resolved binding the form is name/arity, for example run/2, which never equals
        // the bound form.
        IMethodBinding binding = method.getMethodDeclaration().resolveBinding();
        if (binding == null)
            return method.getName() + "/" + method.getMethodDeclaration().parameters().size();
        StringBuilder signature = new StringBuilder(method.getName()).append("(");
        for (ITypeBinding parameter : binding.getParameterTypes())
            signature.append(parameter.getErasure().getQualifiedName()).append(";");
        return signature.append(")").toString();
    }

    /**
     * Collects the distinct types tested with instanceof anywhere in the declaration, in source
     * order. Nested lambdas and anonymous classes are included because both visits return true.
     */
    private static List<ITypeBinding> getInstanceofTypes(SM_Method method) {
        List<ITypeBinding> types = new ArrayList<>();
        method.getMethodDeclaration().accept(new ASTVisitor() {
            @Override
            public boolean visit(InstanceofExpression node) {
                addType(node.getRightOperand().resolveBinding());
                return true;
            }

            @Override
            public boolean visit(PatternInstanceofExpression node) {
                // The pattern form carries its type on the pattern, not on a right operand.
                addType(node.getPattern().resolveTypeBinding());
                return true;
            }

            private void addType(ITypeBinding binding) {
                // Null bindings are dropped. Types are compared by erased qualified name, so
                // List<String> and List<Integer> count once.
                if (binding != null && types.stream().noneMatch(t -> t.getErasure().getQualifiedName().equals(binding.getErasure().getQualifiedName())))
                    types.add(binding);
            }
        });
        return types;
    }

    /**
     * True when two of the types have a common project supertype.
     */
    private static boolean isSharingSuperType(List<ITypeBinding> types, Set<String> projectTypeNames) {
        // Each type's set of project supertype names is compared with the sets of all earlier
        // types, and the first overlap returns true. Circle and Square both extending the project
        // type Shape overlap on Shape. A type's own name is not in its set, so Shape and Circle
        // share one only if Shape has a project supertype.
        List<Set<String>> superTypeNames = new ArrayList<>();
        for (ITypeBinding binding : types) {
            Set<String> names = new LinkedHashSet<>();
            collectSuperTypeNames(binding, names);
            // Keeps only names of types declared in the project.
            names.retainAll(projectTypeNames);
            for (Set<String> other : superTypeNames) {
                if (other.stream().anyMatch(names::contains))
                    return true;
            }
            superTypeNames.add(names);
        }
        return false;
    }

    private Set<String> getProjectTypeNames() {
        Set<String> names = new LinkedHashSet<>();
        for (SM_Package pkg : type.getParentPkg().getParentProject().getPackageList())
            pkg.getTypeList().forEach(projectType -> names.add(projectType.getQualifiedName()));
        return names;
    }

    private static void collectSuperTypeNames(ITypeBinding binding, Set<String> names) {
        // Interfaces first, then the superclass, which JDT gives as null for interfaces and for
        // java.lang.Object.
        List<ITypeBinding> supers = new ArrayList<>(List.of(binding.getInterfaces()));
        if (binding.getSuperclass() != null)
            supers.add(binding.getSuperclass());
        for (ITypeBinding superType : supers) {
            // Names are erased. Set.add fails for a name already seen, which stops repeated walks
            // through shared interfaces.
            if (names.add(superType.getErasure().getQualifiedName()))
                collectSuperTypeNames(superType, names);
        }
    }

    private static String getNames(List<ITypeBinding> types) {
        // Simple erased names, used only in the cause text.
        return types.stream().map(binding -> binding.getErasure().getName()).collect(Collectors.joining("; "));
    }
}
