/*
 * Runs one of four scenarios in a fresh JVM, so class registration, caches and domain listeners
 * start from empty static state, and prints lines that the calling tests compare. The first
 * argument picks the branch. cache and kdom restore a saved cache and then link data through a
 * nervous system. domain reports link definition counts while a domain is switched on and off. Any
 * other value parses a data set from an XML file. Each branch ends in System.exit(0), and print
 * writes a gene's ID followed by its sorted linked protein IDs.
 */
package ca.talralix.kdom;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import ca.talralix.kdom.example.ExampleNervousSystem;
import ca.talralix.kdom.example.Gene;
import ca.talralix.kdom.example.Protein;

/**
 * A second run, started by the tests in a new JVM: restores a class graph cache and links a gene
 * (<code>cache FILE CODE TSV GENE</code>), restores one of loaded classes and links a lipid (<code>kdom FILE CODE</code>),
 * tells the link definitions that a domain listener added first sees (<code>domain</code>),
 * or reads a data set back from XML (<code>xml FILE</code>).
 */
public class SecondRun
{
    public static void main(String[] args) throws Exception
    {
        if(args[0].equals("cache"))
        {
            // args[1] is the cache file and args[2] the code passed to loadCache; the checks below
            // print true only if the restore registered both example classes and their
            // datasources.
            BiologicalBrain.loadCache(new File(args[1]), args[2]);
            List classes = Fixtures.list(BiologicalData.getRegisteredClasses());
            System.out.println("registered " + (classes.contains(Gene.class) && classes.contains(Protein.class)));
            // Prints a count rather than a boolean, so the caller can check the exact number of
            // Gene-to-Protein definitions the cache restored.
            System.out.println("definitions " + BiologicalLinkDefinition.getDefinitions(Gene.class, Protein.class).length);
            List names = new ArrayList();
            for(int i = 0; i < BiologicalDatasource.getDatasources().length; i++)
            {
                names.add(BiologicalDatasource.getDatasources()[i].getName());
            }
            System.out.println("datasources " + (names.contains("Gene") && names.contains("Protein")));
            // args[3] is the TSV file the example nervous system reads; it is registered for both
            // Gene and Protein before any instance is made or linked.
            ExampleNervousSystem ns = new ExampleNervousSystem(new File(args[3]));
            BiologicalBrain.registerNervousSystem(Gene.class, ns);
            BiologicalBrain.registerNervousSystem(Protein.class, ns);
            // args[4] is the gene ID, and the line printed after linking looks like "G [P1, P2]".
            BiologicalData gene = BiologicalData.instance(Gene.class, args[4]);
            gene.link(Gene.LINK_PROTEIN);
            print(gene);
        }
        else if(args[0].equals("domain"))
        {
            // The listener prints how many link definitions Enzyme has each time the domain
            // changes state, so its lines can be compared with the before count printed first.
            BiologicalDomain.addDomainListener(new BiologicalDomain.DomainListener()
            {
                public void domainActivated(BiologicalDomain domain)
                {
                    System.out.println("activated " + BiologicalLinkDefinition.getDefinitions(Enzyme.class).length);
                }

                public void domainDeactivated(BiologicalDomain domain)
                {
                    System.out.println("deactivated " + BiologicalLinkDefinition.getDefinitions(Enzyme.class).length);
                }
            });
            Fixtures.maps(new Class[] { Enzyme.class, Protein.class });
            System.out.println("before " + BiologicalLinkDefinition.getDefinitions(Enzyme.class).length);
            BiologicalDomain.activateDomain(Enzyme.METABOLISM);
            BiologicalDomain.deactivateDomain(Enzyme.METABOLISM);
        }
        else if(args[0].equals("kdom"))
        {
            BiologicalBrain.loadCache(new File(args[1]), args[2]);
            // The class is fetched by name from the brain after the cache load, since no compiled
            // reference to it is used here.
            Class lipid = BiologicalBrain.getKDOMClass("kdomload.Lipid");
            System.out.println("registered " + Fixtures.list(BiologicalData.getRegisteredClasses()).contains(lipid));
            // Takes the first Lipid-to-Protein definition; the MapNervousSystem is registered for
            // that definition's link class, and its links map decides which protein the lipid is
            // linked to.
            BiologicalLinkDefinition glue = BiologicalLinkDefinition.getDefinitions(lipid, Protein.class)[0];
            MapNervousSystem ns = new MapNervousSystem();
            BiologicalBrain.registerNervousSystem(glue.getLinkClass(), ns);
            BiologicalData data = BiologicalData.instance(lipid, "lcL"), protein = BiologicalData.instance(Protein.class, "lcP");
            ns.links.put(data, Fixtures.list(new Object[] { protein }));
            data.link(glue);
            // Prints the link class name next to the linked data, so the caller sees which class
            // the restored definition made its links with.
            System.out.println(glue.getLinkClass().getName() + " " + data.getInteractionDataList(glue));
        }
        else
        {
            BiologicalData.registerClass(Gene.class);
            BiologicalData.registerClass(Protein.class);
            // Gene and Protein are registered before the set is rebuilt from the root element of
            // the file in args[1], because the data it holds are of those classes.
            BiologicalDataSet set = new BiologicalDataSet(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getDocumentElement());
            for(int i = 0; i < set.size(); i++)
            {
                print((BiologicalData) set.get(i));
            }
        }
        // Ends the JVM at once with status 0, which SecondRunner takes as success.
        System.exit(0);
    }

    private static void print(BiologicalData data)
    {
        // Protein IDs are sorted so the printed line does not depend on the order of the links;
        // links to xmP2 and then xmP1 print as [xmP1, xmP2].
        List linked = new ArrayList();
        for(Iterator iter = data.getInteractionDataList(Gene.LINK_PROTEIN).iterator(); iter.hasNext();)
        {
            linked.add(((BiologicalData) iter.next()).getProperty(Protein.FIELD_ID));
        }
        Collections.sort(linked);
        System.out.println(data.getProperty(Gene.FIELD_ID) + " " + linked);
    }
}
