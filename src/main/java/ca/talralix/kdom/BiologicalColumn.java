/*
 * A Swing table column that carries extra per-column state and writes it to and reads it from XML.
 * That state is a data class, editable, selected and active flags, and a GUI component definition.
 * exportXML writes one child element per property, then the TableColumn's own properties and the
 * view definition. The Element constructor reads those same children back in any order and fails
 * unless both the class and the view were found. compareTo orders columns by class name, then
 * editability, then view. Subclasses build through the protected constructors and copy state into
 * their clones through clone(BiologicalColumn).
 */
package ca.talralix.kdom;

import java.io.IOException;

import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BiologicalColumn extends TableColumn implements XMLSerializable, Cloneable, Comparable
{
    /**
     * Both the column class and the view must be set before calling this, since both are
     * dereferenced while writing.
     */
    public Element exportXML(Document document)
    {
        Element element = document.createElement(XML_HEADER);

        Element e_active = document.createElement("active");
        e_active.appendChild(document.createTextNode(String.valueOf(_column_active)));
        element.appendChild(e_active);

        Element e_class = document.createElement("class");
        // The class is stored by its fully qualified name so the Element constructor can load it
        // again with Class.forName.
        e_class.appendChild(document.createTextNode(_column_class.getName()));
        element.appendChild(e_class);

        Element e_editable = document.createElement("editable");
        e_editable.appendChild(document.createTextNode(String.valueOf(_column_editable)));
        element.appendChild(e_editable);

        Element e_selected = document.createElement("selected");
        e_selected.appendChild(document.createTextNode(String.valueOf(_column_selected)));
        element.appendChild(e_selected);

        // The constructor looks for this part under the name kdom:TableColumn and hands it back to
        // BiologicalConstants.deserializeTableColumn.
        element.appendChild(BiologicalConstants.serializeTableColumn(document, this));

        element.appendChild(_view.exportXML(document));

        return element;
    }

    /**
     * Builds a column from a definition element previously produced by exportXML.
     */

    public BiologicalColumn(Element e) throws IOException
    {
        // Starts from a default TableColumn, whose properties are overwritten only if a
        // kdom:TableColumn child is present.
        super();

        // Any element other than the one exportXML writes is rejected as a bad argument rather
        // than as an I/O failure.
        if(!e.getNodeName().equals(XML_HEADER))
        {
            throw new java.lang.IllegalArgumentException();
        }

        NodeList nodes = e.getChildNodes();

        // Only element children are examined, so whitespace text between tags is skipped; tags may
        // come in any order, and a repeated tag overwrites the earlier value.
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);

            if(n instanceof Element)
            {
                if(n.getNodeName().equals("active"))
                {
                    // Boolean.valueOf yields true only for the text "true" in any letter case, so
                    // any other text reads as false.
                    _column_active = Boolean.valueOf(BiologicalConstants.getNodeText(n)).booleanValue();
                }
                else if(n.getNodeName().equals("class"))
                {
                    try
                    {
                        _column_class = Class.forName(BiologicalConstants.getNodeText(n));
                    }
                    catch(ClassNotFoundException ex)
                    {
                        // A class that cannot be loaded becomes a plain IOException, so callers
                        // see one failure type for bad input.
                        throw new IOException();
                    }
                }
                else if(n.getNodeName().equals("editable"))
                {
                    _column_editable = Boolean.valueOf(BiologicalConstants.getNodeText(n)).booleanValue();
                }
                else if(n.getNodeName().equals("selected"))
                {
                    _column_selected = Boolean.valueOf(BiologicalConstants.getNodeText(n)).booleanValue();
                }
                else
                {
                    // Element names not matched here, or by either check below, are ignored.
                    if(n.getNodeName().equals("kdom:TableColumn"))
                    {
                        BiologicalConstants.deserializeTableColumn((Element) n, this);
                    }

                    if(n.getNodeName().equals("kdom:BiologicalGUIComponentDefinition"))
                    {
                        _view = BiologicalGUIComponentDefinition.instance((Element) n);
                    }
                }
            }
        }

        // The boolean flags keep their field defaults when their tags are absent, but a missing
        // class or view makes the definition unusable.
        if(_column_class == null || _view == null)
        {
            throw new IOException();
        }
    }

    // implementors of BiologicalColumn should ideally be immutable protectively-constructed objects. all properties
    // would be explicitly declared at construction, and no modifications would be possible after the constructor
    // has finished.  implementations should call:
    //
    // 		protected BiologicalColumn(int,Object,String,Class,BiologicalGUIComponentDefinition,boolean)
    //
    // implementations also must implement clone().

    public abstract Object getIdentifier();

    /**
     * Ordering example: an Integer column sorts before a String column because "java.lang.Integer"
     * is less than "java.lang.String"; the class must be non-null on both sides.
     */
    public int compareTo(Object o)
    {
        if(o instanceof BiologicalColumn)
        {
            BiologicalColumn bc = (BiologicalColumn) o;

            if(_column_class != bc._column_class)
            {
                return _column_class.getName().compareTo(bc._column_class.getName());
            }

            if(_column_editable != bc._column_editable)
            {
                // With equal classes an editable column sorts first: editable this against
                // read-only other gives -1.
                return(_column_editable ? -1 : 1);
            }

            if(!BiologicalConstants.sameAs(_view, bc._view))
            {
                // When the views differ, a null view sorts before a non-null one; two non-null
                // views are ordered by GUI_COMPARATOR.
                if(_view == null)
                {
                    return -1;
                }
                else if(bc._view == null)
                {
                    return 1;
                }
                else
                {
                    return BiologicalGUIComponentDefinition.GUI_COMPARATOR.compare(_view, bc._view);
                }
            }

            return 0;
        }

        // we do a blind cast to Comparable, getting a ClassCastException if the object isn't the right type.
        return ((Comparable) toString()).compareTo(o);
    }

    /**
     * Leaves the class and view null, so a subclass must set them before exportXML or compareTo is
     * used.
     */
    protected BiologicalColumn()
    {
    }

    protected BiologicalColumn(int column_number, Object identifier, String name, Class cclass,
									    BiologicalGUIComponentDefinition gui, boolean editable)
    {
        // The column number becomes the TableColumn model index, and the name becomes the header
        // value.
        super(column_number);

        setIdentifier(identifier);
        setHeaderValue(name);

        _column_class = cclass;
        _column_editable = editable;
        _view = gui;
    }

    protected BiologicalColumn(TableColumn tc)
    {
        // Copies only the model index, identifier and header value from the plain column; the view
        // stays null and the editable flag stays false.
        super(tc.getModelIndex());

        setIdentifier(tc.getIdentifier());
        setHeaderValue(tc.getHeaderValue());

        // Object is used as the most general class until setColumnClass narrows it.
        _column_class = Object.class;
    }

    public void setColumnClass(Class data_class)
    {
        _column_class = data_class;
    }

    // i don't anticipate needing to externally adjust the editability of a column.
    // this is a static property of a column-type. if we have to change it, we
    // clone into a new column, since we've not argued for class-invariance in our constructors.

    // -- Basic Property Access Methodology -----------------------------------------

    public Class getColumnClass()
    {
        return _column_class;
    }

    public boolean isColumnEditable()
    {
        return _column_editable;
    }

    // implementors must implement clone().

    public abstract Object clone();

    // implementors should, internally, call clone(BiologicalColumn) and cast.

    protected BiologicalColumn clone(BiologicalColumn biocol)
    {
        // The selected flag is not copied, so a freshly built target stays unselected; the GUI
        // definition is shared by reference.
        biocol._column_class = _column_class;
        biocol._column_editable = _column_editable;
        biocol._column_active = _column_active;
        biocol._view = _view;

        // Copies the model index so the clone reads the same model column.
        biocol.setModelIndex(getModelIndex());

        return biocol;
    }

    // -- Method Contributions -----------------------------------------------------

    protected void setColumnSelected(boolean selected)
    {
        _column_selected = selected;
    }

    protected boolean isColumnSelected()
    {
        return _column_selected;
    }

    // -- Sub Construction Methods -------------------------------------------------

    protected void setColumnActive(boolean active)
    {
        _column_active = active;
    }

    protected boolean isColumnActive()
    {
        return _column_active;
    }

    public void setGUIDefinition(BiologicalGUIComponentDefinition gui)
    {
        _view = gui;
    }

    public BiologicalGUIComponentDefinition getGUIDefinition()
    {
        return _view;
    }

    // -- Identification -----------------------------------------------------------

    static final String XML_HEADER = "kdom:BiologicalColumn";

    // -- Composed Method Contributions --------------------------------------------

    private Class _column_class = null;
    private boolean _column_editable = false;
    private boolean _column_selected = false;
    /**
     * Columns start active unless a definition or subclass turns them off.
     */
    private boolean _column_active = true;

    /**
     * May stay null for columns built by the no-argument or TableColumn constructors.
     */
    private BiologicalGUIComponentDefinition _view;
}
