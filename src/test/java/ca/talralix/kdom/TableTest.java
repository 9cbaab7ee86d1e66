/*
 * Checks the data set used as a JTable model together with the package's cell renderer, cell
 * editor and list renderer. linkedTable builds three genes with scripted links and lengths in a
 * MapNervousSystem, associates a link column and a two-step path column, and wraps the set in a
 * JTable. Each test calls it first and then renders or edits cells through render or the editor.
 * text flattens a component's label text, so the assertions can look for values, counts and IDs in
 * the HTML the renderer produces.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 13: a table over a data set with the package's renderer and editor, and the list renderer. */
public class TableTest
{
    /** all the label text a component shows, its children's included */
    private static String text(Component c)
    {
        // Starts with the component's own label text, or with an empty string for any component
        // that is not a label.
        StringBuffer text = new StringBuffer(c instanceof JLabel ? ((JLabel) c).getText() : "");
        if(c instanceof JComboBox)
        {
            for(int i = 0; i < ((JComboBox) c).getItemCount(); i++)
            {
                Object item = ((JComboBox) c).getItemAt(i);
                // Combo box items that are not components add the marker [item], so plain items
                // still show up in the text.
                text.append(item instanceof Component ? text((Component) item) : "[item]");
            }
        }
        else if(c instanceof Container)
        {
            for(int i = 0; i < ((Container) c).getComponentCount(); i++)
            {
                text.append(text(((Container) c).getComponent(i)));
            }
        }
        return text.toString();
    }

    private BiologicalDataSet set;
    private JTable table;
    private BiologicalData g1, g2, g3, p1, p2;

