/*
 * Gathers the element names of the exported XML report as string constants, so each name is
 * spelled in one place only.
 */
package Velnotor.utils;

/**
 * Tag and attribute names of the XML file.
 */
public class ExportConstants {

    /**
     * A value to write, not a tag name like the others.
     */
    public static final String APP_NAME = "Velnotor";

    /**
     * Each constant's value is its name without the TAG_ prefix, in mixed case and without
     * underscores; for example, TAG_COMPONENTCOUNT is ComponentCount.
     */
    public static final String TAG_ANALYSIS = "Analysis";
    public static final String TAG_TOOL = "Tool";
    public static final String TAG_VERSION = "Version";
    public static final String TAG_DATE = "Date";
    public static final String TAG_LANGUAGE = "Language";
    public static final String TAG_SOLUTION = "Solution";
    public static final String TAG_PROJECT = "Project";
    public static final String TAG_NAME = "Name";
    public static final String TAG_PATH = "Path";
    public static final String TAG_COMMIT_HASH = "CommitHash";
    public static final String TAG_LOC = "LOC";
    public static final String TAG_COMPONENTCOUNT = "ComponentCount";
    public static final String TAG_TYPECOUNT = "TypeCount";
    public static final String TAG_METHODCOUNT = "MethodCount";
    public static final String TAG_SMELLDENSITY = "SmellDensity";
    public static final String TAG_CODE_DUPLICATION = "CodeDuplication";
    /**
     * Renaming a constant changes only the Java name. The written tag comes from the string value,
     * and changing that changes the files that readers of the report parse.
     */
    public static final String TAG_METRIC_VOILATIONS = "MetricViolations";
    public static final String TAG_ARCH_SMELL_COUNT = "ArchSmellCount";
    public static final String TAG_DESIGN_SMELL_COUNT = "DesignSmellCount";
    public static final String TAG_IMPL_SMELL_COUNT = "ImplSmellCount";

    /**
     * Most collection tags come in plural and singular pairs, such as ClassMetrics and
     * ClassMetric.
     */
    public static final String TAG_COMPONENTMETRICS = "ComponentMetrics";
    public static final String TAG_COMPONENTMETRIC = "ComponentMetric";
    public static final String TAG_DEPENDENT_COMPONENTS = "DependentComponents";
    public static final String TAG_CLASSMETRICS = "ClassMetrics";
    public static final String TAG_CLASSMETRIC = "ClassMetric";
    public static final String TAG_METHODMETRICS = "MethodMetrics";
    public static final String TAG_METHODMETRIC = "MethodMetric";
    public static final String TAG_COMPONENT = "Component";
    public static final String TAG_CLASS = "Class";
    public static final String TAG_METHOD = "Method";
    /**
     * Apart from NOP, these values equal the column names that CSVUtils writes in TypeMetrics.csv
     * and MethodMetrics.csv, so both outputs use the same abbreviations.
     */
    public static final String TAG_CC = "CC";
    public static final String TAG_PC = "PC";
    public static final String TAG_DIT = "DIT";
    public static final String TAG_FANIN = "FANIN";
    public static final String TAG_FANOUT = "FANOUT";
    public static final String TAG_LCOM = "LCOM";
    public static final String TAG_NC = "NC";
    public static final String TAG_NOF = "NOF";
    public static final String TAG_NOM = "NOM";
    public static final String TAG_NOP = "NOP";
    public static final String TAG_NOPF = "NOPF";
    public static final String TAG_NOPM = "NOPM";
    public static final String TAG_WMC = "WMC";

    /**
     * Pairs for the three smell kinds that also have their own design, implementation and
     * architecture CSV files.
     */
    public static final String TAG_DESIGNSMELLS = "DesignSmells";
    public static final String TAG_DESIGNSMELL = "DesignSmell";
    public static final String TAG_IMPLSMELLS = "ImplSmells";
    public static final String TAG_IMPLSMELL = "ImplSmell";
    public static final String TAG_ARCHSMELLS = "ArchSmells";
    public static final String TAG_ARCHSMELL = "ArchSmell";
    public static final String TAG_KEY = "Key";
    public static final String TAG_DESCRIPTION = "Description";
    public static final String TAG_ENTITY = "Entity";
    public static final String TAG_RESPONSIBLE_CLASSES = "ResponsibleClasses";
    public static final String TAG_NA = "NA";
}
