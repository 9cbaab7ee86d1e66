/*
 * Tests BiologicalDataSet against Gene, Enzyme and Protein data. The checks cover set algebra with
 * list and table models, sorting, properties and persistence, and associate filling a linked set
 * through set and path columns, in the background or in the calling thread. They also cover
 * concurrent background link batches, a batch that survives a failed packet, the single link
 * daemon thread, populating a set from ExampleNervousSystem, data availability checks, and
 * exporting with a caller's format. Most tests start from Fixtures.example or Fixtures.maps, and
 * the genes helper builds small sets by ID.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

import ca.talralix.kdom.example.ExampleNervousSystem;
import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 7 (data sets), job 8 (background batches), job 9 (populate from a source) and job 18 (export formats). */
public class DataSetTest
{
    /**
     * Rows of gene, length, protein and a decimal: dsG1 (length 300) has dsP1 and dsP2, dsG2 (100)
     * has dsP3, and dsG3 (200) has dsP4.
     */
    private static final String[] LINES = { "dsG1\t300\tdsP1\t1.0", "dsG1\t300\tdsP2\t2.0", "dsG2\t100\tdsP3\t3.0", "dsG3\t200\tdsP4\t4.0" };

    /**
     * Builds a Gene set with the two-argument constructor and false, adding the registered gene
     * for each ID.
     */
    private static BiologicalDataSet genes(String[] ids)
    {
        BiologicalDataSet set = new BiologicalDataSet(Gene.class, false);
        for(int i = 0; i < ids.length; i++)
        {
            set.add(Fixtures.gene(ids[i]));
        }
        return set;
    }

    @Test
    public void setOperationsSortingAndModels() throws Exception
    {
        Fixtures.example(LINES);
        BiologicalDataSet set = genes(new String[] { "dsG1", "dsG2" });
        final List events = new ArrayList();
        set.addListDataListener(new ListDataListener()
        {
            public void intervalAdded(ListDataEvent e)
            {
                events.add("added");
            }

            public void intervalRemoved(ListDataEvent e)
            {
                events.add("removed");
            }

            public void contentsChanged(ListDataEvent e)
            {
                events.add("changed");
            }
        });

        // dsG2 is already present, so the union adds only dsG3; it returns true because the set
        // changed, and it fires a single contentsChanged event rather than intervalAdded.
        assertTrue(set.union(genes(new String[] { "dsG2", "dsG3" })));
        assertEquals(3, set.getSize());
        assertEquals(Fixtures.list(new Object[] { "changed" }), events);
        assertEquals(2, set.getColumnCount());
        // Column names join the field name and the property definition ID with a hyphen, and row 0
        // of that column yields the BiologicalField itself.
        assertEquals(Gene.FIELD_LENGTH, set.getValueAt(0, set.findColumn("FIELD_LENGTH-" + BiologicalGUIComponentDefinition.DEFAULT_PROPERTY.getDefinitionID())));

        // Passing false gives a descending order, so lengths 300, 200 and 100 put the genes in the
        // order dsG1, dsG3, dsG2.
        set.sortByColumn(set.findColumn("FIELD_LENGTH-" + BiologicalGUIComponentDefinition.DEFAULT_PROPERTY.getDefinitionID()), false);
        assertEquals(Fixtures.list(new Object[] { Fixtures.gene("dsG1"), Fixtures.gene("dsG3"), Fixtures.gene("dsG2") }), Fixtures.list(new Object[] { set.get(0), set.get(1), set.get(2) }));

        set.minus(genes(new String[] { "dsG3" }));
        // After minus, only membership is checked, not order.
        assertEquals(new HashSet(Fixtures.list(new Object[] { Fixtures.gene("dsG1"), Fixtures.gene("dsG2") })), new HashSet(set));
        // dsG2 is the only gene in both sets, so the intersection keeps just dsG2.
        set.intersect(genes(new String[] { "dsG2", "dsG3" }));
        assertEquals(Fixtures.list(new Object[] { Fixtures.gene("dsG2") }), new ArrayList(set));
    }

