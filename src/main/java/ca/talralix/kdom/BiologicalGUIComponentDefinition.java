/*
 * Interns display definitions of three kinds (link, property, summary), each identified by a type
 * byte, an id and a description, so that equal values share one object. The three factory methods
 * and instance(Element) each build a string key from type, id length, id and description, then
 * return the object already stored under that key in the static map or create and store a new one.
 * exportXML writes the type, id and description as child elements that instance reads back, so a
 * round trip within one run yields the cached object.
 */
package ca.talralix.kdom;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BiologicalGUIComponentDefinition
	implements XMLSerializable
{
	/**
	 * Root element name that instance requires and exportXML writes.
	 */
	static final String XML_HEADER = "kdom:BiologicalGUIComponentDefinition";
	// Shared instances, keyed by type, id and description
	private static final HashMap INSTANCES =
		new HashMap(0,1);

	/**
	 * Type codes stored in _type; instance treats 0 as "no type read" and rejects it.
	 */
	public static final byte TYPE_LINK = 1;
	public static final byte TYPE_PROPERTY = 2;
	public static final byte TYPE_SUMMARY = 3;

	/**
	 * These run during class initialization after INSTANCES, which is declared above them, so the
	 * map already exists when the factories store into it; moving them above INSTANCES would make
	 * the factories see a null map.
	 */
	public static final BiologicalGUIComponentDefinition DEFAULT_PROPERTY =
		BiologicalGUIComponentDefinition.createPropertyDefinition(
			"Default","Default display.");
	public static final BiologicalGUIComponentDefinition DEFAULT_SUMMARY =
		BiologicalGUIComponentDefinition.createSummaryDefinition(
			"Default","Default display.");


	private byte _type;
	private String _id;
	private String _description;

	/**
	 * Orders by id, then by description; type is never compared, so a link and a property with the
	 * same id and description compare as 0 even though equals reports them unequal.
	 */
	static final Comparator GUI_COMPARATOR = new Comparator() {
		@Override
		public int compare(final Object o1, final Object o2) {
			int compID = ((BiologicalGUIComponentDefinition) o1)._id
				.compareTo(((BiologicalGUIComponentDefinition) o2)._id);
			if (compID!=0) { return compID; }

			int descID = ((BiologicalGUIComponentDefinition) o1)._description
				.compareTo(((BiologicalGUIComponentDefinition) o2)._description);
			return descID;
			}
		};

	private BiologicalGUIComponentDefinition(final byte type, final String id,
			final String description) {
			_type = type;
			_id = id;
			_description = description;
		}

	protected byte getType() { return _type; }

	@Override
	public boolean equals(final Object o) {
		// Because every factory interns by the same three values, two cached definitions that are
		// equal here are normally the same object.
		if ( (o instanceof BiologicalGUIComponentDefinition) &&
				(_type==((BiologicalGUIComponentDefinition) o)._type) &&
				(_id.equals(((BiologicalGUIComponentDefinition) o)._id)) &&
				(_description.equals(
					((BiologicalGUIComponentDefinition) o)._description))) {
			return true;
			}
		else {
			return false;
			}
		}

	public static BiologicalGUIComponentDefinition createLinkDefinition(
			final String id, final String description) {
		// The id length and colon keep keys distinct: id "ab" with description "c" gives "12:abc",
		// while id "a" with "bc" gives "11:abc". A null id throws a NullPointerException at
		// id.length().
		String key = new StringBuffer().append(BiologicalGUIComponentDefinition.TYPE_LINK)
			.append(id.length()).append(':').append(id).append(description).toString();
		if (BiologicalGUIComponentDefinition.INSTANCES.containsKey(key)) {
			return (BiologicalGUIComponentDefinition) BiologicalGUIComponentDefinition.INSTANCES.get(key);
			}
		else {
			BiologicalGUIComponentDefinition def = new BiologicalGUIComponentDefinition(
				BiologicalGUIComponentDefinition.TYPE_LINK, id, description);
			BiologicalGUIComponentDefinition.INSTANCES.put(key,def);
			return def;
			}
		}

	public static BiologicalGUIComponentDefinition createSummaryDefinition(
			final String id, final String description) {
		String key = new StringBuffer().append(BiologicalGUIComponentDefinition.TYPE_SUMMARY)
			.append(id.length()).append(':').append(id).append(description).toString();
		if (BiologicalGUIComponentDefinition.INSTANCES.containsKey(key)) {
			return (BiologicalGUIComponentDefinition) BiologicalGUIComponentDefinition.INSTANCES.get(key);
			}
		else {
			BiologicalGUIComponentDefinition def = new BiologicalGUIComponentDefinition(
				BiologicalGUIComponentDefinition.TYPE_SUMMARY, id, description);
			BiologicalGUIComponentDefinition.INSTANCES.put(key,def);
			return def;
			}
		}

	public static BiologicalGUIComponentDefinition createPropertyDefinition(
			final String id, final String description) {
		String key = new StringBuffer().append(BiologicalGUIComponentDefinition.TYPE_PROPERTY)
			.append(id.length()).append(':').append(id).append(description).toString();
		if (BiologicalGUIComponentDefinition.INSTANCES.containsKey(key)) {
			return (BiologicalGUIComponentDefinition) BiologicalGUIComponentDefinition.INSTANCES.get(key);
			}
		else {
			BiologicalGUIComponentDefinition def = new BiologicalGUIComponentDefinition(
				BiologicalGUIComponentDefinition.TYPE_PROPERTY, id, description);
			BiologicalGUIComponentDefinition.INSTANCES.put(key,def);
			return def;
			}
		}

	public String getDefinitionID() { return _id; }
	public String getDefinitionDescription() { return _description; }

	public static final BiologicalGUIComponentDefinition instance(final Element e)
			throws IOException {
		if (!e.getNodeName().equals(XML_HEADER)) {
			throw new IllegalArgumentException();
			}

		// Zero marks a missing type child, checked below together with the null id and
		// description.
		byte type = 0;
		String id = null, desc = null;
		NodeList nodes = e.getChildNodes();
		// Non-element children such as whitespace text are skipped; if a child name repeats, the
		// last one read wins.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				if (n.getNodeName().equals("type")) {
					// Non-numeric text throws NumberFormatException, which is not caught; any
					// nonzero byte is accepted, not only the three constants.
					type = Byte.valueOf(BiologicalConstants.getNodeText(n)).
						byteValue();
					}
				else if (n.getNodeName().equals("id")) {
					id = BiologicalConstants.getNodeText(n);
					}
				else if (n.getNodeName().equals("description")) {
					desc = BiologicalConstants.getNodeText(n);
					}
				}
			}

		// Any missing child, or a type of 0, ends in an IOException.
		if ( (type!=0) && (id!=null) && (desc!=null)) {
			// Built exactly as in the factories, so a parsed definition reuses one made by
			// createLinkDefinition and the others.
			String key = new StringBuffer().append(type)
				.append(id.length()).append(':').append(id).append(desc).toString();
			if (BiologicalGUIComponentDefinition.INSTANCES.containsKey(key)) {
				return (BiologicalGUIComponentDefinition) BiologicalGUIComponentDefinition.INSTANCES.get(key);
				}
			else {
				BiologicalGUIComponentDefinition def = new
					BiologicalGUIComponentDefinition(type,id,desc);
				BiologicalGUIComponentDefinition.INSTANCES.put(key,def);
				return def;
				}
			}
		else {
			throw new IOException();
			}
		}

	@Override
	public Element exportXML(final Document d) {
		Element e = d.createElement(XML_HEADER);

		// Child names match those instance looks for; the type is written as decimal text, such as
		// "3" for a summary.
		Element type = d.createElement("type");
		type.appendChild(d.createTextNode(String.valueOf(_type)));
		e.appendChild(type);

		Element id = d.createElement("id");
		id.appendChild(d.createTextNode(_id));
		e.appendChild(id);

		Element desc = d.createElement("description");
		desc.appendChild(d.createTextNode(_description));
		e.appendChild(desc);

		return e;
		}
	}
