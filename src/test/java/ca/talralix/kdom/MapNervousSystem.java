package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A test's nervous system over the values and links that the test puts in its maps. */
public class MapNervousSystem extends BiologicalNervousSystem
{
    /** a datum, or the target of a link, to the value of any field asked for it (an Exception is thrown) */
    public final Map values = new HashMap();
    /** a datum to the list of data it links to */
    public final Map links = new HashMap();
    public Collection restrictions = new ArrayList();

    public BiologicalDataSet populateSet(BiologicalDataSet set, Class data_type, InitializationAction action, boolean thread, boolean force)
    {
        // Adds every key of the links map of the asked type. The action, thread and force
        // arguments are not used.
        for(Iterator iter = links.keySet().iterator(); iter.hasNext();)
        {
            Object data = iter.next();
            if(data_type.isInstance(data))
            {
                set.add(data);
            }
        }
        return set;
    }

    public Object requestInformation(BiologicalContainer data, BiologicalField field) throws Exception
    {
        // The value for a link is looked up by its target, so tests set link scores under the
        // target datum.
        Object value = values.get(data instanceof BiologicalLink ? ((BiologicalLink) data).getTarget() : data);
        if(value == null)
        {
            // A stored Exception is thrown as it is, which lets tests make a request fail.
            throw new IllegalBiologicalRequestException(1);
        }
        if(value instanceof Exception)
        {
            throw (Exception) value;
        }
        return value;
    }

    public boolean createConnection(BiologicalData data, BiologicalLinkDefinition def)
    {
        List targets = (List) links.get(data);
        if(targets == null)
        {
            // A datum not in the map throws. LinksTest relies on this so that e2's links come from
            // the target's system.
            throw new UnsupportedNervousSystemOperationException();
        }
        for(Iterator iter = targets.iterator(); iter.hasNext();)
        {
            BiologicalLink.instance(def, data, (BiologicalData) iter.next());
        }
        // Returns false for an empty list, even though the call succeeded.
        return !targets.isEmpty();
    }

    public Object requestGlobalInformation(Class container_class, String property_name)
    {
        throw new UnsupportedNervousSystemOperationException();
    }

    public Collection requestFieldRestrictions(BiologicalField field)
    {
        return restrictions;
    }

    protected boolean checkDataAvailable(Class c)
    {
        // Only Enzyme reports its data as available.
        return c == Enzyme.class;
    }

    /** makes the availability of a class change, as a source coming online would */
    public void setAvailable(Class c)
    {
        notifyAvailable(c, false, true);
    }
}
