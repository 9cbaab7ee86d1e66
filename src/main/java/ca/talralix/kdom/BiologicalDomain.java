package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A domain that data classes belong to. The data of a class whose domains are all inactive,
 * and its datasources and link definitions, are hidden. The core domain is always active.
 */
public final class BiologicalDomain implements XMLSerializable
{
    /**
     * Told when a domain is activated or deactivated.
     */
    public interface DomainListener extends java.util.EventListener
    {
        /** The domain was activated. */
        public void domainActivated(BiologicalDomain domain);

        /** The domain was deactivated. */
        public void domainDeactivated(BiologicalDomain domain);
    }

    static final String XML_HEADER = "kdom:BiologicalDomain";
    /**
     * Static fields are set in textual order and CORE calls getDomain, so DOMAINS must stay
     * declared above CORE.
     */
    private static final HashMap DOMAINS = new HashMap();
    private static final HashSet ACTIVATED = new HashSet();
    private static final ArrayList LISTENERS = new ArrayList();

    /** The domains a data class belongs to by default; always active. */
    public static final BiologicalDomain[] CORE = new BiologicalDomain[] { getDomain("core") };

    private String __name;

    private BiologicalDomain(String name)
    {
        __name = name;
    }

    /**
     * Writes the domain as a <code>kdom:BiologicalDomain</code> element naming it.
     */
    public Element exportXML(Document d)
    {
        Element e = d.createElement(XML_HEADER);

        e.setAttribute("name", __name);

        return e;
    }

    /**
     * Returns the one domain of the given name.
     */
    public static final synchronized BiologicalDomain getDomain(String name)
    {
        // One instance per name, which lets domains be compared by identity.
        BiologicalDomain domain = (BiologicalDomain) DOMAINS.get(name);

        if(domain == null)
        {
            domain = new BiologicalDomain(name);
            DOMAINS.put(name, domain);
        }

        return domain;
    }

    /**
     * Returns the domain written by {@link #exportXML(Document)}.
     */
    public static final BiologicalDomain instance(Element e)
    {
        if(!e.getNodeName().equals(XML_HEADER))
        {
            throw new java.lang.IllegalArgumentException();
        }

        return getDomain(e.getAttribute("name"));
    }

    /**
     * Adds a listener told of each activation and deactivation.
     */
    public static final void addDomainListener(DomainListener listener)
    {
        // BiologicalContainer adds, as it loads, the listener that clears its domain activation cache:
        // load it first, so that the listeners added here are told after that cache is cleared
        BiologicalContainer.classForName(BiologicalContainer.class.getName());
        LISTENERS.add(listener);
    }

    /**
     * Returns whether the domain is active; the core domain always is.
     */
    public static final boolean isDomainActivated(BiologicalDomain domain)
    {
        // Core is tested by identity, so activating or deactivating it never changes the answer.
        return domain == CORE[0] || ACTIVATED.contains(domain);
    }

    /**
     * Activates the domain and tells the listeners.
     */
    public static final void activateDomain(BiologicalDomain domain)
    {
        // Listeners are told even when the domain was already active.
        ACTIVATED.add(domain);

        // Listeners are called on a copy, so one may add a listener during the call without
        // breaking this loop.
        DomainListener[] listeners = (DomainListener[]) LISTENERS.toArray(new DomainListener[LISTENERS.size()]);
        for(int i = 0; i < listeners.length; i++)
        {
            listeners[i].domainActivated(domain);
        }
    }

    /**
     * Deactivates the domain and tells the listeners.
     */
    public static final void deactivateDomain(BiologicalDomain domain)
    {
        // Listeners are told even when the domain was not active.
        ACTIVATED.remove(domain);

        DomainListener[] listeners = (DomainListener[]) LISTENERS.toArray(new DomainListener[LISTENERS.size()]);
        for(int i = 0; i < listeners.length; i++)
        {
            listeners[i].domainDeactivated(domain);
        }
    }
}
