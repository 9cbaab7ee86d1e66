/*
 * Runs the example end to end over a temporary tab-separated file and checks the report it prints.
 * A second test checks that a set's background retrieval of a field fills that field for every
 * member. It waits on a latch that a property listener counts down, so values are read only after
 * they have been added.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ca.talralix.kdom.example.Example;
import ca.talralix.kdom.example.ExampleNervousSystem;
import ca.talralix.kdom.example.Gene;

/** The example's flow, and the background property batch it rests on. */
public class ExampleTest
{
    /**
     * If the run hangs, the 60-second timeout fails the test instead of blocking the suite.
     */
    @Test(timeout = 60000)
    public void exampleRunPrintsOneRowPerGeneWithLengthAndProteins() throws Exception
    {
        // The first line starts with '#'; exGene1 has two protein rows given in B, A order, and
        // exGene2's length is the non-numeric "long".
        ExampleNervousSystem ns = Fixtures.example(new String[] {
            "# gene\tlength\tprotein\tmass", "exGene1\t100\texProtB\t20.5", "exGene1\t100\texProtA\t10.5", "exGene2\tlong\texProtC\t30.0" });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Example.run(ns, new PrintStream(bytes, true));

        // One row per gene: exGene1's proteins come out as exProtA,exProtB although the file lists
        // B first, and "long" becomes "unavailable"; carriage returns are stripped so the check
        // holds under any line separator.
        assertEquals("exGene1\t100\texProtA,exProtB\nexGene2\tunavailable\texProtC\n", bytes.toString().replace("\r", ""));
    }

    @Test
    public void backgroundPropertyBatchEndsWithEveryValueFilled() throws Exception
    {
        Fixtures.example(new String[] { "bpGene1\t10\tbpProt\t1.0", "bpGene2\t20\tbpProt\t1.0", "bpGene3\t30\tbpProt\t1.0" });
        BiologicalDataSet set = new BiologicalDataSet(Gene.class, false);
        set.add(Fixtures.gene("bpGene1"));
        set.add(Fixtures.gene("bpGene2"));
        set.add(Fixtures.gene("bpGene3"));
        // One count per gene; the listener counts down only when the length field is added to a
        // gene whose ID starts with bpGene, so genes from other tests don't count.
        final CountDownLatch filled = new CountDownLatch(3);
        BiologicalContainer.addBiologicalPropertyListener(new BiologicalPropertyListener()
        {
            public void propertyChanged(BiologicalContainer data, BiologicalField field)
            {
            }

            public void propertyAdded(BiologicalContainer data, BiologicalField field)
            {
                if(field == Gene.FIELD_LENGTH && data.getProperty(Gene.FIELD_ID).toString().startsWith("bpGene"))
                {
                    filled.countDown();
                }
            }
        }, Gene.class);

        // With true the retrieval runs in the background and may return before any value exists;
        // the latch wait is what orders the reads after them.
        set.retrieveAllPropertyData(Gene.FIELD_LENGTH, true);

        assertTrue(filled.await(20, TimeUnit.SECONDS));
        for(int i = 0; i < set.size(); i++)
        {
            // Genes were added as bpGene1 to bpGene3, so member i should hold 10*(i+1): 10, 20 and
            // 30, as in the file.
            assertEquals(new Integer(10 * (i + 1)), ((BiologicalData) set.get(i)).get(Gene.FIELD_LENGTH));
        }
    }
}
