/*
 * Checks the global property store and the utility collections. GlobalProperties reports each put
 * to its listeners with the old and new values. MiserMap acts as a map whose clone is independent
 * of it. DoubleKeyHashtable treats its two keys as an unordered pair. FastList refuses duplicates.
 * SorterFastList orders its entries by its comparator and reorders them when reSort is called.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import ca.talralix.util.DoubleKeyHashtable;
import ca.talralix.util.MiserMap;

/** Job 20 (global properties) and job 21 (collections). */
public class UtilTest
{
    @Test
    public void globalPropertiesTellTheirListeners()
    {
        final List told = new ArrayList();
        // The listener is added to a static store, so it stays registered after the test.
        GlobalProperties.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                told.add(e.getPropertyName() + ":" + e.getOldValue() + ">" + e.getNewValue());
            }
        });

        GlobalProperties.put("LANGUAGE", "en");
        GlobalProperties.put("LANGUAGE", "fr");

        assertEquals("fr", GlobalProperties.get("LANGUAGE"));
        // The first put reports null as the old value, and the second reports the replaced en.
        assertEquals(Fixtures.list(new Object[] { "LANGUAGE:null>en", "LANGUAGE:en>fr" }), told);
        // DEFAULT_FONT must already hold a Font without any put in this test.
        assertTrue(GlobalProperties.get(GlobalProperties.DEFAULT_FONT) instanceof java.awt.Font);
    }

    @Test
    public void miserMapAndDoubleKeyHashtable()
    {
        MiserMap map = new MiserMap();
        assertNull(map.put("a", "1"));
        assertEquals("1", map.put("a", "2"));
        map.put("b", "3");
        // The clone is taken before the removal, so it keeps both entries while the original loses
        // a.
        MiserMap copy = (MiserMap) map.clone();
        assertEquals("2", map.remove("a"));
        assertEquals(1, map.size());
        assertFalse(map.containsKey("a"));
        assertEquals("2", copy.get("a"));
        assertEquals(2, copy.size());

        DoubleKeyHashtable table = new DoubleKeyHashtable();
        // Keys are unordered: putting (y, x) replaces the value stored under (x, y), so both
        // orders read yx.
        table.put("x", "y", "xy");
        table.put("y", "x", "yx");
        assertEquals("yx", table.get("x", "y"));
        assertTrue(table.containsKey("y", "x"));
        assertNull(table.get("x", "z"));
        // Adding (y, z) leaves the (x, y) pair alone; after one more replacement only two values
        // remain, because xy was overwritten.
        table.put("y", "z", "yz");
        assertEquals("yx", table.get("y", "x"));
        assertTrue(table.containsKey("y", "x"));
        table.put("y", "x", "again");
        assertEquals("again", table.get("x", "y"));
        assertEquals(2, table.values().size());
    }

    @Test
    public void fastListsKeepTheirOrder()
    {
        FastList list = new FastList();
        assertTrue(list.add("b"));
        assertTrue(list.add("a"));
        // A second add of b returns false and keeps one copy.
        assertFalse(list.add("b"));
        // The list copies as [a, b]: a comes first even though b was added first.
        assertEquals(Fixtures.list(new Object[] { "a", "b" }), new ArrayList(list));
        assertEquals(1, list.indexOf("b"));
        assertTrue(list.remove("a"));
        assertFalse(list.contains("a"));

        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData e1 = Fixtures.enzyme("flE1"), e2 = Fixtures.enzyme("flE2"), e3 = Fixtures.enzyme("flE3");
        e1.setProperty(Enzyme.FIELD_NAMES, "b");
        e2.setProperty(Enzyme.FIELD_NAMES, "a");
        e3.setProperty(Enzyme.FIELD_NAMES, "b");
        SorterFastList sorted = new SorterFastList();
        sorted.setComparator(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((BiologicalData) o1).getProperty(Enzyme.FIELD_NAMES).toString().compareTo(((BiologicalData) o2).getProperty(Enzyme.FIELD_NAMES).toString());
            }
        });
        sorted.addAll(Fixtures.list(new Object[] { e3, e1, e2 }));
        // The two b entries come out as e1 and then e3, even though e3 was passed first.
        assertEquals(Fixtures.list(new Object[] { e2, e1, e3 }), new ArrayList(sorted));
        // After e2's name becomes c, reSort moves it to the end: b, b, c.
        e2.setProperty(Enzyme.FIELD_NAMES, "c", true);
        sorted.reSort();
        assertEquals(Fixtures.list(new Object[] { e1, e3, e2 }), new ArrayList(sorted));
    }
}
