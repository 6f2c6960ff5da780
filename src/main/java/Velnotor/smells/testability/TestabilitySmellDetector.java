/*
 * Examines one type, taken from a TypeMetrics, for testability smells and collects them as
 * TestabilitySmell objects in one list. detectTestabilitySmells runs four checks in order:
 * hard-wired dependency, global state, excessive dependency and Law of Demeter violation. Each
 * public detect method delegates to a private worker that appends to the shared list and then
 * returns that list. Thresholds come from a ThresholdsDTO created inside each check, and every
 * smell is built by initializeCodeSmell with the type's project, package and name.
 */
package Velnotor.smells.testability;

import Velnotor.metrics.TypeMetrics;
import Velnotor.smells.ThresholdsDTO;
import Velnotor.smells.models.TestabilitySmell;
import Velnotor.sourceModel.AccessStates;
import Velnotor.sourceModel.SM_Field;
import Velnotor.sourceModel.SM_Method;
import Velnotor.sourceModel.SM_Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestabilitySmellDetector {

    private static final String HARDWIRED_DEPENDENCY = TestabilityConstants.HW_DEP;

    private static final String GLOBAL_STATE = TestabilityConstants.GLB_STT;

    private static final String EXCESSIVE_DEPENDENCY = TestabilityConstants.EXC_DEP;

    private static final String LAW_OF_DEMETER_VOILATION = TestabilityConstants.LDM_VLN;

    private final TypeMetrics typeMetrics;
    /**
     * Shared by all checks and never cleared, so running a check twice records its findings twice.
     */
    private List<TestabilitySmell> smells;

    public TestabilitySmellDetector(TypeMetrics typeMetrics) {
        this.typeMetrics = typeMetrics;
        this.smells = new ArrayList<>();
    }

    public List<TestabilitySmell> detectTestabilitySmells() {
        detectHardWiredDependency();
        detectGlobalState();
        detectExcessiveDependency();
        detectLawOfDemeterViolation();
        return smells;
    }

    public List<TestabilitySmell> detectLawOfDemeterViolation() {
        detectLawOfDemeterViolation_();
        return smells;
    }

    /**
     * For every method of the type, asks for invocation chains using the configured minimum. It
     * then keeps only chains strictly longer than that minimum, so a chain exactly at the minimum
     * is not reported.
     */
    private void detectLawOfDemeterViolation_() {
        SM_Type currentType = typeMetrics.getType();
        ThresholdsDTO thresholdsDTO = new ThresholdsDTO();
        for (SM_Method method : currentType.getMethodList()) {
            List<List<SM_Method>> longMethodChains = method
                    .getLongMethodChains(thresholdsDTO.getMinMethodInvocationChain());
            for (List<SM_Method> longChain : longMethodChains) {
                if (longChain.size() > thresholdsDTO.getMinMethodInvocationChain()) {
                    StringBuilder qualifiedName = new StringBuilder();
                    // Reverses the chain list in place before joining, which fixes the order of
                    // the "; "-separated package.Type.method entries in the cause.
                    Collections.reverse(longChain);
                    for (SM_Method longMethod: longChain){
                        if (!qualifiedName.isEmpty()) {
                            qualifiedName.append("; ");
                        }
                        qualifiedName.append(longMethod.getParentType().getParentPkg().getName() + "." +
                                longMethod.getParentType().getName() + "." +
                                longMethod.getName());
                    }
                    String cause = TestabilityConstants.GetSmellCauseDescription(TestabilitySmellCause.LONG_METHOD_CHAIN, method.getName()) + qualifiedName;
                    // One smell per qualifying chain, so a method with two long chains yields two
                    // smells; telemetry is the chain length.
                    smells.add(initializeCodeSmell(LAW_OF_DEMETER_VOILATION, cause, Integer.toString(longChain.size()),
                            currentType.getFilePath()));
                }
            }
        }
    }

    public List<TestabilitySmell> detectExcessiveDependency() {
        detectExcessiveDependency_();
        return smells;
    }

    /**
     * Compares the number of referenced types with the large fan-out threshold, strictly. The
     * count is appended to the cause and also used as telemetry.
     */
    private void detectExcessiveDependency_() {
        SM_Type currentType = typeMetrics.getType();
        ThresholdsDTO thresholdsDTO = new ThresholdsDTO();
        if (currentType.getReferencedTypeList().size() > thresholdsDTO.getExcessiveDependencyLargeFanOut()) {
            String cause = TestabilityConstants.GetSmellCauseDescription(TestabilitySmellCause.EXCESSIVE_DEP, "") + currentType.getReferencedTypeList().size();
            smells.add(initializeCodeSmell(EXCESSIVE_DEPENDENCY, cause, Integer.toString(currentType.getReferencedTypeList().size()),
                    currentType.getFilePath()));
        }
    }

    public List<TestabilitySmell> detectGlobalState() {
        detectGlobalState_();
        return smells;
    }

    /**
     * Two independent checks, so one type can produce two Global State smells: one for being a
     * public static type and one for declaring global fields.
     */
    private void detectGlobalState_() {
        SM_Type currentType = typeMetrics.getType();
        if (currentType.isStatic() && currentType.getAccessModifier() == AccessStates.PUBLIC) {
            String cause = TestabilityConstants.GetSmellCauseDescription(TestabilitySmellCause.GLOBAL_CLASS, "");
            smells.add(initializeCodeSmell(GLOBAL_STATE, cause, "", currentType.getFilePath()));
        }
        List<SM_Field> fieldList = currentType.getGlobalFieldList();
        if (!fieldList.isEmpty()){
            String cause = TestabilityConstants.GetSmellCauseDescription(TestabilitySmellCause.GLOBAL_VAR, "") + getFieldStringList(fieldList);
            // Telemetry records the field count, e.g. "GFC=2" for two global fields.
            smells.add(initializeCodeSmell(GLOBAL_STATE, cause, "GFC=" + fieldList.size(), currentType.getFilePath()));
        }
    }

    /**
     * Joins each field as name plus its definition line in parentheses, e.g. "count (12); cache
     * (30)".
     */
    private String getFieldStringList(List<SM_Field> fieldList) {
        StringBuilder allFieldNames = new StringBuilder();
        for (SM_Field field : fieldList){
            if (!allFieldNames.isEmpty())
                allFieldNames.append("; ");
            allFieldNames.append(field.getName() + " (" + field.getDefLineNo() + ")");
        }
        return allFieldNames.toString();
    }

    public List<TestabilitySmell> detectHardWiredDependency() {
        detectHardWiredDependency_();
        return smells;
    }

    /**
     * Flags types that this class both creates with new and calls methods on. A type that is only
     * instantiated, or only called, is not reported.
     */
    private void detectHardWiredDependency_() {
        SM_Type currentType = typeMetrics.getType();
        Set<SM_Type> allNewTypes = new HashSet<>();
        Set<SM_Type> allTypesOfCalledMethods = new HashSet<>();
        allNewTypes.addAll(currentType.getSmTypesInNewStatements());
        for (SM_Method method : currentType.getMethodList()) {
            // Gathers the declaring types of every method called from any method of this class
            // into one set.
            addUniqueTypesFromMethods(allTypesOfCalledMethods, method.getCalledMethods());
        }
        // The class itself is excluded, so it is never reported for creating its own instances.
        // The intersection then keeps only instantiated types whose methods are also called. For
        // example, new Parser() plus a call to parse() leaves Parser, giving "NewCount=1".
        allNewTypes.remove(currentType);
        allNewTypes.retainAll(allTypesOfCalledMethods);

        if (allNewTypes.size() > 0) {
            String cause = TestabilityConstants.GetSmellCauseDescription(TestabilitySmellCause.NEW_OPERATOR, "") + getTypenames(allNewTypes);
            smells.add(initializeCodeSmell(HARDWIRED_DEPENDENCY, cause, "NewCount=" + allNewTypes.size(),
                    currentType.getFilePath()));
        }
    }


    private TestabilitySmell initializeCodeSmell(String smellName, String cause, String telemetryText, String filePath) {
        return new TestabilitySmell(typeMetrics.getType().getParentPkg().getParentProject().getName(),
                typeMetrics.getType().getParentPkg().getName(), typeMetrics.getType().getName(), smellName, cause, telemetryText, filePath);
    }
    /**
     * Joins package-qualified type names with "; "; the order follows HashSet iteration and is not
     * fixed.
     */
    private String getTypenames(Set<SM_Type> allNewTypes) {
        StringBuilder allTypeNames = new StringBuilder();
        for (SM_Type type : allNewTypes) {
            if (!allTypeNames.isEmpty())
                allTypeNames.append("; ");
            allTypeNames.append(type.getParentPkg().getName() + "." + type.getName());
        }
        return allTypeNames.toString();
    }

    private void addUniqueTypesFromMethods(Set<SM_Type> allTypesOfCalledMethods, Set<SM_Method> calledMethods) {
        for (SM_Method calledMethod : calledMethods) {
            allTypesOfCalledMethods.add(calledMethod.getParentType());
        }
    }
}
