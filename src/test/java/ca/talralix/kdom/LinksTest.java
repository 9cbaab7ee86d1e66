/*
 * Exercises linking through map nervous systems. It covers which nervous system answers a link
 * request, what the link queries return, where link properties come from, how restrictions filter
 * links, and how a path links each step from a starting datum. Each test puts targets in a
 * MapNervousSystem's links map and scores in its values map, calls link on a datum, then asserts
 * on the resulting interactions. Each test uses its own identifier prefixes.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/** Job 5 (links and link restrictions) and job 6 (paths). */
public class LinksTest
{
    /**
     * Counts by advancing the given iterator itself, so the iterator is used up afterwards.
     */
    private static int count(Iterator iter)
    {
        int n = 0;
        for(; iter.hasNext(); iter.next())
        {
            n++;
        }
        return n;
    }

    @Test
    public void linkAsksTheNervousSystemAndAnswersTheLinkQueries() throws Exception
    {
        // One nervous system serves both classes, so its links map alone decides what e links to.
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        BiologicalData e = Fixtures.enzyme("lkE1"), p1 = Fixtures.protein("lkP1"), p2 = Fixtures.protein("lkP2"), p3 = Fixtures.protein("lkP3");
        ns.links.put(e, Fixtures.list(new Object[] { p1, p2, p3 }));

        // The nervous system makes one link per listed protein, three here.
        e.link(Enzyme.LINK_SUBSTRATE);

        assertEquals(new HashSet(Fixtures.list(new Object[] { p1, p2, p3 })), new HashSet(e.getInteractionDataList(Enzyme.LINK_SUBSTRATE)));
        assertEquals(3, e.getInteractionCount(Enzyme.LINK_SUBSTRATE));
        assertEquals(1, e.getInteractionsTo(p1).length);
        assertTrue(e.hasInteractionWith(p2));

        // Once filled with the links, LinkFastList must give back each link's position when
        // searched by the link's identifier.
        LinkFastList sorted = new LinkFastList();
        sorted.addAll(e.getInteractionsList(Enzyme.LINK_SUBSTRATE));
        for(int i = 0; i < sorted.size(); i++)
        {
            assertEquals(i, sorted.indexOf(((BiologicalLink) sorted.get(i)).getIdentifier()));
        }

        // Removing the one link to p1 leaves two; removing by definition then clears all of e's
        // interactions.
        e.removeInteraction(Enzyme.LINK_SUBSTRATE, e.getInteractionsTo(p1)[0]);
        assertEquals(2, count(e.getInteractions()));
        e.removeInteractions(Enzyme.LINK_SUBSTRATE);
        assertEquals(0, count(e.getInteractions()));
    }

    @Test
    public void linkAsksTheGlueClassFirstThenTheDatumThenTheTarget() throws Exception
    {
        // Each class gets its own nervous system so the test can see which one answers. e1 is
        // listed in both the enzyme and the glue system, and the glue one wins, giving g through a
        // BindsLink. e2 is listed only in the protein system, the target's, which still gives p.
        MapNervousSystem enzymes = Fixtures.maps(new Class[] { Enzyme.class });
        MapNervousSystem proteins = Fixtures.maps(new Class[] { Protein.class });
        MapNervousSystem glue = Fixtures.maps(new Class[] { BindsLink.class });
        // Gene is registered only so that g can be made.
        Fixtures.maps(new Class[] { Gene.class });
        BiologicalData e1 = Fixtures.enzyme("glE1"), e2 = Fixtures.enzyme("glE2"), g = Fixtures.gene("glG"), p = Fixtures.protein("glP");
        enzymes.links.put(e1, Fixtures.list(new Object[] { p }));
        glue.links.put(e1, Fixtures.list(new Object[] { g }));
        proteins.links.put(e2, Fixtures.list(new Object[] { p }));

        e1.link(BindsLink.DEFINITIONS[0]);
        e2.link(Enzyme.LINK_SUBSTRATE);

        assertEquals(Fixtures.list(new Object[] { g }), e1.getInteractionDataList(BindsLink.DEFINITIONS[0]));
        assertTrue(e1.getInteractionsTo(g)[0] instanceof BindsLink);
        assertEquals(Fixtures.list(new Object[] { p }), e2.getInteractionDataList(Enzyme.LINK_SUBSTRATE));
    }

    @Test
    public void linkBetweenIncompatibleClassesIsRefused() throws Exception
    {
        Fixtures.maps(new Class[] { Enzyme.class });
        try
        {
            // Enzyme to Enzyme is not an allowed pair for the substrate definition, whose target
            // class is Protein, so building the link throws with the not-allowed type.
            new ScoredLink(Enzyme.LINK_SUBSTRATE, Fixtures.enzyme("icE1"), Fixtures.enzyme("icE2"));
            fail();
        }
        catch(IllegalBiologicalRequestException ex)
        {
            assertEquals(IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_ALLOWED, ex.getType());
        }
    }

