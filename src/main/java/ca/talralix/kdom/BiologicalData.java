/*
 * Keeps a registry of data objects per class, plus a tree of ClassNode entries that records which
 * link definitions leave each data class (source links) and which arrive at it (destination
 * links). Each declared link is copied down to every subclass. Constructors and engage() add an
 * object through register(), which hands back any equal object already held, so a duplicate
 * surfaces as BiologicalDuplicateException. Link queries and link() resolve a definition to this
 * class, swap its ends when this object is on the target side, and expand the other end into its
 * inheritor classes. They then use per-definition complete and pending sets before asking a
 * nervous system to create connections. ClassNode.importXML and exportXML save and restore the
 * class tree, domains and link definitions as an XML cache file, while the instance exportXML
 * methods write data objects with one level of their links.
 */
package ca.talralix.kdom;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  Base class of all data in the system. It stores both the
 *  raw data and any links that are generated to other data.
 *
 *  Instances are registered by class when they are created or engaged,
 *  so that an equal instance is never registered twice.
 */
public abstract class BiologicalData extends BiologicalContainer implements Comparable, Cloneable {

  /**
   * Element name of the wrapper written by exportXML(Document, boolean); instance(Element) rejects
   * any element with a different name.
   */
  static final String XML_HEADER = "kdom:BiologicalData";

  private static final Logger logger = Logger.getLogger(BiologicalData.class.getName());

  //property name fired when a new data class is registered
  public final static String PROPERTY_DATA_CLASS = "PROPERTY_DATA_CLASS";

  /**
   * Maps each concrete data class to a List of its registered objects. Entries are added only by
   * register() and removed only by removeData(), and both are static synchronized, so they lock on
   * BiologicalData.class.
   */
  public static final HashMap INSTANCES = new HashMap();  // this map contains the currently running instances, by class, of BiologicalData (THE SAVED ONES)

  /**
   * Both sets hold link definitions already resolved to one class, and each is created only when
   * something is first added to it. The private setters keep them disjoint: marking complete
   * clears pending, and marking a completed definition pending throws.
   */
  private Set _interactionComplete = null;
  private Set _interactionPending = null;

  /**
   * A set that was never created counts as empty, so every definition starts out neither complete
   * nor pending.
   */
  private boolean isInteractionComplete(BiologicalLinkDefinition d) {
    return _interactionComplete == null ? false : _interactionComplete.contains(d);
  }

  private boolean isInteractionPending(BiologicalLinkDefinition d) {
    return _interactionPending == null ? false : _interactionPending.contains(d);
  }

  /**
   * The setters never leave a definition in both sets, so in practice this is true exactly when d
   * is not marked complete.
   */
  private boolean isInteractionIncomplete(BiologicalLinkDefinition d) {
    return !(isInteractionComplete(d)) || isInteractionPending(d);
  }

  /**
   * Clearing a flag when the pending set was never created returns at once rather than allocating
   * an empty set. Marking a completed definition as pending throws UnsupportedOperationException.
   */
  private void setInteractionPending(boolean b, BiologicalLinkDefinition d) {
    if (b && isInteractionComplete(d))
      throw new UnsupportedOperationException("Interaction " + d.toString() + " already completed.");

    if (_interactionPending == null) {
      if (!b)
        return;

      _interactionPending = new HashSet();
    }

    if (b)
      _interactionPending.add(d);
    else
      _interactionPending.remove(d);
  }

  private void setInteractionComplete(boolean b, BiologicalLinkDefinition d) {
    // Clearing pending first keeps the two sets disjoint, which isInteractionIncomplete and the
    // pending check in setInteractionPending both assume.
    if (b)
      setInteractionPending(false, d);  //there can't be both.

    if (_interactionComplete == null) {
      if (!b)
        return;

      _interactionComplete = new HashSet();
    }

    if (b)
      _interactionComplete.add(d);
    else
      _interactionComplete.remove(d);
  }

  private void setInteractionComplete(BiologicalLinkDefinition d) {
    setInteractionComplete(true, d);
  }

  private boolean areInteractionsPending() {
    return _interactionPending.size() != 0;
  }

  private void waitForInteractionCompletion() { //this is unused.
    // Polls every 250 ms, sleeping and then yielding, until the pending set is empty.
    // InterruptedException is swallowed, so an interrupt does not end the wait.
    while (areInteractionsPending())
      try {
        Thread.currentThread().sleep(250);
        Thread.currentThread().yield();
      } catch (InterruptedException ie) {
      }
  }

  private void waitForInteractionCompletion(BiologicalLinkDefinition def) {
    waitForInteractionCompletion(def, false);
  }

  private void waitForInteractionCompletion(BiologicalLinkDefinition def, boolean specific) {
    // Loops until the public areInteractionsPending(def, specific) turns false, checking every 250
    // ms. Interrupts are ignored, so only another thread clearing the pending flags ends the loop.
    while (areInteractionsPending(def, specific))
      try {
        Thread.currentThread().sleep(250);
      } catch (InterruptedException ie) {
      }
  }

  /** returns the special case rules of this data for the given definition, as a logical OR of the
   * SPECIAL_CASE constants. Data classes that need a special case must override this method.
   * See: {@link BiologicalData#SPECIAL_CASE_DUPLICATE_ALLOWED SPECIAL_CASE_DUPLICATE_ALLOWED}
   */
  public int getSpecialCaseRules(BiologicalLinkDefinition definition) {
    // The default result has no bits set. A subclass that returns SPECIAL_CASE_DUPLICATE_ALLOWED,
    // or ORs it with other flags, opts into that rule for the given definition.
    return 0;
  }

  /**
   * Bit flag combined with OR in getSpecialCaseRules results; test for it with (rules &
   * SPECIAL_CASE_DUPLICATE_ALLOWED) != 0.
   */
  public final static int SPECIAL_CASE_DUPLICATE_ALLOWED = 0x0002;
  /**
   * Per-object link store keyed by resolved BiologicalLinkDefinition; put rejects any other key
   * type with IllegalArgumentException. A value is either a List of links (a LinkFastList created
   * by addInteraction) or a marker: BLANK_ENTRY means the lookup was done and found nothing, and
   * getInteractionCount also treats UNAVAILABLE_ENTRY specially.
   */
  protected Map _interactions = new HashMap() {

    public Object put(Object key, Object value) {
      if (!(key instanceof BiologicalLinkDefinition))
        throw new IllegalArgumentException();

      return super.put(key, value);
    }

    /** @todo rewrite this so its more useful */
    public String toString() {
      return super.toString();
    }
  };
  /**
   * Maps each listener to the data class whose events it wants. Re-registering the same listener
   * replaces its class filter. A concurrent map lets the notify methods take a key snapshot while
   * other threads add or remove listeners.
   */
  private static final Map CHANGE_LISTENERS = new java.util.concurrent.ConcurrentHashMap(); // this map contains the objects that want updates regarding objects events

  //regular expressions matching single lines of the XML form
  private static final Map XML_REGEXP = new HashMap();
  static {
    XML_REGEXP.put("property", Pattern.compile("^\\s*<property name=\"(.*?)\" class=\"(.*?)\">(.*)</property>$"));
    XML_REGEXP.put("property_array", Pattern.compile("^\\s*<property name=\"(.*?)\" class=\"ARRAY\" size=\"(\\d+)\">$"));
    XML_REGEXP.put("array_element", Pattern.compile("^\\s*<array element=\"(\\d+)\" class=\"(.*?)\">(.*)</array>$"));
    XML_REGEXP.put("property_end", Pattern.compile("^\\s*</property>$"));
    XML_REGEXP.put("link", Pattern.compile("^\\s*<interaction declarer=\"(.*?)\" name=\"(.*?)\">$"));
    XML_REGEXP.put("link_end", Pattern.compile("^\\s*</interaction>$"));
    XML_REGEXP.put("linkflag", Pattern.compile("^\\s*<interactionflag class=\"(.*?)\" target=\"(.*?)\">(.*?)</interactionflag>$"));
    XML_REGEXP.put("data", Pattern.compile("^\\s*?<data class=\"(.*?)\">$"));
    XML_REGEXP.put("data_old", Pattern.compile("^\\s*?<data class=\"(.*?)\" primary_value=\"(.*?)\"/>$"));
    XML_REGEXP.put("data_end", Pattern.compile("^\\s*?</data>$"));
    XML_REGEXP.put("identifier", Pattern.compile("^\\s*?<identifier>$"));
  }

  /**
   * Both lists guard recursion in exportXML(Document, BiologicalLinkDefinition[]).
   * __XML_CLASS_TREE holds the classes whose export is in progress up the call stack, and
   * __HIERARCHY holds the data classes whose link is being written right now.
   */
  protected static ArrayList __HIERARCHY = new ArrayList();
  protected static ArrayList __XML_CLASS_TREE = new ArrayList();
  /**
   * Holds per-class serialization records. wasSerialized stores a Set of identifiers under a
   * container's class, and the link loop of exportXML stores a Set of links under a link's class.
   * endXMLOutputCycle empties it.
   */
  private final static Map XML_CACHE = new HashMap();  // cache used while serializing data to XML
  /**
   * EventListenerList stores (type, listener) pairs in one flat array; notifyPropertyChange relies
   * on that layout.
   */
  private final static EventListenerList PROPERTY_CHANGE_LISTENERS = new EventListenerList();

