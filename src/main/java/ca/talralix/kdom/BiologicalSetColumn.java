/*
 * A table column whose cells hold the data linked to a row by a single BiologicalLinkDefinition,
 * optionally narrowed by link restrictions, with a header from formatTableLabel. exportXML writes
 * the base column, the definition, and then each restriction as a direct child. The Element
 * constructor reads those children back. clone shares the definition and copies the restriction
 * list.
 */
package ca.talralix.kdom;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class BiologicalSetColumn extends BiologicalColumn {

  static final String XML_HEADER = "kdom:BiologicalSetColumn";

  private BiologicalLinkDefinition _def = null;
  public static final byte SORT_CONTENT = 1;
  public static final byte SORT_NUMBER_LINKS = 2;
  /**
   * Transient, so Java serialization leaves it at 0 rather than SORT_CONTENT; not written to XML.
   */
  private transient byte _sortMode = SORT_CONTENT;

  // utilized only in the case that the column has a condition imposed upon it.
  private LinkedList _restrictions = new LinkedList();

  /**
   * Sets only the GUI definition; _def stays null and there are no restrictions.
   */
  public BiologicalSetColumn() {
    setGUIDefinition(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
  }

  public BiologicalSetColumn(int column_number,
                             Class owner_class,
                             BiologicalLinkDefinition def) {
    // Delegates with an empty restriction array.
    this(column_number,owner_class,def,new BiologicalLinkRestriction[]{});
  }

  public BiologicalSetColumn(int column_number,
                             Class owner_class,
                             BiologicalLinkDefinition def,
                             BiologicalLinkRestriction restrictions[]) {
    super(column_number,
          def,
          formatTableLabel(owner_class,def),
          BiologicalDataSet.class,
          BiologicalGUIComponentDefinition.DEFAULT_SUMMARY,
          true);
    _def = def;

    // A null array is treated like an empty one.
    if(restrictions != null) {
      for( int i=0;i<restrictions.length;i++) {
        _restrictions.add(restrictions[i]);
      }
    }

  }

  public void addLinkRestriction(BiologicalLinkRestriction res) {
    _restrictions.add(res);
  }

  /**
   * Starts with the identity of dummy data for the class linked from owner_class and appends " - "
   * plus the description unless it equals DEFAULT_DESCRIPTION; with identity X and description D
   * the label is "X - D".
   */
  public static String formatTableLabel(Class owner_class, BiologicalLinkDefinition def) {
    String str = BiologicalData.getDummyData(def.getLinkedClass(owner_class)).identity();
    if (!BiologicalLinkDefinition.DEFAULT_DESCRIPTION.equals(def.getDescription())) {
      str+= " - " + def.getDescription();
    }
    return str;
  }

  /**
   * Returns a new array in the order the restrictions were added.
   */
  public BiologicalLinkRestriction[] getLinkRestrictions() {
    return (BiologicalLinkRestriction[])_restrictions.toArray(
        new BiologicalLinkRestriction[_restrictions.size()]);
  }

  public Object getIdentifier() {
    return _def.toString() + "-" + getGUIDefinition().getDefinitionID();
  }

  public BiologicalLinkDefinition getLinkDefinition() {
    return _def;
  }

  private BiologicalSetColumn(TableColumn tc) {
    super(tc);
  }

  public Object clone() {
    BiologicalSetColumn biocol = (BiologicalSetColumn)super.clone(new BiologicalSetColumn(this));
    biocol._def = _def;
    biocol._restrictions = new LinkedList(_restrictions);
    return biocol;
  }

  /**
   * Restrictions go directly under the column element, one per child, not grouped as in
   * BiologicalPathColumn.
   */
  public Element exportXML(Document d) {

    Element e = d.createElement(XML_HEADER);
    e.appendChild(super.exportXML(d));
    e.appendChild(_def.exportXML(d));

    for(Iterator iter = _restrictions.iterator();iter.hasNext();) {
      BiologicalLinkRestriction res = (BiologicalLinkRestriction)iter.next();
      e.appendChild(res.exportXML(d));
    }

    return e;
  }

  /**
   * Reads direct children only; if several kdom:BiologicalLinkDefinition elements appear, the last
   * one wins, and restrictions are added in document order.
   */
  public BiologicalSetColumn(Element e) throws IOException {
    super(BiologicalConstants.findElement(e,"kdom:BiologicalColumn"));
    if(!e.getNodeName().equals(XML_HEADER)) {
      throw new IllegalArgumentException();
    }
    NodeList list = e.getChildNodes();
    for(int i =0;i<list.getLength();i++){
      Node n = list.item(i);
      if(n instanceof Element) {
        if(n.getNodeName().equals("kdom:BiologicalLinkDefinition")) {
          _def = BiologicalLinkDefinition.instance((Element)n);
        }
        else if(n.getNodeName().equals("kdom:BiologicalLinkRestriction")) {
          _restrictions.add(new BiologicalLinkRestriction((Element)n));
        }
      }
    }
  }

  public byte getSortMode() {
    return _sortMode;
  }

  public void setSortMode(byte b) {
    _sortMode = b;
  }

}
