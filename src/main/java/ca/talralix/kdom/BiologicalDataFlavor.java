package ca.talralix.kdom;

import java.awt.datatransfer.DataFlavor;

/**
 * BiologicalDataFlavor is derived from DataFlavor, however it redefines equality: another flavor is considered
 * equal when its representation class is assignable to this flavor's representation class.
 */

class BiologicalDataFlavor extends DataFlavor
{
    public BiologicalDataFlavor(String mimeType, String humanReadable, ClassLoader cl) throws ClassNotFoundException
    {
        super(mimeType, humanReadable, cl);
    }

    public boolean equals(Object o)
    {
        if(o instanceof DataFlavor)
        {
            // a flavor matches if its representation class is the same as, or a subtype of, ours.

            Class c_src = getRepresentationClass();
            Class c_dest = ((DataFlavor) o).getRepresentationClass();

            // This is asymmetric: an Object flavor equals a String flavor, but a String flavor
            // does not equal an Object flavor.
            return c_src.isAssignableFrom(c_dest);
        }

        return false;
    }
}
