/*
 * Provides the display names of the test smells and the explanation text attached to each reported
 * smell. TestSmellDetector uses the constants as smell names and builds each smell's cause from
 * GetSmellCauseDescription. For some causes it then appends a count or a list of names to that
 * text.
 */
package Velnotor.smells.testSmells;

public class TestConstants {

    public static final String ASSERTION_ROULETTE = "Assertion roulette";
    public static final String MISSING_ASSERTIONS = "Missing assertion";
    public static final String EMPTY_TEST = "Empty test";
    public static final String IGNORED_TEST = "Ignored test";
    public static final String CONSTRUCTOR_INIT = "Constructor initialization";
    public static final String EAGER_TEST = "Eager test";
    public static final String EXCEPTIONAL_HANDLING="Exceptional handling";
    public static final String COND_TEST_LOGIC="Conditional test logic";

    /**
     * Maps a detection cause to a fixed sentence; the methodName argument does not appear in any
     * of the returned texts. Any cause without a case falls through to default and yields no text.
     */
    public static String GetSmellCauseDescription (TestSmellCause cause, String methodName){
        switch (cause) {
            // This text ends with a colon because detectAssertionRoulette appends the assertion
            // count, e.g. "...in the test are: 3".
            case MANY_ASSERTIONS:
                return "The tool detected the smell in this test method because the test uses multiple assertion in the test. Total number of assertions in the test are: ";
            case MISSING_ASSERTIONS:
                return "The tool detected the smell in this test method because the test doesn't have any assertion.";
            case EMPTY_TEST:
                return "The tool detected the smell in this test method because the test is empty.";
            case IGNORED_TEST:
                return "The tool detected the smell in this test method because the test is excluded from testing.";
            // IGNORED_TEST_CLASS has its own sentence here, but the detector in this package only
            // ever passes IGNORED_TEST.
            case IGNORED_TEST_CLASS:
                return "The tool detected the smell in this test method because the class holding this test method is excluded from testing.";
            case CONSTRUCTOR_INIT:
                return "The tool detected the smell in this class because the class uses its constructor to initialize fields rather than test setup method.";
            // detectEagerTest appends the "; "-joined qualified names of the called methods after
            // this trailing colon.
            case EAGER_TEST:
                return "The tool detected the smell in this test method because the test checks the results of more than one method from class under test. The called methods are: ";
            case EXCEPTIONAL_HANDLING:
                return "The tool detected the smell in this test method because the test uses try-catch block to assert/fail a check.";
            // THROW_FROM_TEST and EXCEPTIONAL_HANDLING are both reported under the
            // EXCEPTIONAL_HANDLING smell name; only the cause text tells them apart.
            case THROW_FROM_TEST:
                return "The tool detected the smell in this test method because the test throws exception(s) from test (rather than using assertThrows method or expected annotation)";
            case COND_TEST_LOGIC:
                return "The tool detected the smell in this test method because the test wraps the assert statements within control flow statements.";
            default:
                return "";
        }
    }
}
