/*
 * Checks, with no drag gesture, how a transferable built from one datum or from a set answers
 * flavor queries and hands out its data, and how each drop class accepts or rejects what is
 * dropped. Each test first registers Gene and Protein over one shared map nervous system from
 * Fixtures. It then builds data, wraps them and asserts on what comes back.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 14: transferables carrying a datum or a set, flavors, and drop classes (headless: no drag gestures). */
public class DragAndDropTest
{
    @Test
    public void transferablesCarryADatumOrASetInTheirFlavors() throws Exception
    {
        Fixtures.maps(new Class[] { Gene.class, Protein.class });
        BiologicalData gene = Fixtures.gene("dnG");
        DataFlavor geneFlavor = BiologicalDragAndDrop.getDataFlavor(Gene.class);
        DataFlavor setFlavor = BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class);
        BiologicalDragAndDrop.BiologicalTransferable datum = new BiologicalDragAndDrop.BiologicalTransferable(gene);

        // The flavor looked up from the datum is the same object as the one looked up from its
        // class, so the checks compare flavors by identity, and its representation class is the
        // data class itself.
        assertSame(geneFlavor, BiologicalDragAndDrop.getDataFlavor(gene));
        assertSame(Gene.class, geneFlavor.getRepresentationClass());
        assertEquals(geneFlavor, datum.getTransferDataFlavors()[0]);
        // A single gene is offered in its own flavor and in the catch-all flavor, but not in
        // Protein's flavor.
        assertTrue(datum.isDataFlavorSupported(BiologicalDragAndDrop.FLAVOR_ALL_DATA));
        assertFalse(datum.isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(Protein.class)));
        assertSame(gene, datum.getTransferData(geneFlavor));
        // Asked for the set flavor, a single-datum transferable gives a set whose only member is
        // the gene; copying it to an ArrayList lets it be compared with a plain list.
        assertEquals(Fixtures.list(new Object[] { gene }), new ArrayList((BiologicalDataSet) datum.getTransferData(setFlavor)));
        // An unsupported flavor must throw UnsupportedFlavorException; fail() is reached only if
        // the call returns.
        try
        {
            datum.getTransferData(BiologicalDragAndDrop.getDataFlavor(Protein.class));
            fail();
        }
        catch(UnsupportedFlavorException ex)
        {
        }

        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] { gene }, false);
        BiologicalDragAndDrop.BiologicalTransferable many = new BiologicalDragAndDrop.BiologicalTransferable(set);
        // A transferable over a set also answers to its members' flavor, and the set flavor gives
        // back the very set it was built with.
        assertTrue(many.isDataFlavorSupported(geneFlavor));
        assertSame(set, many.getTransferData(setFlavor));
    }

    @Test
    public void dropClassesValidateWhatIsDropped() throws Exception
    {
        Fixtures.maps(new Class[] { Gene.class, Protein.class });
        BiologicalData gene = Fixtures.gene("dnG2");
        BiologicalDataSet genes = new BiologicalDataSet(new BiologicalData[] { gene }, false);

        // A datum drop class accepts an instance of its class and rejects a datum of another data
        // class.
        assertTrue(new BiologicalDragAndDrop.BiologicalDataDropClass(Gene.class).isValid(gene));
        assertFalse(new BiologicalDragAndDrop.BiologicalDataDropClass(Protein.class).isValid(gene));
        // A set drop class can be built from a set or from a class; it rejects a set of the wrong
        // member class, and a lone datum even of the right class.
        assertTrue(new BiologicalDragAndDrop.BiologicalDataSetDropClass(genes).isValid(genes));
        assertFalse(new BiologicalDragAndDrop.BiologicalDataSetDropClass(Protein.class).isValid(genes));
        assertFalse(new BiologicalDragAndDrop.BiologicalDataSetDropClass(Gene.class).isValid(gene));
        // Given BiologicalContainer, the generic drop class accepts a gene.
        assertTrue(new BiologicalDragAndDrop.GenericDropClass(BiologicalContainer.class).isValid(gene));
        // A class outside the data hierarchy, String here, is refused as soon as the drop class is
        // built.
        try
        {
            new BiologicalDragAndDrop.BiologicalDataDropClass(String.class);
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
    }
}
