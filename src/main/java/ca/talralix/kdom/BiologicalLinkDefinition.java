/*
 * Describes a typed link between a parent and a target data class, and keeps static registries of
 * such definitions. A definition is made in one of two ways. createDefinition parks the link and
 * target class names in the LINK_CLASSES and TARGET_CLASSES maps until attemptInitialization
 * resolves them. deserializeXML reads a definition back from XML; for canonical entries it fills
 * in the object already held by a static field or glue object. registerLinkDefinition files
 * definitions under field ID, then class, then class, and the three-argument instance lookups
 * search that map in both orders. exportXML writes the elements that deserializeXML and
 * instance(Element) read back.
 */
package ca.talralix.kdom;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines a relationship between two BiologicalData classes. The definition gives a
 * BiologicalLink its field ID (name) and names the parent, target, link and declaring
 * classes of the link, together with direction and enforcement rules, link restrictions
 * and GUI component definitions.
 */
public class BiologicalLinkDefinition implements Cloneable, XMLSerializable {

	private static final Logger logger = Logger.getLogger(BiologicalLinkDefinition.class.getName());
	/**
	 * Element name used by exportXML; deserializeXML and instance(Element) reject any element with
	 * another name by throwing IllegalArgumentException.
	 */
	static final String XML_HEADER = "kdom:" + BiologicalLinkDefinition.class.getSimpleName();
	
	/** Description used when none is given. */
	public static final String DEFAULT_DESCRIPTION = "Default";
	
	/** Relationship enforcement rule code specifying all relationships become immutable. */
	public static final int RELATIONSHIP_ENFORCED = 0;
	
	/** Relationship enforcement rule code specifying all relationships are open. */
	public static final int RELATIONSHIP_OPEN = 2;
		
	/**
	 * Default direction. These three codes are the only values setDirectionRestriction accepts.
	 */
	public static final byte BIDIRECTIONAL = 0;
	/**
	 * Enforces links to only point from link's parent to target.
	 */
	public static final byte UNIDIRECTIONAL_PARENT_TO_TARGET = 2;
	/**
	 * Enforces links to only point from link's target to parent.
	 */
	public static final byte UNIDIRECTIONAL_TARGET_TO_PARENT = 4;

	
	/** The actual class that makes the bridge between parent and target. */
	Class _link_class = null;

	/** The class for the target of this link. */
	Class _target_class = null;

	/** The BiologicalData class from which this link definition was declared. */
	Class _parent_class = null;

	/** The class where this field was declared. */
	Class _declaring_class = null;

	/**
	* Describes the link. This value does not have to be unique.
	*/
	String _description = null;
	
	/** Rule that applies to all links made from this definition. */
	private byte _direction = BiologicalLinkDefinition.BIDIRECTIONAL;

	/**
	 * Returned by both getFieldName and getFieldID. For canonical definitions it names the public
	 * static field that holds the definition in the declaring class. For glue it is a
	 * '|'-separated ID.
	 */
	private String _field_name = null;
	private long _inheritanceCode = 0;
	/**
	 * Stays null until a restriction is added or read from XML; getLinkRestrictions turns null
	 * into an empty array.
	 */
	private BiologicalLinkRestriction[] _restrictions = null;

	/**
	 * Capacity 0 with load factor 1. The constructor seeds it with DEFAULT_SUMMARY, and adding an
	 * equal definition again has no effect.
	 */
	private HashSet _guiDefs = new HashSet(0,1f);
	/**
	 * Definitions registered through registerCanonicalLinkDeclaration. isCanonical and exportXML's
	 * "canonical" element both read this set.
	 */
	private static final HashSet CANONICAL_LINK_DECLARATIONS = new HashSet();


	/**
	 * Placeholder definition for links whose definition is not available.
	 */
	public static final BiologicalLinkDefinition UNAVAILABLE = new BiologicalLinkDefinition() {};

	/**
	 * Stores the enforcement rule for the relationship from the parent to the target of the link.
	 */
	private int _parent_rule = RELATIONSHIP_ENFORCED;

	/**
	 * Stores the enforcement rule for the relationship from the target back to the parent.
	 */
	private int _target_rule = RELATIONSHIP_ENFORCED;

	/**
	 * Set true by forceInitialization, or by attemptInitialization once no class name is pending.
	 * It is not copied by clone, so a clone starts uninitialized.
	 */
	transient boolean _initialized = false;

	/**
	 * Pending link class names from createDefinition, keyed by the definition.
	 * attemptInitialization removes an entry once the class resolves; TARGET_CLASSES does the same
	 * for target class names.
	 */
	private static final HashMap LINK_CLASSES = new HashMap(0,1f);
	static final HashMap TARGET_CLASSES = new HashMap(0,1f);
	