    private void linkedTable()
    {
        // Enzyme is mapped as well because the path column follows protein links on to enzymes.
        MapNervousSystem ns = Fixtures.maps(new Class[] { Gene.class, Protein.class, Enzyme.class });
        g1 = Fixtures.gene("tbG1");
        g2 = Fixtures.gene("tbG2");
        g3 = Fixtures.gene("tbG3");
        p1 = Fixtures.protein("tbP1");
        p2 = Fixtures.protein("tbP2");
        // g1 has two proteins, g2 one and g3 none, which gives the several-link, single-link and
        // empty cells that the tests render.
        ns.links.put(g1, Fixtures.list(new Object[] { p1, p2 }));
        ns.links.put(g2, Fixtures.list(new Object[] { p1 }));
        ns.links.put(g3, Fixtures.list(new Object[0]));
        ns.links.put(p1, Fixtures.list(new Object[] { Fixtures.enzyme("tbE1") }));
        ns.links.put(p2, Fixtures.list(new Object[] { Fixtures.enzyme("tbE2") }));
        // For lengths, g1 yields 42 and g2 an exception that renders as unavailable; g3 has no
        // entry, so a test can mark it pending.
        ns.values.put(g1, new Integer(42));
        ns.values.put(g2, new Exception("no length"));
        set = new BiologicalDataSet(Gene.class, false);
        set.add(g1);
        set.add(g2);
        set.add(g3);
        // The link association becomes column 2 and the path association column 3, which is how
        // the tests index them.
        set.associate(Gene.LINK_PROTEIN, false, true);
        set.associate(new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN, Enzyme.LINK_SUBSTRATE }), false, true);
        // The set serves as both the table model and the column model.
        table = new JTable(set, set);
    }

    private Component render(BiologicalCellRenderer renderer, BiologicalData data, int column)
    {
        int row = set.indexOf(data);
        // Renders the cell in the datum's current row, so callers pass a datum rather than a row
        // index.
        return renderer.getTableCellRendererComponent(table, set.getValueAt(row, column), false, false, row, column);
    }

    @Test
    public void rendererShowsValuesPendingUnavailableAndLinks() throws Exception
    {
        linkedTable();
        BiologicalCellRenderer renderer = new BiologicalCellRenderer(set);
        // The length column is found by its identifier, which is the field name, a dash and the
        // default property definition ID.
        int length = set.findColumn("FIELD_LENGTH-" + BiologicalGUIComponentDefinition.DEFAULT_PROPERTY.getDefinitionID());

        assertTrue(text(render(renderer, g1, length)).contains(">42<"));
        assertTrue(text(render(renderer, g2, length)).contains(">unavailable<"));
        g3.setPropertyPending(Gene.FIELD_LENGTH);
        assertTrue(text(render(renderer, g3, length)).contains("Pending..."));
        // g3 has no linked protein, so its link cell renders no text.
        assertEquals("", text(render(renderer, g3, 2)));
        assertTrue(text(render(renderer, g2, 2)).endsWith("tbP1"));
        Component several = render(renderer, g1, 2);
        // With two proteins the cell shows the count 2 inside a tt tag, along with a protein ID.
        assertTrue(text(several), text(several).contains("<tt> 2</tt>") && text(several).contains("tbP1"));
        assertTrue(several.getPreferredSize().width > 0);
        assertTrue(text(render(renderer, g1, 3)).contains("tbE"));
        renderer.setPathRenderMode(BiologicalCellRenderer.PATH_RENDER_ALL);
        assertTrue(text(render(renderer, g1, 3)).contains("tbE"));

        // By default the renderer reuses the component it built for a cell; RENDER_SLOW makes it
        // build a new one on every call.
        assertSame(render(renderer, g1, 2), render(renderer, g1, 2));
        renderer.setRenderMode(BiologicalCellRenderer.RENDER_SLOW);
        assertNotSame(render(renderer, g1, 2), render(renderer, g1, 2));
    }

    @Test
    public void valueFetchedInTheBackgroundUpdatesItsRow() throws Exception
    {
        linkedTable();
        final int row = set.indexOf(g1);
        // Released only by an UPDATE event for g1's row, so the wait below ends when g1's fetched
        // length arrives.
        final Semaphore updated = new Semaphore(0);
        set.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                if(e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == row)
                {
                    updated.release();
                }
            }
        });

        // With true the retrieval runs in the background, which is why the test waits on the
        // semaphore instead of checking at once.
        set.retrieveAllPropertyData(Gene.FIELD_LENGTH, true);

        // Waits up to 20 seconds for the event; after that the rendered cell must show 42.
        assertTrue(updated.tryAcquire(20, TimeUnit.SECONDS));
        int length = set.findColumn("FIELD_LENGTH-" + BiologicalGUIComponentDefinition.DEFAULT_PROPERTY.getDefinitionID());
        assertTrue(text(render(new BiologicalCellRenderer(set), g1, length)).contains(">42<"));
    }

    @Test
    public void editorChoosesAmongSeveralLinks() throws Exception
    {
        linkedTable();
        int row = set.indexOf(g1);
        BiologicalCellEditor editor = new BiologicalCellEditor(set);
        JComboBox combo = (JComboBox) editor.getTableCellEditorComponent(table, set.getValueAt(row, 2), false, row, 2);

        // One entry for each protein linked to g1.
        assertEquals(2, combo.getItemCount());
        combo.setSelectedIndex(1);
        editor.stopCellEditing();

        // Stopping the edit stores the chosen entry, so the set reports index 1 and the same
        // object as its selected value.
        assertSame(combo.getItemAt(1), set.getSelectedValueAt(row, 2));
        assertEquals(1, set.getSelectedIndexAt(row, 2));
        // Rendering a null entry, as a combo box does for an empty display, yields no text.
        assertEquals("", text(combo.getRenderer().getListCellRendererComponent(new JList(), null, -1, false, false)));
    }

    @Test
    public void fastRenderCacheFollowsRowAndColumnChanges() throws Exception
    {
        linkedTable();
        BiologicalCellRenderer renderer = new BiologicalCellRenderer(set);
        // Moving column 0 to 1 and back leaves the order as it was, but takes the renderer's cache
        // through two column moves.
        set.moveColumn(0, 1);
        set.moveColumn(1, 0);
        Component first = render(renderer, g1, 0), second = render(renderer, g2, 0);

        // Inserting two rows at 1 shifts the old row 1 to row 3, so asking for row 3 must return
        // the component cached for g2.
        set.fireTableRowsInserted(1, 2);
        assertSame(second, renderer.getTableCellRendererComponent(table, set.getValueAt(0, 0), false, false, 3, 0));
        // A structure change discards the cached components, so g1 gets a new one.
        set.fireTableStructureChanged();
        assertNotSame(first, render(renderer, g1, 0));

        Component third = render(renderer, g3, 0);
        // Removing g1 moves g3 from row 2 to row 1; the cache follows the shift, so g3 still gets
        // its component.
        set.remove(g1);
        assertSame(third, render(renderer, g3, 0));
    }

    @Test
    public void editorChoosesAmongAllPaths() throws Exception
    {
        linkedTable();
        int row = set.indexOf(g1);
        BiologicalCellRenderer renderer = new BiologicalCellRenderer(set);
        // With PATH_RENDER_ALL the editor offers one entry for each complete path from g1, which
        // here means two.
        renderer.setPathRenderMode(BiologicalCellRenderer.PATH_RENDER_ALL);
        table.setDefaultRenderer(Object.class, renderer);
        BiologicalCellEditor editor = new BiologicalCellEditor(set);
        JComboBox combo = (JComboBox) editor.getTableCellEditorComponent(table, set.getValueAt(row, 3), false, row, 3);

        assertEquals(2, combo.getItemCount());
        combo.setSelectedIndex(1);
        editor.stopCellEditing();

        // As the code indexes it, the first index is the step and the second the path: the second
        // path's protein is reached from g1 through paths[0][1], and its enzyme through
        // paths[1][1].
        BiologicalLink[][] paths = ((BiologicalPathColumn) set.getColumn(3)).getPathDefinition().getCompletePaths(g1);
        BiologicalData end = paths[1][1].getData(paths[0][1].getData(g1));
        assertSame(end, set.getSelectedValueAt(row, 3));
        assertTrue(text(render(renderer, g1, 3)).contains(end.getProperty(Enzyme.FIELD_ID).toString()));
    }

    @Test
    public void listRendererShowsTheDatumSummary() throws Exception
    {
        linkedTable();
        JList list = new JList(set);

        // The list renderer shows the datum's summary, which for a gene is its ID alone.
        Component c = new BiologicalListCellRenderer().getListCellRendererComponent(list, g2, 1, true, false);

        assertEquals("tbG2", text(c));
    }
}
