package ca.talralix.kdom;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Fields are definitions of data-members, describing attributes, field IDs, default display settings, and restrictions
* for use in containers and containers' Links.
*/
public class BiologicalField
implements Cloneable, XMLSerializable
{
    /**  XML header **/
    static final String XML_HEADER = "kdom:BiologicalField";
    
    /** A registry of fields, selected by class, permitting field-retrieval **/
    private static final Map FIELD_DECLARATIONS = new HashMap();

    private String _field_name = null, _name = null, _description = null;
    private Class _parent = null, _datatype = Object.class;
    private boolean _identifier = false;
    private ArrayList _restrictions = null;
    private HashMap _properties = new HashMap();
    /**
     * Any value other than FLAG_SHOW counts as hidden, and hide() is the only place that changes
     * it.
     */
    private static final int FLAG_SHOW = 1, FLAG_HIDE = 0; private int _display_flag = FLAG_SHOW;
    private boolean _default_flag = true, _required = false, _mutable = false;
    private HashSet _guiDefs = new HashSet(0, 1);

    /**
    * A comparator for BiologicalFields.
    */
    public static final Comparator FIELD_COMPARATOR = new Comparator()
    {
        /**
        * Sort by field-name, case-sensitive.
        */
	    public int compare(Object o1, Object o2)
	    {
	        // Non-field arguments are rejected. Names compare with String.compareTo, so case
	        // matters and ASCII capitals sort before lower case.
	        if ( o1 instanceof BiologicalField == false || o2 instanceof BiologicalField == false )throw new IllegalArgumentException();
	        return ((BiologicalField)o1).getFieldName().compareTo(((BiologicalField)o2).getFieldName());
	    }
    };

    /**
    * Checks whether this property is an identifier.
    * @return	True if and only if this field is an identifier.
    */
    public boolean isIdentifier(){ return this._identifier; }

    /**
    * Adds a GUI component definition.  Currently, only PROPERTY component-definitions are supported.
    * This operation does not add the GUI component if it is already contained within this field.
    * @param	def	GUI component definition to be added.
    */
    public void addGUIComponentDefinition(final BiologicalGUIComponentDefinition def)
    {
        // Only PROPERTY definitions are accepted. Whether a definition is a duplicate is decided
        // by that class's equals.
        if ( def.getType() != BiologicalGUIComponentDefinition.TYPE_PROPERTY )throw new IllegalArgumentException();
        if ( this._guiDefs.contains(def) )return;
        this._guiDefs.add(def);
    }

    /**
    * Retrieves all GUI component definitions contained within this field, sorted using BiologicalGUIComponentDefinition.GUI_COMPARATOR,
    * and converted into an array.
    * @return	GUI component definitions, sorted, within an array.
    */
    public BiologicalGUIComponentDefinition[] getGUIComponentDefinitions()
    {
        // Sorting a copy leaves the set untouched, so changes to the returned array do not reach
        // this field.
        final BiologicalGUIComponentDefinition[] defs = (BiologicalGUIComponentDefinition[])this._guiDefs.toArray(new BiologicalGUIComponentDefinition[this._guiDefs.size()]);
        Arrays.sort(defs, BiologicalGUIComponentDefinition.GUI_COMPARATOR);
        return defs;
    }

    public String toString(){ return "BiologicalField[field_name=" + this._field_name + ",name=" + this._name + ",description=" + this._description +
                                      ",parent=" + (this._parent == null ? "null" : this._parent.getName()) +
                                      ",datatype=" + (this._datatype == null ? "null" : this._datatype.getName()) + "]"; }

    /**
    * Checks whether this property is mutable.  Mutability is used to specify that a property cannot be changed after
    * the object using it has been persisted.  This is primarily an informative property, since <I>field-mutators</I> of
    * persisted, immutable objects will throw exceptions.
    * @return	True if and only if this field represents a name-value pair for fields whose values should be immutable
    *			once they are stored in the middleware environment.
    */
    public boolean isMutable(){ return this._mutable; }

    /**
    * Sets whether this property is mutable.  Mutability is used to specify that a property cannot be changed after
    * the object using it has been persisted.  This is primarily an informative property, since <I>field-mutators</I> of
    * persisted, immutable objects will throw exceptions.
    * @param	mutable		True if this field should represent name-value pairs of fields used to store values that cannot
    *						be changed after being used.
    */
    public void setMutable(boolean mutable){ this._mutable = mutable; }

    public boolean equals(Object o)
    {
        if ( !(o instanceof BiologicalField) )return false;
        // A field with no declarer or no ID raises NullPointerException here. The other object is
        // printed to stderr and the exception is rethrown unchanged.
        try{
        // this equality-check disregards the required and identifier properties.
        final BiologicalField field = (BiologicalField)o;
        // Two fields are equal when their IDs match and either declarer is assignable from the
        // other, so the test is symmetric across inheritance. The required and identifier flags
        // are ignored.
        if ( (field.getDeclaringDataClass().isAssignableFrom(this.getDeclaringDataClass()) || this.getDeclaringDataClass().isAssignableFrom(field.getDeclaringDataClass()))
             && field.getFieldID().equals(this.getFieldID()) )return true;
        return false;
        }catch(final NullPointerException ex){ System.err.println("DOH = " + o.toString()); throw ex; }
    }

    static final BiologicalField deserialize(final Element e)throws IOException
    {
        // Accepts only an element whose tag equals XML_HEADER.
        if ( !e.getNodeName().equals(XML_HEADER) )throw new IllegalArgumentException();
        // retrieve the field ID & parent declarer
        String fieldID = BiologicalConstants.getNodeText(BiologicalConstants.findElement(e, "field_id"));
        Class declarer = null;
        try{
        // Passing false skips the declarer's static initialisation here. Reading the static field
        // below initialises the class anyway, which runs the declarer's own field declarations
        // first.
        declarer = Class.forName(BiologicalConstants.getNodeText(BiologicalConstants.findElement(e, "declarer")),
                                 false, BiologicalBrain.CLASS_LOADER);
        }catch(final ClassNotFoundException ex){ throw new IOException(ex.getMessage()); }
        // refer directly to the static field-constant declared by the declarer; a missing field throws an exception
        try{
        // Reads the public static constant of that name on the declarer, so the result is the
        // shared declared instance and not a new object. The two setters below mutate that shared
        // instance. setParentClass throws IllegalArgumentException if the declarer is not a
        // BiologicalContainer.
        final BiologicalField field = (BiologicalField)declarer.getField(fieldID).get(null);
        field.setParentClass(declarer);
        field.setFieldID(fieldID);
        return field;
        }catch(final NoSuchFieldException ex){ throw new IOException(ex.getMessage()); }
        catch(final IllegalAccessException ex){ throw new IOException(ex.getMessage()); }
    }

    /**
     * The parent may be null, and the public factories always pass null. The field ID is also
     * unset until setFieldID is called.
     */
    protected BiologicalField(final boolean identifier, Class parent, String name, Class data_class, String description, boolean isdefault)
    {
        if ( name == null )throw new IllegalArgumentException("Field name cannot be null.");
        else if ( data_class == null )throw new IllegalArgumentException("Field data type cannot be null.");
        else if ( description == null )throw new IllegalArgumentException("Field description cannot be null.");
        this._name = name;
        this._description = description;
        this._datatype = data_class;
        this._parent = parent;
        this._default_flag = isdefault;
        // Every new field starts with the default property definition, so the GUI definition array
        // is never empty after construction.
        this._guiDefs.add(BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
        this._identifier = identifier;
    }

    /**
    * Retrieves the value assigned to a property of a field.
    * @param	name	Name of the property to retrieve.
    * @return	Property's value, or null if the property is not found.
    */
    public Object getProperty(String name){ return this._properties.get(name); }
    
    /**
    * Sets the value of a property.
    * @param	name	Name of the property to set.
    * @param	value	Value to associate with the property.
    */
    public void setProperty(String name, Object value){ this._properties.put(name, value); }

    /**
    * Checks whether this field has an url for field-information, expected to appear in a
    * web-based user interface
    * @return	True if and only if this field has been assigned an url describing its contents.
    */
    public boolean hasURL(){ return this._properties.get("url") != null; }

    /**
    * Retrieves url describing this field's contents, expected to appear in a web-based user-interface.
    * @return	Url associated with this field, or a fallback url if none has been assigned.
    */
    public String getURL()
    { try{ return this._properties.get("url").toString(); }catch(final NullPointerException ex){ System.err.println("CAN'T FIND URL FOR : " + this.toString()); } return "http://www.yahoo.com"; }

    /**
    * Associates an url with this field, expected to appear in a web-based user-interface target.
    * @param	url		Url to associate with this field.
    */
    public void setURL(String url){ this._properties.put("url", url); }

    /**
    * Retrieves restrictions set up for this field.
    * @return	Array of restriction specifications, or an array with no elements if no restrictions have been created.
    */
    public Restriction[] getRestrictions()
    {
        // Restrictions are requested from the declaring class's nervous system once and then
        // cached on this instance. Any exception from that request is wrapped in
        // IllegalBiologicalRequestException.
        if ( this._restrictions == null )
        {
            Collection c = null;
            try{
            c = BiologicalBrain.getNervousSystem(this.getDeclaringDataClass()).requestFieldRestrictions(this);
            }catch(final Exception ex){ throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED,
                                                                                    "Could not obtain field restrictions for property '" + this._name + "' of " + this._parent.getName(),
                                                                                    ex);
                                      }
            this._restrictions = new ArrayList(c.size());
            this._restrictions.addAll(c);
        }
        // A typed array lets toArray fill it in place. An element that is not a Restriction raises
        // ArrayStoreException, which is wrapped below.
        Restriction[] res = (Restriction[])Array.newInstance(Restriction.class, this._restrictions.size());
        try{
        res = (Restriction[])this._restrictions.toArray(res);
        }catch(final ArrayStoreException ex){ throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED, "Could not obtain field restrictions for property '" + this._name + "' of " + this._parent.getName(), ex); }
        catch(final NullPointerException ex){ throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED, "Could not obtain field restrictions for property '" + this._name + "' of " + this._parent.getName(), ex); }
        return res;
    }

    /**
    * Retrieves field's parent-class.
    * @return	Parent class of this field.
    */
    public Class getDeclaringDataClass(){ return this._parent; }

    /**
    * Retrieves data-type expected to be assigned to this field.
    * @return	Data-type expected to be assigned to a value associated with this field.
    */
    public Class getFieldDataType(){ return this._datatype; }

    /**
    * Retrieves field-identifier, a string used to identify this field within a profile.
    * @return	Field ID, used to refer to this field within profiles during serialization.
    */
    public String getFieldID(){ return this._field_name; }

    /**
    * Sets field ID.
    * @param	s	identifier to set for this field, only needed if field was deserialized directly from a profile.
    */
    void setFieldID(String s){ this._field_name = s; }

    /**
    * Retrieves GUI-friendly name of this field.
    * @return	Field-name.
    */
    public String getFieldName(){ return this._name; }
    
    /**
    * Retrieves field-description.
    * @return	Field-description.
    */
    public String getFieldDescription(){ return this._description; }

    /**
    * Sets field's name.
    * @param	name	GUI-friendly name of this field.
    */
    public void setFieldName(String name){ this._name = name; }

    /**
    * Sets description of field.
    * @param	desc	Description of field.
    */
    public void setFieldDescription(String desc){ this._description = desc; }

    /**
    * Sets data-type expected for this field.
    * @param	c	Class representing the data-type to expect for this field.
    */
    public void setFieldDataType(Class c){ this._datatype = c; }

    /**
    * Checks whether this field is required for retrieval-operations.  For instance, BiologicalProfile forces this during
    * initial retrieval.
    * @return	True if and only if this method requires that this field be set in its parent-container (class-level field field).
    * 			This does <I>not</I> check whether a link requires this field.
    */
    public boolean isRequired(){ return this.isIdentifier() || this._required; }

    /**
    * Sets whether this field is required during retrieval by BiologicalProfile; only fields representing a String or
    * a Number may be set as required.
    * @param	required	True if this field should be marked as required by BiologicalProfile during its initial retrieval.
    * @throw UnsupportedOperationException	If the data-type of this field is not a String or a Number, or does not subclass
    * 										either.
    */
    public void setRequired(boolean required)
    {
        this._required = required;
        // Passing false always succeeds. Passing true is stored before the type check, so a caller
        // who catches the exception is left with a field marked required.
        if ( this._required == false )return;
        if ( String.class.isAssignableFrom(this.getFieldDataType()) ||
             Number.class.isAssignableFrom(this.getFieldDataType()) )
             return;
        throw new UnsupportedOperationException("Field describing type " + this.getFieldDataType().getName() + " must be a String or a Number in order to be set as required.");
    }

    /**
    * Declares a field.
    * @param	name		General name of field to declare, serves as field name, description, and field identifier.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(String name){ return createField(false, name); }

    /**
    * Declares a field with default display setting.
    * @param	name		General name of field to declare, serves as field name, description, and field identifier.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(String name, boolean isdefault){ return createField(false, name, Object.class, name, isdefault); }

    /**
    * Declares a field.
    * @param	name		General name of field to declare, serves as field name, description, and field identifier.
    * @param	data_class	Class representing data-type expected to be associated with this field.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(String name, Class data_class, boolean isdefault){ return createField(false, name, data_class, name, isdefault); }

    /**
    * Declares a field.
    * @param	name		General name of field to declare, serves as field field name.
    * @param	data_class	Class representing data-type expected to be associated with this field.
    * @param	description	Description of field.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(String name, Class data_class, String description, boolean isdefault){ return new BiologicalField(false, null, name, data_class, description, isdefault); }

    /**
     * This overload makes a hidden, non-default field of type Object with an empty description.
     */
    public static BiologicalField createField(final boolean identifier, String name)
    { final BiologicalField field = createField(identifier, name, Object.class, "", false); field.hide(); return field; }

    /**
    * Declares an identifier.
    * @param	identifier	True if and only if this field should be used as an identifier in containers, and should be used for locating links.
    * @param	name		General name of identifier field to declare, serves as field name, description, and field identifier.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(final boolean identifier, String name, boolean isdefault)
    { return createField(identifier, name, Object.class, name, isdefault); }

    /**
    * Declares an identifier.
    * @param	identifier	True if and only if this field should be used as an identifier in containers, and should be used for locating links.
    * @param	name		General name of field to declare, serves as field name, description, and field identifier.
    * @param	data_class	Class representing data-type expected to be associated with this field.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(final boolean identifier, String name, Class data_class, boolean isdefault){ return createField(identifier, name, data_class, name, isdefault); }

    /**
    * Declares an identifier.
    * @param	identifier	True if and only if this field should be used as an identifier in containers, and should be used for locating links.
    * @param	name		General name of field to declare, serves as field name.
    * @param	description	Description of field.
    * @param	isdefault	True if and only if this field should be displayed by default in all visualizations.
    * @return	Generic field which may be extended in code to implement specific restrictions ( see static inner-classes ).
    */
    public static BiologicalField createField(final boolean identifier, String name, Class data_class, String description, boolean isdefault){ return new BiologicalField(identifier, null, name, data_class, description, isdefault); }

    /**
    * Retrieves a column which may be used in tables to represent this field.
    * @return	A column designed to represent this field in tables.
    */
    public BiologicalFieldColumn createColumn()
    { if ( this.isHidden() )throw new UnsupportedOperationException("This field cannot be represented as a column."); return new BiologicalFieldColumn(0, this); }

    /**
    * Retrieves all fields for a specified container-class.
    * @param	c	Container-class, a subclass of BiologicalContainer, for which to retrieve fields.
    * @return	Fields describing class specified in argument.
    */
    public static BiologicalField[] getFieldDefinitions(Class c)
    {
        // Only container classes are accepted. A container with no registered fields gets an empty
        // array, and element order follows the registry's hash order.
        if ( BiologicalContainer.class.isAssignableFrom(c) == false )throw new IllegalArgumentException();
        final Map map = (Map)FIELD_DECLARATIONS.get(c);
        if ( map == null )return new BiologicalField[0];
        return (BiologicalField[])map.values().toArray(new BiologicalField[map.size()]);
    }

    /**
    * Checks whether this field was set to hidden by programmer, and should therefore be excluded from
    * visual representations.
    * @return	True if and only if this field was set to be hidden from entities, such as visual representations.
    */
    protected boolean isHidden(){ return this._display_flag != FLAG_SHOW; }

    /**
    * Checks whether this field is selected by default for display by graphical representations.
    * @return	True under default conditions if this field should be displayed by graphical representations.
    */
    public boolean isDefault(){ return this._default_flag; }

    /**
    * Sets field's default display setting for entities such as graphical representations, on/off.
    * @param	isDefault	True if this property should be displayed by default.
    */
    public void setDefault(boolean isDefault){ this._default_flag = isDefault; }

    /**
    * Hides field from representations (<I>not</I> completely, just from visual representations).
    * This action can only be performed by the programmer; non-default fields which are <I>not</I> hidden by the programmer should
    * be made available to the end-user for setting visibility to representation (such as a graphical-representation table).
    */
    public void hide(){ this._display_flag = FLAG_HIDE; }

    /**
    * Sets parent-class of this field.
    * @param	parent	Parent class of this field.
    */
    protected void setParentClass(final Class parent){ if ( BiologicalContainer.class.isAssignableFrom(parent) == false )throw new IllegalArgumentException("Specified parent class is not BiologicalContainer."); this._parent = parent; }

    public Object clone()
    {
        // The constructor adds the default GUI definition, and the copied set then replaces it.
        // Restrictions are copied only if they were already fetched; otherwise the clone fetches
        // its own on first use. The property map is copied, but its values are shared.
        final BiologicalField field = new BiologicalField(this._identifier, this._parent, this._name, this._datatype, this._description, this._default_flag);
        field._display_flag = this._display_flag;
        field._guiDefs = (HashSet)this._guiDefs.clone();
        field._required = this._required;
        if ( this._restrictions != null )field._restrictions = (ArrayList)this._restrictions.clone();
        field._properties = (HashMap)this._properties.clone();
        field._field_name = this._field_name;
        field._identifier = this._identifier;
        field._mutable = this._mutable;
        return field;
    }

    /**
    * Used for retrieving field from class without specifying field-name.
    * @param	c	Class owning field to retrieve.
    * @param	f	Reference to field desired, used to retrieve field-ID.
    * @return	Instance of field f, found in class c.
    */
    protected static final BiologicalField instance(final Class c, final BiologicalField f)
    { if ( f.getDeclaringDataClass() == c )return f; return instance(c, f.getFieldID()); }

    /**
    * Retrieves field specified by a given ID from the specified container class, provided that it's
    * available to that class.
    * @param	c		Class containing specified field.
    * @param	fieldID	Field ID representing field desired.
    * @return	Field directly accessible from specified class.
    * @throws IllegalArgumentException	If no fields are defined for the class, or no field identified by
    * 									argument fieldID is directly accessible from specified class.
    */
    public static final BiologicalField instance(final Class c, final String fieldID)
    {
        // A missing class registry or ID throws IllegalArgumentException instead of returning
        // null.
        final Map map = (Map)FIELD_DECLARATIONS.get(c);
        if ( map == null )throw new IllegalArgumentException("No fields are defined for class " + c.getName());
        final BiologicalField field = (BiologicalField)map.get(fieldID);
        if ( field == null )throw new IllegalArgumentException("Class " + c.getName() + " has no field '" + fieldID + "'");
        return field;
    }

    /**
    * Retrieves the field for this field entry specified in the provided argument.
    * @param	c	Class containing field referenced.
    */
    public final BiologicalField instance(final Class c){ return instance(c, this); }

    /**
    * Retrieves an instance of a field described in an XML-element.  This method is generally
    * intended for use <I>after</I> primary deserialization completes, thereby ensuring that the
    * required classes have been deserialized.
    * @param	e	Element to deserialize.
    * @return	BiologicalField instance described within provided XML-element.
    */
    public static final BiologicalField instance(final Element e)throws IOException
    {
        // Only direct child elements are read. If a tag repeats, the last one wins, and both
        // children are required.
        if ( !e.getNodeName().equals(XML_HEADER) )throw new IllegalArgumentException();
        String fieldID = null;
        Class declarer = null;
        final NodeList nodes = e.getChildNodes();
        Node n;
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            n = nodes.item(i);
            if ( n instanceof Element == false )continue;
            if ( n.getNodeName().equals("field_id") )fieldID = BiologicalConstants.getNodeText(n);
            else if ( n.getNodeName().equals("declarer") )
            { try{ declarer = Class.forName(BiologicalConstants.getNodeText(n), false, BiologicalBrain.CLASS_LOADER); }
              catch(final ClassNotFoundException ex){ throw new IOException(); }
            }
        }
        // Both children are required. The IOExceptions here and below carry no message.
        if ( fieldID == null || declarer == null )throw new IOException();
        final Map map = (Map)FIELD_DECLARATIONS.get(declarer);
        if ( map == null )throw new IOException("No fields for " + declarer.getName());
        for ( final Iterator iter = map.values().iterator(); iter.hasNext(); )
        {
            // The registry iterates in hash order, so each match needs both an equal ID and the
            // exact declarer.
            BiologicalField field = (BiologicalField)iter.next();
            if ( !field.getFieldID().equals(fieldID) )continue;
            // Only a field whose declarer is exactly this class matches. An entry the declarer's
            // map holds because a superclass declared it is skipped, and the search ends in an
            // IOException.
            if ( field.getDeclaringDataClass() != declarer )continue;
            return field;
        }
        throw new IOException();
    }

    /**
    * Retrieves fields accessible from the provided class.
    * @param	c	Class for which to retrieve accessible fields.
    */
    protected static final Collection collection(Class c)
    { final Map map = (Map)FIELD_DECLARATIONS.get(c); if ( map == null )return new ArrayList(0); return map.values(); }

    /**
    * Retrieves iterator for fields accessible from the provided class.
    * @param	c	Class for which to retrieve accessible fields.
    */
    protected static final Iterator iterator(Class c)
    { final Map map = (Map)FIELD_DECLARATIONS.get(c); if ( map == null )return new ArrayList(0).iterator(); return map.values().iterator(); }


    /**
    * Registers a field declared for a class.  Fields <I>inherited</I> by container-classes
    * from super-classes will be registered for the specified class, without overwriting
    * fields of the subclass specifying existing field-IDs.  If a specified field was already
    * inherited by a child, no change is made...the same field will be returned by the class
    * retrieving access to a shared field via inheritance.
    * @param	c		Class to which the field is being added.
    * @param	f		The field being added to the specified class.
    */
    static final void registerField(Class c, BiologicalField f)
    {
        // The declarer must be set because the inheritance check below calls isAssignableFrom on
        // it.
        if ( f.getDeclaringDataClass() == null )throw new IllegalArgumentException();
        Map map = (Map)FIELD_DECLARATIONS.get(c);
        // A class's map is created on its first registration.
        if ( map == null )FIELD_DECLARATIONS.put(c, map = new HashMap(1, 1));
        // Inheriting objects should not replace fields of their ancestors with the same names, but
        // vice-versa is expected and acceptible.
        // field will not be added if specified class ( c ) contains a field with the
        // same field-ID, and if that existing field was declared by f's declaring class or one of its subclasses.
        if ( map.containsKey(f.getFieldID()) && f.getDeclaringDataClass().isAssignableFrom(((BiologicalField)map.get(f.getFieldID())).getDeclaringDataClass()) )return;
        // Reached when the ID is new, or when the entry already present was declared by a class
        // that is not f's declarer or a subclass of it. Suppose A is a superclass of B. An entry
        // from A is replaced when B's field arrives. An entry from B is kept when A's field
        // arrives, so the order of registration does not change the result.
        map.put(f.getFieldID(), f);
    }

    /**
    * Checks whether a registered class has an identifier field of the given ID that can hold values of a class.
    * @param	fieldID	Field ID of the identifier.
    * @param	c		Class of the values.
    * @return	True if and only if such an identifier field is registered.
    */
    static boolean isIdentifierClass(String fieldID, Class c)
    {
        // Scans every registered class and returns on the first identifier field with this ID
        // whose data type accepts c. For example, a Number-typed identifier matches c = Integer,
        // but a String-typed one does not.
        for ( final Iterator iter = FIELD_DECLARATIONS.values().iterator(); iter.hasNext(); )
        {   final BiologicalField field = (BiologicalField)((Map)iter.next()).get(fieldID);
            if ( field != null && field.isIdentifier() && field.getFieldDataType().isAssignableFrom(c) )return true;
        }
        return false;
    }

    /**
    * Checks whether this field is part of a provided data-class, that is, if this field is a
    * data-element declared by a provided data-class or a class related to it by inheritance.
    * @param	dataClass	Class requiring a check to determine if this field is a member.
    * @return	True if and only if class' declared field-set contains this field.
    */
    protected boolean isPartOf(Class dataClass)
    {
        final Map map = (Map)FIELD_DECLARATIONS.get(dataClass);
        if ( map == null )return false;
        // The ID must be registered for dataClass, and this field's declarer must be related to
        // dataClass by inheritance in either direction.
        if ( map.containsKey(this.getFieldID()) && ( this.getDeclaringDataClass().isAssignableFrom(dataClass) ||
                                                     dataClass.isAssignableFrom(this.getDeclaringDataClass()) ) )return true;
        return false;
    }

    /**
    * Serializes a reference to this BiologicalField instance.
    * @param	d	Document which is to contain the serialized XML-node(s).
    */
    public Element exportXML(final Document d)
    {
        // Writes only a reference, the field ID and the declarer's class name. instance(Element)
        // resolves it against the registry at read time.
        final Element e = d.createElement(XML_HEADER);
        Element fieldID = d.createElement("field_id");
        fieldID.appendChild(d.createTextNode(this.getFieldID()));
        e.appendChild(fieldID);
        Element declarer = d.createElement("declarer");
        declarer.appendChild(d.createTextNode(this.getDeclaringDataClass().getName()));
        e.appendChild(declarer);
        return e;
    }

    /**
    * Serializes this field.
    * @param	d	Document which is to contain the serialized XML-node(s).
    */
    private Element serialize(final Document d)
    {
        // Uses the same tag as exportXML, so deserialize can read it, but deserialize takes only
        // field_id and declarer from it. The other children are written for the record. The
        // "mutable" element is present only when the flag is true and carries no text.
        final Element e = d.createElement("kdom:BiologicalField");
        Element fieldName = d.createElement("field_id");
        fieldName.appendChild(d.createTextNode(this._field_name));
        e.appendChild(fieldName);
        Element name = d.createElement("name");
        name.appendChild(d.createTextNode(this._name));
        e.appendChild(name);
        Element description = d.createElement("description");
        description.appendChild(d.createTextNode(this._description));
        e.appendChild(description);
        Element parentClass = d.createElement("declarer");
        parentClass.appendChild(d.createTextNode(this._parent.getName()));
        e.appendChild(parentClass);
        Element dataType = d.createElement("dataType");
        dataType.appendChild(d.createTextNode(this._datatype.getName()));
        e.appendChild(dataType);
        Element identifier = d.createElement("identifier");
        identifier.appendChild(d.createTextNode(String.valueOf(this._identifier)));
        e.appendChild(identifier);
        String key;
        for ( final Iterator iter = this._properties.keySet().iterator(); iter.hasNext(); )
        { key = (String)iter.next(); Element prop = d.createElement("property"); prop.setAttribute("name", key);
          BiologicalConstants.serialize(prop, this._properties.get(key)); e.appendChild(prop);
        }
        Element displayFlag = d.createElement("displayFlag");
        displayFlag.appendChild(d.createTextNode(String.valueOf(this._display_flag)));
        e.appendChild(displayFlag);
        Element defaultFlag = d.createElement("defaultFlag");
        defaultFlag.appendChild(d.createTextNode(String.valueOf(this._default_flag)));
        e.appendChild(defaultFlag);
        Element reqFlag = d.createElement("requiredFlag");
        reqFlag.appendChild(d.createTextNode(String.valueOf(this._required)));
        e.appendChild(reqFlag);
        if ( this.isMutable() )
        e.appendChild(d.createElement("mutable"));
        for ( final Iterator iter = this._guiDefs.iterator(); iter.hasNext(); )
        { final BiologicalGUIComponentDefinition def = (BiologicalGUIComponentDefinition)iter.next(); e.appendChild(def.exportXML(d)); }

        return e;
    }

    /**
    * A static method for serializing all container-fields.
    * @param d	Document capable of creating node(s) to contain fields.
    * @return	A single, root element, {kdom:BiologicalFieldMap}, which may be used for storing the entire field registry.
    */
    static Element serializeXML(final Document d)
    {
        // maps each field to the list of classes it is registered for
        final HashMap fieldMap = new HashMap();

        BiologicalField field;
        ArrayList list;
        Class c;
        Map map;
        // Iterates over a copy of the registry keys, so the loop does not walk the live key set.
        for ( Iterator iter = new ArrayList(FIELD_DECLARATIONS.keySet()).iterator(); iter.hasNext(); )
        {
            c = (Class)iter.next(); map = (Map)FIELD_DECLARATIONS.get(c);
            for ( final Iterator iter2 = map.values().iterator(); iter2.hasNext(); )
            {   field = (BiologicalField)iter2.next();
                // skip the placeholder field of fake link data
                if ( field == BiologicalLink.FakeData.FIELD_FAKE )continue;
                // No hashCode is declared in this class, so keys group by instance. A field
                // inherited by several classes lands in one entry that lists every class it is
                // registered for.
                if ( !fieldMap.containsKey(field) )fieldMap.put(field, new ArrayList());
                list = (ArrayList)fieldMap.get(field); list.add(c);
            }
        }

        final Element e = d.createElement("kdom:BiologicalFieldMap");
        Element fieldElement;
        for ( final Iterator iter = fieldMap.keySet().iterator(); iter.hasNext(); )
        {   field = (BiologicalField)iter.next(); list = (ArrayList)fieldMap.get(field);
            // Each field element gets a "declaredFor" child after its own content, listing every
            // class it is registered for. deserializeXML reads this list.
            e.appendChild(fieldElement = field.serialize(d));
            Element dE = d.createElement("declaredFor");
            fieldElement.appendChild(dE);
            for ( final Iterator iter2 = list.iterator(); iter2.hasNext(); )
            { c = (Class)iter2.next(); Element dC = d.createElement("class"); dC.appendChild(d.createTextNode(c.getName())); dE.appendChild(dC); }
        }

        return e;
    }

    /**
    * Static method for deserializing & registering field-mappings from XML-format to class-registry.
    * @param	e	Document containing all field-mappings:  root-element, {kdom:BiologicalFieldMap}.
    * @throws IOException	If classes of fields cannot be located within the BiologicalBrain class-loader.
    */
    static void deserializeXML(final Element e)throws IOException
    {
        // verify root element
        if ( e.getNodeName().equals("kdom:BiologicalFieldMap") == false )throw new IllegalArgumentException();

        NodeList list = BiologicalConstants.getDirectElementsByTagName(e, "kdom:BiologicalField");
        Element fE;
        for ( int i = 0; i < list.getLength(); i++ )
        {   fE = (Element)list.item(i);
            // deserialize returns the declarer's static constant, and each listed class then goes
            // through registerField's inheritance rule. If a class cannot be found, the fields
            // registered before it remain registered.
            BiologicalField field = deserialize(fE);
            Element dE = BiologicalConstants.findElement(fE, "declaredFor");
            NodeList declarers = BiologicalConstants.getDirectElementsByTagName(dE, "class");
            Element cE; Class c;
            for ( int j = 0; j < declarers.getLength(); j++ )
            {   cE = (Element)declarers.item(j);
                c = null;
                try{
                // Classes are resolved through BiologicalBrain's loader without being initialised.
                c = Class.forName(BiologicalConstants.getNodeText(cE), false, BiologicalBrain.CLASS_LOADER);
                }catch(final ClassNotFoundException ex){ throw new IOException(ex.getMessage()); }
                registerField(c, field);
            }
        }
    }

    /**
    * A single field restriction, used to define the datatype expected & the display name of a field.
    * If a java-field uses a primitive datatype, restrictions should implement that datatype's
    * object-class implementation restriction (such as java.lang.String).
    * <BR><STRONG>WARNING:</STRONG> Restriction should be used to restrict values, &amp;not data-types.
    * That is, if a Number is desired, but the value specified by the user is a string, conversion
    * should be done, unless the string holds a value which couldn't be represented by a Number.
    */
    public static class Restriction {
        /**
        * Checks whether a target object complies with the restriction implemented by this restriction.
        * @param	property	Object to check against restriction.
        * @return	True if the specified object complies with the restriction represented by this
        *			restriction object.
        */
        public boolean isCompliant(Object property){ if ( property == null )return false; return true; }
        
        /** Retrieves this restriction's sentence-fragment, or null if it has none. **/
        public String getSentenceFragment(){ return null; }

        public static Restriction createRestriction()
        { return null; }
    }

    /**
    * A restriction which insists that a specified field use a Number object.
    */
    public static class NumericalMaximumRestriction   extends Restriction  {
        private Number __maximum = null;

        /**
        * Creates a restriction which requires that the value set to this property use a parsable-number as a String,
        * and that it does not exceed <I>maximum</I>.
        * @param	maximum		Maximum value allowed by this restriction.
        */
        public NumericalMaximumRestriction(Number maximum){
            if ( maximum == null )throw new IllegalArgumentException("Maximum number cannot be null.");
            this.__maximum = maximum;
        }
        public boolean isCompliant(Object property)
        {
            // Null is never compliant, here or in any subclass that checks super first.
            if ( super.isCompliant(property) == false )return false;
            Double d = null;
            try{
               // The value's text form is parsed, so both Number objects and numeric Strings are
               // checked.
               d = new Double(property.toString());
            }catch(final NumberFormatException ex){ return false; }
            // A value equal to the maximum complies. For example, maximum 10 accepts "10" and
            // rejects "12.5". Text that does not parse as a double fails.
            if ( d.doubleValue() > this.__maximum.doubleValue() )return false;
            return true;
        }
        /**
         * The limit is shown in the text form of the Number that was passed in.
         */
        public String getSentenceFragment(){ return "must not exceed " + this.__maximum.toString(); }
    }
    
    /**
    * A restriction which insists that a specified field use a Number object.
    */
    public static class NumericalMinimumRestriction   extends Restriction  {
        private Number __minimum = null;

        /**
        * Creates a restriction which requires that the value set to this property use a parsable-number as a String,
        * and that it is not less than <I>minimum</I>.
        * @param	minimum		Minimum value allowed by this restriction.
        */
        public NumericalMinimumRestriction(Number minimum){
            if ( minimum == null )throw new IllegalArgumentException("Minimum number cannot be null.");
            this.__minimum = minimum;
        }
        public boolean isCompliant(Object property)
        {
            if ( super.isCompliant(property) == false )return false;
            Double d = null;
            try{
               d = new Double(property.toString());
            }catch(final NumberFormatException ex){ return false; }
            // A value equal to the minimum complies. For example, minimum 5 accepts "5.0" and
            // rejects "4.9".
            if ( this.__minimum.doubleValue() > d.doubleValue() )return false;
            return true;
        }
        public String getSentenceFragment(){ return "must exceed " + this.__minimum.toString(); }
    }
    

    /**
    * A restriction which insists that a specified field be a String object.
    */
    public static class TextLengthRestriction         extends Restriction  {
        private Integer __minimum = null, __maximum = null;

        /**
        * Creates a restriction which requires that the value set to this property use at least <I>minimum</I>
        * characters, and at most <I>maximum</I> characters.  These values may be <B>null</B> to
        * represent no minimum-value or no maximum-value.
        * @param	minimum		Minimum number of characters allowed.
        * @param	maximum		Maximum number of characters allowed.
        */
        public TextLengthRestriction(Integer minimum, Integer maximum){
            // Equal bounds are allowed and fix the length exactly. Only a minimum greater than the
            // maximum is rejected.
            if ( minimum != null && maximum != null && minimum.intValue() > maximum.intValue() )
                 throw new IllegalArgumentException("Minimum length cannot exceed maximum length.");
            this.__minimum = minimum;
            this.__maximum = maximum;
        }
        public boolean isCompliant(Object property)
        {
            if ( super.isCompliant(property) == false )return false;
            final int len = property.toString().length();
            // Both bounds are inclusive, and a null bound is not checked. For example, minimum 2
            // and maximum 4 accept "ab" and "abcd" but reject "a" and "abcde".
            if ( this.__minimum != null && this.__minimum.intValue() > len )return false;
            if ( this.__maximum != null && this.__maximum.intValue() < len )return false;
            return true;
        }
    }
    
    /**
    * A restriction which insists that a specified field be a String object, and if the object
    * fits the constraints of a plain-text representation.  For regular-expression support, the
    * constructor used by this field is public, since a string may be converted to a regular-expression.
    */
    public static class TextFormatRestriction         extends Restriction  {
        private Pattern __pattern = null;

        /**
        * Creates a restriction which requires that the value set to this property is matched by the
        * given pattern.
        * @param	pattern		Pattern to match during <I>isCompliant()</I> calls.
        */
        public TextFormatRestriction(Pattern pattern){
            if ( pattern == null )throw new IllegalArgumentException("Pattern cannot be null.");
            this.__pattern = pattern;
        }
        public boolean isCompliant(Object property)
        {
            if ( super.isCompliant(property) == false )return false;
            // find() accepts a match anywhere in the text. For example, a pattern of one or more
            // digits accepts "ab12"; anchors are needed to require a whole-string match.
            final Matcher matcher = this.__pattern.matcher(property.toString());
            return matcher.find();
        }
    }

    /**
    * A restriction which insists that a specified field be one of a limited number of values.  This class is currently
    * designed to operate on String objects, but may be used for numerical entry as well, as long as Numerical
    * equality operations are supported...and such checks provide for proper emulation of entries.
    */
    public static class LimitedEntriesRestriction     extends Restriction  {
        private ArrayList __entries = null;

        /**
        * Creates a restriction which requires that the value set to this property be a possible value of
        * <I>entries</I>.
        * @param	entries		List of possible entries.
        */
        public LimitedEntriesRestriction(Object[] entries){
            if ( entries == null || entries.length == 0 )throw new IllegalArgumentException("Entries list cannot be null, or contain zero elements.");
            // The entries are copied, so later changes to the caller's array do not affect the
            // restriction.
            this.__entries = new ArrayList(entries.length);
            for ( int i = 0; i < entries.length; i++ )this.__entries.add(entries[i]);
        }
        public boolean isCompliant(Object property)
        { if ( super.isCompliant(property) == false )return false; return this.__entries.contains(property); }
    }


}
