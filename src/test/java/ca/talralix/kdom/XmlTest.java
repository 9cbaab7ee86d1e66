/*
 * Checks that data sets, data and the model's definitions written to DOM elements are read back as
 * equal or identical objects, and that elements naming the wrong class or tag are refused.
 * linkedSet feeds tab-separated rows to the example nervous system, links every gene to its
 * proteins and fetches their lengths, giving a set that the round-trip tests share. document makes
 * empty documents and text serialises elements, so exported trees can be compared as strings. One
 * test writes the XML to a file and reads it in a second JVM through SecondRunner, so nothing
 * registered in this JVM can take part in the read.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 10: the XML of data sets and of the model's parts. */
public class XmlTest
{
    private static Document document() throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static String text(Element e) throws Exception
    {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(out));
        return out.toString();
    }

    private static BiologicalDataSet linkedSet() throws Exception
    {
        // Each row pairs a gene with one protein, so xmG1 gets xmP1 and xmP2 and xmG2 gets xmP3;
        // the second-run test expects exactly these pairs.
        Fixtures.example(new String[] { "xmG1\t10\txmP1\t1.0", "xmG1\t10\txmP2\t2.0", "xmG2\t20\txmP3\t3.0" });
        BiologicalDataSet set = new BiologicalDataSet(Gene.class, false);
        set.add(Fixtures.gene("xmG1"));
        set.add(Fixtures.gene("xmG2"));
        // Both calls are made with false, and the tests read the links and lengths right after,
        // without waiting.
        set.linkAllData(Gene.LINK_PROTEIN, false);
        set.retrieveAllPropertyData(Gene.FIELD_LENGTH, false);
        return set;
    }

    @Test
    public void dataSetRoundTripKeepsColumnsPropertiesExtraDataDataAndLinks() throws Exception
    {
        BiologicalDataSet set = linkedSet();
        set.setProperty("owner", "lab");
        TableColumn note = new TableColumn();
        note.setHeaderValue("Note");
        note.setPreferredWidth(123);
        set.addColumn(note);
        // Column 2 is the Note column just added, so this value is stored in the set's own column
        // rather than as a property of the gene.
        set.setValueAt("checked", set.indexOf(Fixtures.gene("xmG2")), 2);
        set.associate(Gene.LINK_PROTEIN, false, true);
        // Enzyme links come from a separate map: xmP1 leads to xmE1 and the other proteins lead to
        // none, so the path column has one complete path.
        MapNervousSystem enzymes = Fixtures.maps(new Class[] { Enzyme.class });
        enzymes.links.put(Fixtures.protein("xmP1"), Fixtures.list(new Object[] { Fixtures.enzyme("xmE1") }));
        enzymes.links.put(Fixtures.protein("xmP2"), new java.util.ArrayList());
        enzymes.links.put(Fixtures.protein("xmP3"), new java.util.ArrayList());
        set.associate(new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN, Enzyme.LINK_SUBSTRATE }), false, true);
        Document d = document();
        // Only Gene.LINK_PROTEIN is listed among the definitions whose links are exported.
        Element e = set.exportXML(d, new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN });
        d.appendChild(e);

        BiologicalDataSet copy = new BiologicalDataSet(e);

        assertEquals(new java.util.ArrayList(set), new java.util.ArrayList(copy));
        assertEquals(Fixtures.list(new Object[] { "owner" }), Fixtures.list(copy.getProperties().toArray()));
        assertEquals("lab", copy.getProperty("owner"));
        // Five columns, of which indices 2 to 4 are the Note column, the link association and the
        // path association.
        assertEquals(5, copy.getColumnCount());
        assertTrue(copy.getColumn(3) instanceof BiologicalSetColumn);
        assertEquals(0, ((BiologicalPathColumn) copy.getColumn(4)).getLinkRestrictions().length);
        // The copy is exported once more, so the assertions that follow run on a copy that has
        // itself been exported.
        copy.exportXML(document(), new BiologicalLinkDefinition[0]);
        assertEquals("Note", copy.getColumnName(2));
        assertEquals(123, copy.getColumn(2).getPreferredWidth());
        assertEquals("checked", copy.getValueAt(copy.indexOf(Fixtures.gene("xmG2")), 2));
        // Checked on the shared gene after the read: xmG1 must still count its two proteins.
        assertEquals(2, Fixtures.gene("xmG1").getInteractionCount(Gene.LINK_PROTEIN));
    }

    @Test
    public void dataSetWithLinksIsReadBackInANewRun() throws Exception
    {
        BiologicalDataSet set = linkedSet();
        Document d = document();
        d.appendChild(set.exportXML(d, new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN }));
        File file = File.createTempFile("kdom", ".xml");
        file.deleteOnExit();
        // Written to a real file because the second JVM shares no memory with this one.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(file));

        // Each gene line lists its protein IDs sorted, as SecondRun.print writes them.
        assertEquals("xmG1 [xmP1, xmP2]\nxmG2 [xmP3]\n", SecondRunner.run(new String[] { "xml", file.getPath() }));
    }

    @Test
    public void modelPartsAreReadBackFromTheirXML() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        Document d = document();
        BiologicalPath path = new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN, Enzyme.LINK_SUBSTRATE });
        // A range from 0.2 to 1.0 on the ScoredLink score field; its export is compared as text
        // with the export of the copy rebuilt from it.
        BiologicalLinkRestriction range = BiologicalLinkRestriction.createRangeRestriction(ScoredLink.FIELD_SCORE, new Double(0.2), new Double(1.0));
        BiologicalFieldColumn column = Gene.FIELD_LENGTH.createColumn();

        // Fields, link definitions, concepts and domains must resolve to the same instance; paths
        // are compared by their steps, the GUI definition by equals, and the column by its parent
        // field.
        assertSame(Gene.FIELD_LENGTH, BiologicalField.instance(Gene.FIELD_LENGTH.exportXML(d)));
        assertSame(Gene.LINK_PROTEIN, BiologicalLinkDefinition.instance(Gene.LINK_PROTEIN.exportXML(d)));
        assertEquals(Fixtures.list(path.getPath()), Fixtures.list(new BiologicalPath(path.exportXML(d)).getPath()));
        assertEquals(text(range.exportXML(d)), text(new BiologicalLinkRestriction(range.exportXML(d)).exportXML(d)));
        assertEquals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY, BiologicalGUIComponentDefinition.instance(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY.exportXML(d)));
        assertSame(Gene.FIELD_LENGTH, new BiologicalFieldColumn(column.exportXML(d)).getParent());
        assertSame(BiologicalConcept.getConcept("catalysis"), BiologicalConcept.getConcept(BiologicalConcept.getConcept("catalysis").exportXML(d)));
        assertSame(Enzyme.METABOLISM, BiologicalDomain.instance(Enzyme.METABOLISM.exportXML(d)));
        // Takes the identifier element out of a gene's export and parses its text form with a
        // reader and the expected opening tag.
        Element identifier = (Element) Fixtures.gene("xmG").exportXML(d, false).getElementsByTagName("identifier").item(0);
        assertEquals(new BiologicalContainer.Identifier("xmG"), BiologicalContainer.Identifier.importXML(new BufferedReader(new StringReader(text(identifier))), "<identifier>"));
    }

    @Test
    public void valuesOfAClassTheirFieldCantHoldAreRefused() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        BiologicalData e = Fixtures.enzyme("xcE"), p = Fixtures.protein("xcP");
        e.setProperty(Enzyme.FIELD_ACTIVE, Boolean.TRUE);
        ns.links.put(e, Fixtures.list(new Object[] { p }));
        e.link(Enzyme.LINK_SUBSTRATE);
        Document d = document();
        // Each of the edits that follow sets a class attribute to java.lang.StringBuilder, in turn
        // on a property, an identifier field, a range bound and a link's score field.
        Element data = (Element) e.exportXML(d, true).getElementsByTagName("kdom:BiologicalContainer").item(0);
        ((Element) data.getElementsByTagName("property").item(0)).setAttribute("class", "java.lang.StringBuilder");
        Element identifier = (Element) Fixtures.gene("xcG").exportXML(d, false).getElementsByTagName("identifier").item(0);
        ((Element) identifier.getElementsByTagName("field").item(0)).setAttribute("class", "java.lang.StringBuilder");
        Element range = BiologicalLinkRestriction.createRangeRestriction(ScoredLink.FIELD_SCORE, new Double(0.2), new Double(1.0)).exportXML(d);
        ((Element) range.getElementsByTagName("object").item(0)).setAttribute("class", "java.lang.StringBuilder");
        // The link's export gets an extra score field in its identifier and a target element that
        // wraps the protein's export.
        Element link = e.getInteractionsTo(p)[0].exportXML(d, true), score = d.createElement("field"), target = d.createElement("target");
        score.setAttribute("id", "FIELD_SCORE");
        score.setAttribute("class", "java.lang.StringBuilder");
        score.appendChild(d.createTextNode("0.5"));
        link.getElementsByTagName("identifier").item(0).appendChild(score);
        target.appendChild(p.exportXML(d, false));
        link.appendChild(target);

        // Each read must throw IOException; fail() is reached only when no exception was thrown.
        try
        {
            BiologicalContainer.instance(data, new Enzyme());
            fail();
        }
        catch(IOException ex)
        {
        }
        try
        {
            BiologicalContainer.Identifier.importXML(new BufferedReader(new StringReader(text(identifier))), "<identifier>");
            fail();
        }
        catch(IOException ex)
        {
        }
        try
        {
            new BiologicalLinkRestriction(range);
            fail();
        }
        catch(IOException ex)
        {
        }
        try
        {
            BiologicalLink.instance(link, e);
            fail();
        }
        catch(IOException ex)
        {
        }
    }

    @Test
    public void arrayWithAValueThatCantBeWrittenIsLeftOut() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalData e = Fixtures.enzyme("xbE"), copy = new Enzyme();
        // The names array mixes a string with BLANK_ENTRY; the copy ends up with no names property
        // while the active flag still arrives.
        e.setProperty(Enzyme.FIELD_NAMES, new Object[] { "A", BiologicalContainer.BLANK_ENTRY });
        e.setProperty(Enzyme.FIELD_ACTIVE, Boolean.TRUE);

        // The data element is taken from inside the export and read into a new Enzyme.
        BiologicalContainer.instance((Element) e.exportXML(document(), true).getElementsByTagName("kdom:BiologicalContainer").item(0), copy);

        assertEquals(Boolean.TRUE, copy.getProperty(Enzyme.FIELD_ACTIVE));
        assertFalse(copy.hasProperty(Enzyme.FIELD_NAMES));
    }

    @Test
    public void wrongElementsAreRefused() throws Exception
    {
        Document d = document();
        try
        {
            // A data set refuses a root tag other than its own with IllegalArgumentException,
            // while the identifier reader reports a wrong opening tag as IOException.
            new BiologicalDataSet(d.createElement("kdom:Other"));
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
        try
        {
            BiologicalContainer.Identifier.importXML(new BufferedReader(new StringReader("")), "<other>");
            fail();
        }
        catch(IOException ex)
        {
        }
        try
        {
            // findElement is asked for a description child that the empty definition element
            // lacks, and must throw.
            BiologicalConstants.findElement(d.createElement("kdom:BiologicalLinkDefinition"), "description");
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
    }
}
