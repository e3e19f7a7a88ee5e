/*
 * Unit tests of SuppressionHelper, run through an anonymous subclass. addSuppressed must append to
 * the cause's suppressed list in call order. It must throw NullPointerException when either
 * argument is null, and let a failure of Throwable.addSuppressed escape. strategy() must give a
 * kotlin Random whose bounded nextInt calls stay in range and, over 1000 draws, hit every value
 * from 0 to 9.
 */
package util.throwable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import kotlin.random.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric although no Android class is used: on the plain JVM kotlin.random.Random probes
// android.os.Build$VERSION (android-all is on the class path), whose failed initialization then
// breaks every Robolectric test that runs later in the same JVM.
@RunWith(RobolectricTestRunner.class)
public class SuppressionHelperTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own helper.
     */
    private final SuppressionHelper helper = new SuppressionHelper() {};

    @Test
    public void addSuppressedAppendsToTheCausesSuppressedList() {
        Throwable cause = new IllegalStateException("cause");
        Throwable first = new RuntimeException("first"), second = new Error("second");
        helper.addSuppressed(cause, first);
        helper.addSuppressed(cause, second);
        assertArrayEquals(new Throwable[] {first, second}, cause.getSuppressed());
    }

    @Test
    public void addSuppressedRejectsNullsAndRethrowsTheReflectedCallsFailure() {
        Throwable cause = new RuntimeException();
        assertThrows(NullPointerException.class, () -> helper.addSuppressed(null, cause));
        assertThrows(NullPointerException.class, () -> helper.addSuppressed(cause, null));
        // Self-suppression fails inside Throwable.addSuppressed; the reflective wrapper comes out undeclared.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class, () -> helper.addSuppressed(cause, cause));
        // Throwable.addSuppressed throws IllegalArgumentException when a throwable is asked to
        // suppress itself.
        assertTrue(failure.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void strategyDrawsNumbersInRange() {
        Random random = helper.strategy();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            int n = random.nextInt(10);
            assertTrue(n >= 0 && n < 10);
            seen.add(n);
            // The lower bound is included and the upper bound excluded, so the values run from -5
            // to 4.
            int m = random.nextInt(-5, 5);
            assertTrue(m >= -5 && m < 5);
        }
        // Fair draws miss one of ten values in all 1000 tries with probability about 10 x
        // 0.9^1000, roughly e^-103, so a failure here points at the generator.
        assertEquals(10, seen.size());
    }
}