    @Test
    public void linkPropertiesComeFromTheInitiatorsThenTheTargetsNervousSystem() throws Exception
    {
        // Scores sit in values under the link's target. For p1 both systems hold a score and the
        // initiator's system wins with 0.9; p2 is only in the protein system, so its 0.7 comes
        // from the target's.
        MapNervousSystem enzymes = Fixtures.maps(new Class[] { Enzyme.class });
        MapNervousSystem proteins = Fixtures.maps(new Class[] { Protein.class });
        BiologicalData e = Fixtures.enzyme("zzLpE"), p1 = Fixtures.protein("lpP1"), p2 = Fixtures.protein("lpP2");
        enzymes.links.put(e, Fixtures.list(new Object[] { p1, p2 }));
        enzymes.values.put(p1, new Double(0.9));
        proteins.values.put(p1, new Double(0.1));
        proteins.values.put(p2, new Double(0.7));
        e.link(Enzyme.LINK_SUBSTRATE);

        assertEquals(new Double(0.9), e.getInteractionsTo(p1)[0].getProperty(ScoredLink.FIELD_SCORE));
        assertEquals(new Double(0.7), e.getInteractionsTo(p2)[0].getProperty(ScoredLink.FIELD_SCORE));

        // A second enzyme linked to p1 also gets 0.9 from the initiator's system.
        BiologicalData first = Fixtures.enzyme("aaLpE");
        enzymes.links.put(first, Fixtures.list(new Object[] { p1 }));
        first.link(Enzyme.LINK_SUBSTRATE);
        BiologicalLink link = first.getInteractionsTo(p1)[0];
        assertSame(first, link.getInitiator());
        assertSame(p1, link.getTarget());
        assertEquals(new Double(0.9), link.getProperty(ScoredLink.FIELD_SCORE));
        // Asking for the link with source and target swapped gives a link equal to the existing
        // one, and the count stays at 1.
        assertEquals(link, BiologicalLink.instance(Enzyme.LINK_SUBSTRATE, p1, first));
        assertEquals(1, first.getInteractionCount(Enzyme.LINK_SUBSTRATE));
    }

    @Test
    public void linkRestrictionsKeepTheAcceptableLinks() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
        BiologicalData e = Fixtures.enzyme("zzLrE"), p1 = Fixtures.protein("lrP1"), p2 = Fixtures.protein("lrP2"), p3 = Fixtures.protein("lrP3");
        ns.links.put(e, Fixtures.list(new Object[] { p1, p2, p3 }));
        ns.values.put(p1, new Double(0.1));
        ns.values.put(p2, new Double(0.5));
        ns.values.put(p3, new Double(0.9));
        e.link(Enzyme.LINK_SUBSTRATE);
        BiologicalDataSet only = new BiologicalDataSet(Protein.class, false);
        only.add(p1);

        // Scores are p1 0.1, p2 0.5, p3 0.9. The set restriction keeps exactly 0.5 (p2), the range
        // 0.2 to 1.0 keeps p2 and p3, highest keeps p3, and lowest, named by field ID, keeps p1.
        assertEquals(Fixtures.list(new Object[] { p2 }), restricted(e, BiologicalLinkRestriction.createSetRestriction(ScoredLink.FIELD_SCORE, new Object[] { new Double(0.5) })));
        assertEquals(new HashSet(Fixtures.list(new Object[] { p2, p3 })), new HashSet(restricted(e, BiologicalLinkRestriction.createRangeRestriction(ScoredLink.FIELD_SCORE, new Double(0.2), new Double(1.0)))));
        assertEquals(Fixtures.list(new Object[] { p3 }), restricted(e, BiologicalLinkRestriction.createHighestRestriction(ScoredLink.FIELD_SCORE)));
        assertEquals(Fixtures.list(new Object[] { p1 }), restricted(e, BiologicalLinkRestriction.createLowestRestriction("FIELD_SCORE")));
        // A data restriction with true keeps only targets in the set (p1); with false it keeps the
        // others (p2, p3).
        assertEquals(Fixtures.list(new Object[] { p1 }), restricted(e, BiologicalLinkRestriction.createDataRestriction(only, true)));
        assertEquals(new HashSet(Fixtures.list(new Object[] { p2, p3 })), new HashSet(restricted(e, BiologicalLinkRestriction.createDataRestriction(only, false))));

