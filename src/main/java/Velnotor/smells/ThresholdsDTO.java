/*
 * Holds fixed limits with getters and no setters, so every instance returns the same values and
 * changing a limit means editing this class. ArchitectureSmellDetector compares a package's lines
 * and type count with the god component limits, the package graph's average degree with the dense
 * structure limit, and a package's LCC with the feature concentration limit. In each case only a
 * value strictly above the limit counts.
 */
package Velnotor.smells;

/**
 * The thresholds of the smell rules.
 */
public class ThresholdsDTO {

    private final int complexConditional = 2;
    private final int complexMethod = 8;
    private final int longIdentifier = 30;
    private final int longMethod = 100;
    private final int longParameterList = 4;
    private final int longStatement = 120;

    private final int imperativeAbstractionLOC = 100;
    private final float multifacetedAbstractionLCOM = 0.8f;
    private final int multifacetedAbstractionNOF = 7;
    private final int multifacetedAbstractionNOM = 7;
    private final int brokenModularizationNOF = 5;
    private final int featureEnvyCalls = 3;
    private final int insufficientModularizationNOPM = 20;
    private final int insufficientModularizationNOM = 30;
    private final int insufficientModularizationWMC = 100;
    private final int hubLikeModularizationFanIn = 20;
    private final int hubLikeModularizationFanOut = 20;
    private final int wideHierarchyNC = 10;
    private final int deepHierarchyDIT = 6;

    /**
     * A package of 27001 lines, or one with 31 types, is a God Component; either limit alone is
     * enough.
     */
    private final int godComponentLOC = 27000;
    private final int godComponentTypes = 30;
    /**
     * Average degree is 2 × edges / packages, so with 10 packages 25 edges give exactly 5.0 and no
     * smell, while 26 give 5.2.
     */
    private final float denseStructureAverageDegree = 5;
    /**
     * A package whose LCC is above one half is reported for Feature Concentration.
     */
    private final float featureConcentrationLCC = 0.5f;

    private final int minMethodInvocationChain = 3;
    private final int excessiveDependencyLargeFanOut = 7;

    public int getComplexConditional() {
        return complexConditional;
    }

    public int getComplexMethod() {
        return complexMethod;
    }

    public int getLongIdentifier() {
        return longIdentifier;
    }

    public int getLongMethod() {
        return longMethod;
    }

    public int getLongParameterList() {
        return longParameterList;
    }

    public int getLongStatement() {
        return longStatement;
    }

    public int getImperativeAbstractionLOC() {
        return imperativeAbstractionLOC;
    }

    public float getMultifacetedAbstractionLCOM() {
        return multifacetedAbstractionLCOM;
    }

    public int getMultifacetedAbstractionNOF() {
        return multifacetedAbstractionNOF;
    }

    public int getMultifacetedAbstractionNOM() {
        return multifacetedAbstractionNOM;
    }

    public int getBrokenModularizationNOF() {
        return brokenModularizationNOF;
    }

    public int getFeatureEnvyCalls() {
        return featureEnvyCalls;
    }

    public int getInsufficientModularizationNOPM() {
        return insufficientModularizationNOPM;
    }

    public int getInsufficientModularizationNOM() {
        return insufficientModularizationNOM;
    }

    public int getInsufficientModularizationWMC() {
        return insufficientModularizationWMC;
    }

    public int getHubLikeModularizationFanIn() {
        return hubLikeModularizationFanIn;
    }

    public int getHubLikeModularizationFanOut() {
        return hubLikeModularizationFanOut;
    }

    public int getWideHierarchyNC() {
        return wideHierarchyNC;
    }

    public int getDeepHierarchyDIT() {
        return deepHierarchyDIT;
    }

    public int getGodComponentLOC() {
        return godComponentLOC;
    }

    public int getGodComponentTypes() {
        return godComponentTypes;
    }

    public float getDenseStructureAverageDegree() {
        return denseStructureAverageDegree;
    }

    public float getFeatureConcentrationLCC() {
        return featureConcentrationLCC;
    }

    public int getMinMethodInvocationChain() {
        return minMethodInvocationChain;
    }

    public int getExcessiveDependencyLargeFanOut() {
        return excessiveDependencyLargeFanOut;
    }
}
