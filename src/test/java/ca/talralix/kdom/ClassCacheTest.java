/*
 * Checks the brain's class cache. A cache saved in this run is read back by SecondRunner in
 * "cache" mode, which must report registration, one definition, data sources, and ccGene's
 * proteins read from a TSV file. A cache saved under one brain code is refused when it is loaded
 * with a different code.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;

/** Job 11: the brain saves the registered class graph and restores it in a new run. */
public class ClassCacheTest
{
    /**
     * Tab-separated rows of gene ID, a number, protein ID and a decimal; both rows share ccGene,
     * so ccGene links to ccProtA and ccProtB.
     */
    private static final String[] LINES = { "ccGene\t10\tccProtA\t1.0", "ccGene\t10\tccProtB\t2.0" };

    @Test
    public void cacheSavedInOneRunIsRestoredInANewRunWithoutRegistering() throws Exception
    {
        Fixtures.example(LINES);
        File cache = File.createTempFile("kdom", ".xml"), tsv = File.createTempFile("kdom", ".tsv");
        cache.deleteOnExit();
        tsv.deleteOnExit();
        // The same rows are written to a file, which the second run is given as its data source.
        java.nio.file.Files.write(tsv.toPath(), (LINES[0] + "\n" + LINES[1] + "\n").getBytes());
        // The FIELD_LENGTH restriction is checked in this run before the cache is saved.
        assertEquals(1, Gene.FIELD_LENGTH.getRestrictions().length);

        BiologicalBrain.saveCache(cache, "brain-1");

        assertEquals("registered true\ndefinitions 1\ndatasources true\nccGene [ccProtA, ccProtB]\n",
            SecondRunner.run(new String[] { "cache", cache.getPath(), "brain-1", tsv.getPath(), "ccGene" }));
    }

    @Test
    public void cacheOfAnotherBrainCodeIsRefused() throws Exception
    {
        Fixtures.example(LINES);
        File cache = File.createTempFile("kdom", ".xml");
        cache.deleteOnExit();
        BiologicalBrain.saveCache(cache, "brain-1");
        try
        {
            // A code that differs from the one used in saveCache makes loadCache throw
            // IllegalStateException.
            BiologicalBrain.loadCache(cache, "brain-2");
            fail();
        }
        catch(IllegalStateException ex)
        {
        }
    }
}
