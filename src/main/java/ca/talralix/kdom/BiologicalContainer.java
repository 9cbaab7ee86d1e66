/*
 * Holds the typed property values of one biological data object in a map keyed by field, and
 * fetches a missing value on first read by asking the nervous system returned by BiologicalBrain,
 * marking the field pending so other readers wait. Writes go through setProperty, which validates
 * and coerces the value and then notifies registered property listeners; one built-in listener
 * clears the pending mark. An object's identity is the tuple of its identifier fields, cached in
 * an Identifier that drives equals, hashCode and ordering and is dropped when an identifier field
 * changes. Static per-class caches hold ordered fields, required and identifier fields, requestor
 * codes, leaf and hidden flags and domain activation. The class also builds Swing labels and
 * columns for properties and reads and writes its values as XML elements.
 */
package ca.talralix.kdom;

import ca.talralix.util.MiserMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Label;
import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BiologicalContainer extends java.lang.Throwable implements Comparable, XMLSerializable {

	/**
	 * Name of the element that exportXML writes and instance(Element, ...) requires as the root.
	 */
	static final String XML_HEADER = "kdom:BiologicalContainer";
	
   private static final Logger logger = Logger.getLogger(BiologicalContainer.class.getName());

   public static final BiologicalGUIComponentDefinition GUI_SUMMARY_DEFAULT = BiologicalGUIComponentDefinition.DEFAULT_SUMMARY;
	
	/**
	 * Cached hash of the identifier; set together with identifier in getIdentifier and only
	 * meaningful while identifier is non-null.
	 */
	private int hashCode;
	/**
	 * Fields whose value is being fetched right now; created lazily on the first pending mark, so
	 * null means nothing is pending.
	 */
	private java.util.Set _propertiesPending = null;
	
	/**
	 * Stored values keyed by class-specific field instances; a missing key means the value has
	 * been neither fetched nor set.
	 */
	private Map _data = new MiserMap();

	/**
	 * Marker for a field known to have no value; as a MarkerObject it passes the type check in
	 * setProperty for any field, and reads as zero.
	 */
	public static final java.lang.Number BLANK_ENTRY = new BiologicalContainer.BLANKDATAMARKER();
	/**
	 * Returned by getProperty when fetching a value fails; it is not stored, so a later read tries
	 * again.
	 */
	public static final Number UNAVAILABLE_ENTRY = new BiologicalContainer.UNAVAILABLEDATAMARKER();
	
   /**
    * Per class, the ordered field list built by __calculateOrderedClassFields and read by
    * getColumns.
    */
   private static final HashMap __FIELD_DECLARATIONS_ORDERED = new HashMap(0, 1.0f);
	/**
	 * Classes registered as branches; a class absent from it counts as a leaf.
	 */
	private static final Map __LEAF_LIST = new HashMap();
	
	/**
	 * Maps each property listener to the container class it wants events for; a concurrent map, so
	 * listeners can be added while a notification loop iterates.
	 */
	private static final Map CHANGE_LISTENERS = new java.util.concurrent.ConcurrentHashMap();

	static {
		// Clears the pending marker of a field as soon as a value for it is stored.
		CHANGE_LISTENERS.put(new BiologicalPropertyListener() {
			// Filtered by BiologicalContainer.class, so this listener receives events from every
			// subclass; storing a fetched value thus ends the wait in getProperty.
			public void propertyChanged(BiologicalContainer data, BiologicalField field) {
				if(data._propertiesPending != null) {
					data._propertiesPending.remove(field.instance(data.getClass()));
				}
			}
			public void propertyAdded(BiologicalContainer data, BiologicalField field) {
				if(data._propertiesPending != null) {
					data._propertiesPending.remove(field.instance(data.getClass()));
				}
			}
		}, BiologicalContainer.class);
	}

	/**
	 * Per class, the required fields computed once by getRequiredFields.
	 */
	private static final Map REQUIRED_FIELDS = new HashMap();


   /**
    * Single label shared by every getPropertyRenderingComponent call; each call overwrites its
    * content.
    */
   private static transient JLabel jLabel__core = new JLabel();

	/**
	 * Cached identity built by getIdentifier; set to null when an identifier field changes so it
	 * is rebuilt on the next request.
	 */
	protected BiologicalContainer.Identifier identifier;

	/**
	 * Maps class names to small integer codes handed out in registration order.
	 */
	private static final Map REQUESTOR_CODES = new HashMap();


	/**
	 * Per class, whether one of its domains is active; emptied on every domain activation or
	 * deactivation so no answer outlives a domain change.
	 */
	private static final java.util.Map DOMAIN_ACTIVATION_CACHE = new java.util.HashMap();

	static {
		BiologicalDomain.addDomainListener(new BiologicalDomain.DomainListener() {
			public void domainActivated(BiologicalDomain domain) {
				DOMAIN_ACTIVATION_CACHE.clear();
			}
			public void domainDeactivated(BiologicalDomain domain) {
				DOMAIN_ACTIVATION_CACHE.clear();
			}
		});
	}

	private static final Set HIDDEN_CLASSES = new HashSet();

	/**
	 * Per class, the identifier fields in field-comparator order; getIdentifiers hands out copies.
	 */
	private static final java.util.Map IDENTIFIERS = new java.util.HashMap(0, 1.0f);

	/**
	 * Identifier whose only value is BLANK_ENTRY.
	 */
	static final Identifier DUMMY_IDENTIFIER = new Identifier(BLANK_ENTRY);

	/**
	 * Orders two containers by identifier and any other pair, including a container against a
	 * non-container, by toString.
	 */
	public static final Comparator DEFAULT_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			if(o1 instanceof BiologicalContainer && o2 instanceof BiologicalContainer) {
				return ((BiologicalContainer)o1).getIdentifier().compareTo(((BiologicalContainer)o2).getIdentifier());
			}
			return o1.toString().compareTo(o2.toString());
		}
		public boolean equalTo(Comparator c) {
			return false;
		}
	};

	protected BiologicalContainer() {
	}
	
	/**
	 * Copies stored values from another object of exactly the same class without validation or
	 * listener events; replace swaps in a clone of the other map, otherwise the other's values are
	 * merged in and overwrite values under equal keys. Returns true whenever it does not throw.
	 */
	public boolean copyProperties(BiologicalContainer data, boolean replace) {
		if(data.getClass() != this.getClass()) {throw new IllegalArgumentException("The specified data was not of the same type as this data.");}
		
		if(replace) {
			_data = (Map)((MiserMap)data._data).clone();
			return true;
		} 
		
		for(Iterator iter = data._data.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			_data.put(key, data._data.get(key));
		}
		
		return true;
	}
		
	/**
	 * Polled by getProperty to wait while another thread fetches the same field.
	 */
	public synchronized boolean arePropertiesPending(BiologicalField field) {
		if(field == null) {throw new IllegalArgumentException();}
		if(_propertiesPending == null) {return false;}
		return _propertiesPending.contains(field.instance(getClass()));
	}
	
	protected void setPropertyPending(BiologicalField field) {
		setPropertyPending(field, true);
	}
	
	/**
	 * Adds or removes the field's pending mark; the set is created only when a mark is added, and
	 * clearing an unmarked field or clearing with no set does nothing.
	 */
	protected synchronized void setPropertyPending(BiologicalField field, boolean pending) {
		field = field.instance(getClass());
		if(_propertiesPending == null && !pending) {return;}
		
		if(!pending && _propertiesPending.contains(field)) {_propertiesPending.remove(field); return;}
		if(pending && _propertiesPending == null) {_propertiesPending = new java.util.HashSet(1, 1.0f);}
		if(pending) {
			if(_propertiesPending.contains(field)) {return;}
			_propertiesPending.add(field); return;
		}
	}
	
	public String toString() {
		// Reads the identifier, which may fetch identifier values on first use.
		return getClass().getName() + " # " + getIdentifier().toString();
	}
	
	/**
	 * Two containers are equal when they share a runtime class and have equal identifiers;
	 * comparing hash codes first rejects most unequal pairs cheaply.
	 */
	public boolean equals(Object o) {
		if(null == o) { return false; }
		if(this == o) { return true; }
		if(this.getClass() != o.getClass()) { return false; }
		
		if(o instanceof BiologicalContainer) {
			final BiologicalContainer bc = (BiologicalContainer)o;
			
			if(this.hashCode() != bc.hashCode()) {
				return false;
			}
			
			return identifier.equals(bc.getIdentifier());
		}
		
		return super.equals(o);
	}
		
	public int hashCode() {
		// While an identifier is cached, hashCode holds its hash; otherwise getIdentifier rebuilds
		// the identifier and sets the field as a side effect.
		if(null != identifier) {return hashCode;}
		if(null == identifier) { hashCode = getIdentifier().hashCode(); }
		
		return hashCode;
	}
	
	/**
	 * Throwable's constructor calls this; returning at once keeps each new container from
	 * recording a stack trace.
	 */
	public java.lang.Throwable fillInStackTrace() {
		return this;
	}
		
	public static void addBiologicalPropertyListener(BiologicalPropertyListener listener) {
		CHANGE_LISTENERS.put(listener, BiologicalContainer.class);
	}

	/**
	 * Events reach the listener only for objects of data_class or its subclasses; registering the
	 * same listener again replaces its filter class.
	 */
	public static void addBiologicalPropertyListener(BiologicalPropertyListener listener, Class data_class) {
		if(! BiologicalContainer.class.isAssignableFrom(data_class)) {
			throw new IllegalArgumentException("Specified data class is not inherited from BiologicaContainer.");
		}
		
		CHANGE_LISTENERS.put(listener, data_class);		
	}

	public static void removeBiologicalDataChangeListener(BiologicalDataListener listener) {
		CHANGE_LISTENERS.remove(listener);
	}

	/**
	 * Delivers to each listener whose registered class is this object's class or a supertype of
	 * it.
	 */
	private void notifyAllPropertyChanged(BiologicalField property_name) {
		for(Iterator iter = CHANGE_LISTENERS.keySet().iterator(); iter.hasNext();) {
			final BiologicalPropertyListener listener = (BiologicalPropertyListener)iter.next();
			
			if(((Class)CHANGE_LISTENERS.get(listener)).isAssignableFrom(getClass())) {
				listener.propertyChanged(this, property_name);
			}
		}		
	}

	private void notifyAllPropertyAdded(BiologicalField property_name) {
		for(Iterator iter = CHANGE_LISTENERS.keySet().iterator(); iter.hasNext();) {
			final BiologicalPropertyListener listener = (BiologicalPropertyListener)iter.next();
			
			if(((Class)CHANGE_LISTENERS.get(listener)).isAssignableFrom(getClass())) {
				listener.propertyAdded(this, property_name);
			}
		}		
	}


   /**
    * Stores a value directly, with no validation, engaged check or listener events; a
    * NullPointerException from the map is printed and the value is not stored.
    */
   protected void setInitializationProperty(BiologicalField field, Object val) {
      field = field.instance(getClass());

      try {
         _data.put(field, val);
      } catch(NullPointerException ex) {
         System.err.println("NPE: " + field + " | " + val);
      }
   }

	public final Object setProperty(BiologicalField field, Object value) {
      return setProperty(field, value, false);
	}


	/**
	 * Validates, coerces and stores a value, then tells listeners whether the field was added or
	 * changed. Setting an equal value returns the stored one without events. A stored value of an
	 * immutable field of an engaged object is only replaced when allow_overwrite is true.
	 */
	public Object setProperty(BiologicalField field, Object value, boolean allow_overwrite) {

		if(field == null) {
			throw new IllegalArgumentException("This " + getClass().getName() + " has null field definition.");
		}
	
		if(value == null) {
			throw new IllegalArgumentException("This " + getClass().getName() + ":" + field.getFieldID() + " has null value.");
		}
		
		// Maps the field to this class's instance so the map key matches the one used by
		// getProperty, hasProperty and the pending set.
		field = field.instance(getClass());

		final Object o = _data.get(field);

		if(o != null && o.equals(value)) {
			return o;
		}

      if(_data.containsKey(field) && isEngaged() && !allow_overwrite && !field.isMutable()) {
         throw new java.lang.UnsupportedOperationException("Container " + this.toString() + " already has information for field " + field.toString() + ". Disengage object first to change existing data.");
      }

		if(field.isIdentifier() && value.getClass().isArray()) {
			throw new java.lang.UnsupportedOperationException("Identifier field " + field.getFieldID() + " cannot hold an array value.");
		}
		
		// Coerces values for Boolean fields: "true" or "false" in any case, zero to FALSE and
		// positive numbers to TRUE, so 3 becomes TRUE while -1 and "yes" are rejected; BLANK_ENTRY
		// passes unchanged.
		if(field.getFieldDataType() == Boolean.class && !(value instanceof Boolean)) {
			if(value instanceof String) {
				if(value.toString().toUpperCase().equals("TRUE")) {
					value = Boolean.TRUE;
				} else if(value.toString().toUpperCase().equals("FALSE")) {
					value = Boolean.FALSE;
				} else { throw new IllegalArgumentException("The field is classified as Boolean, but the supplied value '" + value + "' doesn't conform to this type."); }
			} else if(value instanceof Number) {
				if(((Number)value).doubleValue() == 0.0) {
					value = Boolean.FALSE;
				} else if(((Number)value).doubleValue() > 0.0) {
					value = Boolean.TRUE;
				} else { throw new IllegalArgumentException("The field is classified as Boolean, but the supplied value '" + value + "' doesn't conform to this type."); }
			} else if(!value.equals(BiologicalData.BLANK_ENTRY)) {
				throw new IllegalArgumentException("The field is classified as Boolean, but the supplied value '" + value + "' doesn't conform to this type.");
			}
		}
		
		if(!field.getDeclaringDataClass().isAssignableFrom(getClass())) {throw new IllegalArgumentException("Field doesn't belong to this type of data.");}
		
		// Arrays and marker objects skip the type check; any other value must be an instance of
		// the field's data type or one of its subclasses.
		if(!value.getClass().isArray() && !field.getFieldDataType().isAssignableFrom(value.getClass()) && !(value instanceof MarkerObject)) {throw new IllegalArgumentException("Property for this " + getClass().getName() + " " + field.getFieldID() + " (" + field.toString() + ") value was not of expected type. Expected " + field.getFieldDataType().getName() + ", got " + value.getClass().getName());}
			
		if(value == null) { throw new IllegalArgumentException("Value cannot be null, use BiologicalData.BLANK_ENTRY instead."); }
		
		final Object old_value = _data.get(field);
		if(old_value != null) {
			if(old_value.equals(value)) {return value;}
			_data.put(field, value);
			// A new identifier value changes identity, so the cached identifier is dropped and
			// rebuilt on demand.
			if(field.isIdentifier()) {
				identifier = null;
			}
			notifyAllPropertyChanged(field);	
			return value;
		}
		
		_data.put(field, value);
		notifyAllPropertyAdded(field);
		return value;		
	}
	
	/**
	 * Looks the field up by id through findField, then reads it like any other field.
	 */
	public final Object getProperty(String id) {
		return getProperty(findField(id));
	}
	
	/**
	 * Returns the stored value, or fetches, stores and returns it on first read. A thread that
	 * finds the field pending polls every 200 milliseconds until the fetching thread clears the
	 * mark; an interrupt ends the wait with the interrupt flag restored.
	 */
	public Object getProperty(BiologicalField field) {
		field = field.instance(getClass());
		
		if(arePropertiesPending(field)) {
			while(arePropertiesPending(field)) { 
				try {
					Thread.currentThread().sleep(200);
				} catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
				Thread.currentThread().yield();
			}
		
		}
		
		Object val = _data.get(field);
		
		// Marks the field pending before asking the nervous system, so concurrent readers wait
		// instead of fetching twice; the finally block clears the mark even when the request or
		// setProperty throws, and a failure yields UNAVAILABLE_ENTRY without storing it.
		if(val == null) {
			setPropertyPending(field);
			try {
				return setProperty(field, BiologicalBrain.getNervousSystem(this).requestInformation(this, field));
			} catch(Exception ex) {
				ex.printStackTrace();
				return UNAVAILABLE_ENTRY;
			} finally {
				setPropertyPending(field, false);
			}
		}
		
		return val;
	}

	/**
	 * Picks, from the candidate classes in iter, the one fewest superclass steps above c. Each
	 * walk counts steps up from c until it meets the candidate; meeting term first drops the
	 * candidate, and meeting a strict supertype of term first stops the walk with the candidate
	 * kept at its current count. Returns null when no candidate remains.
	 */
	protected static Class __getNearestAncestor(Class c, Iterator iter, Class term) {
		if(term == null) {throw new IllegalArgumentException();}
		
		Class best_class = null;
		int proximity = -1;
		
		while(iter.hasNext()) {
			final Class this_class  = (Class)iter.next();
		
			int this_proximity = 0;
	
			Class super_class = c;
			
			while(true) {
				if(super_class == this_class) {break;}
				if(super_class == term) {this_proximity = -1; break;}
				if(super_class.isAssignableFrom(term) && super_class != term) {
					break;
				}
				this_proximity++;
				super_class = super_class.getSuperclass();
			}
			
			// Keeps the lowest count, and the first candidate on ties; for C extending B extending
			// A with candidates A then B, B scores 1 and A scores 2, so B wins.
			if(this_proximity != -1 && (proximity == -1 || this_proximity < proximity)) {
				proximity = this_proximity;
				best_class = this_class;
			}
		}
		
		return best_class;
	}
	
	public final BiologicalField[] getFields() {
		return getAllFields();
	}
	
	/**
	 * Gathers the fields BiologicalField holds for this class and returns them sorted by
	 * FIELD_COMPARATOR in a fresh array.
	 */
	public final BiologicalField[] getAllFields() {
		final Collection collection = BiologicalField.collection(getClass());
		
		BiologicalField[] fields = (BiologicalField[])collection.toArray(new BiologicalField[collection.size()]);
		Arrays.sort(fields, BiologicalField.FIELD_COMPARATOR);
		return fields;
	}
	
	public final BiologicalField[] getShowableFields() {
		final BiologicalField[] fields = getAllFields();
		final ArrayList list = new ArrayList();
		
		for(int i = 0; i < fields.length; i++) {
			list.add(fields[i]);
		}
		
		// Walks backwards so removing an entry does not shift the entries still to be checked.
		for(int i = list.size() - 1; i >= 0; i--) {
			final BiologicalField field = (BiologicalField)list.get(i);
			if(field.isHidden()) {list.remove(i);}
		}
		
		return (BiologicalField[])list.toArray(new BiologicalField[list.size()]);
	}	

	/**
	 * Computed once per class and cached; every caller receives the same cached array.
	 */
	public final BiologicalField[] getRequiredFields() {
		BiologicalField[] required = (BiologicalField[])REQUIRED_FIELDS.get(getClass());
		if(required != null) {return required;}
		
		final BiologicalField[] fields = getAllFields();
		ArrayList list = new ArrayList();
		for(int i = 0; i < fields.length; i++) {
			if(fields[i].isRequired()) {list.add(fields[i]);}
		}
		
		required = (BiologicalField[])list.toArray(new BiologicalField[list.size()]);
		REQUIRED_FIELDS.put(getClass(), required);
		return required;
	}
		
	
	public final BiologicalField getFieldDefinition(String id) {
		return findField(id);
	}


	/**
	 * Enumerates only the fields that have a stored value; nothing is fetched.
	 */
	public Enumeration getProperties() {
		return ((MiserMap)_data).keys();
	}
	
	public int compareTo(Object obj) {
		if(obj instanceof BiologicalContainer) {
			return getIdentifier().compareTo(((BiologicalContainer)obj).getIdentifier());
		}
		
		return toString().compareTo(obj.toString());
	}	
	
	public abstract Component getDataSummaryComponent(BiologicalGUIComponentDefinition gui_definition);
	public abstract Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition gui_definition);
	
	public final Component getDataSummaryDefaultComponent() {
		return getDataSummaryComponent(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
	}

	public final Component getDataSummaryDefaultRenderingComponent() {
		return getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
	}

	/**
	 * Scans the public fields of the runtime class and keeps the static ones holding summary-type
	 * GUI definitions, sorted by GUI_COMPARATOR; reading an instance field with a null target
	 * throws NullPointerException, so such fields are skipped.
	 */
	public final BiologicalGUIComponentDefinition[] getSummaryComponentDefinitions() {	
		final java.util.ArrayList result = new ArrayList();
		
		final Field[] fields = getClass().getFields();
		for(int i = 0; i < fields.length; i++) {
			Object obj = null;
			try {obj = fields[i].get(null);} catch(IllegalAccessException ex) { continue; } catch(NullPointerException ex) { continue; }
				
			if((obj instanceof BiologicalGUIComponentDefinition) && 
				((BiologicalGUIComponentDefinition)obj).getType() == BiologicalGUIComponentDefinition.TYPE_SUMMARY) {
				result.add(obj);
			}
		} 
		
		final BiologicalGUIComponentDefinition[] defs = (BiologicalGUIComponentDefinition[])result.toArray(new BiologicalGUIComponentDefinition[result.size()]);
		Arrays.sort(defs, BiologicalGUIComponentDefinition.GUI_COMPARATOR);
		return defs;
	}
	
   /**
    * Fills a label with a property value, fetching it if needed. An array value shows its elements
    * as text with one tooltip row per element; a single value of a visible field whose column is a
    * URL column is shown as a link; anything else gets standard styling and a 300-pixel-wide
    * tooltip.
    */
   private void _addContentToLabel(BiologicalField field, JLabel label) {
      Object obj = getProperty(field);
      if(obj.getClass().isArray()) {
         StringBuffer text = new StringBuffer();
         StringBuffer tooltip = new StringBuffer();

         text.append(BiologicalConstants.joinStrings(obj));

         tooltip.append("<html><table><tr><td>" + ((Object[])obj)[0].toString() + "</td></tr>");

         for(int i = 1; i < ((Object[])obj).length; i++) {
            text.append(" or " + ((Object[])obj)[i].toString());
            tooltip.append("<tr><td>" + ((Object[])obj)[i].toString() + "</td></tr>");
         }

         tooltip.append("</table></html>");

         label.setText(text.toString());
         BiologicalData.transformComponentToStandard(label);
         label.setToolTipText(tooltip.toString());
         return;

      }

      String text = getProperty(field).toString();

      if(!field.isHidden()) {
         final BiologicalFieldColumn column = field.createColumn();
         if(column != null && column.isColumnURL()) {
            label.setText(text);
            BiologicalData.transformComponentToURL(label);
            return;
         }
      }

      label.setText(text);
      BiologicalData.transformComponentToStandard(label);
      label.setToolTipText("<html><table><tr><td width=300>" + text + "</td></tr></table></html>");
   }

   public final Component getPropertyDefaultComponent(BiologicalField field) {
      return getPropertyComponent(field, BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
   }

   public final Component getPropertyDefaultRenderingComponent(BiologicalField field) {
      return getPropertyRenderingComponent(field, BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
   }

	public Component getPropertyComponent(BiologicalField field, BiologicalGUIComponentDefinition gui_definition) {
		if(!gui_definition.equals(BiologicalGUIComponentDefinition.DEFAULT_PROPERTY)) {
			throw new UnsupportedOperationException("GUI component definition " + gui_definition.getDefinitionID() + " for field " + field.getFieldID() + " not implemented.");
		}
		
		final JLabel jLabel = new JLabel();
		_addContentToLabel(field, jLabel);
		return jLabel;
	}

	/**
	 * Returns the shared static label, so the caller must finish with the component before the
	 * next call on any container replaces its content.
	 */
	public Component getPropertyRenderingComponent(BiologicalField field, BiologicalGUIComponentDefinition gui_definition) {
		if(!gui_definition.equals(BiologicalGUIComponentDefinition.DEFAULT_PROPERTY)) {
			throw new UnsupportedOperationException("GUI component definition " + gui_definition.getDefinitionID() + " for field " + field.getFieldID() + " not implemented.");
		}
		
		_addContentToLabel(field, jLabel__core);
		return jLabel__core;
	}

	
	
	/**
	 * Delegates to BiologicalField.instance for this runtime class.
	 */
	public BiologicalField findField(String name) {
		return BiologicalField.instance(getClass(), name);
	}
	
	public final BiologicalColumn[] getDefaultColumns() {
		return getColumns(true);
	}

	public final BiologicalColumn[] getColumns() { return getColumns(false); }
	
	public abstract String identity();
	
	/**
	 * Builds one column per GUI definition of each field, in declaration order, skipping hidden
	 * fields and, when default_only is set, fields not marked default.
	 */
	private final BiologicalColumn[] getColumns(boolean default_only) {
		__calculateOrderedClassFields(getClass());
		final java.util.ArrayList list = (java.util.ArrayList)__FIELD_DECLARATIONS_ORDERED.get(getClass());

		ArrayList columns = new ArrayList();
		for(int i = 0; i < list.size(); i++) {
			final BiologicalField field = (BiologicalField)list.get(i);
			// Reads as isHidden() || (default_only && !isDefault()), since && binds tighter than
			// ||.
			if(field.isHidden() || default_only && !field.isDefault()) {continue;}
			
			BiologicalGUIComponentDefinition[] defs = field.getGUIComponentDefinitions();
			for(int j = 0; j < defs.length; j++) {
				final BiologicalColumn bc = field.createColumn();
				bc.setGUIDefinition(defs[j]);
				columns.add(bc);
			}
		}
		
		return (BiologicalColumn[])columns.toArray(new BiologicalColumn[columns.size()]);
	}
	
	public abstract BiologicalAction[] getActions();
	 
	/**
	 * Builds the identity from the identifier fields' values, fetching any that are missing, and
	 * caches it with its hash until an identifier field changes.
	 */
	public Identifier getIdentifier() {
		if(identifier != null) {return identifier;}
		
		final BiologicalField[] fields = getIdentifiers();
		final Object[] values = new Object[fields.length];
		for(int i = 0; i < fields.length; i++) {
			values[i] = getProperty(fields[i]);
		}
		
		identifier = new Identifier(values);
		hashCode = identifier.hashCode();
		return identifier;	
	}
	
	/**
	 * Gives the class name the next code, equal to the number of names registered so far, so the
	 * first class gets 0 and the second 1.
	 */
	private void register(Class c) {
		if(REQUESTOR_CODES.containsKey(c)) {throw new IllegalArgumentException();}
		if(BiologicalContainer.class.isAssignableFrom(c)) {
			REQUESTOR_CODES.put(c.getName(), new Integer(REQUESTOR_CODES.size()));
			return;
		}
		
		throw new IllegalArgumentException();
	}
	
	/**
	 * Registers this class on first use and then reads the code again.
	 */
	public final int getRequestorCode() {
		try {
			return ((Integer)REQUESTOR_CODES.get(getClass().getName())).intValue();
		} catch(NullPointerException ex) {
			register(getClass());
			return getRequestorCode();
		}
	}
	
	/**
	 * Returns -1 for a class that has never been registered.
	 */
	public static final int getRequestorCode(Class c) {
		try {
			return ((Integer)REQUESTOR_CODES.get(c.getName())).intValue();
		} catch(NullPointerException ex) {
			return -1;
		}
	}

	public static final int getRequestorCode(String s) {
		try {
			return ((Integer)REQUESTOR_CODES.get(s)).intValue();
		} catch(NullPointerException ex) {
			return -1;
		}
	}
	
	public BiologicalDomain[] getDomains() {
		return BiologicalDomain.CORE;
	}
	
	/**
	 * Cached per class. A null or empty domain list counts as active without caching; the CORE
	 * array itself counts as active, since equals on arrays compares identity; otherwise the class
	 * is active when any of its domains is.
	 */
	public final boolean isDomainActivated() {
		final Boolean b = (Boolean)DOMAIN_ACTIVATION_CACHE.get(getClass());
		if(b == null) {
			final BiologicalDomain[] domains = getDomains();
			if(domains == null || domains.length == 0) {
				return true;
			} else if(domains.equals(BiologicalDomain.CORE)) {
				DOMAIN_ACTIVATION_CACHE.put(getClass(), Boolean.TRUE);
				return true;
			}
			for(int i = 0; i < domains.length; i++) {
				if(BiologicalDomain.isDomainActivated(domains[i])) {
					DOMAIN_ACTIVATION_CACHE.put(getClass(), Boolean.TRUE);
					return true;
				}
			}
			DOMAIN_ACTIVATION_CACHE.put(getClass(), Boolean.FALSE);
			return false;
		} else {
			return b.booleanValue();
		}
	}

	/**
	 * Shows a component as a link: blue text, underlined inside an HTML table for labels, in the
	 * default font. The same component is returned.
	 */
	public static Component transformComponentToURL(final Component c) {
		c.setForeground(Color.blue);
	
		if(c instanceof JLabel) {
			final String text = ((JLabel)c).getText();
			((JLabel)c).setText("<html><table><tr><td nowrap><u>" + text + "</u></td></tr></table></html>");
		}

		if(c instanceof Label) {
			final String text = ((Label)c).getText();
			((Label)c).setText("<html><table><tr><td nowrap><u>" + text + "</u></td></tr></table></html>");
		}
		
		c.setFont((Font)GlobalProperties.get(GlobalProperties.DEFAULT_FONT));
			
		return c;
	}

	/**
	 * Black text in the default font; label text already starting with "<html>" is left alone, so
	 * applying this twice does not nest the wrapping.
	 */
	public static Component transformComponentToStandard(final Component c) {
		c.setForeground(Color.black);
	
		if(c instanceof JLabel) {
			final String text = ((JLabel)c).getText();
			if(!text.startsWith("<html>")) {
				((JLabel)c).setText("<html><table><tr><td nowrap>" + text + "</td></tr></table></html>");
			}
		}

		if(c instanceof Label) {
			final String text = ((Label)c).getText();
			if(!text.startsWith("<html>")) {
				((Label)c).setText("<html><table><tr><td nowrap>" + text + "</td></tr></table></html>");
			}
		}
		
		c.setFont((Font)GlobalProperties.get(GlobalProperties.DEFAULT_FONT));
			
		return c;
	}

	/**
	 * Joins string forms with the delimiter between spaces, so {"a","b","c"} with "or" gives "a or
	 * b or c"; the array needs at least one element.
	 */
	public static String convertMultiplePropertiesToLabelText(Object[] objects, String delimiter) {
		StringBuffer text = new StringBuffer();

		text.append(objects[0].toString());

		for(int i = 1; i < objects.length; i++) {
			text.append(" " + delimiter + " " + objects[i].toString());
		}

		return text.toString();
	}

	public static String convertMultiplePropertiesToLabelText(Object[] objects) {
		return convertMultiplePropertiesToLabelText(objects, "or");
	}

	/**
	 * One small-font table row per element; the array needs at least one element.
	 */
	public static String convertMultiplePropertiesToTooltipText(Object[] objects) {
		StringBuffer text = new StringBuffer();

		text.append("<html><table><tr><td><font size=-2>" + objects[0].toString() + "</font></td></tr>");
		for(int i = 1; i < objects.length; i++) {
			text.append("<tr><td><font size=-2>" + objects[i].toString() + "</font></td></tr>");
		}
		text.append("</table></html>");
		return text.toString();
	}


	/**
	 * Loads the named class through the brain class loader without initializing it; an unknown
	 * name answers false.
	 */
	public boolean isA(final String className) {
		Class c = null;
		try {c = Class.forName(className, false, BiologicalBrain.getBrainClassLoader());} catch(ClassNotFoundException ex) { return false; }
		return c.isAssignableFrom(getClass());
	}

	public static final void registerHidden(Class c) {
		HIDDEN_CLASSES.add(c);
	}

	public static final boolean isHidden(Class c) {
		return HIDDEN_CLASSES.contains(c);
	}

	public final boolean isHidden() {
		return HIDDEN_CLASSES.contains(getClass());
	}
	
	public abstract boolean isEngaged();
	
	/**
	 * Merges two views of the same object: same class and identifier are required. If only d2 is
	 * engaged the two are swapped, so the engaged one receives the data. Properties only d2 holds
	 * are copied into d1; a property both hold must match, arrays element by element, or an
	 * exception is thrown. Returns whichever object received the data.
	 */
	public static BiologicalContainer combine(BiologicalContainer d1, BiologicalContainer d2) {
		if(d1.getClass() != d2.getClass()) {throw new IllegalArgumentException("Data classes are different (d1="+ d1.getClass() + ",d2=" + d2.getClass() + ")"); }
		if(!d1.getIdentifier().equals(d2.getIdentifier())) {throw new IllegalArgumentException("Data identities are different (d1="+ d1.getIdentifier() + ",d2=" + d2.getIdentifier() + ")"); }
			
		if(!d1.isEngaged() && d2.isEngaged()) {
			final BiologicalContainer d = d1; d1 = d2; d2 = d;
		}
	
		for(Enumeration properties = d2.getProperties(); properties.hasMoreElements();) {
			final BiologicalField f = (BiologicalField)properties.nextElement();
			
			// hasProperty is checked first so getProperty only returns stored values and never
			// triggers a fetch.
			final Object o1 = d1.hasProperty(f) ? d1.getProperty(f) : null;
			final Object o2 = d2.hasProperty(f) ? d2.getProperty(f) : null;

			if(o2 == null) {
				/* this is irrelevant */
				continue;
			}
			
			if(o1 == null) {
				/* d1 doesn't have this property, add it to d1 */
				d1.setProperty(f, o2);
				continue;
			}
			
			if(o1.getClass().isArray()) {
				if(!o2.getClass().isArray()) {
					throw new java.lang.UnsupportedOperationException("d2 contains properties that don't match those existing in d1.");
				}
				if(Arrays.equals((Object[])o1, (Object[])o2)) {continue;}
				throw new java.lang.UnsupportedOperationException("d2 contains properties that don't match those existing in d1.");
			} else {
				if(o2.getClass().isArray()) {
					throw new java.lang.UnsupportedOperationException("d2 contains properties that don't match those existing in d1.");
				}
				if(!o1.equals(o2)) {
					throw new java.lang.UnsupportedOperationException("d2 contains properties that don't match those existing in d1.");
				}
			}
		}
	
		return d1;
	}
	
	/**
	 * Maps the field to this class's instance before testing for a stored value; does not fetch.
	 */
	public boolean hasProperty(BiologicalField field) {
		field = BiologicalField.instance(getClass(), field);
		return _data.containsKey(field);
	}
		
	/**
	 * Drops every stored value and returns false.
	 */
	public boolean destroy() {
		_data.clear();
		return false;
	}

	protected Object get(BiologicalField field) {
		return _data.get(field);
	}

	/**
	 * Iterates over a snapshot of the keys, so callers may store values while iterating.
	 */
	protected Iterator getFieldsWithData() {
		return new ArrayList(_data.keySet()).iterator();
	}

	/**
	 * Computed once per class from the sorted fields, so identifier values keep a stable order; a
	 * copy is returned so callers cannot alter the cached array.
	 */
	public BiologicalField[] getIdentifiers() {
		if(!IDENTIFIERS.containsKey(getClass())) {
			final ArrayList list = new ArrayList();
			
			final BiologicalField[] fields = getAllFields();
		
			for(int i = 0; i < fields.length; i++) {
				if(!fields[i].isIdentifier()) {continue;}
				list.add(fields[i]);
			}
			IDENTIFIERS.put(getClass(), list.toArray(new BiologicalField[list.size()]));
		}
		
		return ((BiologicalField[])IDENTIFIERS.get(getClass())).clone();
	}

	public Element exportXML(Document d) {
		return exportXML(d, true);
	}
	

	/**
	 * Fills the given container from an element written by exportXML: identifier fields first,
	 * then array properties, then single properties. Each class named in the document is loaded
	 * without initialization, checked against the field's data type and built from the element
	 * text with its String constructor; any failure becomes an IOException.
	 */
	public static BiologicalContainer instance(Element e, final BiologicalContainer container) throws IOException {
		if(!e.getNodeName().equals("kdom:BiologicalContainer")) {throw new IllegalArgumentException();}

		final Element identifier = (Element)BiologicalConstants.getDirectElementsByTagName(e, "identifier").item(0);

		final NodeList fields = identifier.getElementsByTagName("field");
		
		for(int i = 0; i < fields.getLength(); i++) {
			final Element field = (Element)fields.item(i);
			String id = field.getAttribute("id");
			
			Class dClass = null;
			try {
				dClass = Class.forName(field.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);
			} catch(ClassNotFoundException ex) {
				throw new IOException(ex.getMessage());
			}
			
			// The blank marker is stored as the shared BLANK_ENTRY instead of being constructed
			// from text.
			if(dClass == BLANK_ENTRY.getClass()) {
				container.setProperty(container.findField(id), BLANK_ENTRY);
				continue;
			}
			checkFieldClass(container.findField(id), dClass);
			
			try {
				Object obj = dClass.getConstructor(String.class).newInstance(BiologicalConstants.getNodeText(field));
				container.setProperty(container.findField(id), obj);
			} catch(Exception ex) {
				throw new IOException(ex.getMessage());
			}
		}


		NodeList data = BiologicalConstants.getDirectElementsByTagName(e, "propertyArray");

		for(int i = 0; i < data.getLength(); i++) {
			final Element prop = (Element)data.item(i);

			String id = prop.getAttribute("id");
			int size = Integer.parseInt(prop.getAttribute("size"));

			Class arrClass = null;
			try {
				arrClass = Class.forName(prop.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);
			} catch(ClassNotFoundException ex) {
				throw new IOException(ex.getMessage());
			}			

			// Elements fill the array in document order and the length comes from size; slots
			// without an element stay null.
			Object[] arr = (Object[])Array.newInstance(arrClass, size);

			NodeList elements = BiologicalConstants.getDirectElementsByTagName(prop, "arrayElement");
			for(int j = 0; j < elements.getLength(); j++) {

				Element element = (Element)elements.item(j);
				Integer.parseInt(element.getAttribute("index"));

				Class eClass = null;
				try {
					eClass = Class.forName(element.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);
				} catch(ClassNotFoundException ex) {
					throw new IOException(ex.getMessage());
				}
				checkFieldClass(container.findField(id), eClass);
			
				try {
					Object obj = eClass.getConstructor(String.class).newInstance(BiologicalConstants.getNodeText(element));
					arr[j] = obj;
				} catch(Exception ex) {
					ex.printStackTrace();
					throw new IOException(ex.getMessage());
				}
			}	

			// The array is stored as one value; setProperty skips the type check for arrays, which
			// is why each element was checked above.
			container.setProperty(container.findField(id), arr);
		}

		data = BiologicalConstants.getDirectElementsByTagName(e, "property");

		for(int i = 0; i < data.getLength(); i++) {
			final Element prop = (Element)data.item(i);

			String id = prop.getAttribute("id");

			Class pClass = null;
			try {
				pClass = Class.forName(prop.getAttribute("class"), false, BiologicalBrain.CLASS_LOADER);
			} catch(ClassNotFoundException ex) {
				throw new IOException(ex.getMessage());
			}		

			if(pClass == BLANK_ENTRY.getClass()) {
				container.setProperty(container.findField(id), BLANK_ENTRY);
				continue;
			}
			checkFieldClass(container.findField(id), pClass);
	
			try {
				Object obj = pClass.getConstructor(String.class).newInstance(BiologicalConstants.getNodeText(prop));

				container.setProperty(container.findField(id), obj);
			} catch(Exception ex) {
				throw new IOException(ex.getMessage());
			}
		}	
				
		return container;
	}

	/**
	 * Refuses a class named by a document unless the field can hold its values, before anything builds one.
	 * @throws IOException if the field's data type is not the class or one of its supertypes.
	 */
	static void checkFieldClass(BiologicalField field, Class c) throws IOException {
		if(!field.getFieldDataType().isAssignableFrom(c)) {
			throw new IOException("Field " + field.getFieldID() + " can't hold a " + c.getName() + ".");
		}
	}
	

	/**
	 * Writes the class name and identifier fields, then, when verbose, every other stored value.
	 * An identifier value whose class lacks a String constructor makes the export fail, while such
	 * non-identifier values are left out. Other values are read with get, so nothing is fetched;
	 * identifier values come from getProperty and may be.
	 */
	public Element exportXML(Document d, boolean verbose) {
		final Element e = d.createElement("kdom:BiologicalContainer");
		e.setAttribute("class", getClass().getName());

		final Element identifier = d.createElement("identifier");
		e.appendChild(identifier);
		
		final BiologicalField[] identifierFields = getIdentifiers();
		for(int i = 0; i < identifierFields.length; i++) {
			final Object identifierValue = getProperty(identifierFields[i]);
			if(!BiologicalConstants.hasSerializableConstructor(identifierValue.getClass())) {
				throw new java.lang.UnsupportedOperationException("Can't serialize identifier of type " + identifierValue.getClass());
			}
			
			final Element field = d.createElement("field");
			field.setAttribute("id", identifierFields[i].getFieldID());
			field.setAttribute("class", identifierValue.getClass().getName());
			field.appendChild(d.createTextNode(identifierValue.toString()));
			identifier.appendChild(field);
		}		

		if(!verbose) {return e;}

		// The label lets an array with any unserializable element be skipped as a whole; its
		// partly built element is never attached.
		fields: for(Iterator iter = getFieldsWithData(); iter.hasNext();) {
			final BiologicalField field = (BiologicalField)iter.next();
			if(field.isIdentifier()) {continue;}
			
			final Object val = get(field);

			if(val instanceof Object[]) {
				final Element property = d.createElement("propertyArray");
				final Object[] array = (Object[])val;
	
				property.setAttribute("id", field.getFieldID());
				property.setAttribute("size", String.valueOf(array.length));
				property.setAttribute("class", val.getClass().getComponentType().getName());
								
				for(int k = 0; k < array.length; k++) {
					Element arrItem = d.createElement("arrayElement");
					arrItem.setAttribute("index", String.valueOf(k));
					arrItem.setAttribute("class", array[k].getClass().getName());
					
					arrItem.appendChild(d.createTextNode(array[k].toString()));
					
					property.appendChild(arrItem);
					
					if(!BiologicalConstants.hasSerializableConstructor(array[k].getClass())) {
						continue fields;
					}
				}

				e.appendChild(property);
			} else {
				if(val != null) {
					if(BiologicalConstants.hasSerializableConstructor(val.getClass())) {
						Element property = d.createElement("property");
						property.setAttribute("id", field.getFieldID());
						property.setAttribute("class", val.getClass().getName());
						property.appendChild(d.createTextNode(val.toString()));

						e.appendChild(property);
					}
				}
			}
		}
		
		return e;
	}

   public interface MarkerObject {}


   /**
    * Ordered, hashable tuple of identifier values.
    */
   public static final class Identifier implements Comparable {

      public static final Comparator DEFAULT_COMPARATOR = new Comparator() { public int compare(Object o1, Object o2) { return ((Identifier)o1).compareTo(o2); } };
      private Object[] _values;

      /**
       * An array argument becomes the values themselves; any other value is wrapped in a
       * one-element array.
       */
      public Identifier(final Object value) {
         if(value.getClass().isArray()) {
            _values = (Object[])value;
         } else {
            _values = new Object[] { value };
         }
      }

      public Identifier(final Object[] values) {
         _values = values;
      }

      /**
       * Equal when both value arrays match element by element with equals.
       */
      public boolean equals(Object o) {
         if(o instanceof Identifier) {
            final Identifier identifier = (Identifier)o;
            return Arrays.equals(identifier._values, _values);
         }
         return super.equals(o);
      }

      /**
       * Lists each value followed by "|", so values a and b give "Identifier[a|b|]".
       */
      public String toString() {
         if(_values == null) {return "";}
         
         if(_values.getClass().isArray()) {
            StringBuffer buffer = new StringBuffer("Identifier[");
            for(int i = 0; i < _values.length; i++) {
               buffer.append(_values[i].toString()).append("|");
            }
            buffer.append("]");
            return buffer.toString();
         } 
         
         return _values.toString();
      }

      public Object getValues() { return _values; }

      /**
       * Sums the elements' hashes, so equal identifiers get equal hashes; ("A", 3) and (3, "A")
       * also share a hash but are not equal.
       */
      public int hashCode() {
         Object[] os = _values;
         int hashCode = 0;

         for(int i = 0; i < os.length; i++) {
            hashCode += os[i].hashCode();
         }

         return hashCode;
      }

      /**
       * Clears the values; toString then returns an empty string.
       */
      protected boolean destroy() {
         _values = null;
         return true;
      }

      public int compareTo(Object o) {
         if(null == o) { new Exception().printStackTrace(); }
         if(this == o) { return 0; }

         if(o instanceof Identifier) {

            if((!_values.getClass().isArray()) && (!((Identifier)o)._values.getClass().isArray())) {
               final Object o1 = _values, o2 = ((Identifier)o)._values;
               return compare(o1, o2);
            } else if(_values.getClass().isArray() && !((Identifier)o)._values.getClass().isArray()) {
               return -1;
            } else if(!_values.getClass().isArray() && ((Identifier)o)._values.getClass().isArray()) {
               return 1;
            } else {
               return compare(_values, ((Identifier)o)._values);
            }
         } 

         return toString().compareTo(o.toString());
      }

      /**
       * Numbers compare by double value, so Integer 2 and Double 2.0 are equal; other comparables
       * use compareTo, falling back to toString when their types clash.
       */
      private static int compare(Object o1, Object o2) {
         if(o1 == o2) { return 0; }

         if(o1 instanceof Number && o2 instanceof Number) {
            final double d1 = ((Number)o1).doubleValue();
            final double d2 = ((Number)o2).doubleValue();

            if(d1 == d2) {return 0;} else { return d1 < d2 ? -1 : 1; }

         } else if( (o1 instanceof Comparable) && (o2 instanceof Comparable)) {
            try {
               return ((Comparable)o1).compareTo(o2);
            } catch(ClassCastException ex) {
               return o1.toString().compareTo(o2.toString());
            }
         } else {
            return o1.toString().compareTo(o2.toString());
         }
      }

      /**
       * A longer array sorts first, so three values come before two; equal lengths compare element
       * by element by the same rules as the single-value overload, and the first difference
       * decides.
       */
      private static int compare(Object[] arr1, Object[] arr2) {
         if(arr1.length != arr2.length) {
            return arr1.length > arr2.length ? -1 : 1;
         }

         for(int i = 0; i < arr1.length; i++) {
            if(arr1[i] instanceof Number && arr2[i] instanceof Number) {
               final double d1 = ((Number)arr1[i]).doubleValue();
               final double d2 = ((Number)arr2[i]).doubleValue();

               if(d1 == d2) {continue;} else { return d1 < d2 ? -1 : 1; }
            }

            if(arr1[i] instanceof Comparable && arr2[i] instanceof Comparable) {
               try {
                  int comp = ((Comparable)arr1[i]).compareTo(arr2[i]);
                  if(comp == 0) {continue;} else {return comp;}
               } catch(ClassCastException ex) {
                  int comp = arr1[i].toString().compareTo(arr2[i].toString());

                  if(comp == 0) {continue;} else {return comp;}
               }
            }

            int result = arr1[i].toString().compareTo(arr2[i].toString());
            if(result != 0) {return result;}
         }

         return 0;
      }

      /**
       * Reads identifier fields line by line until the closing identifier tag; a stream that ends
       * first raises IOException. isIdentifierClass must accept each field's id and class before
       * anything is built from the element text with its String constructor. One value yields a
       * single-value identifier, several an array one in document order.
       */
      public static final Identifier importXML(BufferedReader in, String header) throws IOException {
         if(header.indexOf("<identifier>") < 0) {
            throw new IOException("Invalid header.");
         }

         boolean complete = false;
         String line = null;
         final ArrayList list = new ArrayList();

         // Each line is tested against both patterns; a line holding the closing tag ends the loop
         // once it is processed.
         while( (line = in.readLine()) != null) {
            // Every pattern is tried against each line.
            for(int i = 0; i < XML_REGEX.length; i++) {
               final Matcher matcher = XML_REGEX[i].matcher(line);

               if(matcher.find()) {
                  switch(i) {

                     case 0:

                        try {

                           final Class c = Class.forName(matcher.group(2), false, BiologicalBrain.CLASS_LOADER);
                           if(!BiologicalField.isIdentifierClass(matcher.group(1), c)) {
                              throw new IOException("No identifier " + matcher.group(1) + " holds a " + matcher.group(2) + ".");
                           }
                          
                           list.add(c.getConstructor(String.class).newInstance(matcher.group(3)));
                        } catch(ClassNotFoundException ex) {
                           throw new IOException("Class " + matcher.group(2) + " not known.");
                        } catch(Exception ex) {
                           throw new IOException("Error: " + ex.getMessage());
                        }
                        break;

                     case 1:
                        complete = true;
                        break;

                     default:
                        throw new IOException("Unrecognized line: " + line);
                  }
               }
            }

            if(complete) {break;}
         }

         if(!complete) {throw new IOException();}
         if(list.size() == 1) {
            return new Identifier(list.get(0));
         } else {
            return new Identifier(list.toArray());
         }
      }

      /**
       * The first pattern captures id, class and text of a field element in whichever order the
       * two attributes appear; the second matches the closing tag.
       */
      private static final java.util.regex.Pattern[] XML_REGEX = {
               java.util.regex.Pattern.compile("<field (?=[^>]*?\\bid=\"(.*?)\")(?=[^>]*?\\bclass=\"(.*?)\")[^>]*>(.*?)</field>"),
               java.util.regex.Pattern.compile("</identifier>")
            };
   }

   /**
    * Same zero values as the blank marker, shown as "unavailable".
    */
   protected static class UNAVAILABLEDATAMARKER extends BLANKDATAMARKER {
      public String toString() {
         return "unavailable";
      }
   }

   /**
    * Number whose values are all zero and whose text is empty, so blank entries render as empty
    * and read as zero in numeric code.
    */
   protected static class BLANKDATAMARKER extends Number implements MarkerObject {
      public String toString() {
         return "";
      }

      public double doubleValue() {
         return 0.0;
      }

      public int intValue() {
         return 0;
      }

      public long longValue() {
         return 0L;
      }

      public float floatValue() {
         return 0.0F;
      }
   }

		
   /**
    * Builds the list once per class; it is stored before it is filled, so a repeat call returns at
    * once.
    */
   private static void __calculateOrderedClassFields(Class data_class) {
      if(__FIELD_DECLARATIONS_ORDERED.get(data_class) != null) {return;}
      final java.util.ArrayList list = new java.util.ArrayList();
      __FIELD_DECLARATIONS_ORDERED.put(data_class, list);

      final java.util.HashMap found = new java.util.HashMap();

      // Collect the hierarchy below BiologicalContainer, then process it from the topmost class down
      // so that a redeclared field replaces the inherited one in place.
      java.util.Stack stack = new java.util.Stack();
      // Walks up to but not including BiologicalContainer, so data_class must be a strict subclass
      // of it.
      Class c = data_class;
      do {
         stack.push(c);
         c = c.getSuperclass();
      } while(c != BiologicalContainer.class);

      // Example: A declares x and y, B extends A, redeclares y and adds z; popping A then B gives
      // x, B's y, z.
      while(!stack.isEmpty()) {
         c = (Class)stack.pop();

         final Collection collection = __getClassFields(c);
         java.util.Iterator iter = collection.iterator();

         while(iter.hasNext()) {
            Object obj = iter.next();
            if(found.containsKey(((BiologicalField)obj).getFieldID())) {
               Object old = found.get(((BiologicalField)obj).getFieldID());
               int idx = list.indexOf(old);
            
               list.remove(idx);
               list.add(idx, obj);
               found.put(((BiologicalField)obj).getFieldID(), obj);
               continue;
            }

            found.put(((BiologicalField)obj).getFieldID(), obj);
            list.add(obj);
         }
      }
   }
	
	private static Collection __getClassFields(Class data_class) {
		final ArrayList list = new ArrayList();
		final java.util.Iterator iter = BiologicalField.iterator(data_class);
		
		while(iter.hasNext()) {
			list.add(iter.next());
		}
		
		return list;
	}
	
	/**
	 * A registered class stops counting as a leaf.
	 */
	protected static final void registerDataAsBranch(Class data_class) {
		__LEAF_LIST.put(data_class, data_class);
	}
	
	public final boolean isLeaf() {
		if(__LEAF_LIST.get(getClass()) != null) {return false;}
		return true;
	}
	
	/**
	 * Rejects BiologicalData itself and classes outside it.
	 */
	public static final boolean isLeaf(Class data_class) {
		if(!BiologicalData.class.isAssignableFrom(data_class) || data_class == BiologicalData.class) {
			throw new IllegalArgumentException("Specified class is not a subclass of BiologicalData.");
		}
		
		if(__LEAF_LIST.get(data_class) != null) {return false;}
		return true;
	}

	/**
	 * Resolves with this class's own loader and turns a missing class into an unchecked
	 * NoClassDefFoundError.
	 */
	static Class classForName(String name) { try { return Class.forName(name); } catch(java.lang.ClassNotFoundException ce) { throw new java.lang.NoClassDefFoundError(ce.getMessage()); }  }
}