        BiologicalData scores = Fixtures.enzyme("zzLrE2"), p4 = Fixtures.protein("lrP4");
        ns.links.put(scores, Fixtures.list(new Object[] { p4 }));
        // p4's value is an array of two scores; the range 0.2 to 1.0 still keeps p4 because one
        // score, 0.5, falls inside it.
        ns.values.put(p4, new Double[] { new Double(0.1), new Double(0.5) });
        scores.link(Enzyme.LINK_SUBSTRATE);
        assertEquals(Fixtures.list(new Object[] { p4 }), restricted(scores, BiologicalLinkRestriction.createRangeRestriction(ScoredLink.FIELD_SCORE, new Double(0.2), new Double(1.0))));
    }

    @Test
    public void countWithRestrictionsCountsTheLinksToEveryTargetClass() throws Exception
    {
        // Pseudogene is a subclass of Gene, and the BindsLink definition leads from Enzyme toward
        // Gene, so both g and the pseudogene are targets of one definition.
        MapNervousSystem ns = Fixtures.maps(new Class[] { Enzyme.class, Gene.class, ModelTest.Pseudogene.class, BindsLink.class });
        BiologicalData e = Fixtures.enzyme("cnE"), g = Fixtures.gene("cnG"), pseudogene = BiologicalData.instance(ModelTest.Pseudogene.class, "cnPg");
        ns.links.put(e, Fixtures.list(new Object[] { g, pseudogene }));
        ns.values.put(g, new Double(0.5));
        ns.values.put(pseudogene, new Double(0.5));
        // A range of 0 to 1 holds both scores of 0.5, so it should keep every link.
        BiologicalLinkRestriction[] all = { BiologicalLinkRestriction.createRangeRestriction(ScoredLink.FIELD_SCORE, new Double(0.0), new Double(1.0)) };

        e.link(BindsLink.DEFINITIONS[0]);

        assertEquals(new HashSet(Fixtures.list(new Object[] { g, pseudogene })), new HashSet(e.getInteractionDataList(BindsLink.DEFINITIONS[0], all)));
        // The restricted count must equal the restricted list's size, here 2.
        assertEquals(e.getInteractionDataList(BindsLink.DEFINITIONS[0], all).size(), e.getInteractionCount(BindsLink.DEFINITIONS[0], all));
    }

    /**
     * Applies one restriction to e's substrate links and returns the targets that remain.
     */
    private static java.util.Collection restricted(BiologicalData e, BiologicalLinkRestriction restriction)
    {
        return e.getInteractionDataList(Enzyme.LINK_SUBSTRATE, new BiologicalLinkRestriction[] { restriction });
    }

    @Test
    public void pathLinksEveryStepAndGivesEveryCompletePath() throws Exception
    {
        MapNervousSystem ns = Fixtures.maps(new Class[] { Gene.class, Protein.class, Enzyme.class });
        BiologicalData g = Fixtures.gene("phG"), p1 = Fixtures.protein("phP1"), p2 = Fixtures.protein("phP2");
        BiologicalData e1 = Fixtures.enzyme("phE1"), e2 = Fixtures.enzyme("phE2"), e3 = Fixtures.enzyme("phE3"), e4 = Fixtures.enzyme("phE4");
        // The graph runs from g to p1 and p2, from p1 to e1, e2 and e3, and from p2 to e4; one
        // system serves all three classes.
        ns.links.put(g, Fixtures.list(new Object[] { p1, p2 }));
        ns.links.put(p1, Fixtures.list(new Object[] { e1, e2, e3 }));
        ns.links.put(p2, Fixtures.list(new Object[] { e4 }));
        BiologicalPath path = new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN, Enzyme.LINK_SUBSTRATE });

        // Linking along the path links g to its proteins, then each protein to its enzymes.
        g.link(path);

        assertEquals(new HashSet(Fixtures.list(new Object[] { e1, e2, e3, e4 })), new HashSet(path.getInteractionsFromPath(g)));
        // Complete paths come as one array per step, each as long as the number of paths, and
        // column j across the arrays is one path: here 2 steps and 4 paths.
        BiologicalLink[][] paths = path.getCompletePaths(g);
        assertEquals(2, paths.length);
        assertEquals(4, paths[0].length);
        Set found = new HashSet();
        for(int j = 0; j < paths[0].length; j++)
        {
            // getData(x) gives the other end of a link from x, so column j is walked from g to a
            // protein, then to an enzyme.
            BiologicalData protein = paths[0][j].getData(g);
            found.add(protein + ">" + paths[1][j].getData(protein));
        }
        assertEquals(new HashSet(Fixtures.list(new Object[] { p1 + ">" + e1, p1 + ">" + e2, p1 + ">" + e3, p2 + ">" + e4 })), found);

        // With a single step, the result is one array holding the two gene-to-protein links.
        BiologicalLink[][] oneStep = new BiologicalPath(new BiologicalLinkDefinition[] { Gene.LINK_PROTEIN }).getCompletePaths(g);
        assertEquals(1, oneStep.length);
        assertEquals(2, oneStep[0].length);
    }
}
