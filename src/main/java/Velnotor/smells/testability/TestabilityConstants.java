/*
 * Supplies the display names of the four testability smells and the explanation text used when
 * reporting them. Most texts end with a colon so the detector can append counts, field names, type
 * names or a method chain.
 */
package Velnotor.smells.testability;

public class TestabilityConstants {

    public static final String HW_DEP = "Hard-wired Dependency";
    public static final String GLB_STT = "Global State";
    public static final String EXC_DEP = "Excessive Dependency";
    public static final String LDM_VLN = "Law of Demeter violation";

    /**
     * Only LONG_METHOD_CHAIN puts methodName into its text; the other causes ignore it. The
     * detector passes an empty string for those. Any cause without a case yields no text.
     */
    public static String GetSmellCauseDescription (TestabilitySmellCause cause, String methodName){
        switch (cause) {
            case NEW_OPERATOR:
                return "The tool detected the smell in this class because the class creates objects of concrete classes and uses them. Following concrete classes are instantiated and used: ";
            case GLOBAL_CLASS:
                return "The tool detected the smell in this class because the class can be accessed as a `global` state.";
            case GLOBAL_VAR:
                return "The tool detected the smell in this class because the class declares global variables. The detected global variables are: ";
            case EXCESSIVE_DEP:
                return "The tool detected the smell in this class because the class depends on too many dependencies. The total number of dependencies is: ";
            case LONG_METHOD_CHAIN:
                return "The tool detected the smell in this method (" + methodName +") because the method voilates the law of Demeter. The long chain of method invocations is : ";
            default:
                return "";
        }
    }
}