  /**
   * Orders classes by fully qualified name, so "a.Gene" sorts before "a.Protein" and before
   * "b.Enzyme"; getRegisteredClasses uses it.
   */
  public static final Comparator CLASS_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      return ((Class)o1).getName().compareTo(((Class)o2).getName());
    }
    public boolean equals(Object obj) {
      return false;
    }
  };

  /**
   * Consulted by checkDataAvailability; one checker returning true is enough to admit a class.
   */
  public interface DataAvailabilityChecker {
    public boolean checkDataAvailability(Class dataClass);
  }
  private static final ArrayList DATA_AVAILABILITY_CHECKERS = new ArrayList(0);

  /**
   * One node per class, kept in a static map, forming a tree that mirrors the superclass chain and
   * is rooted at BiologicalData. SRC_LINKS and DEST_LINKS hold the link definitions whose parent
   * or target is this node's class. Nodes built by the private constructor run init(), which wires
   * the tree and copies links into the new class. Nodes built during import skip init() and are
   * filled from XML instead.
   */
  public static class ClassNode implements XMLSerializable {
    static final String XML_HEADER = "kdom:ClassNode";
    /**
     * Both constructors throw IllegalArgumentException when a class already has a node;
     * instance(Class) relies on that exception to return the existing node.
     */
    private final static Map INSTANCES = new HashMap();
    /**
     * Drops every node, including the root's map entry. importXML calls it when an IOException
     * aborts an import.
     */
    static void clear() {
      INSTANCES.clear();
    }

    private final static Logger logger = Logger.getLogger(ClassNode.class.getName());

    private Class _class;
    private ClassNode _parent = null;
    /**
     * Direct children only, keyed by child class; the recursive getters walk it.
     */
    private Map CHILDREN = new HashMap();
    /**
     * Keyed by fieldID followed by the target class name, so a field with ID "LINK_A" aimed at
     * p.Gene is stored under "LINK_Ap.Gene". One definition is kept per field and target. put
     * insists that key and value are the same object. A definition whose parent class is not this
     * node's class only prints a stack trace and is still stored. get accepts either a definition
     * or an already built string key. containsKey is not overridden and checks the raw key.
     */
    HashMap SRC_LINKS = new HashMap() {

      public Object put(Object key, Object value) {
        if (_class != ((BiologicalLinkDefinition)value).getParentClass())
          new Exception().printStackTrace();

        if (key != value)
          throw new IllegalArgumentException();

        BiologicalLinkDefinition def = (BiologicalLinkDefinition) key;
        return super.put(def.getFieldID() + def.getTargetClass().getName(), def);
      }

      public Object get(Object key) {
        if (key instanceof BiologicalLinkDefinition)
          return super.get(((BiologicalLinkDefinition) key).getFieldID() + ((BiologicalLinkDefinition) key).getTargetClass().getName());
        else
          return super.get(key);
      }
    };
    /**
     * Keyed by the parent class name followed by fieldID, so a definition from p.Gene with ID
     * "LINK_A" is stored under "p.GeneLINK_A". Like SRC_LINKS, put requires key and value to be
     * the same object and only prints a stack trace when the target class differs from this node's
     * class.
     */
    HashMap DEST_LINKS = new HashMap() {

      public Object put(Object key, Object value) {
        if (_class != ((BiologicalLinkDefinition)value).getTargetClass())
          new Exception().printStackTrace();

        if (key != value)
          throw new IllegalArgumentException();

        BiologicalLinkDefinition def = (BiologicalLinkDefinition) key;
        return super.put(def.getParentClass().getName() + def.getFieldID(), key);
      }

      public Object get(Object key) {
        if (key instanceof BiologicalLinkDefinition)
          return super.get(((BiologicalLinkDefinition) key).getParentClass().getName() + ((BiologicalLinkDefinition) key).getFieldID());
        else
          return super.get(key);
      }
    };
    /**
     * Definitions declared by this class whose attemptInitialization() failed. init() of every
     * later node retries them, and each one that succeeds is moved into SRC_LINKS.
     */
    private ArrayList UNKNOWN_LINKS = new ArrayList();

    /**
     * Domain arrays per data class, written by registerDataDomains from init() and importXML and
     * read back by exportXML.
     */
    private final static Map DATA_DOMAINS = new HashMap();

    protected final static void importXML(File f, String code) throws IOException, IllegalStateException {
      importXML(f, code, false);
    }

    protected final static void importXML(File f, boolean force) throws IOException, IllegalStateException {
      importXML(f, null, force);
    }

    /**
     * Rebuilds the class tree from a cache file. Unless force is set, every listed jar and class
     * file must still exist with a matching timestamp, and a mismatch raises IllegalStateException
     * before anything is restored. An IOException from any step clears the node map and is
     * rethrown; an IllegalStateException propagates without clearing.
     */
    protected final static void importXML(File f, String code, boolean force) throws IOException, IllegalStateException {
      getRootClassNode(); // initializes BiologicalData before a subclass that the cache names
      try {
        System.err.println("IMPORTING : " + System.currentTimeMillis());

        Document document = null;
        try {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // With this parser feature, any document containing a DOCTYPE declaration is rejected
          // during parsing. A parser that does not support the feature throws
          // ParserConfigurationException, which surfaces here as IOException.
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          document = factory.newDocumentBuilder().parse(f);
        } catch (ParserConfigurationException ex) {
          throw new IOException(ex.getMessage());
        } catch (SAXException ex) {
          throw new IOException(ex.getMessage());
        }

        System.err.println("STEP 2    : " + System.currentTimeMillis());
        // A null code skips the check. Otherwise the first direct brainCode child must hold
        // exactly the given text: a missing element and a different value both raise
        // IllegalStateException.
        if (code != null) {
          NodeList nl = BiologicalConstants.getDirectElementsByTagName(document.getDocumentElement(), "brainCode");
          if (nl.getLength() == 0) {
            throw new IllegalStateException("Brain code doesn't exist, assuming incompatible.");
          } else {
            String currCode = BiologicalConstants.getNodeText(nl.item(0));
            if (!currCode.equals(code))
              throw new IllegalStateException("Brain code doesn't match.");
          }
        }

        ArrayList list = new ArrayList();
        NodeList jarList = BiologicalConstants.getDirectElementsByTagName(document.getDocumentElement(), "jarFile");
        for (int i = 0; i < jarList.getLength(); i++) {
          Node node = jarList.item(i);
          // The timestamp attribute must parse as a long, or NumberFormatException escapes. For
          // jar entries the file must exist and its lastModified must equal the stored value
          // exactly, unless force is set.
          long timeStamp = Long.parseLong(((Element)node).getAttribute("timestamp"));
          String urlString = BiologicalConstants.getNodeText(node);
          File file = BiologicalBrain.toFile(new URL(urlString));
          if (!force && (!file.exists() || file.lastModified() != timeStamp)) {
            throw new IllegalStateException("File " + file.toString() + " is out of date or doesn't exist any longer.");
          }
          list.add(new URL(urlString));
        }

        NodeList nodeList = BiologicalConstants.getDirectElementsByTagName(document.getDocumentElement(), "URL");
        for (int i = 0; i < nodeList.getLength(); i++) {
          Node node = nodeList.item(i);
          long timeStamp = Long.parseLong(((Element)node).getAttribute("timestamp"));
          String urlString = BiologicalConstants.getNodeText(node);
          File file = BiologicalBrain.toFile(new URL(urlString));
          // A stored timestamp of 0 skips the entry: it is neither checked nor restored. A
          // negative value only requires the file to exist. A positive value also requires an
          // equal lastModified. So -1 for an existing file that has since changed still restores,
          // and 0 never does. exportXML writes 0 for files that do not exist, because
          // File.lastModified returns 0 then.
          if (timeStamp != 0) {
            if (!force && (!file.exists() || (file.lastModified() != timeStamp && timeStamp > 0)))
              throw new IllegalStateException("File " + file.toString() + " is out of date or doesn't exist any longer.");
            list.add(new URL(urlString));
          }
        }

        System.err.println("STEP 3    : " + System.currentTimeMillis());
        // Restoring starts only after every entry has passed its check, so a stale file aborts the
        // import before any restore.
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
          URL url = (URL) iter.next();
          BiologicalBrain.restoreKDOM(url);
        }

        NodeList domainList = BiologicalConstants.getDirectElementsByTagName(document.getDocumentElement(), "domainClass");
        for (int i = 0; i < domainList.getLength(); i++) {
          Element e = (Element) domainList.item(i);
          Class domainClass = null;
          try {
            // Classes are loaded without running their static initializers; a name that cannot be
            // found becomes IOException.
            domainClass = Class.forName(e.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);
          } catch (ClassNotFoundException ex) {
            throw new IOException(ex.getMessage());
          }
          NodeList dList = BiologicalConstants.getDirectElementsByTagName(e, "kdom:BiologicalDomain");
          BiologicalDomain[] domains = new BiologicalDomain[dList.getLength()];
          for (int j = 0; j < dList.getLength(); j++)
            domains[j] = BiologicalDomain.instance((Element) dList.item(j));

          registerDataDomains(domainClass, domains);

        }

        //find the field tree section
        BiologicalField.deserializeXML(BiologicalConstants.findElement(document.getDocumentElement(), "kdom:BiologicalFieldMap"));
        // Two passes over the same elements. The first creates a bare node for every listed class
        // without running init(). The second adds source links, children and parent, so the nodes
        // it refers to already exist and are not built as fresh bare nodes with empty content.
        NodeList classnodeList = BiologicalConstants.getDirectElementsByTagName(document.getDocumentElement(), ClassNode.XML_HEADER);
        for (int i = 0; i < classnodeList.getLength(); i++) {
          Element e = (Element) classnodeList.item(i);
          instance(e, false);
        }

        for (int i = 0; i < classnodeList.getLength(); i++) {
          Element e = (Element) classnodeList.item(i);
          instance(e);
        }

        // Unlike the other lookups this one searches at any depth. The className of the
        // destination element's parent names the node that receives the definition, so each
        // destinationLink must sit directly inside a ClassNode element.
        NodeList destinationLinks = document.getDocumentElement().getElementsByTagName("destinationLink");
        for (int i = 0; i < destinationLinks.getLength(); i++) {
          Element dest = (Element) destinationLinks.item(i);
          BiologicalLinkDefinition def = BiologicalLinkDefinition.instance(BiologicalConstants.findElement(dest, "kdom:BiologicalLinkDefinition"));
          Class c = null;
          try {
            c = Class.forName(((Element)dest.getParentNode()).getAttribute("className"), false, BiologicalBrain.CLASS_LOADER);
          } catch (ClassNotFoundException ex) {
            throw new IOException(ex.getMessage());
          }
          instance(c).DEST_LINKS.put(def, def);
        }

        //create concept associations between existing data types and the current datasource
        //collect concepts and datatype information
        Iterator iter1 = INSTANCES.keySet().iterator();
        // INSTANCES here is ClassNode's own map, which hides the outer one, so this visits every
        // imported class except the root. A dummy object of each class supplies its concepts, each
        // concept gains the datasource registered for that class, and getDummyData needs a public
        // no-argument constructor.
        while (iter1.hasNext()) {
          Class c = (Class) iter1.next();
          if (c == BiologicalData.class)
            continue;
          BiologicalConcept[] concepts = BiologicalData.getDummyData(c).getConcepts();
          BiologicalDatasource datasource = BiologicalDatasource.registerDataType(c);
          //now update the concepts.
          for (int j = 0; j < concepts.length; j++) {
            concepts[j].addDatasource(datasource);
          }
        }
      } catch (IOException x) {
        clear();
        throw x;
      }
    }

    /**
     * Writes a kdom:SemanticWebCache document. It contains the brain code, every jar and class
     * file URL stamped with its current lastModified, the domains of each class, the field map,
     * and one ClassNode element per node. A directory argument is refused with
     * IllegalArgumentException. importXML reads the same layout back.
     */
    protected final static void exportXML(File f, String code) throws IOException {
      if (f.isDirectory())
        throw new IllegalArgumentException();

      Document d = null;
      try {
        d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException ex) {
        throw new IOException(ex.getMessage());
      }

      Element root = d.createElement("kdom:SemanticWebCache");
      d.appendChild(root);

      Element brainCode = d.createElement("brainCode");
      brainCode.appendChild(d.createTextNode(code));
      root.appendChild(brainCode);

      //place all jars in file
      URL[] jars = BiologicalBrain.getAllKDOMJarFiles();
      for (int i = 0; i < jars.length; i++) {
        Element url = d.createElement("jarFile");
        url.setAttribute("timestamp", String.valueOf(BiologicalBrain.toFile(jars[i]).lastModified()));
        url.appendChild(d.createTextNode(jars[i].toExternalForm()));
        root.appendChild(url);
      }
      URL[] urls = BiologicalBrain.getAllKDOMClassFiles();

      for (int i = 0; i < urls.length; i++) {
        Element url = d.createElement("URL");
        url.setAttribute("timestamp", String.valueOf(BiologicalBrain.toFile(urls[i]).lastModified()));
        url.appendChild(d.createTextNode(urls[i].toExternalForm()));
        root.appendChild(url);
      }

      //place all domain information in file
      Iterator iter = DATA_DOMAINS.keySet().iterator();
      while (iter.hasNext()) {
        Class c = (Class) iter.next();
        BiologicalDomain[] domain = (BiologicalDomain[]) DATA_DOMAINS.get(c);
        Element cDomain = d.createElement("domainClass");
        cDomain.setAttribute("class", c.getName());
        for (int i = 0; i < domain.length; i++)
          cDomain.appendChild(domain[i].exportXML(d));

        root.appendChild(cDomain);
      }

      root.appendChild(BiologicalField.serializeXML(d));

      //place class hierarchy in file
      for (Iterator iter1 = INSTANCES.values().iterator(); iter1.hasNext(); ) {
        ClassNode node = (ClassNode) iter1.next();
        root.appendChild(node.exportXML(d));
      }

      // now store the XML document to a local file
      d.normalize();
      StreamResult result = new StreamResult(f);
      DOMSource source = new DOMSource(d);
      try {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("indent", "yes");
        transformer.transform(source, result);
      } catch (TransformerConfigurationException ex) {
        throw new IOException(ex.getMessage());
      } catch (TransformerException ex) {
        throw new IOException(ex.getMessage());
      }
    }

    /**
     * Writes the class name as an attribute and the parent's class name as text, with the literal
     * "null" for the root. It adds one child element per direct child and wraps every definition
     * in a sourceLink or destinationLink element. instance(Element) reverses this, looking only at
     * direct children for sourceLink.
     */
    public Element exportXML(Document d) {
      Element e = d.createElement(XML_HEADER);
      e.setAttribute("className", _class.getName());
      Element parent = d.createElement("parent");
      parent.appendChild(d.createTextNode(_parent == null ? "null" : _parent._class.getName()));
      e.appendChild(parent);

      Iterator iter = CHILDREN.keySet().iterator();
      for (; iter.hasNext(); ) {
        Class childClass = (Class) iter.next();
        Element child = d.createElement("child");
        child.appendChild(d.createTextNode(childClass.getName()));
        e.appendChild(child);
      }

      for (iter = SRC_LINKS.values().iterator(); iter.hasNext(); ) {
        BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter.next();
        Element src = d.createElement("sourceLink");
        src.appendChild(def.exportXML(d));
        e.appendChild(src);
      }

      for (iter = DEST_LINKS.values().iterator(); iter.hasNext(); ) {
        BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter.next();
        Element src = d.createElement("destinationLink");
        src.appendChild(def.exportXML(d));
        e.appendChild(src);
      }

      return e;
    }

    /**
     * The node is put in the map before init() runs. Recursive instance() calls made during init()
     * for this class then find it instead of building a second node. The root node skips init()
     * because it has no superclass to wire or links to inherit.
     */
    private ClassNode(Class c) {
      if (c == null) {
        new Exception().printStackTrace();
        throw new IllegalArgumentException();
      }
      if (INSTANCES.containsKey(c))
        throw new IllegalArgumentException();

      if (logger != null)
        logger.finest("BiologicalData$ClassNode: Initializing " + c.getName());

      _class = c;
      INSTANCES.put(c, this);

      if (c == BiologicalData.class)
        return;

      init();
    }

    /**
     * Registers a bare node: no superclass walk, field scan, link copying or domain and concept
     * registration. Import uses it because the XML already carries that information. The boolean
     * argument is not read.
     */
    ClassNode(Class c, boolean kludge) {
      if (c == null) {
        new Exception().printStackTrace();
        throw new IllegalArgumentException();
      }
      if (INSTANCES.containsKey(c))
        throw new IllegalArgumentException();

      logger.finest("BiologicalData$ClassNode: Initializing " + c.getName());

      _class = c;
      INSTANCES.put(c, this);
    }

    /**
     * Resolves the class named by the element and returns its node, creating a bare one if needed.
     * No links, children or parent are read here, and the boolean argument is not read.
     */
    static ClassNode instance(Element e, boolean kludge) throws IOException {
      if (!e.getNodeName().equals(XML_HEADER))
        throw new IllegalArgumentException();

      Class c = null;
      try {
        c = Class.forName(e.getAttribute("className"), false, BiologicalBrain.CLASS_LOADER);
      } catch (ClassNotFoundException ex) {
        throw new IOException(ex.getMessage());
      }

      ClassNode node = null;
      if (INSTANCES.containsKey(c))
        node = (ClassNode) INSTANCES.get(c);
      else
        node =  new ClassNode(c, true);
      return node;
    }

    /**
     * Fills a node from XML. Each source link is deserialized, registered globally and stored in
     * SRC_LINKS. Missing child and parent nodes are created bare and linked in. A parent text of
     * "null" leaves the parent unset, as for the root.
     */
    private static ClassNode instance(Element e) throws IOException {
      if (!e.getNodeName().equals(XML_HEADER))
        throw new IllegalArgumentException();

      Class c = null;
      try {
        c = Class.forName(e.getAttribute("className"), false, BiologicalBrain.CLASS_LOADER);
      } catch (ClassNotFoundException ex) {
        throw new IOException(ex.getMessage());
      }

      ClassNode node = null;
      if (INSTANCES.containsKey(c))
        node = (ClassNode) INSTANCES.get(c);
      else
        node =  new ClassNode(c, true);

      NodeList srcLinks = BiologicalConstants.getDirectElementsByTagName(e, "sourceLink");
      for (int i = 0; i < srcLinks.getLength(); i++) {
        Element src = (Element) srcLinks.item(i);
        BiologicalLinkDefinition def = null;
        def = BiologicalLinkDefinition.deserializeXML(BiologicalConstants.findElement(src, "kdom:BiologicalLinkDefinition"));
        BiologicalLinkDefinition.registerLinkDefinition(def.getParentClass(), def.getTargetClass(), def);
        node.SRC_LINKS.put(def, def);
      }

      NodeList children = BiologicalConstants.getDirectElementsByTagName(e, "child");
      for (int i = 0; i < children.getLength(); i++) {
        Element child = (Element) children.item(i);
        Class childClass = null;
        try {
          childClass = Class.forName(BiologicalConstants.getNodeText(child), false, BiologicalBrain.CLASS_LOADER);
        } catch (ClassNotFoundException ex) {
          throw new IOException(ex.getMessage());
        }

        ClassNode childNode = (ClassNode) INSTANCES.get(childClass);
        if (childNode == null)
          childNode = new ClassNode(childClass, false);

        node.CHILDREN.put(childClass, childNode);
      }

      // The parent is set here, but the parent's CHILDREN is not changed; that side comes from the
      // parent's own child elements.
      String parentName = BiologicalConstants.getNodeText(BiologicalConstants.findElement(e, "parent"));
      if (!parentName.equals("null")) {
        Class parentClass = null;
        try {
          parentClass = Class.forName(parentName, false, BiologicalBrain.CLASS_LOADER);
        } catch (ClassNotFoundException ex) {
          throw new IOException(ex.getMessage());
        }

        ClassNode parentNode = (ClassNode) INSTANCES.get(parentClass);
        if (parentNode == null)
          parentNode = new ClassNode(parentClass, false);
        node._parent = parentNode;
      }

      return node;
    }

    /**
     * Constructing first and catching the duplicate exception turns the constructor's checks into
     * a get-or-create. An IllegalArgumentException thrown deeper inside init() is caught the same
     * way and returns the node already registered at that point. A null class also lands in the
     * catch and yields null.
     */
    public static ClassNode instance(Class c) {
      try {
        ClassNode node = new ClassNode(c);
        return node;
      } catch (IllegalArgumentException ex) {
        return (ClassNode) INSTANCES.get(c);
      }
    }

    /**
     * Looks the definition up through both maps' composite keys. If both maps hold a match, the
     * one with the same link class as def wins; if neither matches that link class,
     * RuntimeException is thrown. If neither map holds it, def itself is returned.
     */
    public BiologicalLinkDefinition getInheritedLinkInstance(BiologicalLinkDefinition def) {
      BiologicalLinkDefinition d1 = (BiologicalLinkDefinition) SRC_LINKS.get(def);
      BiologicalLinkDefinition d2 = (BiologicalLinkDefinition) DEST_LINKS.get(def);

      if (d1 != null && d2 != null) {
        if (def.getLinkClass() == d1.getLinkClass()) return d1;
        if (def.getLinkClass() == d2.getLinkClass()) return d2;
        throw new RuntimeException();
      } else if (null == d1 && null == d2)
        return def;
      else
        return (d1 == null)? d2 : d1;  //if one of the two is null, then return the other, whichever is non-null
    }

    /**
     * The array is sized exactly to the map, so toArray fills it rather than allocating another.
     */
    public BiologicalLinkDefinition[] getSourceLinkDefinitions() {
      return (BiologicalLinkDefinition[]) SRC_LINKS.values().toArray(new BiologicalLinkDefinition[SRC_LINKS.size()]);
    }

    public BiologicalLinkDefinition[] getDestinationLinkDefinitions() {
      return (BiologicalLinkDefinition[]) DEST_LINKS.values().toArray(new BiologicalLinkDefinition[DEST_LINKS.size()]);
    }

    public BiologicalLinkDefinition[] getAllLinkDefinitions() {
      ArrayList canon = new ArrayList();
      canon.addAll(SRC_LINKS.values());
      canon.addAll(DEST_LINKS.values());
      return (BiologicalLinkDefinition[]) canon.toArray(new BiologicalLinkDefinition[canon.size()]);
    }

    /**
     * Keeps a definition only when both its parent and target classes pass isLeaf.
     * getLinkableDefinitions uses this to offer definitions between concrete classes.
     */
    public BiologicalLinkDefinition[] getAllLeafLinkDefinitions() {
      ArrayList list = new ArrayList();
      BiologicalLinkDefinition[] defs = getAllLinkDefinitions();
      for (int i = 0; i < defs.length; i++) {
        if (isLeaf(defs[i].getParentClass()) && isLeaf(defs[i].getTargetClass()))
          list.add(defs[i]);
      }
      return (BiologicalLinkDefinition[]) list.toArray(new BiologicalLinkDefinition[list.size()]);
    }

    void setParent(ClassNode node) {
      _parent = node;
    }

    public ClassNode getParent() {
      return _parent;
    }

    public Class getNodeClass() {
      return _class;
    }

    /**
     * instance(c) may build the child node and run its init(), so adding a child for an unseen
     * class wires that class fully.
     */
    ClassNode addChild(Class c) {
      ClassNode node = instance(c);
      CHILDREN.put(c, node);
      return node;
    }

    ClassNode removeChild(Class c) {
      return (ClassNode) CHILDREN.remove(c);
    }

    /**
     * Returns a copy of the key set, so callers can change the result without touching the tree.
     */
    public Collection getChildren() {
      return new ArrayList(CHILDREN.keySet());
    }

    /**
     * Depth-first listing: each child's class, then all of its descendants. With children B and D,
     * where B has child C, the result holds B and C before D, or D before B and C, depending on
     * HashMap order.
     */
    public Collection getAllChildren() {
      ArrayList list = new ArrayList();
      synchronized (CHILDREN) {
        for (Iterator iter = CHILDREN.values().iterator(); iter.hasNext(); ) {
          ClassNode node = (ClassNode) iter.next();
          list.add(node.getNodeClass());
          list.addAll(node.getAllChildren());
        }
        return list;
      }
    }

    public Collection getChildNodes() {
      return new ArrayList(CHILDREN.values());
    }

    public Collection getAllChildNodes() {
      ArrayList list = new ArrayList();
      synchronized (CHILDREN) {
        for (Iterator iter = CHILDREN.values().iterator(); iter.hasNext(); ) {
          ClassNode node = (ClassNode) iter.next();
          list.add(node);
          list.addAll(node.getAllChildNodes());
        }
        return list;
      }
    }

    /**
     * Filters every descendant through isLeaf, including those below a class that itself passes
     * isLeaf.
     */
    public List getNonBranchChildren() {
      ArrayList list = new ArrayList();
      Collection children = getAllChildren();
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        Class c = (Class) iter.next();
        if (isLeaf(c))  //this has no children
          list.add(c);
      }
      return list;
    }

    /**
     * Descends only through children that fail isLeaf and stops at the first one that passes. A
     * class passing isLeaf is returned, but its own subclasses are not. This differs from
     * getNonBranchChildren, which keeps leaf classes at any depth.
     */
    public List getDirectNonBranchChildren() {
      ArrayList list = new ArrayList();
      Collection children = CHILDREN.values();
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        Class c = ((ClassNode)iter.next()).getNodeClass();
        if (!isLeaf(c)) {
          list.addAll(instance(c).getDirectNonBranchChildren());
        } else
          list.add(c);
      }
      return list;
    }

    private static Field[] removeAmbiguousFields(Field[] fields) {
      ArrayList list = new ArrayList();
      for (int i=0; i<fields.length; i++) {
        Field best_field = fields[i]; //best field chosen between those with identical names

        for (int j=i+1; j<fields.length; j++) {
          if (!fields[j].getName().equals(fields[i].getName()))
            continue;

          if (!fields[i].getDeclaringClass().isAssignableFrom(fields[j].getDeclaringClass()))
            continue;

          best_field = fields[j];
        }
      }
      return (Field[]) list.toArray(new Field[list.size()]);
    }

    private void init() {
      if (_class == BiologicalData.class)
        return;

      //prime the INSTANCES table
      Class c = _class;
      while (c != BiologicalData.class) {
        Class child = c;
        c = c.getSuperclass();
        ClassNode node_super = instance(c);
        ClassNode node_child = instance(child);
        if (node_child.getParent() != null)
          break;
        node_child.setParent(node_super);
        node_super.addChild(node_child.getNodeClass());
      }

      // Inherits the superclass's links. Each source link is re-created with this class as parent
      // and also entered in its target's DEST_LINKS and the global registry. Each destination link
      // is re-created with this class as target and entered in its parent's SRC_LINKS.
      ClassNode node_super = instance(getNodeClass().getSuperclass());
      for (Iterator iter = node_super.SRC_LINKS.values().iterator(); iter.hasNext(); ) {
        BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter.next();
        BiologicalLinkDefinition constructed = def.newInstance(getNodeClass(), def.getTargetClass());
        SRC_LINKS.put(constructed, constructed);
        instance(def.getTargetClass()).DEST_LINKS.put(constructed, constructed);
        BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
      }

      for (Iterator iter = node_super.DEST_LINKS.values().iterator(); iter.hasNext(); ) {
        BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter.next();
        BiologicalLinkDefinition constructed = def.newInstance(def.getParentClass(), getNodeClass());
        DEST_LINKS.put(constructed, constructed);
        instance(def.getParentClass()).SRC_LINKS.put(constructed, constructed);
      }

      // The arrival of a new class may let waiting definitions resolve, so every node's
      // UNKNOWN_LINKS is retried. Each success is registered like a fresh declaration and spread
      // to descendants of both ends. A copy of the list is iterated because successful entries are
      // removed from it.
      for (Iterator iter = INSTANCES.values().iterator(); iter.hasNext(); ) {
        ClassNode node = (ClassNode) iter.next();
        if (node.UNKNOWN_LINKS.size() == 0)
          continue;
        ArrayList list = new ArrayList(node.UNKNOWN_LINKS);
        for (Iterator iter2 = list.iterator(); iter2.hasNext(); ) {
          BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter2.next();
          if (!def.attemptInitialization())
            continue;
          node.SRC_LINKS.put(def, def);
          registerLinkFields(def.getLinkClass());
          BiologicalLinkDefinition.registerLinkDefinition(def.getParentClass(), def.getTargetClass(), def);
          ClassNode dest_node = instance(def.getTargetClass());
          dest_node.DEST_LINKS.put(def, def);
          node.UNKNOWN_LINKS.remove(def);

          for (Iterator iter3 = dest_node.getAllChildNodes().iterator(); iter3.hasNext(); ) {
            ClassNode node2 = (ClassNode) iter3.next();
            BiologicalLinkDefinition constructed = def.newInstance(node.getNodeClass(), node2.getNodeClass());
            node2.DEST_LINKS.put(constructed, constructed);
          }

          for (Iterator iter3 = node.getAllChildNodes().iterator(); iter3.hasNext(); ) {
            ClassNode src_node = (ClassNode) iter3.next();
            if (!src_node.SRC_LINKS.containsKey(def.getFieldID())) {
              BiologicalLinkDefinition constructed = def.newInstance(src_node.getNodeClass(), def.getTargetClass());
              src_node.SRC_LINKS.put(constructed, constructed);
              BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
            }
            for (Iterator iter4 = dest_node.getAllChildNodes().iterator(); iter4.hasNext(); ) {
              ClassNode node2 = (ClassNode) iter4.next();
              // Stops at the first target descendant whose DEST_LINKS holds the bare field ID as a
              // raw key; later descendants are then left without a copy.
              if (node2.DEST_LINKS.containsKey(def.getFieldID()))
                break;
              BiologicalLinkDefinition constructed = def.newInstance(src_node.getNodeClass(), node2.getNodeClass());
              node2.DEST_LINKS.put(constructed, constructed);
            }
          }
        }
      }

      // getFields returns public fields, including inherited ones. Reading an instance field with
      // a null receiver throws NullPointerException, so only static fields reach the checks below,
      // and null values are skipped.
      Field[] fields = getNodeClass().getFields();
      for (int i = 0; i < fields.length; i++) {
        Object obj = null;
        try {
          obj = fields[i].get(null);
        } catch (IllegalAccessException ex) {
          continue;
        } catch (NullPointerException ex) {  // an instance field
          continue;
        }
        if (obj == null)
          continue;

        //Data field or link
        if (BiologicalField.class.isAssignableFrom(obj.getClass())) {
          ((BiologicalField)obj).setFieldID(fields[i].getName());
          ((BiologicalField)obj).setParentClass(fields[i].getDeclaringClass());
          BiologicalField.registerField(getNodeClass(), (BiologicalField) obj);

        } else if (BiologicalLinkDefinition.class.isAssignableFrom(obj.getClass()) && obj != BiologicalLinkDefinition.UNAVAILABLE) {
          BiologicalLinkDefinition def = (BiologicalLinkDefinition) obj;

          // A link field is handled only in the class that declares it. Subclasses already
          // received their copies through the superclass links inherited above. The UNAVAILABLE
          // sentinel is never treated as a link.
          if (getNodeClass() != fields[i].getDeclaringClass())
            continue;

          def.setDeclaringClass(fields[i].getDeclaringClass());
          def.setParentClass(getNodeClass());
          def.setFieldName(fields[i].getName());

          if (getNodeClass() == fields[i].getDeclaringClass())
            BiologicalLinkDefinition.registerCanonicalLinkDeclaration(def);

          // A definition that cannot resolve yet, for example because its target class has no
          // node, is parked in UNKNOWN_LINKS and retried when later nodes initialize.
          if (!def.attemptInitialization()) {
            if (this.getNodeClass().getName().endsWith("Library"))
              System.err.println("SCREW UP ON :: " + def.toString());
            UNKNOWN_LINKS.add(def);
            continue;
          }

          SRC_LINKS.put(def, def);
          registerLinkFields(def.getLinkClass());
          BiologicalLinkDefinition.registerLinkDefinition(def.getParentClass(), def.getTargetClass(), def);
          ClassNode dest_node = instance(def.getTargetClass());
          dest_node.DEST_LINKS.put(def, def);

          // Spreads the new link to every subclass node of the target, also recording the copy in
          // this node's SRC_LINKS and the global registry. The loop stops at the first descendant
          // that already holds the field name as a raw key.
          for (Iterator iter = dest_node.getAllChildNodes().iterator(); iter.hasNext(); ) {
            ClassNode node2 = (ClassNode) iter.next();
            if (node2.DEST_LINKS.containsKey(fields[i].getName()))
              break;
            BiologicalLinkDefinition constructed = def.newInstance(getNodeClass(), node2.getNodeClass());
            node2.DEST_LINKS.put(constructed, constructed);
            SRC_LINKS.put(constructed, constructed);
            BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
          }

          // Each existing subclass of this class gets its own source copy, plus destination copies
          // in the target's descendants. This covers subclasses that were registered before this
          // class's fields were scanned.
          for (Iterator iter = getAllChildNodes().iterator(); iter.hasNext(); ) {
            ClassNode node = (ClassNode) iter.next();
            if (!node.SRC_LINKS.containsKey(fields[i].getName())) {
              BiologicalLinkDefinition constructed = def.newInstance(node.getNodeClass(), def.getTargetClass());
              node.SRC_LINKS.put(constructed, constructed);
              BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
            }

            for (Iterator iter2 = dest_node.getAllChildNodes().iterator(); iter2.hasNext(); ) {
              ClassNode node2 = (ClassNode) iter2.next();
              if (node2.DEST_LINKS.containsKey(fields[i].getName()))
                break;
              BiologicalLinkDefinition constructed2 = def.newInstance(node.getNodeClass(), node2.getNodeClass());
              node2.DEST_LINKS.put(constructed2, constructed2);
            }
          }
        }
      }
      // Domains and concepts come from a dummy instance, so every data class needs a public
      // no-argument constructor that does no registration.
      BiologicalDomain[] domains = BiologicalData.getDummyData(getNodeClass()).getDomains();
      registerDataDomains(getNodeClass(),domains);

      BiologicalConcept[] concepts = BiologicalData.getDummyData(getNodeClass()).getConcepts();
      BiologicalDatasource datasource = BiologicalDatasource.registerDataType(getNodeClass());
      //now update the concepts.
      for (int i = 0; i < concepts.length; i++) {
        concepts[i].addDatasource(datasource);
      }

    }

    /** registers the public static fields of a link class, the way init registers those of a data class */
    static void registerLinkFields(Class link_class) {
      Field[] fields = link_class.getFields();
      for (int i = 0; i < fields.length; i++) {
        // Only static fields whose declared type is a BiologicalField are taken; each gets the
        // same ID and parent setup as data fields in init(). An IllegalAccessException skips that
        // field.
        if (!Modifier.isStatic(fields[i].getModifiers()) || !BiologicalField.class.isAssignableFrom(fields[i].getType()))
          continue;
        try {
          BiologicalField field = (BiologicalField) fields[i].get(null);
          field.setFieldID(fields[i].getName());
          field.setParentClass(fields[i].getDeclaringClass());
          BiologicalField.registerField(link_class, field);
        } catch (IllegalAccessException ex) {
        }
      }
    }

    private static void registerDataDomains (Class c, BiologicalDomain[] domains) {
      DATA_DOMAINS.put(c, domains);
    }

    private void registerSourceLinkDefinition(BiologicalLinkDefinition def) {
      ArrayList list = new ArrayList(SRC_LINKS.values());

      for (int i = list.size() - 1; i >= 0; i--) {  //iterate backwards cuz we are modifying the list
        BiologicalLinkDefinition d = (BiologicalLinkDefinition) list.get(i);
        if (d.isSourceParent(def)) {
          list.remove(d);
          list.add(def);
          break;
        }
      }

      for (Iterator iter = CHILDREN.values().iterator(); iter.hasNext(); ) {
        ClassNode node = (ClassNode) iter.next();
        node.registerSourceLinkDefinition(def);
      }
    }

    private void registerDestinationLinkDefinition(BiologicalLinkDefinition def) {
      ArrayList list = new ArrayList(DEST_LINKS.values());

      for (int i = list.size() - 1; i >= 0; i--) {  //iterate backwards cuz we are modifying the list
        BiologicalLinkDefinition d = (BiologicalLinkDefinition) list.get(i);
        if (d.isTargetParent(def)) {
          list.remove(d);
          list.add(def);
          break;
        }
      }
    }

    /**
     * Writes one tab-separated line per edge in the form "Source\tTarget\tweight". Canonical
     * source links weigh 100.0, other source links 50.0 and child edges 10.0. It then recurses
     * into each child, so a call on the root prints the whole tree depth-first; for example
     * "Gene\tProtein\t100.0". Unknown modes throw IllegalArgumentException.
     */
    public void output(OutputStream stream, int mode) throws IOException {
      switch (mode) {
        case BiologicalData.MODE_GRAPH_ONE: {

          for (Iterator iter = SRC_LINKS.values().iterator(); iter.hasNext(); ) {
            BiologicalLinkDefinition def = (BiologicalLinkDefinition) iter.next();
            if (def.isCanonical()) {
              stream.write((new StringBuffer(formatClassName(getNodeClass())).append("\t")
                            .append(formatClassName(def.getTargetClass())).append("\t")
                            .append("100.0").append("\n").toString()).getBytes());
            } else {
              stream.write((new StringBuffer(formatClassName(getNodeClass())).append("\t")
                            .append(formatClassName(def.getTargetClass())).append("\t")
                            .append("50.0").append("\n").toString()).getBytes());
            }
          }

          for (Iterator iter = CHILDREN.values().iterator(); iter.hasNext(); ) {
            ClassNode node = (ClassNode) iter.next();
            stream.write((new StringBuffer(formatClassName(getNodeClass())).append("\t")
                          .append(formatClassName(node.getNodeClass())).append("\t")
                          .append("10.0").append("\n").toString()).getBytes());
            node.output(stream, mode);
          }
          break;
        }
        default:
          throw new IllegalArgumentException("The specified mode was not recognized: " + mode);
      }
    }

    /**
     * Keeps the text after the last dot: "a.b.Gene" becomes "Gene" and "a.Outer$Inner" becomes
     * "Outer$Inner". A name with no dot gives lastIndexOf -1 and so the whole name.
     */
    public static final String formatClassName(Class c) {
      int idx = c.getName().lastIndexOf(".");
      return c.getName().substring(idx + 1);
    }
  }

  /** Creates and registers a new instance from either a single identifier value, or an array
   * of BiologicalPropertyValue elements that together give all identifier fields.
   */
  public BiologicalData(Object primaryKey) throws BiologicalDuplicateException {
    // Only classes that pass isLeaf may be built through this constructor; others throw
    // IllegalArgumentException before any property is set.
    if (!isLeaf(this.getClass()))
      throw new IllegalArgumentException();

    identifier = null;

    BiologicalField[] fields = getIdentifiers();
    if (primaryKey.getClass().isArray()) {  // must be xyzProperty[]

      // Each identifier field that gets a value is nulled in the local copy of fields, and any
      // entry left non-null afterwards is reported as missing. For identifiers {ACC, VERSION}
      // given only an ACC value, the message ends "Missing VERSION". The match is by object
      // identity.
      for (int i = 0; i < ((Object[])primaryKey).length; i++) {
        if (!(((Object[])primaryKey)[i] instanceof BiologicalPropertyValue) && fields.length != 1)
          throw new IllegalArgumentException(getClass().getName() + " has multiple identifier data. Only single value was specified.");

        //the following conversion handles the case of a singularly defined identifier
        if (!(((Object[])primaryKey)[i] instanceof BiologicalPropertyValue)) {
          setInitializationProperty(fields[0], primaryKey);
          fields[0] = null;
          break;
        }

        BiologicalPropertyValue val = (BiologicalPropertyValue) ((Object[])primaryKey)[i];
        val.convertToContainer(this.getClass());
        for (int j = 0; j < fields.length; j++)
          if (fields[j] == val.getField()) {
            fields[j] = null;
            break;
          }

        setInitializationProperty(val.getField(), val.getValue());
      }

      for (int i = 0; i < fields.length; i++)
        if (fields[i] != null)
          throw new IllegalArgumentException("Not all required identification fields were passed to create the object. Missing " + fields[i].getFieldID());

    } else {  //must be xyzProperty
      if (fields.length != 1)
        throw new IllegalArgumentException(getClass().getName() + " has multiple identifier data. Only single value was specified.");
      setInitializationProperty(fields[0], primaryKey);
    }

    // register returns an equal object that is already registered when there is one. The
    // constructor then throws with that object, and instance(Class, Object) uses the exception to
    // hand back the existing object.
    BiologicalData data = register(this);
    if (data != this)
      throw new BiologicalDuplicateException(data);
  }

  /**
   * Creates the class's list on first use. Equality is decided by equals through a linear indexOf,
   * and an equal object already present is returned unchanged. Add-listeners fire only when this
   * object is actually added.
   */
  private final static synchronized BiologicalData register(BiologicalData data) {
    List list = (List)INSTANCES.get(data.getClass());
    if (list == null) {
      list = new ArrayList();
      INSTANCES.put(data.getClass(), list);
      list.add(data);
      notifyDataAdded(data);
      return data;
    }

    int idx = list.indexOf(data);
    if (idx >= 0)
      return (BiologicalData) list.get(idx);

    list.add(data);
    notifyDataAdded(data);
    return data;
  }

  /**
   * Used for reflective creation by getDummyData, instanceOrphan, clone and instance(Element); it
   * sets no identifier and registers nothing.
   */
  public BiologicalData() {}

  /** this is an 'orphaned' data object construction method, it is for use by
   *  the UI's to have a data instance with defined identifiers, but is should never be linked to any other objects
   */
  public final static BiologicalData instanceOrphan(Class c, Object primaryKey) {
    if (!BiologicalData.class.isAssignableFrom(c) || c == BiologicalData.class)
      throw new IllegalArgumentException("The specified data class " + c.getName() + " is not a superclass of BiologicalData.");

    try {
      BiologicalData data = (BiologicalData) c.newInstance();
      BiologicalField[] fields = data.getIdentifiers();
      if (primaryKey.getClass().isArray()) {  // must be xyzProperty[]
        for (int i = 0; i < ((Object[])primaryKey).length; i++) {
          if (!(((Object[])primaryKey)[i] instanceof BiologicalPropertyValue))
            throw new IllegalArgumentException("Multiple identifier data must be an array with BiologicalPropertyValue elements.");

          BiologicalPropertyValue val = (BiologicalPropertyValue) ((Object[])primaryKey)[i];
          val.convertToContainer(c);
          for (int j = 0; j < fields.length; j++)
            if (fields[j] == val.getField()) {
              fields[j] = null;
              break;
            }

          data.setInitializationProperty(val.getField(), val.getValue());
        }

        for (int i = 0; i < fields.length; i++)
          if (fields[i] != null)
            throw new IllegalArgumentException("Not all required identification fields were passed to create the object. Missing " + fields[i].getFieldID());

        return data;
      } else {
        if (fields.length == 0)
          throw new IllegalArgumentException("This data " + c.getName() + " has no identifier field defined!");

        if (fields.length != 1)
          throw new IllegalArgumentException("This data " + c.getName() + " has multiple identifier data. Only single value was specified.");
        else
          data.setInitializationProperty(fields[0], primaryKey);
      }

      return data;
    }
    catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
    catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    }
  }

  /** all classes that are instance data (leaf classes) must provide their
   *  own implementation of these. */
  public abstract BiologicalAction[] getActions();

  /** default the inheriting object to active, thus becoming a registered part of the class list. */
  public void engage() throws BiologicalDuplicateException {
    // A dummy object is refused. Otherwise the identifier is reset and the object registered; when
    // an equal object already exists, that object is carried by the thrown
    // BiologicalDuplicateException.
    if (identifier == BiologicalContainer.DUMMY_IDENTIFIER)
      throw new UnsupportedOperationException("Cannot engage an object created with getDummyData() method.");

    identifier = null;
    BiologicalData data = register(this);
    if (data != this)
      throw new BiologicalDuplicateException(data);
  }

  /**
   * @todo discuss the repercussions of fully disengaging an active data object
   */
  public void disengage() {
    // Removes the first registered element equal to this one and notifies remove-listeners if one
    // was found.
    removeData(this);
  }

  /**
   * Reports true only when the equal element found in the registry is this very object, so an
   * equal but distinct copy reports false.
   */
  public boolean isEngaged() {
    List list = (List)INSTANCES.get(getClass());
    if (list == null)
      return false;
    int idx = list.indexOf(this);
    if (idx == -1)
      return false;
    Object o = list.get(idx);
    if (o == this)
      return true;

    return false;
  }

  public boolean areInteractionsPending(BiologicalPath path) {
    return path.areInteractionsPending(this);
  }

  /** returns whether any links from this object in definition are still pending
   */
  public boolean areInteractionsPending(BiologicalLinkDefinition def) {
    return areInteractionsPending(def, false);
  }

  public synchronized boolean areInteractionsPending(BiologicalLinkDefinition definition, boolean specific) {
    // Resolves the definition for this class. If this class is not on the parent side, the ends
    // are swapped so that target names the other side. Each inheritor class of that side is then
    // checked through the definition resolved for it.
    definition = definition.instance(this.getClass());
    Class parent = definition.getParentClass(), target = definition.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;

      parent = target;
      target = c;
    }

    List v = calculateInheritors(target, specific);
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      if (isInteractionPending(definition.instance(c)))
        return true;
    }
    return false;
  }

  /**
   * Gathers the links stored under every definition, skipping blank markers. A link stored under
   * two definitions appears twice.
   */
  public Iterator getInteractions() {
    ArrayList v = new ArrayList();

    for (Iterator iter = _interactions.values().iterator(); iter.hasNext(); ) {
      Object obj = iter.next();
      if (null != obj && !obj.equals(BiologicalContainer.BLANK_ENTRY))
        v.addAll((List) obj);
    }

    return v.iterator();
  }

  /**
   * Returns the given link only when the list stored under def contains an equal link; an unknown
   * or blank definition gives null.
   */
  BiologicalLink getInteraction(BiologicalLinkDefinition def, BiologicalLink link) {
    Object obj = _interactions.get(def);

    if (null != obj && BiologicalContainer.BLANK_ENTRY != obj) {
      List s = (List) obj;
      if (!s.contains(link))
        return null;

      return link;
    }

    return null;
  }

  public boolean isInteractionInitialized(BiologicalLinkDefinition def) {
    return isInteractionInitialized(def, false);
  }

  /**
   * No inheritor classes means false. Classes whose governing rule is RELATIONSHIP_OPEN are
   * dropped: the target-to-parent rule applies when c is not a subtype of the definition's target,
   * otherwise the parent-to-target rule. Every remaining class must be complete and not pending.
   * If every class is dropped as open, the loop is empty and the result is true.
   */
  public synchronized boolean isInteractionInitialized(BiologicalLinkDefinition def, boolean specific) {
    if (def == null)
      throw new IllegalArgumentException();

    def = def.instance(getClass());
    Class parent = def.getParentClass(), target = def.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    List v = calculateInheritors(target, specific);
    if (v.size() == 0)
      return false;

    ArrayList to_remove = new ArrayList();
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      if (!def.getTargetClass().isAssignableFrom(c)) {
        if (def.getTargetToParentRule() == BiologicalLinkDefinition.RELATIONSHIP_OPEN)
          to_remove.add(c);
      } else {
        if (def.getParentToTargetRule() == BiologicalLinkDefinition.RELATIONSHIP_OPEN)
          to_remove.add(c);
      }
    }

    v.removeAll(to_remove);
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      if (!isInteractionComplete(def.instance(c)) || isInteractionPending(def.instance(c)))
        return false;
    }

    return true;
  }

  public Iterator getInteractions(BiologicalLinkDefinition def) {
    return getInteractionsList(def).iterator();
  }

  public Iterator getInteractions(BiologicalLinkDefinition def, boolean specific) {
    return getInteractionsList(def, specific, null).iterator();
  }

  public Iterator getInteractions(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
    return getInteractionsList(def, false, restrictions).iterator();
  }

  public Iterator getInteractions(BiologicalLinkDefinition def, boolean specific, BiologicalLinkRestriction[] restrictions) {
    return getInteractionsList(def, specific, restrictions).iterator();
  }

  public Collection getInteractionsList(BiologicalLinkDefinition def) {
    return getInteractionsList(def, null);
  }

  public Collection getInteractionsList(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
    return getInteractionsList(def, false, restrictions);
  }

  public Collection getInteractionsList(BiologicalLinkDefinition def, boolean specific) {
    return getInteractionsList(def, specific, null);
  }

  /**
   * Throws IllegalBiologicalRequestException unless isInteractionInitialized holds. Links are then
   * collected from each inheritor class's entry, skipping missing and blank entries. When
   * restrictions are given, every restriction is applied to the list gathered so far, so links
   * from earlier classes pass the filters again. The result is a new list sorted with
   * BiologicalLink.DEFAULT_COMPARATOR.
   */
  public List getInteractionsList(BiologicalLinkDefinition def, boolean specific, BiologicalLinkRestriction[] restrictions) {
    if (def == null)
      throw new IllegalArgumentException();

    def = def.instance(getClass());
    Class parent = def.getParentClass(), target = def.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    if (!isInteractionInitialized(def, specific))
      throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, "Interactions between this " + getClass().toString() + " and " +
        target.getName() + " have not been created.", this);

    List v = calculateInheritors(target, specific), interacts = new ArrayList();
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();

      Object obj = _interactions.get(def.instance(c));
      if ((obj == null) || obj.equals(BiologicalContainer.BLANK_ENTRY))
        continue;

      Collection collection = new ArrayList((List) obj);
      if (restrictions != null && restrictions.length > 0) {
        interacts.addAll(collection);
        for (int i = 0; i < restrictions.length; i++)
          interacts = restrictions[i].getAcceptableLinks(interacts);
      } else
        interacts.addAll(collection);
    }
    Collections.sort(interacts, BiologicalLink.DEFAULT_COMPARATOR);
    return interacts;
  }

  public Iterator getInteractionData(BiologicalLinkDefinition def) {
    return getInteractionData(def, false, null);
  }

  public Iterator getInteractionData(BiologicalLinkDefinition def, boolean specific) {
    return getInteractionData(def, specific, null);
  }

  public Iterator getInteractionData(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
    return getInteractionData(def, false, restrictions);
  }

  public Iterator getInteractionData(BiologicalLinkDefinition def, boolean specific, BiologicalLinkRestriction[] restrictions) {
    return getInteractionDataList(def, specific, restrictions).iterator();
  }

  public Collection getInteractionDataList(BiologicalPath path) {
    return path.getInteractionsFromPath(this);
  }

  public Collection getInteractionDataList(BiologicalLinkDefinition def) {
    return getInteractionDataList(def, false, null);
  }

  public Collection getInteractionDataList(BiologicalLinkDefinition def, boolean specific) {
    return getInteractionDataList(def, specific, null);
  }

  public Collection getInteractionDataList(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
    return getInteractionDataList(def, false, restrictions);
  }

  /**
   * Maps each link, after the same checks and sorting as getInteractionsList, to the data at its
   * other end as seen from this object.
   */
  public Collection getInteractionDataList(BiologicalLinkDefinition def, boolean specific, BiologicalLinkRestriction[] restrictions) {
    List links = getInteractionsList(def, specific, restrictions);
    ArrayList data = new ArrayList(links.size());

    for (Iterator iter = links.iterator(); iter.hasNext(); ) {
      data.add(((BiologicalLink) iter.next()).getData(this));
    }

    return data;
  }

  protected void setInteractionPending(BiologicalLinkDefinition def) {
    setInteractionPending(def, false);
  }

  /**
   * After resolving the definition and swapping the ends when needed, every inheritor definition
   * that is not yet complete is marked pending. Completed ones are left alone, which avoids the
   * exception the private setter throws for them.
   */
  protected void setInteractionPending(BiologicalLinkDefinition definition, boolean specific) {
    if (definition == null)
      throw new IllegalArgumentException();

    definition = definition.instance(getClass());
    Class parent = definition.getParentClass(), target = definition.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    List v = calculateInheritors(target, specific);
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      BiologicalLinkDefinition def = definition.instance(c);
      if (isInteractionIncomplete(def))
        setInteractionPending(true, def);
      else if (!isInteractionComplete(def) && def.isEnforced(parent, c))
        setInteractionPending(true, def);
    }
  }

  /**
   * Considers every definition registered between the two classes and keeps links whose far end
   * equals data, without repeats. Each getInteractions call throws if that definition has not been
   * initialized for this object.
   */
  public BiologicalLink[] getInteractionsTo(BiologicalData data) {
    BiologicalLinkDefinition[] defs = BiologicalLinkDefinition.getDefinitions(getClass(), data.getClass());

    ArrayList answers = new ArrayList();
    for (int i = 0; i < defs.length; i++) {
      for (Iterator iter = getInteractions(defs[i]); iter.hasNext(); ) {
        BiologicalLink link = (BiologicalLink) iter.next();
        if (link.getData(this).equals(data) && !answers.contains(link))
            answers.add(link);
      }
    }

    return (BiologicalLink[]) answers.toArray(new BiologicalLink[answers.size()]);
  }

  public int getInteractionCount(BiologicalPath path) {
    return getInteractionDataList(path).size();
  }

  public int getInteractionCount(BiologicalLinkDefinition def) {
    return getInteractionCount(def, false);
  }

  public int getInteractionCount(BiologicalLinkDefinition def, boolean specific) {
    return getInteractionCount(def, specific, null);
  }

  public int getInteractionCount(BiologicalLinkDefinition def, BiologicalLinkRestriction[] restrictions) {
    return getInteractionCount(def, false, restrictions);
  }

  /**
   * Counts links across inheritor classes with the same initialization check as
   * getInteractionsList. An UNAVAILABLE_ENTRY adds one and ends the loop, so classes after it are
   * not counted. With classes [X, Y], where X holds 3 links and Y is unavailable, the count is 4;
   * with Y first it would be 1.
   */
  public int getInteractionCount(BiologicalLinkDefinition def, boolean specific, BiologicalLinkRestriction[] restrictions) {
    if (def == null)
      throw new IllegalArgumentException();

    def = def.instance(getClass());
    Class parent = def.getParentClass(), target = def.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    if (!isInteractionInitialized(def, specific))
      throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, "Interactions between this " + getClass().toString() + " and " +
        target.getName() + " have not been created.", this);

    List v = calculateInheritors(target, specific);
    int count = 0;
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      Object obj = _interactions.get(def.instance(c));
      if ((obj == null) || obj.equals(BiologicalContainer.BLANK_ENTRY))
        continue;

      if (obj.equals(BiologicalContainer.UNAVAILABLE_ENTRY)) {
        ++count;
        break;
      }
      if (restrictions != null && restrictions.length > 0) {
        for (int i = 0; i < restrictions.length; i++)
          obj = restrictions[i].getAcceptableLinks((Collection)obj);
        count += ((Collection)obj).size();
        continue;
      }
      count += ((List) obj).size();
    }
    return count;
  }

  /** used to add links to collections - the links across this object are stored in their representative hash tables
   *
   * @param def BiologicalLinkDefinition
   * @param link BiologicalLink
   */
  protected final synchronized void addInteraction(BiologicalLinkDefinition def, BiologicalLink link) {
    List s = (List) _interactions.get(def);

    if (null == s) {
      s = new LinkFastList();
      _interactions.put(def, s);
    }

    s.add(link);
  }

  /**
   * The definition is re-resolved for the class of the link's target and the link is removed from
   * both ends' lists. The complete and pending flags for that definition are cleared on both
   * objects, so a later link() call works on it again.
   */
  public final void removeInteraction(BiologicalLinkDefinition definition, BiologicalLink link) {
    BiologicalData target = link.getData(this);
    definition = definition.instance(link.getTarget().getClass());

    //remove the link from me
    List s = (List) _interactions.get(definition);
    if (s != null)
      s.remove(link);

    //remove the link from the other one.
    s = (List) target._interactions.get(definition);
    if (s != null)
      s.remove(link);

    setInteractionComplete(false, definition);
    setInteractionPending(false, definition);
    target.setInteractionComplete(false, definition);
    target.setInteractionPending(false, definition);
  }

  public final void removeInteractions(BiologicalLinkDefinition def) {
    removeInteractions(def, false);
  }

  /**
   * Each list is copied before iteration because removeInteraction removes links from the stored
   * list.
   */
  public final void removeInteractions(BiologicalLinkDefinition definition, boolean specific) {
    if (definition == null)
      throw new IllegalArgumentException();

    definition = BiologicalLinkDefinition.instance(getClass(), definition);
    Class parent = definition.getParentClass(), target = definition.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    List v = calculateInheritors(target, specific);
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      List interactions = (List) _interactions.get(definition.instance(c));
      if (interactions == null) continue;
      List interaction_list = new ArrayList(interactions);

      for (Iterator iter2 = interaction_list.iterator(); iter2.hasNext(); ) {
        BiologicalLink link = (BiologicalLink) iter2.next();
        removeInteraction(definition, link);
      }
    }
  }

  /**
   * Registers the listener with the container-level property listeners and here with a
   * BiologicalData.class filter, so it hears about every data object.
   */
  public static void addBiologicalDataListener(BiologicalDataListener listener) {
    addBiologicalPropertyListener(listener);
    CHANGE_LISTENERS.put(listener, BiologicalData.class);
  }

  public static void addBiologicalDataListener(BiologicalDataListener listener, Class data_class) {
    if (!BiologicalData.class.isAssignableFrom(data_class))
      throw new IllegalArgumentException("Specified data class is not inherited from BiologicalData");
    addBiologicalPropertyListener(listener, data_class);
    CHANGE_LISTENERS.put(listener, data_class);
  }

  public static void removeBiologicalDataChangeListener(BiologicalDataListener listener) {
    BiologicalContainer.removeBiologicalDataChangeListener(listener);
    CHANGE_LISTENERS.remove(listener);
  }

  /**
   * Delivers to each listener whose class filter is a supertype of the data's class. A listener
   * registered for Gene hears about Gene objects and objects of its subclasses. The key snapshot
   * lets listeners change the map while being notified.
   */
  private static void notifyDataAdded(BiologicalData data) {
    BiologicalDataListener[] listeners = (BiologicalDataListener[]) CHANGE_LISTENERS.keySet().toArray(new BiologicalDataListener[CHANGE_LISTENERS.size()]);
    for (int i = 0; i < listeners.length; i++) {
      if (((Class)CHANGE_LISTENERS.get(listeners[i])).isAssignableFrom(data.getClass())) {
        listeners[i].dataAdded(data);
      }
    }
  }

  private static void notifyDataRemoved(BiologicalData data) {
    BiologicalDataListener[] listeners = (BiologicalDataListener[]) CHANGE_LISTENERS.keySet().toArray(new BiologicalDataListener[CHANGE_LISTENERS.size()]);
    for (int i = 0; i < listeners.length; i++) {
      if (((Class)CHANGE_LISTENERS.get(listeners[i])).isAssignableFrom(data.getClass())) {
        listeners[i].dataRemoved(data);
      }
    }
  }

  private void notifyAllInteractionCreated() {
    BiologicalDataListener[] listeners = (BiologicalDataListener[]) CHANGE_LISTENERS.keySet().toArray(new BiologicalDataListener[CHANGE_LISTENERS.size()]);
    for (int i = 0; i < listeners.length; i++) {
      if (((Class)CHANGE_LISTENERS.get(listeners[i])).isAssignableFrom(this.getClass())) {
        listeners[i].dataInteractionCreated(this);
      }
    }
  }

  private void notifyAllInteractionRemoved() {
    BiologicalDataListener[] listeners = (BiologicalDataListener[]) CHANGE_LISTENERS.keySet().toArray(new BiologicalDataListener[CHANGE_LISTENERS.size()]);
    for (int i = 0; i < listeners.length; i++) {
      if (((Class)CHANGE_LISTENERS.get(listeners[i])).isAssignableFrom(this.getClass())) {
        listeners[i].dataInteractionRemoved(this);
      }
    }
  }

  /** this method will return all leaf link definitions from this object to other objects, sorted
   */
  public final BiologicalLinkDefinition[] getLinkableDefinitions() {
    // Leaf-to-leaf definitions of this class's node, sorted with
    // BiologicalLinkDefinition.COMPARATOR.
    BiologicalLinkDefinition[] defs = ClassNode.instance(getClass()).getAllLeafLinkDefinitions();
    Arrays.sort(defs, BiologicalLinkDefinition.COMPARATOR);

    return defs;
  }

  public final void link(BiologicalLinkDefinition def) {
    link(def, false);
  }

  public void link(BiologicalLinkDefinition def, boolean specific) {
    if (def == null)
      throw new IllegalArgumentException();

    def = BiologicalLinkDefinition.instance(getClass(), def);
    Class parent = def.getParentClass(), target = def.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    // Lists the classes on the other side. A class is dropped when it has no resolved definition,
    // when its governing rule is RELATIONSHIP_OPEN, or when its interaction is already complete.
    // all_created stays true only if every class was dropped for one of these reasons. In that
    // case listeners are told and nothing is created.
    List v = calculateInheritors(target, specific);
    ArrayList to_remove = new ArrayList();
    boolean all_created = true;

    /*this loop iterates through all classes connected to this, and marks
      those that are excluded by the parent and target rules of the definition
      or whose interactions are already complete.*/
    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      BiologicalLinkDefinition d = def.instance(c);

      if (d == null) {
        System.err.println("  null");
        to_remove.add(c);
        continue;
      }
      if (d.getParentClass().isAssignableFrom(c)) {
        if (d.getTargetToParentRule() == BiologicalLinkDefinition.RELATIONSHIP_OPEN) {
          to_remove.add(c);
          continue;
        }
      } else if (d.getTargetClass().isAssignableFrom(c) && d.getParentToTargetRule() == BiologicalLinkDefinition.RELATIONSHIP_OPEN) {
        to_remove.add(c);
        continue;
      }

      if (isInteractionIncomplete(d))
        all_created = false;
      else if (isInteractionComplete(d))
        to_remove.add(c);
      else
        all_created = false;
    }

    if (all_created) {
      notifyAllInteractionCreated();
      return;
    }
    v.removeAll(to_remove);

    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();

      BiologicalLinkDefinition d = def.instance(c);

      boolean success = false;
      // For a link class implementing Glue, the nervous system registered for that link class is
      // tried first. Any non-exceptional result marks the definition complete and moves on to the
      // next class. UnsupportedNervousSystemOperationException, a null system, or an
      // IllegalStateException from the lookup fall through to the general path below.
      if (Arrays.asList(d.getLinkClass().getInterfaces()).contains(Glue.class)) {
        try {
          BiologicalNervousSystem ns = BiologicalBrain.getNervousSystem(d.getLinkClass());
          if (ns != null) {
            logger.fine("TRYING GNS::" + ns.getClass().getName());
            try {
              success = ns.createConnection(this,d);
              if (!success && _interactions.get(d) == null)
                _interactions.put(d, BiologicalContainer.BLANK_ENTRY);
              markLinkAsComplete(d);
              continue;
            } catch (UnsupportedNervousSystemOperationException ex2) {
            } catch (Exception ex2) {
              throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex2);
            }
          }
        } catch (IllegalStateException ex) {
          ex.printStackTrace();

        }
      }

      // The general path asks this object's nervous system and, if that one does not support the
      // operation, the nervous system of the target side. The same system twice is a failure. A
      // could-not-be-created error links this object to UNAVAILABLE_DATA, marks the definition
      // complete and returns, leaving later classes unprocessed. A temporarily-unavailable error
      // returns without marking, so a later call tries again.
      BiologicalNervousSystem ns = BiologicalBrain.getNervousSystem(this);
      logger.fine("TRYING NS::" + ns.getClass().getName());
      try {
        success = ns.createConnection(this,d);
      } catch (UnsupportedNervousSystemOperationException ex) {
        try {
          BiologicalNervousSystem ns2 = BiologicalBrain.getNervousSystem(target);
          logger.fine("TRYING NS2::" + ns2.getClass().getName());
          if (ns2 == ns)
            throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex);
          success = ns2.createConnection(this,d);
        } catch (IllegalBiologicalRequestException ex2) {
          if (ex2.getType() == IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED) {
            ex2.printStackTrace();
            BiologicalLink.instance(d, this, UNAVAILABLE_DATA);
            markLinkAsComplete(d);
            return;
          } else if (ex2.getType() == IllegalBiologicalRequestException.ERROR_INTERACTION_TEMPORARILY_UNAVAILABLE) {
            return;
          }
          throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex2);
        } catch (Exception ex2) {
          throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex2);
        }
      } catch (IllegalBiologicalRequestException ex) {
        if (ex.getType() == IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED) {
          ex.printStackTrace();
          BiologicalLink.instance(d, this, UNAVAILABLE_DATA);
          markLinkAsComplete(d);
          return;
        } else if (ex.getType() == IllegalBiologicalRequestException.ERROR_INTERACTION_TEMPORARILY_UNAVAILABLE) {
          return;
        }
        throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex);
      } catch (Exception ex) {
        throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_COULD_NOT_BE_CREATED, "Connection could not be created between " + this + " and " + d, ex);
      }

      // A connection that yields nothing still gets a BLANK_ENTRY, so queries see a completed
      // empty result rather than a missing entry.
      if (!success && _interactions.get(d) == null) {
        _interactions.put(d, BiologicalContainer.BLANK_ENTRY);
      }

      markLinkAsComplete(d);
    }

  }

  /**
   * Works in rounds: the frontier starts as this object, and for each definition in the path every
   * frontier object is linked and its linked data forms the next frontier. For a path [A-to-B,
   * B-to-C], this links to b1 and b2, then each of those links onward. Frontier duplicates are
   * kept, and listeners are told once at the end for this object.
   */
  public void link(BiologicalPath path) {
    if (path == null)
      throw new IllegalArgumentException();

    BiologicalLinkDefinition[] defs = path.getPath();
    Collection collection = new ArrayList();
    collection.add(this);

    for (int i = 0; i < defs.length; i++) {
      ArrayList v = new ArrayList();
      for (Iterator iter = collection.iterator(); iter.hasNext(); ) {
          BiologicalData data = (BiologicalData) iter.next();
          data.link(defs[i]);
          v.addAll(data.getInteractionDataList(defs[i]));
        }
      collection = v;
    }

    notifyAllInteractionCreated();
  }

  /**
   * Replaces whatever is stored for the definition with the blank marker and marks it complete, so
   * queries return an empty result without calling link().
   */
  public void setBlankInteraction(BiologicalLinkDefinition definition) {
    definition = BiologicalLinkDefinition.instance(getClass(), definition);
    _interactions.put(definition, BiologicalContainer.BLANK_ENTRY);
    setInteractionComplete(definition);
  }

  public final void markLinkAsComplete(BiologicalLinkDefinition definition) {
    // Dummy objects never record completion.
    if (identifier != null && identifier == BiologicalContainer.DUMMY_IDENTIFIER)
      return;

    if (definition == null)
      throw new IllegalArgumentException("The specified data class is not valid.");

    definition = BiologicalLinkDefinition.instance(getClass(), definition);
    Class parent = definition.getParentClass(), target = definition.getTargetClass();
    if (!parent.isAssignableFrom(this.getClass())) {
      Class c = parent;
      parent = target;
      target = c;
    }

    // Marks the definition resolved for each inheritor class of the other side, then the
    // definition itself, then notifies listeners. When there are no inheritor classes it returns
    // before notifying.
    List v = calculateInheritors(target, false);
    if (v.size() == 0)
      return;

    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
      Class c = (Class) iter.next();
      setInteractionComplete(definition.instance(c));
    }
    setInteractionComplete(definition);
    notifyAllInteractionCreated();
  }

  /**
   * Holds the map's lock while each link is destroyed from a copy of its list, so changes to the
   * stored list during destroy do not disturb the iteration. The object is then removed from the
   * registry before the container-level destroy runs.
   */
  public boolean destroy() {
    synchronized (_interactions) {
      for (Iterator iter = _interactions.keySet().iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        Object o = _interactions.get(key);

        if (null == o || o.equals(BLANK_ENTRY))
          continue;

        List inter = (List) o;
        List list = new ArrayList(inter);
        Iterator iter2 = list.iterator();
        while (iter2.hasNext()) {
          BiologicalLink link = (BiologicalLink) iter2.next();
          link.destroy();
        }
      }

      disengage();
    }

    return super.destroy();
  }

  /**
   * Wraps the container element with an engaged attribute; instance(Element) engages the restored
   * object when it reads "true".
   */
  public Element exportXML(Document d, boolean verbose) {
    Element e = d.createElement(XML_HEADER);
    e.setAttribute("engaged", String.valueOf(isEngaged()));
    e.appendChild(super.exportXML(d, verbose));

    return e;
  }

  // records the container in the serialization cache and returns whether it had been recorded before
  private static boolean wasSerialized(BiologicalContainer c) {
    Set set = (Set) XML_CACHE.get(c.getClass());
    if (set == null) {
      set = new HashSet();
      XML_CACHE.put(c.getClass(), set);
    }

    // Identifiers are kept per class, so the same identifier under two classes counts twice. The
    // first call for identifier X returns false and records X; the next returns true.
    boolean result = set.contains(c.getIdentifier());
    if (!result)
      set.add(c.getIdentifier());
    return result;
  }

  /**
   * An object seen before in this output cycle is written as a non-verbose element. Otherwise it
   * is written verbose, with an interactionFlag for each included definition already initialized
   * here. Links are then written only toward classes covered by include_links whose export is not
   * already in progress. Linked data is written through the single-level exportXML, so links go
   * one level deep. With include_links null only the verbose element is produced.
   */
  public Element exportXML(Document d, BiologicalLinkDefinition[] include_links) {
    __XML_CLASS_TREE.add(getClass());
    if (wasSerialized(this)) {
      Element e = exportXML(d, false);
      __XML_CLASS_TREE.remove(getClass());
      return e;
    } else {
      Element e = exportXML(d, true);
      if (include_links != null) {
        for (int z=0; z<include_links.length; z++) {
          if (isInteractionInitialized(include_links[z])) {  //means this flag was marked.
            //here, create an interactionFlag stub
            Element iFlag = d.createElement("interactionFlag");
            iFlag.setAttribute("complete","true");
            iFlag.appendChild(include_links[z].instance(getClass()).exportXML(d));
            e.appendChild(iFlag);
          }
        }
        for (Iterator iter = getInteractions(); iter.hasNext(); ) {
          BiologicalLink link = (BiologicalLink) iter.next();
          BiologicalData data = link.getData(this);

          // Skips data whose class is being exported further up the call stack, which stops cycles
          // between classes that link to each other.
          if (__XML_CLASS_TREE.contains(data.getClass()))
            continue;

          boolean link_allowed = false;
          for (int i=0; i<include_links.length; i++) {
            // A link is written only if its far-end class is a supertype of a class that one of
            // the included definitions links to from this class.
            if (data.getClass().isAssignableFrom(include_links[i].getLinkedClass(getClass()))) {
              link_allowed = true;
              break;
            }
          }
          if (!link_allowed)
            continue;

          if (!__HIERARCHY.contains(data.getClass())) {
            __HIERARCHY.add(data.getClass());

            Object link_obj = XML_CACHE.get(link.getClass());
            if (link_obj == null) {
              Set s = new HashSet();
              XML_CACHE.put(link.getClass(), s);
              link_obj = s;
            }

            // A link already written in this cycle is skipped, and its class is released from
            // __HIERARCHY before moving on.
            if (((Set)link_obj).contains(link)) {
              __HIERARCHY.remove(data.getClass());
              continue;
            } else
              ((Set)link_obj).add(link);

            Element lNode = link.exportXML(d, wasSerialized(link));
            e.appendChild(lNode);
            Element qualNode = null;
            // The data is tagged by its role in the link; it must be one of the two ends, or
            // RuntimeException is thrown.
            if (link.getTarget() == data)
              qualNode = d.createElement("target");
            else if (link.getInitiator() == data)
              qualNode = d.createElement("initiator");
            else
              throw new RuntimeException();

            qualNode.appendChild(data.exportXML(d, !wasSerialized(data)));
            lNode.appendChild(qualNode);
            __HIERARCHY.remove(data.getClass());
          }
        }
      }
      __XML_CLASS_TREE.remove(getClass());
      return e;
    }
  }

  /**
   * Calls the public single-Object constructor reflectively. A BiologicalDuplicateException
   * arrives wrapped as the cause of the reflective exception, and its own cause is returned as the
   * object already registered. Any other failure becomes RuntimeException.
   */
  public final static BiologicalData instance(Class c, Object primary_value) {
    BiologicalData data = null;

    try {
      data = (BiologicalData) c.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {primary_value});
      return data;
    } catch (Exception ex) {
      if (ex.getCause() instanceof BiologicalDuplicateException)
        return (BiologicalData) ((BiologicalDuplicateException)ex.getCause()).getCause();

      throw new RuntimeException("Could not instantiate new instance of " + c.getName() + " (" + primary_value.toString() + ")" , ex);
    }
  }

  /**
   * Reads the class from the nested container element, builds the object with the no-argument
   * constructor and fills it from that element. It then restores interaction flags and rebuilds
   * every kdom:BiologicalLink found at any depth. Links are rebuilt before engage(), so when an
   * equal object is already registered, that object is returned and the restored one is dropped
   * after its links were created.
   */
  public static BiologicalData instance(Element e) throws IOException {
    if (!e.getNodeName().equals(BiologicalData.XML_HEADER))
      throw new IllegalArgumentException();

    String className = BiologicalConstants.findElement(e, "kdom:BiologicalContainer").getAttribute("class");
    Class dataClass = null;
    try {
      dataClass = Class.forName(className, false, BiologicalBrain.CLASS_LOADER);
    } catch (ClassNotFoundException ex) {
      throw new IOException(ex.getMessage());
    }

    BiologicalData data = null;
    try {
      data = (BiologicalData) dataClass.newInstance();
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }

    BiologicalContainer.instance(BiologicalConstants.findElement(e, "kdom:BiologicalContainer"), data);
    boolean engaged = Boolean.valueOf(e.getAttribute("engaged")).booleanValue();

    NodeList interactions = BiologicalConstants.getDirectElementsByTagName(e, "interactionFlag");
    for (int i=0; i<interactions.getLength(); i++) {
      Element el = (Element) interactions.item(i);
      // Boolean.valueOf accepts "true" in any case; anything else, including a missing attribute,
      // clears the flag.
      boolean complete = Boolean.valueOf(el.getAttribute("complete")).booleanValue();
      BiologicalLinkDefinition def = BiologicalLinkDefinition.instance(BiologicalConstants.findElement(el, "kdom:BiologicalLinkDefinition"));
      data.setInteractionComplete(complete, def);
    }

    NodeList linked = e.getElementsByTagName("kdom:BiologicalLink");
    for (int i = 0; i < linked.getLength(); i++) {
      Element el = (Element) linked.item(i);
      BiologicalLink.instance(el, data);
    }

    if (engaged) {
      try {
        data.engage();
      } catch (BiologicalDuplicateException ex) {
        return (BiologicalData) ex.getCause();
      }
    }
    return data;
  }

  public static void startXMLOutputCycle() {

  }
  /**
   * Call at the end of each export. Otherwise wasSerialized keeps answering true, and objects in a
   * later export are written as non-verbose stubs.
   */
  public static void endXMLOutputCycle() {
    __flushSerializationCache();
  }

  private final static void __addToSerializationCache(BiologicalData data) {
    Object obj = XML_CACHE.get(data.getClass());
    if (obj == null) {
      Map h = new HashMap();
      XML_CACHE.put(data.getClass(), h);
      obj = h;
    }

    ((Map)obj).put(data.getIdentifier(), data);
  }
  private final static BiologicalData __searchCacheForBiologicalData(Class data_class, String identifier) {
    Object obj = XML_CACHE.get(data_class);
    if (obj == null)
      return null;
    return (BiologicalData) ((Map)obj).get(identifier);
  }

  private static void __flushSerializationCache() {
    //clear the cache cleanly as to enable the whole lot to be garbage collected.
    for (Iterator iter = XML_CACHE.values().iterator(); iter.hasNext();)
      ((Set) iter.next()).clear();
    XML_CACHE.clear();
  }

  public ImageIcon getLogo(int logo_type) {
    // Type 1 gives the 16-pixel blank icon and type 2 the 32-pixel one; any other value throws
    // IllegalArgumentException.
    switch (logo_type) {
      case 1 : {
        return BiologicalConstants.BLANK_ICON_16;
      }
      case 2 : {
        return BiologicalConstants.BLANK_ICON_32;
      }
      default:
        throw new IllegalArgumentException("The logo type requested was unrecognized.");
    }
  }

  /**
   * Tries each definition between the two classes and returns at the first whose linked data
   * contains data. Each lookup throws if that definition has not been initialized for this object.
   */
  public boolean hasInteractionWith(BiologicalData data) {
    BiologicalLinkDefinition[] defs = BiologicalLinkDefinition.getDefinitions(this.getClass(), data.getClass());
    for (int i = 0; i < defs.length; i++) {
      boolean b = getInteractionDataList(defs[i]).contains(data);
      if (b)
        return b;
    }

    return false;
  }

  public BiologicalField[] getFieldDefinitions() {
    return BiologicalField.getFieldDefinitions(getClass());
  }

  /**
   * Compatibility means at least one link definition is registered from the first class to the
   * second.
   */
  public boolean isCompatibleWith(Class data_class) {
    return BiologicalLinkDefinition.getDefinitions(this.getClass(), data_class).length > 0;
  }

  public static boolean isCompatible(Class src_data, Class dest_data) {
    return BiologicalLinkDefinition.getDefinitions(src_data, dest_data).length > 0;
  }

  public boolean isCompatible(Class destClass) {
    return isCompatible(this.getClass(), destClass);
  }

  /**
   * When specific is false the result is the class itself plus every descendant passing isLeaf.
   * When specific is true, a class failing isLeaf gives only getDirectNonBranchChildren, without
   * itself, and one passing isLeaf gives just itself. For a class Sequence failing isLeaf, with
   * leaves DNA and RNA, false yields [Sequence, DNA, RNA] and true yields [DNA, RNA].
   */
  private static List calculateInheritors(Class dataClass, boolean specific) {
    ArrayList list = new ArrayList();
    if (!specific) {
      list.add(dataClass);
      list.addAll(ClassNode.instance(dataClass).getNonBranchChildren());
    } else if (!isLeaf(dataClass))
      list.addAll(ClassNode.instance(dataClass).getDirectNonBranchChildren());
    else //a leaf class is its own single item collection
      list.add(dataClass);
    return list;
  }

  private List calculateInheritors(boolean specific) {
    return calculateInheritors(getClass(), specific);
  }

  public final static boolean registerClass(Class data_class) {
    // Glue classes are loaded without initialization and, once admitted, registered as glue. Other
    // data classes first give waiting glue definitions another chance to resolve. They are then
    // loaded with initialization so their static link and field values exist before init() scans
    // them. A class no checker admits returns false. BiologicalData itself and non-data classes
    // throw IllegalArgumentException.
    if (Arrays.asList(data_class.getInterfaces()).contains(Glue.class)) {
      System.err.println("FOUND A GLUE CLASS!!! - " + data_class.getName());
      try {
        data_class = Class.forName(data_class.getName(), false, BiologicalBrain.CLASS_LOADER);
      } catch (ClassNotFoundException ex) {
        throw new IllegalArgumentException("Data class '" + data_class.getName() + "' not valid (" + ex.getMessage() + ")");
      }
      if (checkDataAvailability(data_class)) {
        addGlueClass(data_class);
        return true;
      }
    } else if (BiologicalData.class.isAssignableFrom(data_class) && data_class != BiologicalData.class) {
      Iterator iter = UNKNOWN_GLUE_LINKS.iterator();
      while (iter.hasNext()) {
        GlueLinkDefinition def = (GlueLinkDefinition) iter.next();
        if (def.attemptInitialization())
          registerGlueDefinition(def);
      }

      try {
        data_class = Class.forName(data_class.getName(), true, BiologicalBrain.CLASS_LOADER);
      } catch (ClassNotFoundException ex) {
        throw new IllegalArgumentException("Data class '" + data_class.getName() + "' not valid (" + ex.getMessage() + ")");
      }
      if (checkDataAvailability(data_class)) {
        addClass(data_class);
        return true;
      }
    } else throw new IllegalArgumentException("Can only register BiologicalData");

    return false;
  }

  public static void addPropertyChangeListener(PropertyChangeListener l) {
    PROPERTY_CHANGE_LISTENERS.add(PropertyChangeListener.class, l);
  }
  public static void removePropertyChangeListener(PropertyChangeListener l) {
    PROPERTY_CHANGE_LISTENERS.remove(PropertyChangeListener.class, l);
  }
  private static void notifyPropertyChange(Object source, String id, Object old_value, Object new_value) {
    Object[] listeners = PROPERTY_CHANGE_LISTENERS.getListenerList();
    if (listeners.length == 0)
      return;

    PropertyChangeEvent event = new PropertyChangeEvent(source, id, old_value, new_value);
    // The listener array alternates type and listener, so stepping down by two from the last index
    // visits only listeners, newest first. With two listeners the array has length 4 and indices 3
    // then 1 are called.
    for (int i=listeners.length-1;i>=0; i-=2)
      ((PropertyChangeListener)listeners[i]).propertyChange(event);
  }
  /**
   * Every descendant of the root, including classes failing isLeaf, sorted by name.
   */
  public final static Class[] getRegisteredClasses() {
    Collection collection = BASECLASS.getAllChildren();
    Class[] array = (Class[]) collection.toArray(new Class[collection.size()]);
    Arrays.sort(array, BiologicalData.CLASS_COMPARATOR);
    return array;
  }
  public final static void addDataAvailabilityChecker(DataAvailabilityChecker checker) {
    // A checker equal to one already held is not added again.
    if (DATA_AVAILABILITY_CHECKERS.contains(checker))
      return;
    DATA_AVAILABILITY_CHECKERS.add(checker);
  }
  public final static void removeDataAvailabilityChecker(DataAvailabilityChecker checker) {
    DATA_AVAILABILITY_CHECKERS.remove(checker);
  }
  /**
   * A class that is not a BiologicalContainer throws IllegalArgumentException. With no checkers
   * every class is admitted; otherwise the first checker returning true admits it, and all
   * returning false rejects it.
   */
  public final static boolean checkDataAvailability(Class dataClass) {
    if (!BiologicalContainer.class.isAssignableFrom(dataClass))
      throw new IllegalArgumentException("Argument must be a subclass of BiologicalData.");
    if (DATA_AVAILABILITY_CHECKERS.size() == 0)
      return true;
    synchronized (DATA_AVAILABILITY_CHECKERS) {
      for (Iterator iter = DATA_AVAILABILITY_CHECKERS.iterator(); iter.hasNext(); ) {
        DataAvailabilityChecker checker = (DataAvailabilityChecker)iter.next();
        boolean result = checker.checkDataAvailability(dataClass);
        if (result)
          return true;
      }
      return false;
    }
  }

  public static final int MODE_GRAPH_ONE = 0x0002;
  /**
   * The root node is created during static initialization. The private constructor registers
   * BiologicalData.class and skips init(), so the root has no parent and no inherited links.
   */
  private final static ClassNode BASECLASS = new ClassNode(BiologicalData.class);

  /** usable modes are MODE_GRAPH_ONE
   *
   * @param mode int
   */
  public static void output(OutputStream stream, int mode) throws IOException {
    switch (mode) {
      case MODE_GRAPH_ONE:
        System.err.println("Outputting...");
        BASECLASS.output(stream, mode);
        return;
      default:
        throw new IllegalArgumentException("The specified mode was not recognized: " + mode);
    }
  }

  public final static ClassNode getRootClassNode() {
    // Also forces BiologicalData's static initialization, which is why importXML calls it first.
    return BASECLASS;
  }

  /**
   * Whether a node already existed is noted before instance(c) may create one, so
   * PROPERTY_DATA_CLASS fires only for classes new to the tree, with null as old value and the
   * class as new value. Any failure is printed and rethrown as RuntimeException.
   */
  private static void addClass(final Class c) {
    try {
      boolean exists = false;
      if (ClassNode.INSTANCES.containsKey(c))
        exists = true;
      ClassNode.instance(c);
      if (!exists)
        notifyPropertyChange(BiologicalData.class, PROPERTY_DATA_CLASS, null, c);
    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Glue definitions that could not initialize yet; registerClass retries them whenever a data
   * class is registered.
   */
  private static ArrayList UNKNOWN_GLUE_LINKS = new ArrayList();
  /**
   * Registers the glue class's static fields, then takes its definitions from a dummy instance.
   * Each definition gets a unique name such as "LINK_GLUE|p.MyGlue|0". The glue class becomes the
   * declaring and link class when none was declared or when the declared one is the glue class or
   * a subclass of it. Each definition is then registered as canonical and either finished now or
   * parked.
   */
  private static void addGlueClass(final Class c) {
    System.err.println("REGISTERING GLUE : " + c.getName());
    ClassNode.registerLinkFields(c);
    Glue glue = (Glue) BiologicalLink.getDummyData(c);
    GlueLinkDefinition[] defs = glue.getGlueLinkDefinitions();

    for (int i=0; i<defs.length; i++) {
      defs[i].setFieldName("LINK_GLUE|" + c.getName() + "|" + i);
      if (defs[i].getDeclaringClass() != null) {
        Class dc = defs[i].getDeclaringClass();
        if (c.isAssignableFrom(dc)) {
          defs[i].setDeclaringClass(c);
          defs[i].setLinkClass(c);
        }
      } else {
        defs[i].setDeclaringClass(c);
        defs[i].setLinkClass(c);
      }

      BiologicalLinkDefinition.registerCanonicalLinkDeclaration(defs[i]);
      if (defs[i].attemptInitialization())
        registerGlueDefinition(defs[i]);
      else
        UNKNOWN_GLUE_LINKS.add(defs[i]);
      }
  }

  /**
   * Applies init()'s propagation to an initialized glue definition. It records the definition at
   * its parent and target, then copies it into the target's descendants and the parent's
   * descendants. Each copy is registered globally where init() would register it. An uninitialized
   * definition throws IllegalArgumentException.
   */
  static void registerGlueDefinition(GlueLinkDefinition def) {
    logger.fine("FINAL REGISTRATION : " + def.toString());
    if (!def.isInitialized()) throw new IllegalArgumentException();
    Class pClass = def.getParentClass(), tClass = def.getTargetClass();

    ClassNode pNode = ClassNode.instance(pClass);
    pNode.SRC_LINKS.put(def,def);
    BiologicalLinkDefinition.registerLinkDefinition(pClass, tClass, def);

    ClassNode tNode = ClassNode.instance(tClass);
    tNode.DEST_LINKS.put(def,def);

    for (Iterator iter = tNode.getAllChildNodes().iterator(); iter.hasNext(); ) {
      ClassNode n = (ClassNode) iter.next();
      if (n.DEST_LINKS.containsKey(def.getFieldID()))
        break;
      BiologicalLinkDefinition constructed = def.newInstance(pClass, n.getNodeClass());
      n.DEST_LINKS.put(constructed, constructed);
      pNode.SRC_LINKS.put(constructed, constructed);
      BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
    }

    for (Iterator iter = pNode.getAllChildNodes().iterator(); iter.hasNext(); ) {
      ClassNode n = (ClassNode) iter.next();
      if (!n.SRC_LINKS.containsKey(def.getFieldID())) {
        BiologicalLinkDefinition constructed = def.newInstance(n.getNodeClass(), tClass);
        n.SRC_LINKS.put(constructed, constructed);
        BiologicalLinkDefinition.registerLinkDefinition(constructed.getParentClass(), constructed.getTargetClass(), constructed);
      }
      for (Iterator iter2 = tNode.getAllChildNodes().iterator(); iter2.hasNext(); ) {
        ClassNode n2 = (ClassNode) iter2.next();
        if (n2.DEST_LINKS.containsKey(def.getFieldID()))
          break;
        BiologicalLinkDefinition constructed = def.newInstance(n.getNodeClass(), n2.getNodeClass());
        n2.DEST_LINKS.put(constructed, constructed);
      }
    }
  }

  /**
   * Stores value at hash[key1][key2][key3], creating the intermediate maps when absent; the
   * four-argument form does the same with two levels.
   */
  private static void __addElementToNestedHashtable(Map hash, Object key1, Object key2, Object key3, Object value) {
    Map childhash = (Map)hash.get(key1);
    if (childhash == null) {
      childhash = new HashMap();
      hash.put(key1, childhash);
    }

    Map childhash2 = (Map)childhash.get(key2);
    if (childhash2 == null) {
      childhash2 = new HashMap();
      childhash.put(key2, childhash2);
    }

    childhash2.put(key3, value);
  }

  private static void __addElementToNestedHashtable(Map hash, Object key1, Object key2, Object value) {
    Map childhash = (Map)hash.get(key1);
    if (childhash == null) {
      childhash = new HashMap();
      hash.put(key1, childhash);
    }

    childhash.put(key2, value);
  }

  /**
   * Creates an object through the no-argument constructor without registering it and marks it with
   * DUMMY_IDENTIFIER. engage() then refuses it and markLinkAsComplete ignores it; it serves to
   * call instance methods that describe the class.
   */
  public static BiologicalData getDummyData(Class data_class) {
    try {
      BiologicalData data = (BiologicalData) data_class.newInstance();
      data.identifier = BiologicalContainer.DUMMY_IDENTIFIER;
      return data;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException("Can't create " + data_class.getName(), ex);
    } catch (InstantiationException ex) {
      throw new RuntimeException("Can't create " + data_class.getName(), ex);
    }
  }

  /**
   * Maps a class to its name-to-resource map; putResource creates the inner map on first use.
   */
  private final static Map RESOURCES = new HashMap(0, 1.0f);

  public BiologicalConcept[] getConcepts() {
    // The default is a single default concept; init() and importXML attach each concept to the
    // class's datasource.
    return new BiologicalConcept[] { BiologicalConcept.DEFAULT_CONCEPT };
  }

  /** stores a named resource for the given data class, available to its subclasses as well
   *
   * @param c Class
   * @param name String
   * @param resource Object
   */
  public static void putResource(final Class c, String name, Object resource) {
    Map map = (Map) RESOURCES.get(c);
    if (map == null) {
      map = new HashMap(0, 1.0f);
      RESOURCES.put(c, map);
    }
    map.put(name,resource);
  }

  public static Object getResource(Class c, String name) {
    // Walks up from the given class and returns the first non-null resource found, so a resource
    // put for Sequence is found when asking from DNA unless DNA has its own. The walk stops before
    // BiologicalData, so resources put for BiologicalData.class itself are never returned.
    while (c != BiologicalData.class) {
      Map map = (Map) RESOURCES.get(c);
      if (map == null) {
        c = c.getSuperclass();
        continue;
      }

      Object obj = map.get(name);
      if (obj != null)
        return obj;

      c = c.getSuperclass();
    }
    return null;
  }

  public void putResource(String name, Object resource) {
    putResource(this.getClass(), name, resource);
  }

  public Object getResource(String name) {
    return getResource(this.getClass(), name);
  }

  public final static String identity(Class c) {
    return getDummyData(c).identity();
  }

  /**
   * Returns the names of the export formats registered for this class.
   *
   * If <code>null</code> is returned, no export formats were available.
   */
  public String[] getExportFormatNames() {
    // Looks up formats registered for exactly this class; superclass registrations are not
    // consulted.
    Map formatsForThisClass = (Map)__formats.get(this.getClass());
    if (formatsForThisClass == null) return null;
    return (String[])formatsForThisClass.keySet().toArray(new String[formatsForThisClass.size()]);
  }

  /**
   * Returns a list of file extensions that this BiologicalData supports.
   * This method complements getExportFormatNames().
   * The array will be the same length as getExportFormatNames().
   *
   * If <code>null</code> is returned, no export formats were available.
   */
  public String[] getExportFileExtensions() {
    // Iterates the same unchanged map as getExportFormatNames, so position i here matches position
    // i there. Each extension is read from the format class's static FILE_EXTENSION.
    Map formatsForThisClass = (Map)__formats.get(this.getClass());
    if (formatsForThisClass == null) return null;
    String[] extensions = new String[formatsForThisClass.size()];
    int i=0;
    for (Iterator formats=formatsForThisClass.values().iterator(); formats.hasNext(); ) {
      Class exportFormatClass = (Class)formats.next();
      extensions[i++] = (String)getField(exportFormatClass, "FILE_EXTENSION");
    }
    return extensions;
  }

  /**
   * Returns a new instance of ExportFormat corresponding to the format name returned from
   * the method getExportFormatNames().
   *
   * If <code>export_format_name</code> is not in the list returned from getExportFormatNames,
   * (or that method returned <code>null</code>) this method will return <code>null</code>.
   *
   * */
  public ExportFormat createExportFormat(String formatName) {
    // Null when the format is not registered for this exact class; the format class needs a public
    // no-argument constructor.
    Class exportFormatClass = getExportFormat(this.getClass(), formatName);
    if (exportFormatClass == null) return null;
    try {
      return (ExportFormat)exportFormatClass.newInstance();
    } catch (Exception x) { throw new RuntimeException(x.getMessage(), x); }
  }

  /**
   * Add a class to the export format registry.
   * The aBiologicalDataSubclass must be BiologicalData, or inherit from BiologicalData.
   * The anExportFormatSubclass must be ExportFormat, or inherit from ExportFormat.
   *
   * @param aBiologicalDataSubclass - the Class of BiologicalData that implements anExportFormatSubclass
   * @param anExportFormatSubclass - the Class of ExportFormat that implements aBiologicalDataSubclass
   *
   * @exception RuntimeException if aBiologicalDataSubclass is not BiologicalData, or a subclass.
   * @exception RuntimeException if anExportFormatSubclass is not ExportFormat, or a subclass.
   */
  public static void addExportFormat(Class aBiologicalDataSubclass, Class anExportFormatSubclass) {
    // The format is keyed by the subclass's FORMAT_NAME read through reflection. Registering a
    // second format class with the same name for the same data class replaces the first.
    if (!isSubclassOf(BiologicalData.class, aBiologicalDataSubclass))
       throw new RuntimeException("Class not instance of BiologicalData:  " + aBiologicalDataSubclass.getName());
    if (!isSubclassOf(ExportFormat.class, anExportFormatSubclass))
       throw new RuntimeException("Class not instance of ExportFormat:  " + anExportFormatSubclass.getName());

    Map formatsForThisClass = (Map)__formats.get(aBiologicalDataSubclass);
    if (formatsForThisClass == null) {
      formatsForThisClass = new HashMap();
      __formats.put(aBiologicalDataSubclass, formatsForThisClass);
    }

    String formatName = (String)getField(anExportFormatSubclass, "FORMAT_NAME");
    formatsForThisClass.put(formatName, anExportFormatSubclass);
  }

  /**
   * @param aBiologicalDataSubclass Class
   * @param format String
   * @return Class
   */
  protected static Class getExportFormat(Class aBiologicalDataSubclass, String format) {
    Map formatsForThisClass = (Map)__formats.get(aBiologicalDataSubclass);
    if (formatsForThisClass == null) return null;
    return (Class)formatsForThisClass.get(format);
  }

  /**
   * Remove a class from the export format registry
   * @param aBiologicalDataSubclass Class
   * @param format String
   */
  protected static void removeExportFormat(Class aBiologicalDataSubclass, String format) {
     Map formatsForThisClass = (Map)__formats.get(aBiologicalDataSubclass);
     if (formatsForThisClass == null) return;
     formatsForThisClass.remove(format);
  }
  /**
   * Remove all classes from the export format registry
   * @param aBiologicalDataSubclass Class
   */
  protected static void removeAllExportFormats(Class aBiologicalDataSubclass) {
     Map formatsForThisClass = (Map)__formats.get(aBiologicalDataSubclass);
     if (formatsForThisClass == null) return;
     formatsForThisClass.clear();
  }

  private final static Map __formats = new HashMap();
  /**
   * getField finds public fields, including inherited ones. A missing or inaccessible field
   * becomes RuntimeException.
   */
  private static Object getField(Class anExportFormatSubclass, String field) {
    try { return anExportFormatSubclass.getField(field).get(null); }
    catch (NoSuchFieldException x) { throw new RuntimeException(x.getMessage(), x); }
    catch (IllegalAccessException x) { throw new RuntimeException(x.getMessage(), x); }
  }

  /**
   * Follows only the superclass chain, so interfaces never count. A class counts as a subclass of
   * itself, and null on either side gives false.
   */
  private static boolean isSubclassOf(Class superclass, Class subclass) {
    if (superclass != null && subclass != null) {
      Class ancestor = subclass;
      do {
        if (superclass == ancestor)
          return true;
        ancestor = ancestor.getSuperclass();
      } while (ancestor != null);
      return false;
    }
    return false;
  }

  /**
   * Subclasses hide FORMAT_NAME and FILE_EXTENSION with their own static fields, which the
   * registry and getters read through reflection.
   */
  public abstract static class ExportFormat {
    //
    // Don't forget to override
    //
    public final static String FORMAT_NAME = "None!";
    public final static String FILE_EXTENSION = null;

    public abstract void extractInformation(BiologicalData aData);
    public abstract void exportHeaders(OutputStream target) throws IOException;
    public abstract void exportRow(OutputStream target, BiologicalData aData) throws IOException;
    public abstract void exportTable(OutputStream target) throws IOException;

    public String getFormatName() {
      String formatName = (String)getField(this.getClass(), "FORMAT_NAME");
      // A subclass that does not declare its own field reads the inherited one, the very same
      // string object, and triggers the exception. A subclass declaring the literal "None!" shares
      // that interned constant and triggers it too.
      if (formatName == FORMAT_NAME) throw new RuntimeException("The subclass " + this.getClass().getName() +
          " MUST override the field 'public final static String formatName'.");
      return formatName;
    }
    public String getFileExtension() {
      return (String)getField(this.getClass(), "FILE_EXTENSION");
    }

    public abstract boolean isRowBased();
    public String getDeliminator() { return __deliminator; }
    public void setDeliminator(String deliminator) { __deliminator = deliminator; }
    /**
     * Comma by default; each format object keeps its own setting.
     */
    private String __deliminator = ",";
  }

  /**
   * The copy is built through the no-argument constructor and filled by copyProperties; it is not
   * registered until engage() is called.
   */
  public Object clone() {
    try {
      BiologicalData data = (BiologicalData)getClass().newInstance();
      data.copyProperties(this, true);
      return data;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static BiologicalData combine(BiologicalData d1, BiologicalData d2) {
    d1 = (BiologicalData) BiologicalContainer.combine(d1, d2);

    return d1;
  }

  /**
   * Gathers registered objects for the class and its inheritors, as computed by
   * calculateInheritors, into a new list. Null and non-data classes throw
   * IllegalArgumentException.
   */
  public final static Collection getAll(Class data_class, boolean specific) {
    if (data_class == null)
      throw new IllegalArgumentException("Specified data class is null.");

    if (!BiologicalData.class.isAssignableFrom(data_class))
      throw new IllegalArgumentException("Specified data class " + data_class.getName() + " is not BiologicalData.");

    ArrayList list = new ArrayList();
    List checklist = calculateInheritors(data_class, specific);
    for (Iterator iter = checklist.iterator(); iter.hasNext(); ) {
      List l = (List) INSTANCES.get(iter.next());
      if (l != null) list.addAll(l);
    }
    list.trimToSize();
    return list;
  }

  public final static Collection getAll(Class data_class) {
    return getAll (data_class, false);
  }

  /**
   * Removal uses equals, and remove-listeners fire only when an element was actually removed.
   */
  protected final static synchronized void removeData(BiologicalData data) {
    List list = (List) INSTANCES.get(data.getClass());

    if (list == null)
      return;

    if (list.remove(data))
      notifyDataRemoved(data);
  }

  /**
   * field.instance(getClass()) throwing IllegalArgumentException is read as the field not
   * belonging to this class.
   */
  public boolean containsField(BiologicalField field) {
    try {
      field.instance(getClass());
      return true;
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * Data placed at the far end of links that could not be created; link() points such links at the
   * single UNAVAILABLE_DATA object. Its one identifier field is registered directly in the static
   * block below.
   */
  private static class UnavailableData extends BiologicalData {

    public UnavailableData() throws BiologicalDuplicateException {
      super("Unavailable");
    }

    public static final BiologicalField FIELD_ID = BiologicalField.createField(true, "Identifier", String.class, true);

    static {
      FIELD_ID.setFieldID("FIELD_ID");
      FIELD_ID.setParentClass(UnavailableData.class);
      BiologicalField.registerField(UnavailableData.class, FIELD_ID);
    }

    public String toString() {
      return getProperty(FIELD_ID).toString();
    }

    public BiologicalAction[] getActions() {
      return new BiologicalAction[0];
    }

    public String identity() {
      return "Unavailable";
    }

    protected BiologicalGUIComponentDefinition[] getLinkedDataSummaryComponentDefinitionContribution() {
      return new BiologicalGUIComponentDefinition[0];
    }

    public Component getLinkedDataSummaryRenderingComponent(BiologicalLinkDefinition def, BiologicalGUIComponentDefinition gui) {
      return getDataSummaryDefaultComponent();
    }

    public Component getLinkedDataSummaryComponent(BiologicalLinkDefinition def, BiologicalGUIComponentDefinition gui) {
      return getDataSummaryDefaultComponent();
    }

    /**
     * The rendering methods reuse one shared static label, while the component methods build a new
     * label on each call.
     */
    private static JLabel jLabel__linked_data = new JLabel();
    private JLabel _markupLinkComponent(JLabel jLabel, BiologicalLink link) {
      return _markupSummaryComponent(jLabel);
    }

    public Component getLinkedDataRenderingComponent(BiologicalLink link, BiologicalGUIComponentDefinition name) {
      return _markupLinkComponent(jLabel__linked_data, link);
    }

    public Component getLinkedDataComponent(BiologicalLink link, BiologicalGUIComponentDefinition name) {
      return _markupLinkComponent(new JLabel(), link);
    }

    private static final JLabel jLabel__summary = new JLabel();
    private JLabel _markupSummaryComponent(JLabel jLabel) {
      StringBuffer buffer = new StringBuffer();
      // The identifier is shown in small text inside a one-cell table with a pink background.
      buffer.append("<html><table><tr><td nowrap bgcolor=#ffcccc><font size=-2>");

      buffer.append(getIdentifier().toString());

      buffer.append("</font></td></tr></table></html>");
      jLabel.setText(buffer.toString());

      return jLabel;
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
      return _markupSummaryComponent(jLabel__summary);
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
      return _markupSummaryComponent(new JLabel());
    }

    /**
     * All unavailable objects compare equal; anything else is ordered by its string form.
     */
    public int compareTo(Object obj) {
      if (obj instanceof UnavailableData)
        return 0;
      return (toString()).compareTo(obj.toString());
    }
  }

  /**
   * Created once during static initialization; a failure is printed and leaves the field null.
   */
  protected static BiologicalData UNAVAILABLE_DATA = null;
  static {
    try {
      UNAVAILABLE_DATA = new UnavailableData();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
