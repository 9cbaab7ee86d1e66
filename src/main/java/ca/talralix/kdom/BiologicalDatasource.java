/*
 * Keeps a global registry that maps each data class to its single datasource. Registration rejects
 * a class that is already registered, or one whose dummy data uses a requestor code already taken
 * by another registered class. The name is captured at construction from the dummy data that
 * BiologicalData.getDummyData returns for the class; the description and icons are read from it on
 * each call, and the action list is cached on first request. getDatasources lists only the
 * datasources whose domain is currently activated, sorted by name.
 */
package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;

public class BiologicalDatasource
{
    /**
     * An unchecked subclass of IllegalArgumentException, so handlers for that type also catch
     * duplicates.
     */
    public static final class DuplicateDatasourceException extends IllegalArgumentException
    {
        public DuplicateDatasourceException(String message)
        {
            super(message);
        }
    }

    public static final String XML_HEADER = "kdom:BiologicalDatasource";
    private static final Map DATASOURCES = new HashMap();

    static final BiologicalDatasource registerDataType(Class c) throws DuplicateDatasourceException
    {
        if(c == null)
        {
            throw new IllegalArgumentException();
        }

        // a data type may only be registered once.

        if(DATASOURCES.get(c) != null)
        {
        	throw new DuplicateDatasourceException("Data type '" + c.getName() + "' already registered.");
        }

        // requestor codes must be unique across all registered data types.

        BiologicalData data = BiologicalData.getDummyData(c);

        Iterator iter = DATASOURCES.values().iterator();

        while(iter.hasNext())
        {
            BiologicalDatasource datasource = (BiologicalDatasource) iter.next();

            // Each registration compares the new code against every existing entry; with three
            // registered classes that means three comparisons.
            if(BiologicalData.getDummyData(datasource.getDataClass()).getRequestorCode() == data.getRequestorCode())
            {
                throw new DuplicateDatasourceException("Requestor code '" + data.getRequestorCode() + "' for '" +
                    c.getName() + "' already used by '" + datasource.getDataClass().getName());
            }
        }

        BiologicalDatasource datasource = new BiologicalDatasource(c);

        // The class is added only after both checks pass, so a rejected class leaves the registry
        // unchanged.
        DATASOURCES.put(c, datasource);

        return datasource;
    }

    public static final BiologicalDatasource[] getDatasources()
    {
        // only return datasources whose data domain is activated

        ArrayList v = new ArrayList();

        Iterator iter = DATASOURCES.values().iterator();

        while(iter.hasNext())
        {
            BiologicalDatasource datasource = (BiologicalDatasource) iter.next();

            // Activation is checked on every call, so the result can change without any new
            // registration.
            if(BiologicalData.getDummyData(datasource.getDataClass()).isDomainActivated())
            {
                v.add(datasource);
            }
        }

        BiologicalDatasource[] answer = (BiologicalDatasource[]) v.toArray(new BiologicalDatasource[v.size()]);
        Comparator comparator = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((BiologicalDatasource) o1).getName().compareTo(((BiologicalDatasource) o2).getName());
            }

            public boolean equals(Object obj)
            {
                return false;
            }
        };

        // Sorted by name with case-sensitive String ordering.
        Arrays.sort(answer, comparator);

        return answer;
    }

    private String __name;
    private Class __data_class;

    private BiologicalAction[] __actions = null;

    private BiologicalDatasource(Class data_class)
    {
        BiologicalData data = BiologicalData.getDummyData(data_class);

        __name = data.identity();
        __data_class = data_class;
    }

    public String getDescription()
    {
        BiologicalData data = BiologicalData.getDummyData(getDataClass());

        Object description = data.getResource("DESCRIPTION");

        if(description == null)
        {
            return null;
        }

        // An empty description is treated the same as a missing one: both give null.
        if((description != null) && (description.equals("")))
        {
            return null;
        }

        return description.toString();
    }

    public Icon getSmallIcon()
    {
        BiologicalData data = BiologicalData.getDummyData(getDataClass());

        // A resource stored under this key must be an Icon, or the cast throws a
        // ClassCastException.
        Icon icon = (Icon) data.getResource("RESOURCE_ICON16");

        if(icon == null)
        {
            icon = BiologicalConstants.BLANK_ICON_16;
        }

        return icon;
    }

    public Icon getLargeIcon()
    {
   		BiologicalData data = BiologicalData.getDummyData(getDataClass());

        Icon icon = (Icon) data.getResource("RESOURCE_ICON32");

        if(icon == null)
        {
            icon = BiologicalConstants.BLANK_ICON_32;
        }

        return icon;
    }

    public BiologicalAction[] getAllActions()
    {
        // If getActions returns null, nothing is cached and the lookup is retried on the next
        // call.
        if(__actions == null)
        {
            __actions = BiologicalData.getDummyData(__data_class).getActions();
        }

        // Returns the cached array itself, so changes a caller makes to it are seen by later
        // calls.
        return __actions;
    }

    public InitializationAction[] getInitializationActions()
    {
        if(__actions == null)
        {
            getAllActions();
        }

        if(__actions == null)
        {
            return null;
        }
        else
        {
            ArrayList v = new ArrayList();

            for(int i = 0; i < __actions.length; i++)
            {
                if(__actions[i] instanceof InitializationAction)
                {
                    v.add(__actions[i]);
                }
            }

            // Returns null instead of an empty array when no action is an InitializationAction, so
            // callers must check for null.
            if(v.size() == 0)
            {
                return null;
            }

            // Keeps the order of the full action list.
            return(InitializationAction[]) v.toArray(new InitializationAction[v.size()]);
        }
    }

    public String getName()
    {
        return __name;
    }

    public Class getDataClass()
    {
        return __data_class;
    }
}
