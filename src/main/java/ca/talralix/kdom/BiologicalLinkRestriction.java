/*
 * Filters a collection of links by one of five restriction kinds: links touching members of a data
 * set (or, when exclusive, links touching none), links whose field value equals one of a set of
 * values, links whose value lies in an inclusive range, or only the links that share the highest
 * or lowest numeric value. Static factories build each kind. The Element constructor and exportXML
 * read and write the same element layout, so a restriction can be saved and restored.
 * getAcceptableLinks switches on the type, passes per-link tests to isLinkAcceptable and reduces
 * array values to one number through getHighestNumber and getLowestNumber.
 */
package ca.talralix.kdom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p> A SEARCH RESTRICTION THAT OPERATES ON A BIOLOGICAL LINK IN A NETWORK
 *     ANALYSIS TO LIMIT SEARCHING BASED ON SEVERAL DEFINING FACTORS.</p>
 */
public class BiologicalLinkRestriction implements XMLSerializable {

  /**
   * Element name that the Element constructor insists on and that exportXML writes.
   */
  static final String XML_HEADER = "kdom:BiologicalLinkRestriction";

  /**
   * Type codes are written as integer text in the "type" element and parsed back, so changing a
   * value makes saved documents load as a different or unsupported type.
   */
  public static final int RESTRICTION_RANGE = 2;
  public static final int RESTRICTION_SET   = 6;
  public static final int RESTRICTION_HIGHEST = 8;
  public static final int RESTRICTION_LOWEST = 10;
  public static final int RESTRICTION_DATA = 12;

  private BiologicalField _field         = null;
  /**
   * Contents depend on the type: one BiologicalDataSet for DATA, two bounds [lower, upper] for
   * RANGE, the allowed values for SET, and an empty array for HIGHEST and LOWEST.
   */
  private Object[] _acceptable           = null;
  private int _type                      = RESTRICTION_DATA;
  /**
   * Set only by the name-based lowest restriction; getAcceptableLinks resolves it into _field on
   * the first link it sees and then clears it.
   */
  private String _fieldName             = null;
  /**
   * Read only by the DATA test in isLinkAcceptable.
   */
  private boolean _inclusive             = true;

  /**
   * Used by every field-based factory; a null field is rejected at once.
   */
  private BiologicalLinkRestriction(BiologicalField field, Object[] acceptable_values, int type) {
    _field = field;
    _acceptable = acceptable_values;
    _type = type;
    if(null == _field) {
      throw new RuntimeException("LINK RESTRICTION WAS INITIALIZED WITH NULL FIELD!!!");
    }
  }

  /**
   * The field is looked up later by this name, so _field stays null until links are filtered.
   */
  private BiologicalLinkRestriction(String fieldName, Object[] acceptable_values, int type) {
    _field = null;
    _acceptable = acceptable_values;
    _type = type;
    _fieldName = fieldName;
  }

  /**
   * No field is kept here, so exportXML writes no field element for data restrictions.
   */
  private BiologicalLinkRestriction(BiologicalDataSet set, boolean include) {
    _field = null;
    _acceptable = new Object[] { set };
    _type = RESTRICTION_DATA;
    _inclusive = include;
  }