    @Test
    public void setPropertiesAndPersistence() throws Exception
    {
        Fixtures.example(LINES);
        // The one-argument constructor makes a persistent set that the brain contains.
        BiologicalDataSet set = new BiologicalDataSet(Gene.class);
        final List told = new ArrayList();
        set.addPropertyListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                told.add(e.getPropertyName() + "=" + e.getNewValue());
            }
        });

        // setProperty notifies property listeners once, as name=value.
        set.setProperty("owner", "lab");
        assertEquals("lab", set.getProperty("owner"));
        assertEquals(Fixtures.list(new Object[] { "owner=lab" }), told);
        assertTrue(set.isPersistent() && BiologicalBrain.containsSet(set));
        set.setPersistence(false);
        assertFalse(set.isPersistent());
    }

    @Test
    public void associateFillsTheLinkedSetAndAddsASetColumn() throws Exception
    {
        Fixtures.example(LINES);
        BiologicalDataSet set = genes(new String[] { "dsG1", "dsG2" });
        Fixtures.SetListener listener = new Fixtures.SetListener();
        set.addBiologicalDataSetListener(listener);

        // The first true runs the linking in the background, so the returned protein set fills
        // only after the batch ends.
        BiologicalDataSet proteins = set.associate(Gene.LINK_PROTEIN, true, true);

        // Waits for the batch's end event before the results are read.
        assertTrue(listener.awaitEnd());
        // dsG1 contributes dsP1 and dsP2, and dsG2 contributes dsP3.
        assertEquals(new HashSet(Fixtures.list(new Object[] { Fixtures.protein("dsP1"), Fixtures.protein("dsP2"), Fixtures.protein("dsP3") })), new HashSet(proteins));
        assertEquals(new HashSet(proteins), new HashSet(listener.created));
        // The new set column comes after the two existing columns, at index 2.
        assertTrue(set.getColumn(2) instanceof BiologicalSetColumn);
        // Rebuilding from the links that now exist gives the same proteins.
        assertEquals(new HashSet(proteins), new HashSet(BiologicalDataSet.createDataSetFromInteractions(set, Gene.LINK_PROTEIN)));
    }

    @Test
    public void associateWithoutAThreadAfterAPathColumnFillsTheLinkedSet() throws Exception
    {
        Fixtures.example(LINES);
        BiologicalDataSet set = genes(new String[] { "dsG1", "dsG2" });
        // A path column is added first and takes index 2.
        set.associate(new BiologicalPath(Gene.LINK_PROTEIN), false, true);

        // With false, the linking runs in the calling thread, so the set is already full when
        // associate returns.
        BiologicalDataSet proteins = set.associate(Gene.LINK_PROTEIN, false, true);

        assertEquals(new HashSet(Fixtures.list(new Object[] { Fixtures.protein("dsP1"), Fixtures.protein("dsP2"), Fixtures.protein("dsP3") })), new HashSet(proteins));
        // Repeating the same call returns the very same set object.
        assertSame(proteins, set.associate(Gene.LINK_PROTEIN, false, true));
        // Column 2 is still the path column from the first call, and it has no link restrictions.
        assertEquals(0, ((BiologicalPathColumn) set.getColumn(2)).getLinkRestrictions().length);
    }

    @Test
    public void dataAddedToASetWithASetColumnIsLinkedInTheBackground() throws Exception
    {
        Fixtures.example(LINES);
        BiologicalDataSet set = genes(new String[] { "dsG2" });
        Fixtures.SetListener listener = new Fixtures.SetListener();
        set.addBiologicalDataSetListener(listener);
        // The set column links dsG2 in the background; the test waits for that batch to end before
        // adding more data.
        set.associate(Gene.LINK_PROTEIN, true, true);
        assertTrue(listener.awaitEnd());
        // Released once for each linkCreated event.
        final Semaphore linked = new Semaphore(0);
        set.addBiologicalDataSetListener(new Fixtures.SetListener()
        {
            public void linkCreated(BiologicalData source, BiologicalData target)
            {
                linked.release();
            }
        });

        // Adding a gene to a set that has a set column starts linking that gene on its own.
        set.add(Fixtures.gene("dsG3"));

        // Waits up to 20 seconds for the link from dsG3 to dsP4.
        assertTrue(linked.tryAcquire(20, TimeUnit.SECONDS));
        assertEquals(Fixtures.list(new Object[] { Fixtures.protein("dsP4") }), Fixtures.gene("dsG3").getInteractionDataList(Gene.LINK_PROTEIN));
    }

    @Test
    public void backgroundBatchThreadsShareTheTargetsTheyMakeWhileSetsAreMadeBeside() throws Exception
    {
        // Five rounds, with IDs that are new in each round, because data stays registered between
        // rounds.
        for(int round = 0; round < 5; round++)
        {
            final String prefix = "shP" + round + "-";
            // Five calls must reach createConnection before any of them goes on, which forces five
            // batch calls to run at the same time.
            final CountDownLatch together = new CountDownLatch(5);
            MapNervousSystem ns = new MapNervousSystem()
            {
                public boolean createConnection(BiologicalData data, BiologicalLinkDefinition def)
                {
                    together.countDown();
                    try
                    {
                        // Waits at most five seconds; an interruption is ignored and the call
                        // carries on.
                        together.await(5, TimeUnit.SECONDS);
                    }
                    catch(InterruptedException ex)
                    {
                    }
                    for(int i = 0; i < 6; i++)
                    {
                        // Every call makes the same six protein IDs for the round, so the
                        // concurrent calls race to create them; instance must yield one registered
                        // protein per ID.
                        BiologicalLink.instance(def, data, BiologicalData.instance(Protein.class, prefix + i));
                    }
                    return true;
                }
            };
            // Registered again in each round along with a new nervous system.
            BiologicalData.registerClass(Enzyme.class);
            BiologicalBrain.registerNervousSystem(Enzyme.class, ns);
            BiologicalDataSet set = new BiologicalDataSet(Enzyme.class, false);
            for(int i = 0; i < 10; i++)
            {
                set.add(Fixtures.enzyme("shE" + round + "-" + i));
            }
            Fixtures.SetListener listener = new Fixtures.SetListener();
            set.addBiologicalDataSetListener(listener);

            // Starts background linking of all ten enzymes along LINK_SUBSTRATE.
            set.linkAllData(Enzyme.LINK_SUBSTRATE, true);
            // Reaching zero proves that five createConnection calls ran concurrently.
            assertTrue(together.await(20, TimeUnit.SECONDS));
            // While the batch runs, Protein sets are created in this thread, up to 300 of them,
            // and creation stops once the batch has ended.
            for(int made = 0; made < 300 && listener.ended.getCount() > 0; made++)
            {
                new BiologicalDataSet(Protein.class, false);
            }

            assertTrue(listener.awaitEnd());
            // 10 enzymes times 6 proteins give 60 created events.
            assertEquals(60, listener.created.size());
            int proteins = 0, links = 0;
            for(Iterator iter = BiologicalData.getAll(Protein.class).iterator(); iter.hasNext();)
            {
                BiologicalData protein = (BiologicalData) iter.next();
                if(protein.getProperty(Protein.FIELD_ID).toString().startsWith(prefix))
                {
                    proteins++;
                    // Counts each protein's links; 6 proteins each linked to 10 enzymes give 60.
                    for(Iterator linked = protein.getInteractions(); linked.hasNext(); linked.next())
                    {
                        links++;
                    }
                }
            }
            // Both counts are joined into one string, so a failure shows both of them.
            assertEquals("6 proteins 60 links", proteins + " proteins " + links + " links");
        }
    }

    @Test
    public void batchEndsAfterAFailedPacketAndBesidePropertyPacketsOnADaemonThread() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        BiologicalData linked = Fixtures.enzyme("bfE1"), failing = Fixtures.enzyme("bfE2");
        ns.links.put(linked, Fixtures.list(new Object[] { Fixtures.protein("bfP") }));
        // A value that is not a list makes the packet for this enzyme fail.
        ns.links.put(failing, "not a list of targets");
        BiologicalDataSet set = new BiologicalDataSet(Enzyme.class, false);
        set.add(linked);
        set.add(failing);
        Fixtures.SetListener listener = new Fixtures.SetListener();
        set.addBiologicalDataSetListener(listener);

        // The batch must still end after the failing packet, and it reports only the link to bfP.
        set.linkAllData(Enzyme.LINK_SUBSTRATE, true);

        assertTrue(listener.awaitEnd());
        assertEquals(Fixtures.list(new Object[] { Fixtures.protein("bfP") }), listener.created);

        BiologicalData other = Fixtures.enzyme("bfE3");
        ns.links.put(other, Fixtures.list(new Object[] { Fixtures.protein("bfP") }));
        BiologicalDataSet mixed = new BiologicalDataSet(Enzyme.class, false);
        mixed.add(other);
        Fixtures.SetListener both = new Fixtures.SetListener();
        mixed.addBiologicalDataSetListener(both);
        BiologicalLinkDaemon daemon = BiologicalBrain.getLinkDaemon();

        // The property batch for FIELD_ACTIVE is started first, and the link requests are added to
        // it, so one batch carries both kinds of request.
        daemon.addLinkRequests(mixed, Enzyme.LINK_SUBSTRATE, daemon.startPropertyRequestBatch(mixed, Enzyme.FIELD_ACTIVE));

        assertTrue(both.awaitEnd());
        int daemons = 0;
        // Counts the live link daemon threads by class name; exactly one must exist, and it must
        // be a daemon thread.
        for(Iterator iter = Thread.getAllStackTraces().keySet().iterator(); iter.hasNext();)
        {
            Thread thread = (Thread) iter.next();
            if(thread.getClass().getName().endsWith("BiologicalLinkDaemon$LinkDaemon"))
            {
                assertTrue(thread.isDaemon());
                daemons++;
            }
        }
        assertEquals(1, daemons);
    }

    @Test
    public void linkAllDataAlongAPathInTheBackground() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Gene.class, Protein.class, Enzyme.class });
        BiologicalData g = Fixtures.gene("bpathG"), p = Fixtures.protein("bpathP"), e = Fixtures.enzyme("bpathE");
        // The maps give a chain g to p to e.
        ns.links.put(g, Fixtures.list(new Object[] { p }));
        ns.links.put(p, Fixtures.list(new Object[] { e }));
        BiologicalDataSet set = genes(new String[] { "bpathG" });
        Fixtures.SetListener listener = new Fixtures.SetListener();
        set.addBiologicalDataSetListener(listener);
        // A two-step path: from gene to protein, then from enzyme substrate.
        BiologicalPath path = new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN, Enzyme.LINK_SUBSTRATE });

        set.associate(path, true, true);

        assertTrue(listener.awaitEnd());
        // Following the path from g reaches e by way of p.
        assertEquals(Fixtures.list(new Object[] { e }), new ArrayList(path.getInteractionsFromPath(g)));
        assertTrue(set.getColumn(2) instanceof BiologicalPathColumn);
        // The set built from interactions along the path holds only e.
        assertEquals(Fixtures.list(new Object[] { e }), new ArrayList(BiologicalDataSet.createDataSetFromInteractions(set, path)));
    }

    @Test
    public void populateSetAndAvailability() throws Exception
    {
        ExampleNervousSystem ns = Fixtures.example(LINES);
        // InitializationAction "all" returns every gene found in the rows: dsG1, dsG2 and dsG3.
        BiologicalDataSet set = ns.populateSet(Gene.class, new InitializationAction("all"), false);
        assertEquals(new HashSet(genes(new String[] { "dsG1", "dsG2", "dsG3" })), new HashSet(set));
        assertTrue(ns.isDataAvailable(Gene.class));
        // The example source holds no enzymes, so Enzyme is reported unavailable.
        assertFalse(ns.isDataAvailable(Enzyme.class));

        MapNervousSystem maps = new MapNervousSystem();
        final List told = new ArrayList();
        maps.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                told.add(e.getPropertyName() + " " + e.getSource() + " " + e.getNewValue());
            }
        });
        // setAvailable fires one PROPERTY_AVAILABILITY event whose source is the class and whose
        // new value is true.
        maps.setAvailable(Enzyme.class);
        assertEquals(Fixtures.list(new Object[] { BiologicalNervousSystem.PROPERTY_AVAILABILITY + " " + Enzyme.class + " true" }), told);

        // Declares Enzyme unavailable and every other class available.
        BiologicalData.DataAvailabilityChecker checker = new BiologicalData.DataAvailabilityChecker()
        {
            public boolean checkDataAvailability(Class c)
            {
                return c != Enzyme.class;
            }
        };
        BiologicalData.addDataAvailabilityChecker(checker);
        try
        {
            // registerClass consults the checkers, so Enzyme is refused while this checker is
            // installed.
            assertFalse(BiologicalData.registerClass(Enzyme.class));
            assertTrue(BiologicalData.checkDataAvailability(Gene.class));
        }
        finally
        {
            // Removed in finally, so later registrations of Enzyme are not refused.
            BiologicalData.removeDataAvailabilityChecker(checker);
        }
        assertTrue(BiologicalData.registerClass(Enzyme.class));
    }

    /** A caller's export format: one line per gene. */
    public static class LineFormat extends BiologicalData.ExportFormat
    {
        /**
         * Matches the name passed to exportDataSet and the one returned by getExportFormatNames.
         */
        public static final String FORMAT_NAME = "Lines";
        public static final String FILE_EXTENSION = "txt";
        /**
         * Counts the rows seen by extractInformation; the expected output shows that every row is
         * extracted before exportHeaders writes the total.
         */
        private int _rows = 0;

        public void extractInformation(BiologicalData data)
        {
            _rows++;
        }

        public void exportHeaders(OutputStream target) throws IOException
        {
            target.write(("genes: " + _rows + "\n").getBytes());
        }

        /**
         * Writes one line per gene, holding its identifier.
         */
        public void exportRow(OutputStream target, BiologicalData data) throws IOException
        {
            target.write((data.getProperty(Gene.FIELD_ID) + "\n").getBytes());
        }

        /**
         * Writes nothing; this format writes through exportHeaders and exportRow, as isRowBased
         * reports.
         */
        public void exportTable(OutputStream target)
        {
        }

        public boolean isRowBased()
        {
            return true;
        }
    }

    @Test
    public void exportDataSetWithTheCallersFormat() throws Exception
    {
        Fixtures.example(LINES);
        // Registers the format for Gene, so Gene sets offer "Lines".
        BiologicalData.addExportFormat(Gene.class, LineFormat.class);
        // dsG2 is added first, yet the expected output lists dsG1 before dsG2.
        BiologicalDataSet set = genes(new String[] { "dsG2", "dsG1" });
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        set.exportDataSet(out, "Lines");

        assertEquals(Fixtures.list(new Object[] { "Lines" }), Fixtures.list(set.getExportFormatNames()));
        assertEquals(Fixtures.list(new Object[] { "txt" }), Fixtures.list(set.getExportFileExtensions()));
        // The header with the count 2 is written once, before the rows.
        assertEquals("genes: 2\ndsG1\ndsG2\n", out.toString());
    }
}
