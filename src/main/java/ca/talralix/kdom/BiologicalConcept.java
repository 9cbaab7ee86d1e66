/*
 * Keeps one global, name-keyed registry of concepts, so getConcept always returns the same
 * instance for a given name and creates it on first lookup. The XML form holds only the name, and
 * reading it goes back through that same registry. Each concept keeps its own datasource list,
 * kept free of duplicate names, plus a small and a large icon resized to 16x16 and 32x32. The
 * listing methods return name-sorted arrays and leave the stored collections in their original
 * order.
 */
package ca.talralix.kdom;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class BiologicalConcept implements XMLSerializable
{
    /**
     * Only the name is exported; icons and datasources are not written.
     */
    public Element exportXML(Document d)
    {
        Element e = d.createElement(XML_HEADER);

        e.setAttribute("name", __name);

        return e;
    }

    /**
     * A name seen for the first time creates a concept with blank icons and registers it; later
     * calls return that stored instance.
     */
    public static final BiologicalConcept getConcept(String name)
    {
        BiologicalConcept c = (BiologicalConcept) CONCEPTS.get(name);

        if(c == null)
        {
            c = new BiologicalConcept(name);
            CONCEPTS.put(name, c);
        }

        return c;
    }

    public static final BiologicalConcept getConcept(Element e) throws IOException
    {
        if(!e.getNodeName().equals(XML_HEADER))
        {
            throw new java.lang.IllegalArgumentException();
        }

        return getConcept(e.getAttribute("name"));
    }

    public static final BiologicalConcept[] getConcepts()
    {
        // Works on a snapshot array, so sorting leaves the registry untouched.
        BiologicalConcept[] concepts = (BiologicalConcept[]) CONCEPTS.values().toArray(new BiologicalConcept[CONCEPTS.size()]);
        Comparator comparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((BiologicalConcept) o1).getName().compareTo(((BiologicalConcept) o2).getName());
            }

            public boolean equalTo(Object o)
            {
                return false;
            }
        };

        // Uses String.compareTo, which is case-sensitive: "Zebra" sorts before "apple".
        Arrays.sort(concepts, comparator);

        return concepts;
    }

    public final void addDatasource(BiologicalDatasource datasource)
    {
        // Deduplicates by name: a second datasource with an already-known name is ignored, and the
        // first one is kept.
        if(!DATASOURCENAMES.contains(datasource.getName()))
        {
            DATASOURCES.add(datasource);
            DATASOURCENAMES.add(datasource.getName());
        }
    }

    public final BiologicalDatasource[] getDatasources()
    {
        BiologicalDatasource[] datasources = new BiologicalDatasource[DATASOURCES.size()];
        // Copies into a new array before sorting, so the internal list keeps its insertion order.
        System.arraycopy(DATASOURCES.toArray(), 0, datasources, 0, datasources.length);
        Comparator comparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((BiologicalDatasource) o1).getName().compareTo(((BiologicalDatasource) o2).getName());
            }

            public boolean equalTo(Object o)
            {
                return false;
            }
        };

        Arrays.sort(datasources, comparator);

        return datasources;
    }

    public static final String XML_HEADER = "kdom:BiologicalConcept";
    private static final HashMap CONCEPTS = new HashMap();
    private final Collection DATASOURCES = new ArrayList(0);
    private final Collection DATASOURCENAMES = new ArrayList(0);

    /**
     * This must stay below the CONCEPTS declaration, because static initializers run in order and
     * getConcept needs the map to exist already.
     */
    public static final BiologicalConcept DEFAULT_CONCEPT = getConcept("default");

    private String __name;
    private ImageIcon icon__small;
    private ImageIcon icon__large;

    protected BiologicalConcept(String name)
    {
        this(name, BiologicalConstants.BLANK_ICON_16, BiologicalConstants.BLANK_ICON_32);
    }

    protected BiologicalConcept(String name, ImageIcon icon_small, ImageIcon icon_large)
    {
        __name = name;

        setSmallIcon(icon_small);
        setLargeIcon(icon_large);
    }

    public String getName()
    {
        return __name;
    }

    public Icon getSmallIcon()
    {
        // Runs the resize again whenever the stored icon does not report 16x16.
        if((icon__small.getIconWidth() != 16) || (icon__small.getIconHeight() != 16))
        {
            setSmallIcon(icon__small);
        }

        // Hands out a new ImageIcon around the same Image, so callers cannot replace the stored
        // icon object.
        return new ImageIcon(icon__small.getImage());
    }

    public Icon getLargeIcon()
    {
        return new ImageIcon(icon__large.getImage());
    }

    public void setSmallIcon(ImageIcon smallIcon)
    {
        ImageIcon icon = new ImageIcon(smallIcon.getImage());

        if(icon == null)
        {
            setSmallIcon(BiologicalConstants.BLANK_ICON_16);

            return;
        }

        // An icon that is already 16x16 is kept as it is.
        if((icon.getIconHeight() == 16) && (icon.getIconWidth() == 16))
        {
            icon__small = icon;

            return;
        }

        // Other sizes are smooth-scaled without keeping the aspect ratio; for example, a 32x16
        // icon is squeezed to 16x16.
        icon__small = new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
    }

    public void setLargeIcon(ImageIcon largeIcon)
    {
        ImageIcon icon = new ImageIcon(largeIcon.getImage());

        if(icon == null)
        {
            setLargeIcon(BiologicalConstants.BLANK_ICON_32);

            return;
        }

        if((icon.getIconHeight() == 32) && (icon.getIconWidth() == 32))
        {
            icon__large = icon;

            return;
        }

        // Same rule at 32x32: a 48x48 icon is scaled down, and a 64x32 icon is squeezed.
        icon__large = new ImageIcon(icon.getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH));
    }
}
