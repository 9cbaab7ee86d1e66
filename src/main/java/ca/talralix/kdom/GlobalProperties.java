package ca.talralix.kdom;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

/**
 * Holds process-wide named values in one static map and notifies registered listeners whenever put
 * is called.
 */
public class GlobalProperties {


	public static final String DEFAULT_FONT = "DEFAULT_FONT";

	/** Holds objects in GlobalProperties. */
	private static final HashMap MAP = new HashMap();


	static {
		// Seeds the default font from a fresh JLabel, so it follows the current look and feel at
		// class load.
		MAP.put( DEFAULT_FONT, new JLabel().getFont() );
	}


	/**
	 * Allow PropertyChangeListener registration.
	 */
	private static final EventListenerList LISTENERS = new EventListenerList();


	/**
	 * Sets a global property known by some name to the specified value.
	 * Any components which are listening for changes to that property
	 * will be notified of the new value.
	 **/
	public static final void put( String key, Object value ) {

		Object old = MAP.get( key );

		MAP.put( key, value );

		// Fires even when the new value equals the old one. The event's source is the class
		// object.
		notifyPropertyChange( key, old, value );

	}


	/**
	 * Returns the global property currently registered
	 * under the specified name. If the property has not been set,
	 * null is returned.
	 **/
	public static final Object get( String key ) { return MAP.get( key ); }


	/**
	 * Adds the specified PropertyChangeListener such that it recieves
	 * notifications of value changes for properties which it has registered
	 * an interest in.
	 **/
	public static void addPropertyChangeListener( PropertyChangeListener l ) {
		LISTENERS.add( PropertyChangeListener.class, l );
	}


	/**
	 * Removes the specified PropertyChangeListener such that it no
	 * longer recieves notifications of value changes for properties
	 * which it has registered an interest in.
	 **/
	public static void removePropertyChangeListener( PropertyChangeListener l ) {
		LISTENERS.remove( PropertyChangeListener.class, l );
	}


	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.
	 **/
	private static void notifyPropertyChange( String key, Object old_value, Object new_value ) {

		// Returns early so that no event is built when nobody is listening.
		if ( LISTENERS.getListenerCount() == 0 ) return;

		// Create the event.
		PropertyChangeEvent event = new PropertyChangeEvent( GlobalProperties.class, key, old_value, new_value );

		// Process the listeners last to first, notifying those
		// that are interested in this event.
		Object[] listeners = LISTENERS.getListenerList();

		// getListenerList holds pairs of (class, listener), so stepping by 2 from the end visits
		// only the listeners, newest first.
		for ( int i = listeners.length - 1; i >= 0; i -= 2 ) {

	   		((PropertyChangeListener) listeners[ i ]).propertyChange( event );

		}

	}


}
