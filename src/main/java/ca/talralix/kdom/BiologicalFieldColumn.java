/*
 * Shows one field as a table column and converts it to and from XML. The XML element wraps the
 * parent column's element, a "default" flag and the field's own element. Columns built in code
 * take their type from the field, and their name too unless one is given. Cloning copies the field
 * reference and the default flag onto the copy.
 */
package ca.talralix.kdom;

import java.io.IOException;

import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles the representation/display of a field within the
 * KDOM structure as a table column.
 */
public class BiologicalFieldColumn extends BiologicalColumn
{
	static final String XML_HEADER = "kdom:BiologicalFieldColumn";

	/**
	 * Default Column flag.
	 */
	private boolean __default		= false;

	/**
	 * Field shown by this column.
	 */
	private BiologicalField _field	= null;

	/** Default constructor. **/
	private BiologicalFieldColumn()
	{
		super();
		setGUIDefinition(BiologicalGUIComponentDefinition.DEFAULT_PROPERTY);
	}

	/**
	 * Constructs a BiologicalFieldColumn from an XML implementation of the instance.
	 */
	public BiologicalFieldColumn(Element e) throws IOException
	{
		// The parent constructor reads the nested kdom:BiologicalColumn element, which happens
		// before the element name is checked below.
		super(BiologicalConstants.findElement(e,"kdom:BiologicalColumn"));

		if (!e.getNodeName().equals(XML_HEADER))
			 throw new IllegalArgumentException();

		NodeList nodes = e.getChildNodes();
		Node node;
		for (int i=0; i<nodes.getLength(); i++)
		{
			// Text and other non-element children are skipped; the assignment keeps the node for
			// the name tests below.
			if (!((node = nodes.item(i)) instanceof Element)) continue;
			if (node.getNodeName().equals("kdom:BiologicalField")) {
				_field = BiologicalField.instance((Element)node);
			} else
			if (node.getNodeName().equals("default")) {
				// Boolean.valueOf gives true only for the text "true", in any letter case; any
				// other text leaves the flag false.
				__default = java.lang.Boolean.valueOf(BiologicalConstants.getNodeText(node)).booleanValue();
			}
		}
	}

	public BiologicalFieldColumn(int column_number, BiologicalField field)
	{
		// Columns made through the public constructors are never editable.
		this(column_number, field, field.getFieldName(), field.getFieldDataType(), false);
	}

	public BiologicalFieldColumn(int column_number, BiologicalField field, String name)
	{
		this(column_number, field, name, field.getFieldDataType(), false);
	}

	private BiologicalFieldColumn(
		int column_number,
		BiologicalField field,
		String name,
		Class cclass,
		boolean editable)
	{
		super(
			column_number,
			field.getFieldID(),
			name,
			cclass,
			BiologicalGUIComponentDefinition.DEFAULT_PROPERTY,
			editable
		);
		_field = field;
	}

	public Object getIdentifier()
	{
		// Joins the field ID and the GUI definition ID with a hyphen; for example, field 12 with
		// definition 3 gives "12-3".
		return _field.getFieldID() + "-" + getGUIDefinition().getDefinitionID();
	}

	public boolean isColumnURL() { return getParent().hasURL(); }

	private BiologicalFieldColumn(TableColumn tc)
	{
		super(tc);
	}

	public Object clone()
	{
		// The copy is built from this column through the TableColumn constructor, and then the
		// field and default flag are set on it directly.
		BiologicalFieldColumn biocol = (BiologicalFieldColumn)super.clone(new BiologicalFieldColumn(this));
		biocol._field = _field;
		biocol.__default = __default;
		return biocol;
	}

	public boolean isDefault()
	{
		return __default;
	}

	public void setDefault(boolean b)
	{
		__default = b;
	}

	public BiologicalField getParent() { return _field; }

	public Element exportXML(Document d)
	{ Element e = d.createElement(XML_HEADER);
	  e.appendChild(super.exportXML(d));
	  Element def = d.createElement("default");
	  def.appendChild(d.createTextNode(String.valueOf(__default)));
	  e.appendChild(def);
	  // The reader matches children by name, so this order is not needed to read the element back.
	  e.appendChild(_field.exportXML(d));
	  return e;
	}
}
