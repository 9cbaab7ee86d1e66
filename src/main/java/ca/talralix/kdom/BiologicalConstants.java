package ca.talralix.kdom;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the XML, icon and set code of the package.
 */
public final class BiologicalConstants
{
    /** A transparent 16x16 icon, used where no icon is given. */
    public static final ImageIcon BLANK_ICON_16 = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    /** A transparent 32x32 icon, used where no icon is given. */
    public static final ImageIcon BLANK_ICON_32 = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));

    /**
     * Starts from the time the class is loaded; each call adds one, so every value in a run is
     * distinct and above that start.
     */
    private static long __lastIdentifier = System.currentTimeMillis();

    private BiologicalConstants()
    {
    }

    /**
     * Returns the text held by the node.
     */
    public static String getNodeText(Node node)
    {
        return node.getTextContent();
    }

    /**
     * Returns the first child element of the given name, not looking deeper.
     * @throws IllegalArgumentException if there is no such child.
     */
    public static Element findElement(Node parent, String name)
    {
        NodeList list = getDirectElementsByTagName(parent, name);

        if(list.getLength() == 0)
        {
            throw new IllegalArgumentException("No element '" + name + "' in " + parent.getNodeName());
        }

        return (Element) list.item(0);
    }

    /**
     * Returns the child elements of the given name, not looking deeper.
     */
    public static NodeList getDirectElementsByTagName(Node parent, String name)
    {
        final ArrayList list = new ArrayList();
        NodeList nodes = parent.getChildNodes();

        for(int i = 0; i < nodes.getLength(); i++)
        {
            if((nodes.item(i) instanceof Element) && nodes.item(i).getNodeName().equals(name))
            {
                list.add(nodes.item(i));
            }
        }

        // A snapshot: child nodes added or removed later are not reflected. Like any NodeList, an
        // index out of range gives null.
        return new NodeList()
        {
            public Node item(int index)
            {
                return (index < 0 || index >= list.size()) ? null : (Node) list.get(index);
            }

            public int getLength()
            {
                return list.size();
            }
        };
    }

    /**
     * Returns a new positive identifier at each call, never repeated in a run.
     */
    public static synchronized long generateUniqueIdentifier()
    {
        return ++__lastIdentifier;
    }

    /**
     * Returns the nearest superclass common to the classes of all the objects,
     * or null when there are none.
     */
    public static Class getCommonClassAncestor(Object[] objects)
    {
        if(objects == null || objects.length == 0)
        {
            return null;
        }

        // No element of the array may be null.
        Class c = objects[0].getClass();

        for(int i = 1; i < objects.length; i++)
        {
            c = getCommonClassAncestor(c, objects[i].getClass());
        }

        return c;
    }

    /**
     * Returns the nearest superclass common to both classes.
     */
    public static Class getCommonClassAncestor(Class c1, Class c2)
    {
        Class c = c1;

        // Ends at Object at the latest when c1 is a class; c1 must not be an interface, whose
        // superclass is null. Shared interfaces are never returned.
        while(!c.isAssignableFrom(c2))
        {
            c = c.getSuperclass();
        }

        return c;
    }

    /**
     * Returns whether the class has a public constructor taking one String,
     * the form in which a value is rebuilt from its text.
     */
    public static boolean hasSerializableConstructor(Class c)
    {
        try
        {
            // Only public constructors are found.
            c.getConstructor(new Class[] { String.class });

            return true;
        }
        catch(NoSuchMethodException ex)
        {
            return false;
        }
    }

    /**
     * Writes the value into the element as its class name (attribute <code>class</code>) and its text.
     */
    public static void serialize(Element e, Object value)
    {
        // The value must not be null, and for deserialize to rebuild it, its class needs a public
        // String constructor that accepts what toString wrote.
        e.setAttribute("class", value.getClass().getName());
        e.appendChild(e.getOwnerDocument().createTextNode(value.toString()));
    }

    /**
     * Rebuilds a value written by {@link #serialize(Element, Object)}.
     * @throws IOException if the class is unknown or can't be built from the text.
     */
    public static Object deserialize(Element e) throws IOException
    {
        try
        {
            // Resolved through the brain's loader so classes from loaded jars and folders are
            // found as well as the library's.
            Class c = Class.forName(e.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);

            return c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { getNodeText(e) });
        }
        catch(Exception ex)
        {
            // Any failure is wrapped, including an exception thrown by the constructor itself.
            throw new IOException("Can't rebuild " + e.getAttribute("class") + " from '" + getNodeText(e) + "'", ex);
        }
    }

    /**
     * Writes the model index, header value and widths of the column in a <code>kdom:TableColumn</code> element.
     */
    public static Element serializeTableColumn(Document d, TableColumn tc)
    {
        Element e = d.createElement("kdom:TableColumn");

        e.setAttribute("modelIndex", String.valueOf(tc.getModelIndex()));
        // A null header value is written as the text "null" and comes back as that string.
        e.setAttribute("headerValue", String.valueOf(tc.getHeaderValue()));
        e.setAttribute("width", String.valueOf(tc.getWidth()));
        e.setAttribute("preferredWidth", String.valueOf(tc.getPreferredWidth()));
        e.setAttribute("minWidth", String.valueOf(tc.getMinWidth()));
        e.setAttribute("maxWidth", String.valueOf(tc.getMaxWidth()));

        return e;
    }

    /**
     * Sets what a <code>kdom:TableColumn</code> element holds on the given column.
     * @return the given column
     */
    public static TableColumn deserializeTableColumn(Element e, TableColumn tc)
    {
        tc.setModelIndex(Integer.parseInt(e.getAttribute("modelIndex")));
        tc.setHeaderValue(e.getAttribute("headerValue"));
        // Minimum and maximum go first because TableColumn clamps the preferred width and width to
        // them; set the other way round, the widths would be clamped against the column's old
        // bounds.
        tc.setMinWidth(Integer.parseInt(e.getAttribute("minWidth")));
        tc.setMaxWidth(Integer.parseInt(e.getAttribute("maxWidth")));
        tc.setPreferredWidth(Integer.parseInt(e.getAttribute("preferredWidth")));
        tc.setWidth(Integer.parseInt(e.getAttribute("width")));

        return tc;
    }

    /**
     * Equality that allows null.
     */
    public static boolean sameAs(Object o1, Object o2)
    {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    /**
     * Returns the text that a label starts with for the value: the first element of an array,
     * to which the caller joins the others, or the value itself.
     */
    public static String joinStrings(Object value)
    {
        if(value.getClass().isArray())
        {
            // An empty array starts the label with "".
            return (Array.getLength(value) == 0) ? "" : String.valueOf(Array.get(value, 0));
        }

        return String.valueOf(value);
    }
}
