/*
 * Tests BiologicalData on Enzyme and Gene. The checks cover identity (an equal datum is registered
 * only once), orphans, engaging and disengaging, combine and clone, and the type and locking rules
 * of setProperty. They also check that getProperty asks the nervous system and tells property
 * listeners, that default components render arrays and URLs, and that restrictions come from the
 * nervous system. The last test exercises each restriction kind directly.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JLabel;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;

/** Job 2 (create and identify data), job 3 (properties) and job 4 (field restrictions). */
public class DataTest
{
    @Test
    public void equalDatumIsNeverRegisteredTwice() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData a = Fixtures.enzyme("ciA");
        a.toString();

        // Fixtures.enzyme returns the datum already registered for "ciA".
        assertSame(a, Fixtures.enzyme("ciA"));
        try
        {
            new Enzyme("ciA");
            fail();
        }
        catch(BiologicalDuplicateException ex)
        {
            // The duplicate exception carries the existing datum as its cause.
            assertSame(a, ex.getCause());
        }
        // Counts the registry entries equal to a by index; exactly one may match.
        int n = 0;
        for(int i = 0; i < BiologicalData.getAll(Enzyme.class).size(); i++)
        {
            n += a.equals(((List) BiologicalData.getAll(Enzyme.class)).get(i)) ? 1 : 0;
        }
        assertEquals(1, n);
    }

    @Test
    public void engageDisengageOrphanCombineAndClone() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        // An orphan is created without being engaged, so getAll does not list it.
        BiologicalData orphan = BiologicalData.instanceOrphan(Enzyme.class, "ciB");
        assertFalse(orphan.isEngaged());
        assertFalse(BiologicalData.getAll(Enzyme.class).contains(orphan));
        // Engaging registers this very object, so the lookup by ID returns it.
        orphan.engage();
        assertTrue(orphan.isEngaged());
        assertSame(orphan, Fixtures.enzyme("ciB"));
        orphan.disengage();
        assertFalse(BiologicalData.getAll(Enzyme.class).contains(orphan));

        orphan.setProperty(Enzyme.FIELD_ACTIVE, Boolean.TRUE);
        // The clone is a distinct object that carries the same property values.
        BiologicalData copy = (BiologicalData) orphan.clone();
        assertNotSame(orphan, copy);
        assertEquals(Boolean.TRUE, copy.getProperty(Enzyme.FIELD_ACTIVE));

        BiologicalData other = BiologicalData.instanceOrphan(Enzyme.class, "ciB");
        other.setProperty(Enzyme.FIELD_NAMES, "kinase");
        // The two data do not conflict, so the result holds other's names and orphan's active
        // flag.
        BiologicalData combined = BiologicalData.combine(other, orphan);
        assertEquals(Boolean.TRUE, combined.getProperty(Enzyme.FIELD_ACTIVE));
        assertEquals("kinase", combined.getProperty(Enzyme.FIELD_NAMES));
        // The override flag sets FALSE where orphan holds TRUE, so combining them now throws
        // UnsupportedOperationException.
        other.setProperty(Enzyme.FIELD_ACTIVE, Boolean.FALSE, true);
        try
        {
            BiologicalData.combine(other, orphan);
            fail();
        }
        catch(UnsupportedOperationException ex)
        {
        }
    }

    @Test
    public void setPropertyFollowsTheTypeRules() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData e = BiologicalData.instanceOrphan(Enzyme.class, "prA");

        // Boolean fields take "true" or "false" in any case, and numbers: 3 gives TRUE and 0 gives
        // FALSE.
        assertEquals(Boolean.TRUE, e.setProperty(Enzyme.FIELD_ACTIVE, "true"));
        assertEquals(Boolean.FALSE, e.setProperty(Enzyme.FIELD_ACTIVE, "FALSE"));
        assertEquals(Boolean.TRUE, e.setProperty(Enzyme.FIELD_ACTIVE, new Integer(3)));
        assertEquals(Boolean.FALSE, e.setProperty(Enzyme.FIELD_ACTIVE, new Double(0)));
        // Refused with IllegalArgumentException: text other than true or false, -1, and an Integer
        // for the names field.
        Object[][] refused = { { Enzyme.FIELD_ACTIVE, "maybe" }, { Enzyme.FIELD_ACTIVE, new Integer(-1) }, { Enzyme.FIELD_NAMES, new Integer(1) } };
        for(int i = 0; i < refused.length; i++)
        {
            try
            {
                e.setProperty((BiologicalField) refused[i][0], refused[i][1]);
                fail(String.valueOf(refused[i][1]));
            }
            catch(IllegalArgumentException ex)
            {
            }
        }
        try
        {
            // An array for the identifier field is refused with UnsupportedOperationException,
            // although the names field accepts an array.
            e.setProperty(Enzyme.FIELD_ID, new String[] { "a", "b" });
            fail();
        }
        catch(UnsupportedOperationException ex)
        {
        }

        BiologicalData engaged = Fixtures.enzyme("prB");
        engaged.setProperty(Enzyme.FIELD_ACTIVE, Boolean.TRUE);
        try
        {
            // On an engaged datum, a value already set cannot be changed without the override
            // flag.
            engaged.setProperty(Enzyme.FIELD_ACTIVE, Boolean.FALSE);
            fail();
        }
        catch(UnsupportedOperationException ex)
        {
        }
        // With the flag set to true, the change goes through and the new value is returned.
        assertEquals(Boolean.FALSE, engaged.setProperty(Enzyme.FIELD_ACTIVE, Boolean.FALSE, true));
    }

    @Test
    public void getPropertyAsksTheNervousSystemAndTellsListeners() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData e = Fixtures.enzyme("prC"), down = Fixtures.enzyme("prD");
        ns.values.put(e, "hexokinase");
        // An Exception stored as the value makes getProperty return UNAVAILABLE_ENTRY, and
        // hasProperty then reports false.
        ns.values.put(down, new Exception("source down"));
        final List told = new ArrayList();
        // Static registration for the Enzyme class that is never removed.
        BiologicalContainer.addBiologicalPropertyListener(new BiologicalPropertyListener()
        {
            public void propertyChanged(BiologicalContainer data, BiologicalField field)
            {
                told.add("changed " + field.getFieldID());
            }

            public void propertyAdded(BiologicalContainer data, BiologicalField field)
            {
                told.add("added " + field.getFieldID());
            }
        }, Enzyme.class);

        // A value fetched from the nervous system fires "added"; the later overwrite fires
        // "changed", giving exactly these two events in this order.
        assertEquals("hexokinase", e.getProperty(Enzyme.FIELD_NAMES));
        assertTrue(e.hasProperty(Enzyme.FIELD_NAMES));
        assertSame(BiologicalContainer.UNAVAILABLE_ENTRY, down.getProperty(Enzyme.FIELD_NAMES));
        assertFalse(down.hasProperty(Enzyme.FIELD_NAMES));
        e.setProperty(Enzyme.FIELD_NAMES, "glucokinase", true);
        assertEquals(Fixtures.list(new Object[] { "added FIELD_NAMES", "changed FIELD_NAMES" }), told);
    }

    @Test
    public void propertyComponentsShowArraysAndURLs() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData e = BiologicalData.instanceOrphan(Enzyme.class, "prE");
        e.setProperty(Enzyme.FIELD_NAMES, new String[] { "A", "B", "C" });
        e.setProperty(Enzyme.FIELD_ACTIVE, Boolean.TRUE);
        // The URL is set on the static field, so it stays set for later tests; the default
        // component then underlines the value and colors it blue.
        Enzyme.FIELD_ACTIVE.setURL("http://localhost/active");

        String text = ((JLabel) e.getPropertyDefaultComponent(Enzyme.FIELD_NAMES)).getText();
        // Array values are shown joined with " or ".
        assertTrue(text, text.contains(">A or B or C<"));
        JLabel url = (JLabel) e.getPropertyDefaultComponent(Enzyme.FIELD_ACTIVE);
        assertTrue(url.getText().contains("<u>true</u>"));
        assertEquals(Color.blue, url.getForeground());
    }

    @Test
    public void fieldRestrictionsComeFromTheNervousSystem() throws Exception
    {
        Fixtures.example(new String[] { "frGene\t1\tfrProt\t1.0" });
        // The one restriction comes from the example nervous system and refuses -5 while accepting
        // 7.
        BiologicalField.Restriction[] restrictions = Gene.FIELD_LENGTH.getRestrictions();

        assertEquals(1, restrictions.length);
        assertFalse(restrictions[0].isCompliant(new Integer(-5)));
        assertTrue(restrictions[0].isCompliant(new Integer(7)));
        try
        {
            // Nothing supplies restrictions for ScoredLink's score field, so the request fails
            // with ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED.
            ScoredLink.FIELD_SCORE.getRestrictions();
            fail();
        }
        catch(IllegalBiologicalRequestException ex)
        {
            assertEquals(IllegalBiologicalRequestException.ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED, ex.getType());
        }
    }

    @Test
    public void restrictionKindsAcceptAndRefuseValues()
    {
        // The maximum is inclusive: "10" passes, 10.5 fails, and a string that is not a number
        // fails.
        BiologicalField.Restriction max = new BiologicalField.NumericalMaximumRestriction(new Integer(10));
        // Length must lie between 2 and 3 inclusive: "abc" passes, while "a" and "abcd" fail.
        BiologicalField.Restriction length = new BiologicalField.TextLengthRestriction(new Integer(2), new Integer(3));
        // The pattern is anchored, so the whole value must be P followed by digits.
        BiologicalField.Restriction format = new BiologicalField.TextFormatRestriction(Pattern.compile("^P\\d+$"));
        // Only the listed entries pass, and null is refused.
        BiologicalField.Restriction entries = new BiologicalField.LimitedEntriesRestriction(new Object[] { "a", "b" });

        assertTrue(max.isCompliant("10") && !max.isCompliant(new Double(10.5)) && !max.isCompliant("ten"));
        assertTrue(length.isCompliant("abc") && !length.isCompliant("a") && !length.isCompliant("abcd"));
        assertTrue(format.isCompliant("P12") && !format.isCompliant("Q12"));
        assertTrue(entries.isCompliant("b") && !entries.isCompliant("c") && !entries.isCompliant(null));
    }
}
