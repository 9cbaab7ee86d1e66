package ca.talralix.kdom;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.event.EventListenerList;

/**
 * <p>Provides a uniform link between the client program and biological data.
 *    A Nervous System is capable of expressing data in terms of the main
 *    biology object model, and providing a way to extract information.</p>
 */
public abstract class BiologicalNervousSystem {

  /**
   * Property name of the events fired by notifyAvailable. Old and new values are Booleans.
   */
  public static final String PROPERTY_AVAILABILITY  = "PROPERTY_AVAILABILITY";

  /**
   * Only PropertyChangeListener entries are ever added, which the cast in notifyAvailable depends
   * on.
   */
  private EventListenerList LISTENERS = new EventListenerList();

  /**
   * <p>Creates a set of objects of the specified type that is as large as possible;
   *    depending on the system these may or may not be threaded.  The
   *    initialization action completely defines how these objects are scouted.</p>
   *
   * @param set The set to populate.
   * @param data_type The type of objects to place in the set.
   * @param action The initialization action that tells the system how
   *               to find and instantiate the objects in question.
   * @param thread If True, this call may return before the specified
   *               exploration is completed.
   * @exception Exception Thrown when this could not occur for any reason.
   */
  public abstract BiologicalDataSet populateSet( BiologicalDataSet set, Class data_type, InitializationAction action, boolean thread, boolean force) throws Exception;

  /**
   * The convenience overloads always pass force as true.
   */
  public BiologicalDataSet populateSet( Class data_type, InitializationAction action, boolean thread) throws Exception {
    BiologicalDataSet set = new BiologicalDataSet(data_type);
    return populateSet(set, data_type, action, thread, true);
  }

  public BiologicalDataSet populateSet( BiologicalDataSet set, Class data_type, InitializationAction action, boolean thread) throws Exception {
    return populateSet(set, data_type, action, thread, true);
  }


  /**
   * <p>Requests, from the nervous system, information about the object as indicated
   *    by the specified field.</p>
   *
   * @param data The object for which more information is required.
   * @param field The field that describes the information required.
   * @exception Exception Thrown when the Nervous System could not retrieve the requested information.
   */
  public abstract Object requestInformation(BiologicalContainer data, BiologicalField field) throws Exception;

  /**
   * <p>Requests, from the nervous system, the locations of a connection displayed
   *    by the specified "template".</p>
   *
   * @param connection The connection that is to be established.
   * @param link_template The connection as it would appear inside the two specified
   *                      objects.
   * @return True if the connection was established.
   * @exception UnsupportedNervousSystemOperationException Thrown if this funciton is not supported by the nervous system.
   * @exception Exception Thrown when a problem occured the execution of this method.
   */
  public abstract boolean createConnection(BiologicalData connection, BiologicalLinkDefinition link_template)
    throws UnsupportedNervousSystemOperationException, Exception;

  /**
   * <p>Requests, from the nervous system, information about a general nature about
   *    a class that the system understands.  For example, if the familty object
   *    knows that for each rat, the property "sex" can have the exact possibilities
   *    {male, female}, then the request would pass the name "sex" and would get the
   *    array of objects that costitute the possibilities.</p>
   *
   * @param container_class The object container about which we need more information
   * @param property_name The property of interest.
   * @exception Exception Thrown when the information could not be retrieved from the source.
   */
  public abstract Object requestGlobalInformation(Class container_class, String property_name) throws Exception;

  /**
   * <p>Returns the possible parameters of the specified field.</p>
   *
   * @return The complete set of all known restrictions, or an empty collection if
   *         no such information is available.
   */
  public abstract Collection requestFieldRestrictions(BiologicalField field) throws Exception;

  /**
   * Only BiologicalContainer classes are accepted; anything else throws IllegalArgumentException
   * before the subclass is asked.
   */
  public boolean isDataAvailable(Class c) {
    if(!BiologicalContainer.class.isAssignableFrom(c)) {
      throw new IllegalArgumentException();
    } //end if
    return checkDataAvailable(c);
  }

  protected abstract boolean checkDataAvailable(Class c);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    LISTENERS.add(PropertyChangeListener.class, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    LISTENERS.remove(PropertyChangeListener.class, l);
  }

  /**
   * The event source is the Class whose availability changed, not this system.
   */
  protected void notifyAvailable(Class c, boolean old, boolean nw) {
    Object[] listeners = LISTENERS.getListenerList();
    PropertyChangeEvent event = new PropertyChangeEvent(c, PROPERTY_AVAILABILITY, (old ? Boolean.TRUE : Boolean.FALSE), (nw ? Boolean.TRUE : Boolean.FALSE));

    // getListenerList() holds pairs [type, listener], so stepping down by 2 from the last index
    // visits only listeners, newest first. Two listeners give length 4, and indexes 3 and 1 are
    // visited.
    for(int i = listeners.length-1; i>=0; i-=2) {
      ((PropertyChangeListener)listeners[i]).propertyChange(event);
    } //end for
  }
}
