package ca.talralix.kdom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implemented by KDOM objects that can write themselves into a DOM Document.
 */
public interface XMLSerializable {


	/**
	 * Exports a simple XML representation of a
	 * KDOM object graph to a DOM Document.
	 */
	public Element exportXML( Document doc );


}
