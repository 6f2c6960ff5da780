/*
 * Computes the metrics of one type from the source model: field and method counts, lines, summed
 * method complexity, children, inheritance depth, a cohesion score, and fan-in and fan-out.
 * extractMetrics fills the fields, and every getter returns zero until it has run. WMC adds up the
 * complexity stored in each method's MethodMetrics, so it is right only once those have run
 * extractMetrics.
 */
package Velnotor.metrics;

import Velnotor.sourceModel.SM_Field;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SM_Type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.CompilationUnit;

public class TypeMetrics {

    private final SM_Type type;
    private int numOfFields;
    private int numOfPublicFields;
    private int numOfMethods;
    private int numOfPublicMethods;
    private int numOfLines;
    private int weightedMethodsPerClass;
    private int numOfChildren;
    private int inheritanceDepth;
    private float lcom;
    private int numOfFanInTypes;
    private int numOfFanOutTypes;

    public TypeMetrics(SM_Type type) {
        this.type = type;
    }

    public void extractMetrics() {
        numOfFields = type.getFieldList().size();
        numOfPublicFields = (int) type.getFieldList().stream().filter(SM_Field::isPublic).count();
        numOfMethods = type.getMethodList().size();
        numOfPublicMethods = (int) type.getMethodList().stream().filter(SM_Method::isPublic).count();
        numOfLines = type.getLOC();
        weightedMethodsPerClass = 0;
        for (SM_Method method : type.getMethodList()) {
            MethodMetrics metrics = type.getMethodMetrics(method);
            // Weighted methods per class, e.g. three methods of complexity 1, 2 and 4 give 7.
            weightedMethodsPerClass += metrics.getCyclomaticComplexity();
        }
        numOfChildren = type.getSubTypes().size();
        inheritanceDepth = 0;
        Set<SM_Type> visited = new HashSet<>();
        // Climbs the superclass chain until it ends or a type repeats, so a loop in the model
        // stops instead of spinning; e.g. C extends B extends A, with A having no superclass in
        // the model, gives 2.
        for (SM_Type superClass = type.getSuperClass(); superClass != null && visited.add(superClass); superClass = superClass.getSuperClass())
            inheritanceDepth++;
        lcom = computeLcom();
        numOfFanInTypes = type.getTypesThatReferenceThis().size();
        numOfFanOutTypes = type.getReferencedTypeList().size();
    }

    /**
     * Groups of methods joined by a shared field or a call between them, divided by the number of
     * methods, two decimals; 0 for one group or none.
     */
    private float computeLcom() {
        List<SM_Method> methods = type.getMethodList();
        // Union-find: each method points to a parent, and a method that points to itself is the
        // root of its group.
        Map<SM_Method, SM_Method> group = new HashMap<>();
        Map<SM_Method, List<SM_Field>> fieldAccesses = new HashMap<>();
        for (SM_Method method : methods) {
            group.put(method, method);
            // Each method's field list is fetched once here instead of inside the quadratic loop
            // below.
            fieldAccesses.put(method, method.getDirectFieldAccesses());
        }
        for (SM_Method method : methods) {
            for (SM_Method other : methods) {
                // Every ordered pair is checked, each method with itself included; that pair only
                // maps a root onto itself and changes nothing.
                boolean isSharingField = fieldAccesses.get(method).stream().anyMatch(fieldAccesses.get(other)::contains);
                // A call in either direction is enough to join the pair, since joining two groups
                // does not depend on their order.
                if (isSharingField || method.getCalledMethods().contains(other))
                    group.put(findGroup(group, method), findGroup(group, other));
            }
        }
        // Counting the roots gives the number of groups.
        long groups = methods.stream().filter(method -> findGroup(group, method) == method).count();
        // One group, or no methods at all, means the type is cohesive and scores 0.
        if (groups <= 1)
            return 0;
        // E.g. 3 groups among 4 methods give 300 / 4 = 75, rounded and divided by 100 to 0.75; the
        // result never exceeds 1.
        return Math.round(groups * 100f / methods.size()) / 100f;
    }

    private static SM_Method findGroup(Map<SM_Method, SM_Method> group, SM_Method method) {
        // Follows parent links to the root; the loop ends because a merge only ever links one root
        // to another.
        while (group.get(method) != method)
            method = group.get(method);
        return method;
    }

    public SM_Type getType() {
        return type;
    }

    public int getNumOfFields() {
        return numOfFields;
    }

    public int getNumOfPublicFields() {
        return numOfPublicFields;
    }

    public int getNumOfMethods() {
        return numOfMethods;
    }

    public int getNumOfPublicMethods() {
        return numOfPublicMethods;
    }

    public int getNumOfLines() {
        return numOfLines;
    }

    public int getWeightedMethodsPerClass() {
        return weightedMethodsPerClass;
    }

    public int getNumOfChildren() {
        return numOfChildren;
    }

    public int getInheritanceDepth() {
        return inheritanceDepth;
    }

    public float getLcom() {
        return lcom;
    }

    public int getNumOfFanInTypes() {
        return numOfFanInTypes;
    }

    public int getNumOfFanOutTypes() {
        return numOfFanOutTypes;
    }

    public int getStartLineNo() {
        // Uses the line of the type's name, so Javadoc and annotations above the declaration are
        // skipped.
        return ((CompilationUnit) type.getTypeDeclaration().getRoot()).getLineNumber(type.getTypeDeclaration().getName().getStartPosition());
    }
}
