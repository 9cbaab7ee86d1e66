/*
 * Checks the registered data model: the class graph with inherited fields and link definitions,
 * domains that hide datasources and link definitions, concepts and datasources with their
 * resources, and the tab-separated class-graph output. Two nested subclasses give the inheritance
 * cases, Isozyme below Enzyme and Pseudogene below Gene. The domain-listener check runs
 * SecondRunner and compares the text it returns.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 1 (register a data model), job 15 (domains), job 16 (concepts and datasources) and job 19 (class graph output). */
public class ModelTest
{
    /** a subclass that inherits the enzyme's fields and link definition */
    public static class Isozyme extends Enzyme
    {
        public Isozyme()
        {
        }

        public Isozyme(Object id) throws BiologicalDuplicateException
        {
            super(id);
        }
    }

    /** a subclass of the target of a glue class registered after it */
    public static class Pseudogene extends Gene
    {
        public Pseudogene()
        {
        }

        public Pseudogene(Object id) throws BiologicalDuplicateException
        {
            super(id);
        }
    }

    /**
     * Collects datasource names in array order, so tests can check membership by name.
     */
    private static List names(BiologicalDatasource[] datasources)
    {
        List names = new ArrayList();
        for(int i = 0; i < datasources.length; i++)
        {
            names.add(datasources[i].getName());
        }
        return names;
    }