  /**
   * Children may come in any order and unknown elements are ignored; a missing child leaves its
   * default (type DATA, inclusive true), and empty fieldName text is read back as null.
   */
  public BiologicalLinkRestriction(Element e) throws IOException {
    if(!e.getNodeName().equals(XML_HEADER)) {
      throw new IllegalArgumentException();
    } //end if

    NodeList nodes = e.getChildNodes();
    Node n = null;
    for(int i = 0; i<nodes.getLength(); i++) {
      n = nodes.item(i);
      if(n instanceof Element) {
        if(n.getNodeName().equals("kdom:BiologicalField")) {
          _field = BiologicalField.instance((Element)n);
        } else if(n.getNodeName().equals("type")) {
          _type = Integer.parseInt(BiologicalConstants.getNodeText(n));
        } else if(n.getNodeName().equals("fieldName")) {
          _fieldName = BiologicalConstants.getNodeText(n);
          if(_fieldName.equals("")) {
            _fieldName = null;
          } //end if
        } else if(n.getNodeName().equals("inclusive")) {
          _inclusive = Boolean.valueOf(BiologicalConstants.getNodeText(n)).booleanValue();
        } else if(n.getNodeName().equals("acceptable")) {
          NodeList acceptable_list = n.getChildNodes();
          Node acceptable_object = null;
          ArrayList list = new ArrayList();
          for(int j = 0; j<acceptable_list.getLength(); j++) {
            acceptable_object = acceptable_list.item(j);
            if(acceptable_object instanceof Element) {
              if(acceptable_object.getNodeName().equals("kdom:BiologicalData")) {
                list.add(BiologicalData.instance((Element)acceptable_object));
              } else if(acceptable_object.getNodeName().equals("kdom:BiologicalDataSet")) {
                list.add(new BiologicalDataSet((Element)acceptable_object));
              } else { // simple types only, please!
                // Plain values are rebuilt through a public String constructor of the class named
                // in the attribute, mirroring exportXML, which writes each value's toString text.
                String class_name = ((Element)acceptable_object).getAttribute("class");
                String value = BiologicalConstants.getNodeText(acceptable_object);
                Class c = null;
                try {
                  c = Class.forName(class_name, false, BiologicalBrain.CLASS_LOADER);
                } catch(ClassNotFoundException ex) {
                  // Only the message of the lookup failure is carried into the IOException.
                  throw new IOException(ex.getMessage());
                }
                // _field must already be set here, so the field element has to come before the
                // acceptable element; the check is skipped when both types are numbers, so an
                // Integer bound is accepted for a Double field.
                if(!Number.class.isAssignableFrom(c) || !Number.class.isAssignableFrom(_field.getFieldDataType())) {
                  BiologicalContainer.checkFieldClass(_field, c); // a bound may be another kind of number than the field
                }
                try {
                  Object obj = c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { value });
                  list.add(obj);
                } catch(Exception ex) {
                  throw new IOException(ex.getMessage());
                }
              } //end if
            } //end if
          } //end for
          // An acceptable element with no element children yields an empty array.
          _acceptable = list.toArray();
        } //end if
      } //end if
    } //end for

  }

  /**
   * Type, inclusive and the acceptable list are always written; the field and fieldName only when
   * they are non-null.
   */
  public Element exportXML(Document d) {
    Element e = d.createElement(XML_HEADER);
    if(_field != null) e.appendChild(_field.exportXML(d));
    Element type = d.createElement("type");
    type.appendChild(d.createTextNode(String.valueOf(_type)));
    e.appendChild(type);
    if(_fieldName != null) {
      Element fieldName = d.createElement("fieldName");
      fieldName.appendChild(d.createTextNode(_fieldName));
      e.appendChild(fieldName);
    } //end if
    Element inclusive = d.createElement("inclusive");
    inclusive.appendChild(d.createTextNode(String.valueOf(_inclusive)));
    e.appendChild(inclusive);
    Element acceptable = d.createElement("acceptable");
    e.appendChild(acceptable);

    Element obj = null;

    // _acceptable must be non-null here; every factory supplies an array.
    for(int i = 0; i< _acceptable.length; i++) {
      if((_acceptable[i] instanceof BiologicalData) || (_acceptable[i] instanceof BiologicalDataSet)) {
        acceptable.appendChild(((XMLSerializable)_acceptable[i]).exportXML(d));
      } else {
        boolean supported = false;

        Constructor[] cons = _acceptable[i].getClass().getConstructors();
        for(int j = 0; j<cons.length; j++) {
          Class[] params = cons[j].getParameterTypes();
          if(params.length == 1 && params[0] == String.class) {
            supported = true;
            break;
          } //end if
        }

        // A value without a public String constructor could not be rebuilt on import, so export
        // stops with NOT_SUPPORTED_ERR.
        if(!supported) {
          throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No supported constructors for " + _acceptable[i].getClass().getName());
        } //end if

        obj = d.createElement("object");
        obj.setAttribute("class", _acceptable[i].getClass().getName());
        // The text must parse back through that constructor; for example Integer 42 is written as
        // "42" and read as new Integer("42").
        obj.appendChild(d.createTextNode(_acceptable[i].toString()));
        acceptable.appendChild(obj);
      } //end if
    } //end for
    return e;
  }

  public static BiologicalLinkRestriction createDataRestriction(BiologicalDataSet set, boolean inclusive) {
    return new BiologicalLinkRestriction(set, inclusive);
  }

  public static BiologicalLinkRestriction createSetRestriction(BiologicalField field, Object[] acceptable_values) {
    return new BiologicalLinkRestriction(field, acceptable_values, RESTRICTION_SET);
  }

  /**
   * Both bounds are inclusive, and start_range is treated as the lower one.
   */
  public static BiologicalLinkRestriction createRangeRestriction(BiologicalField field, Object start_range, Object end_range) {
    return new BiologicalLinkRestriction(field, new Object[] { start_range, end_range }, RESTRICTION_RANGE);
  }

  public static BiologicalLinkRestriction createLowestRestriction(BiologicalField field) {
    return new BiologicalLinkRestriction(field, new Object[] {}, RESTRICTION_LOWEST);
  }

  public static BiologicalLinkRestriction createHighestRestriction(BiologicalField field) {
    return new BiologicalLinkRestriction(field, new Object[] {}, RESTRICTION_HIGHEST);
  }

  /**
   * The only factory that takes a name; the field is resolved from the first link filtered.
   */
  public static BiologicalLinkRestriction createLowestRestriction(String fieldName) {
    return new BiologicalLinkRestriction(fieldName, new Object[] {}, RESTRICTION_LOWEST);
  }

  /**
   * Returns a new list and leaves the input unchanged; every element must be a BiologicalLink, and
   * a type outside the five codes throws.
   */
  public List getAcceptableLinks(Collection links) {

    Object obj = null;
    BiologicalLink link = null;
    Iterator iter = null;

    switch(_type) {
      case RESTRICTION_RANGE:
      case RESTRICTION_SET:
      case RESTRICTION_DATA:
        ArrayList v = new ArrayList();
        iter = links.iterator();
        while(iter.hasNext()) {
          link = (BiologicalLink)iter.next();
          if(isLinkAcceptable(link)) {
            v.add(link);
          } //end if
        } //end while
        return v;
      case RESTRICTION_HIGHEST:
        v = new ArrayList();
        // Starting at -Double.MAX_VALUE lets any first value replace it, and ties are kept: values
        // 3, 5, 5 keep the first link, clear it at 5, then append the second 5, so two links are
        // returned.
        double d = -Double.MAX_VALUE;
        iter = links.iterator();
        while(iter.hasNext()) {
          link = (BiologicalLink)iter.next();
          obj = link.getProperty(_field);
          Number n = getHighestNumber(obj);
          if(n.doubleValue()>d) {
            v.clear();
            v.add(link);
            d = n.doubleValue();
          } else if(n.doubleValue() == d) {
            v.add(link);
          } //end if
        } //end while
        return v;
      case RESTRICTION_LOWEST:
        v = new ArrayList();
        // Mirror of the highest case: a smaller value clears the list and an equal value is
        // appended.
        d = Double.MAX_VALUE;
        iter = links.iterator();
        while(iter.hasNext()) {
          link = (BiologicalLink)iter.next();
          // resolve the field by name from the first link
          if(_fieldName != null) {
            // Because _fieldName is cleared next, this lookup runs once, and later links and later
            // calls reuse the field found on the first link.
            BiologicalField field = link.findField(_fieldName);
            _field = field;
            _fieldName = null;
          } //end if
          obj = link.getProperty(_field);
          Number n = getLowestNumber(obj);

          if(n.doubleValue()<d) {
            v.clear();
            v.add(link);
            d = n.doubleValue();
          } else if(n.doubleValue() == d) {
            v.add(link);
          } //end if
        } //end while
        return v;
      default:
        throw new UnsupportedOperationException("Restriction type not implemented.");
    } //end switch
  }

  /**
   * An array becomes its minimum as a Double, and an empty array gives Double.MAX_VALUE; any other
   * value is cast directly, so it must be a Number.
   */
  private Number getLowestNumber(Object obj) {
    if(obj.getClass().isArray()) {
      Object[] objs = (Object[])obj;
      double lowest = Double.MAX_VALUE;
      for(int i = 0; i<objs.length; i++) {
        if(((Number)objs[i]).doubleValue() < lowest) {
          lowest = ((Number)objs[i]).doubleValue();
        }
      }
      return new Double(lowest);
    } return (Number)obj;
  }

  /**
   * An array becomes its maximum as a Double, and an empty array gives -Double.MAX_VALUE; any
   * other value must be a Number.
   */
  private Number getHighestNumber(Object obj) {
    if(obj.getClass().isArray()) {
      Object[] objs = (Object[])obj;
      double highest = -Double.MAX_VALUE;
      for(int i = 0; i<objs.length; i++) {
        if(((Number)objs[i]).doubleValue() > highest) {
          highest = ((Number)objs[i]).doubleValue();
        }
      }
      return new Double(highest);
    } return (Number)obj;
  }


  private boolean isLinkAcceptable(BiologicalLink link) {
    Object obj = null;
    switch(_type) {
      case RESTRICTION_DATA:
        Class c = ((BiologicalDataSet)_acceptable[0]).getDataClass();
        // A link matches if either endpoint is an instance of the set's data class and is in the
        // set; _inclusive then decides whether a match is kept or dropped, so an exclusive
        // restriction rejects every link that touches the set.
        if((c.isAssignableFrom(link.getInitiator().getClass()) && ((BiologicalDataSet)_acceptable[0]).contains(link.getInitiator())) || (c.isAssignableFrom(link.getTarget().getClass()) && ((BiologicalDataSet)_acceptable[0]).contains(link.getTarget()))) {
          if(_inclusive) { return true; } else { return false; }
        } else {
	  if(_inclusive) { return false; } else { return true; }
        }
      case RESTRICTION_SET:
        obj = link.getProperty(_field);
        // A single value must equal one acceptable value; an array property is accepted when any
        // element equals any acceptable value.
        if(!obj.getClass().isArray()) {
          for(int i = 0; i< _acceptable.length; i++) {
            if(obj.equals(_acceptable[i])) {
              return true;
            } //end if
          } //end for
          return false;
        } else {
          for(int i = 0; i< _acceptable.length; i++) {
            for(int j = 0; j<((Object[])obj).length; j++) {
              if(((Object[])obj)[j].equals(_acceptable[i])) {
                return true;
              } //end if
            } //end for
          } //end for
          return false;
        } //end if
      case RESTRICTION_RANGE:
        obj = link.getProperty(_field);
        if(!obj.getClass().isArray()) {
          // Numeric comparison is used only when both bounds and the value are Numbers, e.g. 5
          // with bounds 2 and 5 is accepted; otherwise the toString texts are compared
          // lexicographically.
          if(_acceptable[0] instanceof java.lang.Number && _acceptable[1] instanceof java.lang.Number && obj instanceof java.lang.Number) {
            double lower = ((Number)_acceptable[0]).doubleValue();
            double upper = ((Number)_acceptable[1]).doubleValue();
            double d = ((Number)obj).doubleValue();
            if(d >= lower && d <= upper) {
              return true;
            } //end if
            return false;
          } else {
            String lower = _acceptable[0].toString();
            String upper = _acceptable[1].toString();
            String s = obj.toString();
            if(s.compareTo(lower)>=0 && s.compareTo(upper)<=0) {
              return true;
            } //end if
            return false;
          } //end if
        } else {
          // An array property is accepted as soon as any one element falls within the bounds.
          for(int i = 0; i<((Object[])obj).length; i++) {
            if(_acceptable[0] instanceof java.lang.Number && _acceptable[1] instanceof java.lang.Number && ((Object[])obj)[i] instanceof java.lang.Number) {
              double lower = ((Number)_acceptable[0]).doubleValue();
              double upper = ((Number)_acceptable[1]).doubleValue();
              double d = ((Number)((Object[])obj)[i]).doubleValue();
              if(d >= lower && d <= upper) {
                return true;
              } // end if
            } else {
              String lower = _acceptable[0].toString();
              String upper = _acceptable[1].toString();
              String s = ((Object[])obj)[i].toString();
              if(s.compareTo(lower)>=0 && s.compareTo(upper)<=0) {
                return true;
              } //end if
            } //end if
          } //end for
          return false;
        } //end if
      default:
        throw new UnsupportedOperationException("Restriction type not implemented.");
    } //end switch
  }

  public static BiologicalLinkRestriction importXML(BufferedReader reader, String header) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void exportXML(Writer out, int indent_size) throws IOException {
  }

  private static final String createIndentString(int size) {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i<size; i++) {
      buffer.append(" ");
    } //end for
    return buffer.toString();
  }

}
