/*
 * Builds a package graph once, with a vertex per package and an edge to each associated package in
 * the list. Each detect call then checks one package against seven rules: cyclic dependency, god
 * component, ambiguous interface, dense structure, feature concentration, scattered functionality
 * and unstable dependency. Each finding becomes an ArchitectureSmell whose cause begins with the
 * shared prefix. detect keeps state across calls: members of a reported cycle are flagged, and
 * dense structure is tested only for the list's first package, so the caller runs detect over the
 * same list it passed in.
 */
package Velnotor.smells.architectureSmells;

import Velnotor.smells.ThresholdsDTO;
import Velnotor.smells.models.ArchitectureSmell;
import Velnotor.sourceModel.AccessStates;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SM_Package;
import Velnotor.sourceModel.SM_Type;
import Velnotor.utils.models.Edge;
import Velnotor.utils.models.Graph;
import Velnotor.utils.models.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Finds the architecture smells of the project's packages on the package graph, which has an
 * edge for each associated package.
 */
public class ArchitectureSmellDetector {

    private static final String CAUSE = "The tool detected the smell in this package because ";

    private final List<SM_Package> packageList;
    private final String projectName;
    private final Graph packageGraph = new Graph();
    private final ThresholdsDTO thresholds = new ThresholdsDTO();

    public ArchitectureSmellDetector(List<SM_Package> packageList, String projectName) {
        this.packageList = packageList;
        this.projectName = projectName;
        for (SM_Package pkg : packageList) {
            packageGraph.addVertex(pkg);
            for (SM_Package associated : pkg.getAssociatedPackages()) {
                // Packages outside the list get no edge, so they add neither cycles nor degree.
                if (packageList.contains(associated))
                    packageGraph.addEdge(new Edge(pkg, associated));
            }
        }
    }

    public List<ArchitectureSmell> detect(SM_Package pkg) {
        List<ArchitectureSmell> smells = new ArrayList<>();
        // The strong component contains pkg itself, so a size above one means pkg lies on a cycle
        // with at least one other package.
        List<Vertex> cycle = packageGraph.getStronglyConnectedComponent(pkg);
        // The flag set below on every member makes later calls for the same cycle skip it, so it
        // is reported once.
        if (cycle.size() > 1 && !pkg.getCycleFlag()) {
            for (Vertex member : cycle)
                ((SM_Package) member).setCycleFlag(true);
            smells.add(newSmell(pkg, "Cyclic Dependency", "these packages depend on each other in a cycle: "
                    + cycle.stream().map(Vertex::getFullyQualifiedName).sorted().collect(Collectors.joining("; ")) + "."));
        }
        if (pkg.getLOC() > thresholds.getGodComponentLOC() || pkg.getTypeList().size() > thresholds.getGodComponentTypes())
            smells.add(newSmell(pkg, "God Component", "it has " + pkg.getLOC() + " lines and " + pkg.getTypeList().size() + " types."));
        detectAmbiguousInterface(pkg, smells);
        // Each edge adds two to the degree total, e.g. 4 packages and 12 edges give 6.0, above the
        // limit of 5.
        float averageDegree = 2f * packageGraph.getEdgeCount() / packageList.size();
        // Tied to the first package so that this graph-wide smell appears once per pass over the
        // list.
        if (pkg == packageList.getFirst() && averageDegree > thresholds.getDenseStructureAverageDegree())
            smells.add(newSmell(pkg, "Dense Structure", "the average degree of the package graph is " + averageDegree + "."));
        if (pkg.getLCC() > thresholds.getFeatureConcentrationLCC())
            smells.add(newSmell(pkg, "Feature Concentration", "its LCC is " + pkg.getLCC()
                    + "; the unconnected groups of types are " + pkg.getDisconnectedSubGraphComponents()));
        for (SM_Package other : packageList) {
            // Both shares must exceed one half, e.g. 3 of 4 types in pkg and 2 of 3 in other
            // referring across; the pair is then reported again when other is checked.
            if (other != pkg && getReferencingShare(pkg, other) > 0.5 && getReferencingShare(other, pkg) > 0.5)
                smells.add(newSmell(pkg, "Scattered Functionality", "most of its types and of the types of "
                        + other.getName() + " refer to each other."));
        }
        List<String> lessStable = new ArrayList<>();
        for (SM_Package associated : pkg.getAssociatedPackages()) {
            // Only strictly higher instability counts, and every associated package is compared,
            // including those outside the list.
            if (associated.getInstabilityMetric() > pkg.getInstabilityMetric())
                lessStable.add(associated.getName());
        }
        if (!lessStable.isEmpty())
            smells.add(newSmell(pkg, "Unstable Dependency", "it depends on less stable packages: " + String.join("; ", lessStable) + "."));
        return smells;
    }

    /**
     * Its public types offer one public method in all, whose parameters are all Object or String.
     */
    private void detectAmbiguousInterface(SM_Package pkg, List<ArchitectureSmell> smells) {
        // Constructors are left out, so a public type whose only public members are constructors
        // adds nothing.
        List<SM_Method> publicMethods = new ArrayList<>();
        for (SM_Type type : pkg.getTypeList()) {
            if (type.getAccessModifier() != AccessStates.PUBLIC)
                continue;
            for (SM_Method method : type.getMethodList()) {
                if (method.isPublic() && !method.isConstructor())
                    publicMethods.add(method);
            }
        }
        // Needs exactly one public method across all public types, and one with at least one
        // parameter.
        if (publicMethods.size() != 1 || publicMethods.getFirst().getMethodDeclaration().parameters().isEmpty())
            return;
        for (Object parameter : publicMethods.getFirst().getMethodDeclaration().parameters()) {
            // JDT gives method parameters as SingleVariableDeclaration nodes; an unresolved
            // binding matches neither accepted name and so stops the smell.
            ITypeBinding binding = ((SingleVariableDeclaration) parameter).getType().resolveBinding();
            String typeName = binding == null ? "" : binding.getQualifiedName();
            // A single parameter of another type rules the smell out, e.g. (Object, int) does not
            // qualify while (String, Object) does.
            if (!typeName.equals("java.lang.Object") && !typeName.equals("java.lang.String"))
                return;
        }
        smells.add(newSmell(pkg, "Ambiguous Interface", "its only public method " + publicMethods.getFirst().getQualifiedName()
                + " takes only Object or String parameters."));
    }

    /**
     * The share of the package's types that refer to a type of the other package.
     */
    private static double getReferencingShare(SM_Package pkg, SM_Package other) {
        // An empty package has share 0, which avoids dividing by zero and never passes the
        // one-half test.
        if (pkg.getTypeList().isEmpty())
            return 0;
        long referencing = pkg.getTypeList().stream()
                .filter(type -> type.getReferencedTypeList().stream().anyMatch(referenced -> referenced.getParentPkg() == other)).count();
        return (double) referencing / pkg.getTypeList().size();
    }

    private ArchitectureSmell newSmell(SM_Package pkg, String smellName, String cause) {
        // The shared prefix followed by the rule's own text forms the full cause.
        return new ArchitectureSmell(projectName, pkg.getName(), smellName, CAUSE + cause);
    }
}