    @Test
    public void registerClassBuildsTheClassGraphFieldsAndLinkDefinitions() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Protein.class, Isozyme.class, Pseudogene.class, BindsLink.class });

        assertTrue(Fixtures.list(BiologicalData.getRegisteredClasses()).containsAll(Fixtures.list(new Object[] { Enzyme.class, Isozyme.class, Protein.class })));
        // Isozyme's node has Enzyme as parent, and Enzyme's children, given as classes, are
        // exactly Isozyme.
        assertSame(Enzyme.class, BiologicalData.ClassNode.instance(Isozyme.class).getParent().getNodeClass());
        assertEquals(Fixtures.list(new Object[] { Isozyme.class }), BiologicalData.ClassNode.instance(Enzyme.class).getChildren());
        // A field's ID is the name of the static field holding it. The field belongs to Enzyme yet
        // is found again from Isozyme, and Enzyme has three field definitions.
        assertEquals("FIELD_ACTIVE", Enzyme.FIELD_ACTIVE.getFieldID());
        assertSame(Enzyme.class, Enzyme.FIELD_ACTIVE.getDeclaringDataClass());
        assertSame(Enzyme.FIELD_ACTIVE, BiologicalField.instance(Isozyme.class, "FIELD_ACTIVE"));
        assertEquals(3, BiologicalField.getFieldDefinitions(Enzyme.class).length);

        // Isozyme inherits LINK_SUBSTRATE toward Protein, but the inherited definition reports
        // Isozyme as its parent class.
        BiologicalLinkDefinition[] inherited = BiologicalLinkDefinition.getDefinitions(Isozyme.class, Protein.class);
        assertEquals(1, inherited.length);
        assertEquals("LINK_SUBSTRATE", inherited[0].getFieldID());
        assertSame(Isozyme.class, inherited[0].getParentClass());
        // FIELD_SCORE is the same object whether looked up from ScoredLink or from BindsLink.
        assertSame(ScoredLink.FIELD_SCORE, BiologicalField.instance(ScoredLink.class, "FIELD_SCORE"));
        assertSame(ScoredLink.FIELD_SCORE, BiologicalField.instance(BindsLink.class, "FIELD_SCORE"));
        assertSame(BindsLink.class, BiologicalLinkDefinition.getDefinitions(Enzyme.class, Gene.class)[0].getLinkClass());
        // The definition toward Gene also covers Pseudogene, and Pseudogene's nearest ancestor
        // among Gene, Pseudogene and Protein is Pseudogene itself.
        assertEquals(1, BiologicalLinkDefinition.getDefinitions(Enzyme.class, Pseudogene.class).length);
        assertSame(Pseudogene.class, BiologicalContainer.__getNearestAncestor(Pseudogene.class, Fixtures.list(new Object[] { Gene.class, Pseudogene.class, Protein.class }).iterator(), BiologicalData.class));
        BiologicalData enzyme = Fixtures.enzyme("mdE"), pseudogene = BiologicalData.instance(Pseudogene.class, "mdPg");
        ns.links.put(enzyme, Fixtures.list(new Object[] { pseudogene }));
        // Linking by the glue definition reaches the pseudogene target.
        enzyme.link(BindsLink.DEFINITIONS[0]);
        assertEquals(Fixtures.list(new Object[] { pseudogene }), enzyme.getInteractionDataList(BindsLink.DEFINITIONS[0]));
        // Enzyme's datasource is listed under its named concept, and Protein's under the default
        // concept.
        assertTrue(names(BiologicalConcept.getConcept("catalysis").getDatasources()).contains("Enzyme"));
        assertTrue(names(BiologicalConcept.DEFAULT_CONCEPT.getDatasources()).contains("Protein"));
    }

    @Test
    public void inactiveDomainsHideDatasourcesAndLinkDefinitions() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        final List told = new ArrayList();
        BiologicalDomain.addDomainListener(new BiologicalDomain.DomainListener()
        {
            public void domainActivated(BiologicalDomain domain)
            {
                told.add(domain == Enzyme.METABOLISM ? "on metabolism" : "on other");
            }

            public void domainDeactivated(BiologicalDomain domain)
            {
                told.add(domain == Enzyme.METABOLISM ? "off metabolism" : "off other");
            }
        });

        // Before activation Enzyme's datasource is hidden and no link definitions are visible,
        // while passing true counts all of them.
        assertFalse(names(BiologicalDatasource.getDatasources()).contains("Enzyme"));
        assertTrue(names(BiologicalDatasource.getDatasources()).contains("Protein"));
        int all = BiologicalLinkDefinition.getDefinitions(Enzyme.class, true).length;
        assertTrue(all > 0);
        assertEquals(0, BiologicalLinkDefinition.getDefinitions(Enzyme.class).length);

        // Activating the domain shows the datasource and every definition; deactivating hides the
        // datasource again, and the listener hears exactly one on and one off, both for
        // metabolism.
        BiologicalDomain.activateDomain(Enzyme.METABOLISM);
        assertTrue(names(BiologicalDatasource.getDatasources()).contains("Enzyme"));
        assertEquals(all, BiologicalLinkDefinition.getDefinitions(Enzyme.class).length);

        BiologicalDomain.deactivateDomain(Enzyme.METABOLISM);
        assertFalse(names(BiologicalDatasource.getDatasources()).contains("Enzyme"));
        assertEquals(Fixtures.list(new Object[] { "on metabolism", "off metabolism" }), told);
    }

    @Test
    public void domainListenerAddedAtStartSeesTheNewState() throws Exception
    {
        // SecondRunner's "domain" run must report 0 before, 1 after activating and 0 after
        // deactivating.
        assertEquals("before 0\nactivated 1\ndeactivated 0\n", SecondRunner.run(new String[] { "domain" }));
    }

    @Test
    public void conceptsAndDatasourcesHaveNamesDescriptionsIconsAndActions() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        BiologicalConcept concept = BiologicalConcept.getConcept("catalysis");
        BiologicalDatasource datasource = concept.getDatasources()[0];

        assertEquals("catalysis", concept.getName());
        // Concept icons come in 16- and 32-pixel sizes; with no resources the datasource gives the
        // blank icon constants and a null description.
        assertEquals(16, concept.getSmallIcon().getIconWidth());
        assertEquals(32, concept.getLargeIcon().getIconHeight());
        assertSame(Enzyme.class, datasource.getDataClass());
        assertEquals("Enzyme", datasource.getName());
        assertSame(BiologicalConstants.BLANK_ICON_16, datasource.getSmallIcon());
        assertSame(BiologicalConstants.BLANK_ICON_32, datasource.getLargeIcon());
        assertEquals(null, datasource.getDescription());
        ImageIcon icon = new ImageIcon(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB));
        // Resources put after the datasource was fetched are seen on its next call.
        BiologicalData.putResource(Enzyme.class, "RESOURCE_ICON16", icon);
        BiologicalData.putResource(Enzyme.class, "DESCRIPTION", "enzymes of the test");
        assertSame(icon, datasource.getSmallIcon());
        assertEquals("enzymes of the test", datasource.getDescription());
        // Of Enzyme's two actions, only one is an initialization action.
        assertEquals(2, datasource.getAllActions().length);
        assertEquals(1, datasource.getInitializationActions().length);
        assertEquals("all enzymes", datasource.getInitializationActions()[0].getActionID());
    }

    @Test
    public void outputWritesTheClassGraph() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class, Protein.class, Isozyme.class });
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Each line names two classes and a number, separated by tabs; a nested class prints as
        // ModelTest$Isozyme. Subclass lines carry 10.0, Enzyme to Protein carries 100.0 and
        // Isozyme to Protein carries 50.0.
        BiologicalData.output(out, BiologicalData.MODE_GRAPH_ONE);

        String graph = out.toString();
        assertTrue(graph, graph.contains("BiologicalData\tEnzyme\t10.0\n"));
        assertTrue(graph.contains("Enzyme\tModelTest$Isozyme\t10.0\n"));
        assertTrue(graph.contains("Enzyme\tProtein\t100.0\n"));
        assertTrue(graph, graph.contains("ModelTest$Isozyme\tProtein\t50.0\n"));
        try
        {
            // Mode 1 is not accepted and throws IllegalArgumentException.
            BiologicalData.output(out, 1);
            fail();
        }
        catch(IllegalArgumentException ex)
        {
        }
    }
}
