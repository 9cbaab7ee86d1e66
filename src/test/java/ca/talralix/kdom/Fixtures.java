package ca.talralix.kdom;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ca.talralix.kdom.example.ExampleNervousSystem;
import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** What the tests share: the example's classes over a file of the test's own, and the test's classes over maps. */
public class Fixtures
{
    /** writes the lines in a file, registers Gene and Protein and a nervous system over the file for both */
    public static ExampleNervousSystem example(String[] lines) throws IOException
    {
        // A new file on every call, so tests never read each other's lines.
        File file = File.createTempFile("kdom", ".tsv");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        for(int i = 0; i < lines.length; i++)
        {
            // Every line ends with a newline, the last one included.
            out.write(lines[i] + "\n");
        }
        out.close();
        ExampleNervousSystem ns = new ExampleNervousSystem(file);
        BiologicalData.registerClass(Gene.class);
        BiologicalData.registerClass(Protein.class);
        BiologicalBrain.registerNervousSystem(Gene.class, ns);
        BiologicalBrain.registerNervousSystem(Protein.class, ns);
        return ns;
    }

    /** registers the classes with one new map nervous system for all of them */
    public static MapNervousSystem maps(Class[] classes)
    {
        // Each call makes its own map system, so a test calling this more than once gives each
        // group of classes separate maps, as LinksTest does.
        MapNervousSystem ns = new MapNervousSystem();
        for(int i = 0; i < classes.length; i++)
        {
            BiologicalData.registerClass(classes[i]);
            BiologicalBrain.registerNervousSystem(classes[i], ns);
        }
        return ns;
    }

    public static BiologicalData gene(String id)
    {
        return BiologicalData.instance(Gene.class, id);
    }

    public static BiologicalData protein(String id)
    {
        return BiologicalData.instance(Protein.class, id);
    }

    public static BiologicalData enzyme(String id)
    {
        return BiologicalData.instance(Enzyme.class, id);
    }

    public static List list(Object[] objects)
    {
        // This is a modifiable copy, since Arrays.asList is fixed-size. It equals any List with
        // the same elements in the same order.
        return new ArrayList(Arrays.asList(objects));
    }

    /** records what a set tells its listeners */
    public static class SetListener implements BiologicalDataSetListener
    {
        public final CountDownLatch ended = new CountDownLatch(1);
        public final List created = new ArrayList();

        /**
         * This is synchronized so that calls from a batch thread add to the list one at a time.
         */
        public synchronized void linkCreated(BiologicalData source, BiologicalData target)
        {
            created.add(target);
        }

        public void batchLinkStarted(BiologicalDataSet set, BiologicalLinkDefinition def)
        {
        }

        public void batchLinkEnded(BiologicalDataSet set, BiologicalLinkDefinition def)
        {
            ended.countDown();
        }

        public void setLocked(BiologicalDataSet set)
        {
        }

        public void setUnlocked(BiologicalDataSet set)
        {
        }

        public void setClassChanged(Class c)
        {
        }

        public boolean awaitEnd() throws InterruptedException
        {
            // Returns false if no batch has ended within 20 seconds.
            return ended.await(20, TimeUnit.SECONDS);
        }
    }
}
