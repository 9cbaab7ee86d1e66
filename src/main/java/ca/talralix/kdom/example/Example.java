/*
 * Runs the gene example end to end. main reads the file named by its one argument into an
 * ExampleNervousSystem, passes it to run, and then either exits when there is no display or shows
 * the returned set in a table. run registers both data classes and the nervous system, populates a
 * set of genes and starts linking and length fetching. It waits on a latch for the link batch to
 * end, then prints.
 */
package ca.talralix.kdom.example;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import ca.talralix.kdom.BiologicalBrain;
import ca.talralix.kdom.BiologicalCellEditor;
import ca.talralix.kdom.BiologicalCellRenderer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalDataSetListener;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.InitializationAction;

/**
 * The library's start: reads the genes and proteins of a file through {@link ExampleNervousSystem},
 * links and fetches them in the background, prints one line per gene and shows the set in a table.
 * <p>Usage: <code>java -cp target/classes ca.talralix.kdom.example.Example FILE</code></p>
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Any other count of arguments exits with status 1 before the file is read.
        if(args.length != 1)
        {
            System.err.println("Usage: java ca.talralix.kdom.example.Example FILE");
            System.exit(1);
        }

        ExampleNervousSystem ns = null;
        try
        {
            ns = new ExampleNervousSystem(new File(args[0]));
        }
        catch(IOException ex)
        {
            System.err.println("Can't read " + args[0] + ": " + ex.getMessage());
            System.exit(1);
        }

        // Printing comes before any window, so a headless run still prints its lines and then
        // exits with status 0.
        final BiologicalDataSet set = run(ns, System.out);

        if(GraphicsEnvironment.isHeadless())
        {
            System.exit(0);
        }

        // The set is passed as both the table model and the column model, so it decides the
        // columns; each column class gets a renderer and an editor bound to that same set.
        JTable table = new JTable(set, set);
        for(int i = 0; i < set.getColumnCount(); i++)
        {
            table.setDefaultRenderer(set.getColumnClass(i), new BiologicalCellRenderer(set));
            table.setDefaultEditor(set.getColumnClass(i), new BiologicalCellEditor(set));
        }

        JFrame frame = new JFrame("KDOM example: " + args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(table));
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Registers the classes and the nervous system, populates a set of genes, associates the
     * gene-to-protein link and fetches the lengths in the background, then prints one line per
     * gene: id, length and linked protein ids, tab-separated.
     * @return the set of genes
     */
    public static BiologicalDataSet run(ExampleNervousSystem ns, PrintStream out) throws Exception
    {
        BiologicalData.registerClass(Gene.class);
        BiologicalData.registerClass(Protein.class);
        BiologicalBrain.registerNervousSystem(Gene.class, ns);
        BiologicalBrain.registerNervousSystem(Protein.class, ns);

        final BiologicalDataSet set = ns.populateSet(Gene.class, new InitializationAction("all"), false);

        // The first batchLinkEnded the set reports counts this down once; the listener's other
        // callbacks do nothing.
        final CountDownLatch linked = new CountDownLatch(1);
        set.addBiologicalDataSetListener(new BiologicalDataSetListener()
        {
            public void linkCreated(BiologicalData src, BiologicalData dest)
            {
            }

            public void batchLinkStarted(BiologicalDataSet target, BiologicalLinkDefinition def)
            {
            }

            public void batchLinkEnded(BiologicalDataSet target, BiologicalLinkDefinition def)
            {
                linked.countDown();
            }

            public void setLocked(BiologicalDataSet target)
            {
            }

            public void setUnlocked(BiologicalDataSet target)
            {
            }

            public void setClassChanged(Class data_class)
            {
            }
        });

        // Only the end of the link batch is awaited below; with no genes in the set, the wait is
        // skipped.
        set.associate(Gene.LINK_PROTEIN, true);
        set.retrieveAllPropertyData(Gene.FIELD_LENGTH, true);
        if(set.size() > 0)
        {
            linked.await();
        }

        for(Iterator iter = set.iterator(); iter.hasNext();)
        {
            BiologicalData gene = (BiologicalData) iter.next();

            List proteins = new ArrayList();
            for(Iterator iter2 = gene.getInteractionDataList(Gene.LINK_PROTEIN).iterator(); iter2.hasNext();)
            {
                proteins.add(((BiologicalData) iter2.next()).getProperty(Protein.FIELD_ID));
            }
            // Sorting makes each line independent of link order: gene g1 of length 120, linked to
            // P2 then P1, prints g1, 120 and P1,P2, tab-separated.
            Collections.sort(proteins);

            StringBuffer line = new StringBuffer();
            line.append(gene.getProperty(Gene.FIELD_ID)).append('\t').append(gene.getProperty(Gene.FIELD_LENGTH)).append('\t');
            for(int i = 0; i < proteins.size(); i++)
            {
                // A comma goes before every protein id but the first, so a gene with no proteins
                // ends its line with an empty last column.
                line.append(i == 0 ? "" : ",").append(proteins.get(i));
            }
            out.println(line);
        }

        return set;
    }
}
