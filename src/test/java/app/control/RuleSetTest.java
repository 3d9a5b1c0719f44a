/*
 * Checks that a RuleSet matches names against the whole of each rule's pattern, refuses a rule
 * equal to one it already has and reports whether a removal found something.
 */
package app.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleSetTest {

    @Test
    public void matchesWholeNamesAndRefusesDuplicates() {
        RuleSet set = new RuleSet(RuntimeEnvironment.getApplication());
        assertTrue(set.addRule(new Rule("com\\.example\\..*")));
        assertTrue(set.addRule(new Rule("banking")));
        assertTrue(set.matches("com.example.app"));
        assertTrue(set.matches("banking"));
        // "online banking" contains "banking" but does not match it as a whole, so it is not
        // matched.
        assertFalse(set.matches("online banking"));
        // A null name matches nothing.
        assertFalse(set.matches(null));
        // A rule with the same pattern is a duplicate and is refused.
        assertFalse(set.addRule(new Rule("banking")));

        assertTrue(set.removeRule(new Rule("banking")));
        assertFalse(set.matches("banking"));
        // Removing a rule that is no longer there returns false.
        assertFalse(set.removeRule(new Rule("banking")));
    }
}
