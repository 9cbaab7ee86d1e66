/*
 * Exercises BiologicalAction in two ways. The first test chains Step actions and checks that
 * applying the chain stops at the first step that fails. It also checks that createAction reads
 * its property array as key/value pairs, that a clone keeps its ID and properties but not its next
 * action, and that an action created without a class is a RestrictionAction. The second test lists
 * Enzyme's actions by kind and checks the search description text. Step.APPLIED is static and
 * shared by every Step instance.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 17: actions are created, chained, applied and cloned, and found for a data class. */
public class ActionsTest
{
    /** an action step that records itself and answers as told */
    public static class Step extends BiologicalAction
    {
        /**
         * Static and never cleared, so it collects the IDs of every Step applied in this JVM; the
         * exact-list check in the first test holds only if no Step was applied before it.
         */
        static final List APPLIED = new ArrayList();

        public Step(String id)
        {
            super(id);
        }

        /**
         * A step built without an ID gets the ID "step".
         */
        public Step()
        {
            super("step");
        }

        /**
         * Records the ID, then succeeds unless the ID starts with "fail": "fail two" returns false
         * and "three" returns true.
         */
        protected boolean applyActionContribution(Object data)
        {
            APPLIED.add(getActionID());
            return !getActionID().startsWith("fail");
        }
    }

    @Test
    public void actionChainStopsAtTheFirstFailingStep()
    {
        // The property array is read as key/value pairs, so KEYWORD maps to "kinase" on the new
        // action.
        BiologicalAction first = BiologicalAction.createAction("one", Step.class, new Object[] { "KEYWORD", "kinase" });
        BiologicalAction second = new Step("fail two"), third = new Step("three");
        first.setNextAction(second);
        second.setNextAction(third);

        // The chain stops at "fail two", so "three" is never recorded and the whole chain reports
        // false.
        assertFalse(first.applyAction("data"));
        assertEquals(Fixtures.list(new Object[] { "one", "fail two" }), Step.APPLIED);
        // Linking "one" straight to "three" skips the failing step, so both steps succeed.
        first.setNextAction(third);
        assertTrue(first.applyAction("data"));
        assertEquals("kinase", first.getProperty("KEYWORD"));

        // The clone keeps the ID and the properties but drops the next action, so next() is null.
        BiologicalAction copy = (BiologicalAction) first.clone();
        assertEquals("kinase", copy.getProperty("KEYWORD"));
        assertEquals("one", copy.getActionID());
        assertNull(copy.next());
        // Without a class argument, createAction builds a RestrictionAction and still applies the
        // key/value pairs.
        BiologicalAction plain = BiologicalAction.createAction("plain", new Object[] { "KEYWORD", "kinase" });
        assertTrue(plain instanceof RestrictionAction);
        assertEquals("kinase", plain.getProperty("KEYWORD"));
        try
        {
            // A one-element array cannot be split into key/value pairs, so createAction throws
            // IllegalArgumentException.
            BiologicalAction.createAction("odd", Step.class, new Object[] { "KEYWORD" });
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
    }

    @Test
    public void actionsOfADataClassByKindAndSearchDescription()
    {
        // Sets up Enzyme through Fixtures.maps before its actions are queried.
        Fixtures.maps(new Class[] { Enzyme.class });
        RestrictionAction search = new RestrictionAction("search");
        search.setProperty("KEYWORD", "kin");
        search.setProperty("EXACT_MATCH", Boolean.TRUE);
        search.setProperty("FIELD", Enzyme.FIELD_NAMES);

        // Enzyme offers two actions in all: one InitializationAction named "all enzymes" and one
        // RestrictionAction, and none of kind InitializationRestrictionAction.
        assertEquals(2, BiologicalAction.getActions(Enzyme.class, BiologicalAction.class).length);
        assertEquals("all enzymes", BiologicalAction.getActions(Enzyme.class, InitializationAction.class)[0].getActionID());
        assertEquals(1, BiologicalAction.getActions(Enzyme.class, RestrictionAction.class).length);
        assertEquals(0, BiologicalAction.getActions(Enzyme.class, InitializationRestrictionAction.class).length);
        // The boolean chooses between "Any field" and the name of the set FIELD, here "Names";
        // EXACT_MATCH adds ", exactly".
        assertEquals("Any field matches 'kin', exactly", search.textSearchDescription(true));
        assertEquals("Names matches 'kin', exactly", search.textSearchDescription(false));
        try
        {
            // String is not an action kind, so getActions refuses it with
            // IllegalArgumentException.
            BiologicalAction.getActions(Enzyme.class, String.class);
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
    }
}
