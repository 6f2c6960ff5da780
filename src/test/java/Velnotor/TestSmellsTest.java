/*
 * Checks the test-smell and testability-smell reports. The first test places a test class beside
 * one production class and expects one row for each method and smell it shows. The second builds
 * call chains, object creation and fields of many types, with one class just below the field-type
 * threshold.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestSmellsTest {

    /**
     * Target provides a public static field and a public static nested class for Global State, and
     * next returns this so that calls can be chained.
     */
    private static final String TARGET = """
            package t;
            public class Target {
                public static int count;
                public Target next() { return this; }
                public int value() { return 1; }
                public static class Nested { }
            }
            """;

    @Test
    void testSmellsComeFromTheModelOfTheTestMethods(@TempDir Path tmp) throws Exception {
        // described mirrors roulette but passes a message to each assertion, and it is in no
        // expected row. eager adds a call to next beside value, which also makes it an eager test.
        Path out = Projects.analyze(tmp, TARGET, """
                package t;
                public class TargetTest {
                    private Target target;
                    public TargetTest() { target = new Target(); }
                    @Test public void roulette() { assertEquals(1, target.value()); assertNotNull(target); }
                    @Test public void described() { assertEquals("value", 1, target.value()); assertNotNull("set", target); }
                    @Test public void nothing() { }
                    @Test public void noAssertion() { target.value(); }
                    @Disabled @Test public void ignored() { assertTrue(true); }
                    @Test public void eager() { assertEquals(1, target.value()); assertNotNull(target.next()); }
                    @Test public void catching() { try { target.value(); } catch (RuntimeException e) { fail("thrown"); } }
                    @Test public void throwing() throws Exception { assertTrue("ok", true); }
                    @Test public void conditional() { if (target != null) { assertTrue("ok", true); } }
                }
                """);

        // nothing is expected under both Missing assertion and Empty test. catching and throwing
        // both count as Exceptional handling, one through try/catch and the other through a throws
        // clause. The constructor that sets the field is reported under the class name.
        assertEquals(Set.of("TargetTest:Constructor initialization", "roulette:Assertion roulette", "nothing:Missing assertion",
                "nothing:Empty test", "noAssertion:Missing assertion", "ignored:Ignored test", "eager:Assertion roulette",
                "eager:Eager test", "catching:Exceptional handling", "throwing:Exceptional handling", "conditional:Conditional test logic"),
                Projects.columns(out, "TestSmells.csv", 3, 4));
        // The last column of a test-smell row is the source file path.
        assertTrue(Projects.rows(out, "TestSmells.csv").getFirst().endsWith("TargetTest.java"));
        // A test class gets no design and no testability smells.
        assertFalse(Projects.columns(out, "DesignSmells.csv", 2).contains("TargetTest"));
        assertFalse(Projects.columns(out, "TestabilitySmells.csv", 2).contains("TargetTest"));
    }

    @Test
    void testabilitySmellsFollowTheirThresholds(@TempDir Path tmp) throws Exception {
        StringBuilder dependencies = new StringBuilder();
        // Each piece ends with @@, so splitting the joined text at @@ gives one source per class:
        // Target, D1 to D8, User, Many and Seven.
        for (int i = 1; i <= 8; i++)
            dependencies.append("package t;\nclass D").append(i).append(" { }\n@@");
        Path out = Projects.analyze(tmp, (TARGET + "@@" + dependencies + """
                package t;
                class User {
                    int chains(Target t) { return t.next().next().next().value() + t.next().next().value(); }
                    int create() { return new Target().value() + new D1().hashCode(); }
                }
                @@package t;
                class Many { D1 a; D2 b; D3 c; D4 d; D5 e; D6 f; D7 g; D8 h; }
                @@package t;
                class Seven { D1 a; D2 b; D3 c; D4 d; D5 e; D6 f; D7 g; }
                """).split("@@"));

        // Many refers to eight D types and is reported, while Seven, with seven, is absent from
        // the expected set. User is reported both for creating objects itself and for chaining
        // calls on t.
        assertEquals(Set.of("Target:Global State", "Nested:Global State", "User:Hard-wired Dependency",
                "User:Law of Demeter violation", "Many:Excessive Dependency"), Projects.columns(out, "TestabilitySmells.csv", 2, 3));
        String rows = String.join("\n", Projects.rows(out, "TestabilitySmells.csv"));
        // The Global State message lists count followed by a number in parentheses.
        assertTrue(rows.contains("are: count (3)"));
        assertTrue(rows.contains("instantiated and used: t.Target,"));
        // The Law of Demeter message lists the longer chain, three next calls then value, with
        // each call qualified as t.Target.
        assertTrue(rows.contains("invocations is : t.Target.next; t.Target.next; t.Target.next; t.Target.value,"));
    }
}