	/**
	 * Orders by field ID, then description, then parent class name, then target class name. For
	 * example, two definitions with ID "binds" and descriptions "Default" and "Weak" compare
	 * negative at the description step. Non-definition arguments throw IllegalArgumentException.
	 */
	public static final Comparator COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			
			if(o1 instanceof BiologicalLinkDefinition && o2 instanceof BiologicalLinkDefinition) {
				// Identical references are equal without reading any field.
				if(o1 == o2) return 0;
				
				BiologicalLinkDefinition d1, d2;
				d1 = (BiologicalLinkDefinition)o1;
				d2 = (BiologicalLinkDefinition)o2;
				
				int comp;
								
				// Both field IDs must be non-null, or compareTo throws NullPointerException.
				comp = d1.getFieldID().compareTo(d2.getFieldID());
				if(comp != 0) return comp;
				
				// String.valueOf turns a null description into the text "null", so a missing
				// description sorts as that word.
				comp = String.valueOf(d1.getDescription()).compareTo(String.valueOf(d2.getDescription()));
				if(comp != 0) return comp;
				
				comp = d1.getParentClass().getName().compareTo(d2.getParentClass().getName());
				if(comp != 0) return comp;
				
				return d1.getTargetClass().getName().compareTo(d2.getTargetClass().getName());
			}
			throw new IllegalArgumentException();
		}
	};
	
	/** Field ID -> first class -> second class -> registered definition. */
	private static final Map LINK_DECLARATIONS = new HashMap(0,1f);
	
	
	/**
	* Allows specification of the inheritance code for any defined links.
	* @param code - an OR'd mask of field code
	*/
	void setInheritanceCode(final long code) {
		_inheritanceCode = code;
	}

	private long getInheritanceCode() {
		return _inheritanceCode;
	}


	/**
	 * Returns whether this definition is the registered ("official") link definition; it is
	 * the definition responsible for the field ID of all links defined by it.
	 * @return whether the definition is the registered one; this does not have any implications
	 * on equivalence with other definitions.
	 */
	public boolean isCanonical() { 
		// Result can change after construction: it becomes true once
		// registerCanonicalLinkDeclaration adds this definition to the static set.
		return CANONICAL_LINK_DECLARATIONS.contains(this); 
	}

	
	/**
	 * Registering a definition that is already present is a no-op, so repeated deserialization of
	 * the same definition is harmless here.
	 */
	protected static void registerCanonicalLinkDeclaration(final BiologicalLinkDefinition def) {
		if(CANONICAL_LINK_DECLARATIONS.contains(def)) return;
		CANONICAL_LINK_DECLARATIONS.add(def);
	}

	/**
	 * Every new definition starts with the default summary GUI component.
	 */
	BiologicalLinkDefinition() {
		// Every definition carries the default summary. Clones replace this set with a copy of the
		// source's set, and XML-read definitions add their GUI elements to it.
		_guiDefs.add(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
	}
	
	/**
	 * Reads the element written by exportXML. It needs field_id, declarer, parent, target, link
	 * and canonical; non-canonical entries also need direction, parentRule and targetRule. Classes
	 * load through BiologicalBrain.CLASS_LOADER, and a ClassNotFoundException is rethrown as
	 * IOException with the same message.
	 */
	static BiologicalLinkDefinition deserializeXML(final Element e) throws IOException {
		if(!e.getNodeName().equals(XML_HEADER)) throw new IllegalArgumentException();
		
		final String fieldName = BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"field_id"));

		Class declaringClass = null;
		Class parentClass = null;
		Class targetClass = null;
		Class linkClass = null;
		
		try {
			// Passing false for initialize means static initializers of these classes do not run
			// at this point.
			declaringClass = Class.forName(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"declarer")),false,BiologicalBrain.CLASS_LOADER);
			parentClass = Class.forName(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"parent")),false,BiologicalBrain.CLASS_LOADER);
			targetClass = Class.forName(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"target")),false,BiologicalBrain.CLASS_LOADER);
			linkClass = Class.forName(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"link")),false,BiologicalBrain.CLASS_LOADER);
		} 
		catch(ClassNotFoundException ex) {
			throw new IOException(ex.getMessage());
		}

		// Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
		// takes the non-canonical branch.
		final boolean canonical = Boolean.valueOf(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"canonical"))).booleanValue();
		
		if(canonical) {
			// initialize the definition already declared in code.
			
			BiologicalLinkDefinition def;
			
			// A glue declarer keeps its definitions in an array on its dummy instance rather than
			// in a static field.
			if(Glue.class.isAssignableFrom(declaringClass)) {
				final Glue glue = (Glue)BiologicalLink.getDummyData(declaringClass);
				// The third '|' part of the field ID indexes this array, so "x|y|3" picks defs[3].
				// An ID with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
				// non-numeric part throws NumberFormatException.
				final GlueLinkDefinition[] defs = glue.getGlueLinkDefinitions();
				
				// the field ID of a glue definition carries its index as third '|'-separated part
				final int idx = Integer.parseInt(fieldName.split("\\|")[2]);
				
				// Each canonical definition may be filled from XML only once; a second attempt
				// fails because it is already initialized.
				if(defs[idx].isInitialized()) throw new RuntimeException(defs[idx].toString());
				
				logger.fine("GLUE ====== " + declaringClass.getName());
				
				// The declarer and parent setters reject null with IllegalArgumentException. The
				// target is assigned directly; forceInitialization later requires it and the link
				// class to be non-null.
				defs[idx].setDeclaringClass(declaringClass);
				defs[idx].setLinkClass(linkClass);
				defs[idx].setFieldName(fieldName);
				defs[idx]._target_class = targetClass;
				defs[idx].setParentClass(parentClass);
				
				if(!defs[idx].forceInitialization()) throw new RuntimeException();
				
				// Marks the glue definition canonical, then hands it to BiologicalData's glue
				// registry.
				registerCanonicalLinkDeclaration(defs[idx]);
				BiologicalData.registerGlueDefinition(defs[idx]);
				
				return defs[idx];
			}
			
			
			try {
				// getField finds only public fields, including inherited ones. get(null) reads the
				// static value, and the lookup and access exceptions become IOException.
				final Field field = declaringClass.getField(fieldName);
				def = (BiologicalLinkDefinition)field.get(null);
			} 
			catch(NoSuchFieldException ex) { throw new IOException(ex.getMessage()); } 
			catch(IllegalAccessException ex) { throw new IOException(ex.getMessage()); }
			
			
			// The same one-time rule as for glue: an already initialized field value is refused
			// with a RuntimeException.
			if(def.isInitialized()) throw new RuntimeException(def.toString());
			
			def.setDeclaringClass(declaringClass);
			def.setParentClass(parentClass);
			def.setFieldName(fieldName);
			def._target_class = targetClass;
			def._link_class = linkClass;
			
			// The link and target classes were just set from loaded classes, so this marks the
			// definition initialized.
			if(!def.forceInitialization()) throw new RuntimeException(def.toString());
			
			registerCanonicalLinkDeclaration(def);
			return def;
		} 
		else { // not canonical, read in custom definition
			
			// A fresh, non-canonical definition. Fields are assigned directly, so direction and
			// rule codes are not checked against the constants the way the setters check them.
			BiologicalLinkDefinition def = new BiologicalLinkDefinition();
			def._field_name = fieldName;			
			def._declaring_class = declaringClass;
			def._parent_class = parentClass;
			def._target_class = targetClass;
			def._link_class = linkClass;
			// Byte.parseByte and Integer.parseInt throw NumberFormatException for non-numeric
			// text.
			def._direction = Byte.parseByte(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"direction")));
			def._parent_rule = Integer.parseInt(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"parentRule")));
			def._target_rule = Integer.parseInt(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"targetRule")));
			
			try {
				// The catch treats an IllegalArgumentException from the lookup as an absent
				// description and leaves it null.
				def._description = BiologicalConstants.getNodeText(BiologicalConstants.findElement(e,"description"));
			} catch(IllegalArgumentException ex) {
				// description is optional
			}
			
			// Each restriction element becomes one BiologicalLinkRestriction, kept in document
			// order.
			final NodeList list = BiologicalConstants.getDirectElementsByTagName(e,"kdom:BiologicalLinkRestriction");
			final ArrayList restrictions = new ArrayList();
			
			for(int i = 0; i < list.getLength(); i++) {
				final Element res = (Element)list.item(i);
				restrictions.add(new BiologicalLinkRestriction(res));				
			}
			
			// With no restriction elements the array stays null, the same state as a definition
			// that never called addLinkRestriction.
			if(restrictions.size() > 0) {
				def._restrictions = (BiologicalLinkRestriction[])restrictions.toArray(new BiologicalLinkRestriction[restrictions.size()]);
			}
			
			// GUI definitions join the set that already holds DEFAULT_SUMMARY, so an exported
			// summary that equals it does not add a second entry.
			final NodeList guis = BiologicalConstants.getDirectElementsByTagName(e,"kdom:BiologicalGUIComponentDefinition");
			
			for(int i = 0; i < guis.getLength(); i++) {
				
				final Element gui = (Element)guis.item(i);
				final BiologicalGUIComponentDefinition guiDef;
				
				guiDef = BiologicalGUIComponentDefinition.instance(gui);
				
				def._guiDefs.add(guiDef);
			}
			def.forceInitialization();
			return def;
		}
	}

	
	
	
	/**
	 * Builds the copy with getClass().newInstance(), so the runtime class needs an accessible
	 * no-argument constructor; failures become RuntimeException. Classes, description, direction,
	 * field name and rules are copied. The inheritance code and initialized flag are not.
	 */
	public Object clone() {
		
		BiologicalLinkDefinition def = null;
		try { def = (BiologicalLinkDefinition)getClass().newInstance(); } catch(IllegalAccessException ex) {
			throw new RuntimeException(ex); } catch(InstantiationException ex) { throw new RuntimeException(ex); }
		
		def._link_class = this._link_class;
		def._target_class = this._target_class;
		def._parent_class = this._parent_class;
		def._declaring_class = this._declaring_class;
		def._description = this._description;
		def._direction = this._direction;
		def._field_name = this._field_name;
		def._parent_rule = this._parent_rule;
		def._target_rule = this._target_rule;
		
		// A new array means a later addLinkRestriction on either definition does not show up in
		// the other; the restriction objects themselves are shared.
		if(this._restrictions != null) {
			def._restrictions = new BiologicalLinkRestriction[this._restrictions.length];
			System.arraycopy(this._restrictions,0,def._restrictions,0,this._restrictions.length);
		}

		// HashSet.clone copies the set but shares the GUI definition objects.
		def._guiDefs = (HashSet)this._guiDefs.clone();
		
		return def;
	}
	
	private void addGUIComponentDefinition(final BiologicalGUIComponentDefinition def) {
		// Only link-type GUI definitions are accepted; any other type throws
		// IllegalArgumentException.
		if(def.getType() != BiologicalGUIComponentDefinition.TYPE_LINK) throw new IllegalArgumentException();
		if(_guiDefs.contains(def)) return;
		_guiDefs.add(def);
	}
	
	public BiologicalGUIComponentDefinition[] getGUIComponentDefinitions() {
		// Returns a fresh array sorted with GUI_COMPARATOR, so callers may reorder it without
		// affecting the set.
		final BiologicalGUIComponentDefinition[] defs = (BiologicalGUIComponentDefinition[])_guiDefs.toArray(new BiologicalGUIComponentDefinition[_guiDefs.size()]);
		Arrays.sort(defs,BiologicalGUIComponentDefinition.GUI_COMPARATOR);
		return defs;
	}
	
	
	public String toString() {
	return new StringBuffer("BiologicalLinkDefinition[")
		.append("field_name=").append(_field_name)
		.append(",link_class=").append(_link_class == null ? "null" : _link_class.getName())
		.append(",target_class=").append(_target_class == null ? "null" : _target_class.getName())
		.append(",parent_class=").append(_parent_class == null ? "null" : _parent_class.getName())
		.append(",description=").append(_description)		
		.append("]").toString(); }

	/**
	 * True when the other definition's parent is this parent class or a subclass of it and the
	 * field names match. For example, a parent A2 that extends A, with the same ID, gives true for
	 * a receiver whose parent is A.
	 */
	protected boolean isSourceParent(final BiologicalLinkDefinition def) {
		if(_parent_class.isAssignableFrom(def._parent_class) && def._field_name.equals(_field_name)) return true;
		else return false;
	}

	/**
	 * Same test as isSourceParent, applied to target classes.
	 */
	protected boolean isTargetParent(final BiologicalLinkDefinition def) {
		if(_target_class.isAssignableFrom(def._target_class) && def._field_name.equals(_field_name)) return true;
		else return false;
	}

	/**
	 * Takes a snapshot of the canonical set and keeps only the domain-activated definitions;
	 * iteration order follows the HashSet.
	 */
	public static BiologicalLinkDefinition[] getCanonicalLinkDeclarations() {
		BiologicalLinkDefinition[] defs = (BiologicalLinkDefinition[])CANONICAL_LINK_DECLARATIONS.toArray(new BiologicalLinkDefinition[CANONICAL_LINK_DECLARATIONS.size()]);
		ArrayList list = new ArrayList();
		for(int i = 0; i < defs.length; i++) if(defs[i].isDomainActivated()) list.add(defs[i]);
		return (BiologicalLinkDefinition[])list.toArray(new BiologicalLinkDefinition[list.size()]);
	}



	/**
	 * Creates a copy of this definition for use with a particular pair of classes. This method
	 * is generally used when creating an instance of a link when one part is inheriting the
	 * definition.
	 *
	 * @param parent
	 * @param target
	 * @return this definition if the classes already match, otherwise a copy for the given classes
	 */
	BiologicalLinkDefinition newInstance(final Class parent, final Class target) {

		// Classes are compared by identity, so an exact match returns this definition, not a copy.
		if(parent == _parent_class && target == _target_class) return this;

		// create copy of this definition.
		final BiologicalLinkDefinition def = (BiologicalLinkDefinition)this.clone();

		// make sure we can cast the existing classes as this one; keep existing direction and restrictions.
		if(!_parent_class.isAssignableFrom(parent)) throw new IllegalArgumentException("Specified parent class is not subclass of this link's original parent.");
		// Both checks allow the same class or a subclass. For a definition from A to B,
		// newInstance(A2, B) with A2 extending A yields a copy from A2 to B; a class outside A's
		// hierarchy throws.
		if(!_target_class.isAssignableFrom(target)) throw new IllegalArgumentException("Specified child class is not subclass of this link's original child.");
		
		def._target_class = target;
		def._parent_class = parent;
		
		return def;
	}
	
	
	/**
	 * Returns the class at the other end from anchor. An anchor assignable only to the target
	 * gives the parent, and one assignable only to the parent gives the target. When both or
	 * neither apply, for example a self-link where parent equals target, an anchor exactly equal
	 * to the target gives the parent and any other gives the target.
	 */
	public Class getLinkedClass(final Class anchor) {
		
		if(_target_class.isAssignableFrom(anchor) && !_parent_class.isAssignableFrom(anchor)) return _parent_class;
		if(!_target_class.isAssignableFrom(anchor) && _parent_class.isAssignableFrom(anchor)) return _target_class;
		
		if(anchor == _target_class) return _parent_class;
		return _target_class;
		
	}
	
	
	public static final BiologicalLinkDefinition[] getDefinitions(Class parent) {
		// The one-argument form always filters by domain activation.
		return getDefinitions(parent,false);
	}
	
	
	/**
	 * Returns the link definitions of the given class, optionally only those that are
	 * domain-activated.
	 *
	 * @return LinkDefinition[]
	 */
	public static final BiologicalLinkDefinition[] getDefinitions(final Class parent, final boolean ignore_domain_restrictions)
	{
		
		// Skips the activation filter and returns the ClassNode's array as given.
		if(ignore_domain_restrictions) return BiologicalData.ClassNode.instance(parent).getAllLinkDefinitions();
		
				
		BiologicalLinkDefinition[] defs = BiologicalData.ClassNode.instance(parent).getAllLinkDefinitions();
		
		ArrayList list = new ArrayList();
		for(int i = 0; i < defs.length; i++) if(defs[i].isDomainActivated()) list.add(defs[i]);
		return (BiologicalLinkDefinition[])list.toArray(new BiologicalLinkDefinition[list.size()]);
	}

	/**
	 * Collects definitions shared by both classes in either orientation. The first pass matches
	 * parent sources against target destinations, and the second pass reverses the roles. Matching
	 * uses equals, so a definition found in both passes, as can happen when parent and target are
	 * the same class, appears twice.
	 */
	public static final BiologicalLinkDefinition[] getDefinitions(final Class parent, final Class target) {
		
		BiologicalLinkDefinition[] defs1 = BiologicalData.ClassNode.instance(parent).getSourceLinkDefinitions();
		BiologicalLinkDefinition[] defs2 = BiologicalData.ClassNode.instance(target).getDestinationLinkDefinitions();
		
		ArrayList list = new ArrayList();
		
		for(int i = 0; i < defs1.length; i++) {
			for(int j = 0; j < defs2.length; j++) {
				if(defs1[i].equals(defs2[j])) list.add(defs1[i]);
			}
		}
		
		defs1 = BiologicalData.ClassNode.instance(target).getSourceLinkDefinitions();
		defs2 = BiologicalData.ClassNode.instance(parent).getDestinationLinkDefinitions();
		
		for(int i = 0; i < defs1.length; i++) {
			for(int j = 0; j < defs2.length; j++) {
				if(defs1[i].equals(defs2[j])) list.add(defs1[i]);
			}
		}
		
		return (BiologicalLinkDefinition[])list.toArray(new BiologicalLinkDefinition[list.size()]);
	}

	/**
	 * Tests whether two definitions are equivalent in their declarations. If their declaring
	 * class and field ID are equal or super/sub classes of one another, then they are considered
	 * equivalent.
	 *
	 * @param def
	 * @return whether the definitions are equivalent
	 */
	public boolean equivalentTo(BiologicalLinkDefinition def) {
		// Declaring classes match when either is assignable from the other, and field IDs must be
		// equal. A null argument, declaring class or field ID raises NullPointerException, which
		// is turned into false.
		try {
			if((this.getDeclaringClass().isAssignableFrom(def.getDeclaringClass()) ||
					def.getDeclaringClass().isAssignableFrom(this.getDeclaringClass())) &&
					this.getFieldID().equals(def.getFieldID())) {
				return true;
			} else return false;
		}
		catch(NullPointerException ex) { return false; }
	}

	public boolean equals(Object o) {
		if(o instanceof BiologicalLinkDefinition) {
			BiologicalLinkDefinition def = (BiologicalLinkDefinition)o;
			try {
				// Classes are compared by identity, the description null-safely and the field name
				// with equals. A null field name on this side throws inside the try and yields
				// false.
				if(	this._target_class != def._target_class ||
					this._parent_class != def._parent_class ||
					this._link_class != def._link_class ||
					!(this._description == null ? def._description == null : this._description.equals(def._description)) || 
					!this._field_name.equals(def._field_name)) return false;
				else return true;
			} catch(NullPointerException ex) { return false; }
		}
		// Any non-definition falls back to Object.equals, which is identity.
		return super.equals(o);
	}

	protected static final BiologicalLinkDefinition[] getDefinitions(final Class parent, final Class target, final Class link_class) {
		final BiologicalLinkDefinition[] defs = getDefinitions(parent,target);
		final ArrayList list = new ArrayList();
		// Keeps definitions whose link class is link_class or a subclass of it; the pair search
		// already covers both orientations.
		for(int i = 0; i < defs.length; i++) if(link_class.isAssignableFrom(defs[i].getLinkClass())) list.add(defs[i]);

		return (BiologicalLinkDefinition[])list.toArray(new BiologicalLinkDefinition[list.size()]);
	}

	/**
	 * Allows an external source to declare a restriction on the direction of the link;
	 * that is, whether it should point from the parent to the target or vice-versa or whether
	 * it should point both ways. By default, the link is bidirectional.
	 *
	 * @param dir
	 */
	public void setDirectionRestriction(byte dir) {
		// Only the three direction constants (0, 2 and 4) are accepted; any other byte throws
		// IllegalArgumentException.
		if(!(dir == BIDIRECTIONAL || dir == UNIDIRECTIONAL_PARENT_TO_TARGET || dir == UNIDIRECTIONAL_TARGET_TO_PARENT)) throw new IllegalArgumentException();
		_direction = dir;
	}

	public byte getDirectionRestriction() {  return _direction; }


	boolean isInitialized() { return _initialized; }

	/**
	 * Parent, declaring class and field name stay null here and must be set before
	 * attemptInitialization. The class names wait in the static maps until that method resolves
	 * them.
	 */
	public static BiologicalLinkDefinition createDefinition(String link_class, String target_class, String description) {

		BiologicalLinkDefinition definition = new BiologicalLinkDefinition();
		definition._description = description;

		LINK_CLASSES.put(definition,link_class);
		TARGET_CLASSES.put(definition,target_class);

		return definition;
	}

	boolean forceInitialization() {
		// Only the link and target classes are required; the parent and field name are not
		// checked.
		if(this._link_class == null || this._target_class == null) return false;
		this._initialized = true;
		return true;
	}

	/**
	 * Resolves pending class names. A class BiologicalBrain has already loaded is preferred;
	 * otherwise the system class loader is used without initialization. On ClassNotFoundException
	 * the entry stays in the map and false is returned, so a later call can retry.
	 */
	boolean attemptInitialization() {

		if(_initialized) return true;

		if(_parent_class == null || _field_name == null) { System.err.println("CAN'T INITIALIZE!"); new Exception().printStackTrace(); }

		// The maps are keyed by this definition object, so the lookup goes through the keys'
		// equals and hashCode.
		if(LINK_CLASSES.containsKey(this)) {
			Class link_class = null;
			if(BiologicalBrain.isKDOMClassLoaded(LINK_CLASSES.get(this).toString())) {
				link_class = BiologicalBrain.getKDOMClass(LINK_CLASSES.get(this).toString());
				_link_class = link_class;
				LINK_CLASSES.remove(this);
			} else {
				try {
					link_class = Class.forName(LINK_CLASSES.get(this).toString(),false,
						ClassLoader.getSystemClassLoader());
					_link_class = link_class;
					LINK_CLASSES.remove(this);
				} catch(ClassNotFoundException ex) { _initialized = false; return false; }
			}
		}
		if(TARGET_CLASSES.containsKey(this)) {
			Class target_class = null;
			if(BiologicalBrain.isKDOMClassLoaded(TARGET_CLASSES.get(this).toString())) {
				target_class = BiologicalBrain.getKDOMClass(TARGET_CLASSES.get(this).toString());
				_target_class = target_class;
				TARGET_CLASSES.remove(this);
			} else {
				try {
					target_class = Class.forName(TARGET_CLASSES.get(this).toString(),false,
						ClassLoader.getSystemClassLoader());
					_target_class = target_class;
					TARGET_CLASSES.remove(this);
				} catch(ClassNotFoundException ex) { _initialized = false; return false; }
			}
		}
		// Initialized only when neither map still holds an entry for this definition.
		_initialized = !LINK_CLASSES.containsKey(this) && !TARGET_CLASSES.containsKey(this);
		return _initialized;
	}

	public static BiologicalLinkDefinition createDefinition(String link_class, String target_class) {
		// Uses DEFAULT_DESCRIPTION, so these definitions compare and serialize with the
		// description "Default".
		return createDefinition(link_class,target_class,DEFAULT_DESCRIPTION);
	}

	public Class getLinkClass() {
		return _link_class;
	}

	public Class getTargetClass() {
		return _target_class;
	}

	protected void setParentClass(Class parent) {
		// Null is rejected with a message that includes toString.
		if(parent == null) throw new IllegalArgumentException("Can't set parent of " + toString() + " to null.");  _parent_class = parent;
	}
	void setDeclaringClass(Class declarer) {
		if(declarer == null) throw new IllegalArgumentException("Can't set declarer of " + toString() + " to null.");  _declaring_class = declarer;
	}
	public Class getDeclaringClass() { return _declaring_class; }
	public Class getParentClass() {
		return _parent_class;
	}
	public String getDescription() {
		return _description;
	}
	public void setParentToTargetRule(int rule) {
		// Only RELATIONSHIP_OPEN (2) and RELATIONSHIP_ENFORCED (0) are accepted.
		if(!(rule == RELATIONSHIP_OPEN || rule == RELATIONSHIP_ENFORCED)) throw new IllegalArgumentException("The specified code does not correspond to a valid rule.");
		_parent_rule = rule;
	}
	public void setTargetToParentRule(int rule) {
		if(!(rule == RELATIONSHIP_OPEN || rule == RELATIONSHIP_ENFORCED)) throw new IllegalArgumentException("The specified code does not correspond to a valid rule.");
		_target_rule = rule;
	}
	public void setFieldName(final String s) {
		// No validation, and the same value also serves as the field ID.
		_field_name = s;
	}
	public String getFieldName() { return _field_name; }
	public String getFieldID() { return _field_name; }
	public int getParentToTargetRule() {
		return _parent_rule;
	}
	public int getTargetToParentRule() {
		return _target_rule;
	}
	
	/**
	 * Grows the array by one on each call by copying. Because the field gets a new array, arrays
	 * previously returned by getLinkRestrictions keep their old contents.
	 */
	public void addLinkRestriction(final BiologicalLinkRestriction restriction) {
		if(null == restriction) throw new NullPointerException();
		
		if(_restrictions == null) _restrictions = new BiologicalLinkRestriction[0];
		
		BiologicalLinkRestriction[] res = new BiologicalLinkRestriction[_restrictions.length + 1];
		System.arraycopy(_restrictions,0,res,0,_restrictions.length);
		res[res.length - 1] = restriction;
		_restrictions = res;
	}
	
	public BiologicalLinkRestriction[] getLinkRestrictions() {
		if(_restrictions == null) return new BiologicalLinkRestriction[0];
		// The stored array itself is returned, so writing to its slots changes this definition.
		return _restrictions;
	}
	
	/**
	 * Parent, target and link dummies must all be domain-activated; checking stops at the first
	 * one that is not.
	 */
	public boolean isDomainActivated() {
		final BiologicalData parent = BiologicalData.getDummyData(getParentClass());
		if(!parent.isDomainActivated()) return false;
		final BiologicalData target = BiologicalData.getDummyData(getTargetClass());
		if(!target.isDomainActivated()) return false;
		BiologicalLink link = BiologicalLink.getDummyData(this.getLinkClass());
		if(!link.isDomainActivated()) return false;
		return true;
	}
	
	
	/**
	 * Creates column for the given class.
	 * @param owner
	 * @return the new column
	 */
	public BiologicalSetColumn createColumn(final Class owner) {
		// The column uses this definition as seen from owner (via instance) and shares this
		// definition's restriction array.
		final BiologicalSetColumn col = new BiologicalSetColumn(0,owner,this.instance(owner),this.getLinkRestrictions());
		return col;
	}

	
	public final BiologicalLinkDefinition instance(Class c) {
		
		// An exact parent or target class needs no inherited variant, so this definition is
		// returned.
		if(c == getTargetClass()) return this;
		if(c == getParentClass()) return this;
		
		return BiologicalData.ClassNode.instance(c).getInheritedLinkInstance(this);
	}
	
	static BiologicalLinkDefinition instance(final Class data_class, final BiologicalLinkDefinition def) {
		if(data_class == null || def == null) throw new NullPointerException("data_class=" + data_class + ",def=" + def);
		// Looks the definition up first in the class's source links, then in its destination
		// links. If neither holds it, IllegalArgumentException is thrown.
		BiologicalLinkDefinition d = (BiologicalLinkDefinition)BiologicalData.ClassNode.instance(data_class).SRC_LINKS.get(def);
		if(d == null) {
			d = (BiologicalLinkDefinition)BiologicalData.ClassNode.instance(data_class).DEST_LINKS.get(def);
			if(d == null) throw new IllegalArgumentException("Couldn't return results for " + data_class.getName() + " | " + def.toString());
		}
		return d;
	}
	
	protected static final BiologicalLinkDefinition instance(Class c1, Class c2, BiologicalLinkDefinition l) {

		// A definition already spanning c1 and c2 in either order is returned as is.
		if((l.getParentClass() == c1 && l.getTargetClass() == c2) || (l.getTargetClass() == c1 && l.getParentClass() == c2)) return l;
		
		
		
		try { 
			// A missing field ID or first-level class makes the casted map null and throws
			// NullPointerException. The catch below then tries the reversed order. The reverse
			// lookup on the next line may return null when the inner map exists but has no entry.
			final BiologicalLinkDefinition def = ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(l.getFieldID())).get(c1)).get(c2));
			if(def != null) return def;
			return ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(l.getFieldID())).get(c2)).get(c1));
		} catch(NullPointerException ex1) { 
			try {
				return ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(l.getFieldID())).get(c2)).get(c1));
			} catch(NullPointerException ex2) { throw new IllegalArgumentException("No linkDef '" + l.getFieldID() + "' between " + c1.getName() + " and " + c2.getName()); }
		}
	}
	
	protected static final BiologicalLinkDefinition instance(final String fieldID, final Class parentClass, final Class targetClass) {
		
		try { 
			BiologicalLinkDefinition def;
			
			// Tries parent then target, then the reverse. Unlike the class-based overload, a
			// missing entry ends in IllegalArgumentException rather than null.
			def = ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(fieldID)).get(parentClass)).get(targetClass));
			if(def != null) return def;
			
			def = ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(fieldID)).get(targetClass)).get(parentClass));
			if(def == null) throw new IllegalArgumentException("No linkDef '" + fieldID + "' between " + parentClass.getName() + " and " + targetClass.getName());
			else return def;
		} catch(NullPointerException ex1) { 
			try {
				final BiologicalLinkDefinition def = ((BiologicalLinkDefinition)((Map)((Map)LINK_DECLARATIONS.get(fieldID)).get(targetClass)).get(parentClass));
				if(def == null) throw new IllegalArgumentException("No linkDef '" + fieldID + "' between " + parentClass.getName() + " and " + targetClass.getName());
				else return def;
			} catch(NullPointerException ex2) { throw new IllegalArgumentException("No linkDef '" + fieldID + "' between " + parentClass.getName() + " and " + targetClass.getName()); }
		}
	}
	

	static final void registerLinkDefinition(Class c1, Class c2, BiologicalLinkDefinition l) {
		
		// Builds the field ID to class to class map lazily, creating each level on first use.
		Map map = (Map)LINK_DECLARATIONS.get(l.getFieldID());
		if(map == null) {
			map = new HashMap();
			LINK_DECLARATIONS.put(l.getFieldID(),map);
		}	
		
		Map map2 = (Map)map.get(c1);
		if(map2 == null) {
			map2 = new HashMap();
			map.put(c1,map2);
		}
		
		// the first registration for a class pair is kept
		if(map2.containsKey(c2)) return;		
		// The pair is stored only in the c1-then-c2 order; the lookups search both orders.
		map2.put(c2,l);
		
	}


	
	/**
	 * Returns whether or not the relationship between the given classes is enforced.
	 * If the classes are this definition's parent and target, the parent-to-target rule
	 * is used; if they are reversed, the target-to-parent rule is used.
	 *
	 * If you'd like to get the entire pool of links available to a pair of objects,
	 * use the method: getDefinitions()
	 *
	 * @return whether or not the relationship is enforced.
	 */
	final boolean isEnforced(Class parent, Class target) {
		// Classes must match exactly. For a definition from A to B, isEnforced(A, B) reads the
		// parent rule and isEnforced(B, A) reads the target rule. Subclasses or unrelated pairs
		// throw UnsupportedOperationException, and for a self-link the first branch always wins.
		if(parent == getParentClass() && target == getTargetClass()) {
			if(getParentToTargetRule() == RELATIONSHIP_ENFORCED) return true;
			else return false;
		} else if(target == getParentClass() && parent == getTargetClass()) {
			if(getTargetToParentRule() == RELATIONSHIP_ENFORCED) return true;
			else return false;
		}
		throw new UnsupportedOperationException();
	}
	
	/**
	* All links defined using this class share the same export schema.
	*/
	public Element exportXML(final Document d) {
		
		// The declaring, parent, target and link classes and the field ID must all be set, or
		// building the text nodes throws NullPointerException. The direction and rules are written
		// as decimal text.
		Element e = d.createElement(XML_HEADER);
		
		Element fieldID = d.createElement("field_id");
		fieldID.appendChild(d.createTextNode(this.getFieldID()));
		e.appendChild(fieldID);
		
		Element declarer = d.createElement("declarer");
		declarer.appendChild(d.createTextNode(this.getDeclaringClass().getName()));
		e.appendChild(declarer);
		
		Element parent = d.createElement("parent");
		parent.appendChild(d.createTextNode(this.getParentClass().getName()));
		e.appendChild(parent);
		
		Element target = d.createElement("target");
		target.appendChild(d.createTextNode(this.getTargetClass().getName()));
		e.appendChild(target);
		
		Element linkClass = d.createElement("link");
		linkClass.appendChild(d.createTextNode(this.getLinkClass().getName()));
		e.appendChild(linkClass);
		
		Element direction = d.createElement("direction");
		direction.appendChild(d.createTextNode(String.valueOf(_direction)));
		e.appendChild(direction);
		
		Element parentRule = d.createElement("parentRule");
		parentRule.appendChild(d.createTextNode(String.valueOf(_parent_rule)));
		e.appendChild(parentRule);
		
		Element targetRule = d.createElement("targetRule");
		targetRule.appendChild(d.createTextNode(String.valueOf(_target_rule)));
		e.appendChild(targetRule);
		
		Element canonical = d.createElement("canonical");
		// Reflects registration in the canonical set at export time; deserializeXML uses it to
		// choose its branch.
		canonical.appendChild(d.createTextNode(Boolean.toString(this.isCanonical())));
		e.appendChild(canonical);
		
		// A null description is left out entirely, and deserializeXML then leaves the description
		// null.
		if(_description != null) {
			Element description = d.createElement("description");
			description.appendChild(d.createTextNode(_description));
			e.appendChild(description);
		}
		
		if(this._restrictions != null) {
			for(int i = 0; i < _restrictions.length; i++) {
				e.appendChild(this._restrictions[i].exportXML(d));
			}
		}
		
		// GUI definitions are written in HashSet iteration order, which is not the sorted order
		// getGUIComponentDefinitions returns.
		Iterator iter = this._guiDefs.iterator();
		
		while(iter.hasNext()) {
			BiologicalGUIComponentDefinition def = (BiologicalGUIComponentDefinition)iter.next();
			e.appendChild(def.exportXML(d));
		}
		
		return e;
	}
	
	/**
	 * Reads only field_id, declarer, parent and target and ignores the other children. A later
	 * child with the same name overwrites an earlier one. The definition comes from
	 * LINK_DECLARATIONS, not from the element's own values.
	 */
	public static final BiologicalLinkDefinition instance(final Element e) throws IOException {
		
		
		if(!e.getNodeName().equals(XML_HEADER)) throw new IllegalArgumentException();
		
		String fieldID = null;
		Class declarer = null, parent = null, target = null;
		
		final NodeList nodes = e.getChildNodes();
		
		for(int i = 0; i < nodes.getLength(); i++) {
			
			Node n = nodes.item(i);
			if(n instanceof Element) {
				if(n.getNodeName().equals("field_id")) {
					fieldID = BiologicalConstants.getNodeText(n);
				} else if(n.getNodeName().equals("declarer")) {
					try {
						declarer = Class.forName(BiologicalConstants.getNodeText(n),false,BiologicalBrain.CLASS_LOADER);
					}
					catch(ClassNotFoundException ex) { throw new IOException(); }					
				} else if(n.getNodeName().equals("parent")) {
					try {
						parent = Class.forName(BiologicalConstants.getNodeText(n),false,BiologicalBrain.CLASS_LOADER);
					}
					catch(ClassNotFoundException ex) { throw new IOException(); }					
				} else if(n.getNodeName().equals("target")) {
					try {
						target = Class.forName(BiologicalConstants.getNodeText(n),false,BiologicalBrain.CLASS_LOADER);
					}
					catch(ClassNotFoundException ex) { throw new IOException(); }		
				}
			}
		}
		
		// All four values are required, although the declarer is not used in the lookup; a missing
		// one throws IOException with no message.
		if(fieldID == null || declarer == null || parent == null || target == null) throw new IOException();
		return instance(fieldID,parent,target);
	}
	
	
}
