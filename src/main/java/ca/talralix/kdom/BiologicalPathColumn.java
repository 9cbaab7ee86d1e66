/*
 * A table column whose cells hold the data reached by following a BiologicalPath, with a header
 * built from the identity of dummy data for the path's last class. For each step after the first
 * it keeps the link restriction array of that step's definition. exportXML writes the base column,
 * the path, and one kdom:LinkRestrictions group per stored step, and the Element constructor reads
 * them back in that order. clone shares the path but gives the copy its own restriction list.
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
public class BiologicalPathColumn extends BiologicalColumn implements XMLSerializable {

  static final String XML_HEADER = "kdom:BiologicalPathColumn";

  /**
   * One BiologicalLinkRestriction[] per path step after the first, in path order; index 0 belongs
   * to the second definition.
   */
  private LinkedList _restrictions = new LinkedList();

  private BiologicalPath _path = null;

  public static final byte SORT_CONTENT = 1;
  public static final byte SORT_NUMBER_LINKS = 2;

  /**
   * Transient, so Java serialization drops it and a deserialized column holds 0, not SORT_CONTENT;
   * it is not exported to XML either.
   */
  private transient byte _sortMode = SORT_CONTENT;

  public byte getSortMode() {
    return _sortMode;
  }

  public void setSortMode(byte b) {
    _sortMode = b;
  }

  private BiologicalPathColumn() {
    setGUIDefinition(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY);
  }

  /**
   * The label needs path.last(), so the path must be non-empty. The loop skips the first
   * definition's restrictions and stores each later one, so a three-definition path stores two
   * arrays.
   */
  public BiologicalPathColumn(int column_number, Class owner_class, BiologicalPath path) {
    super(column_number,
          path,
          BiologicalData.getDummyData(path.last()).identity(),
          BiologicalDataSet.class,
          BiologicalGUIComponentDefinition.DEFAULT_SUMMARY,
          true);

    Class target_class = null;
    BiologicalLinkDefinition defs[] = path.getPath();

    for( int i = 0;i<defs.length;i++) {
      if( target_class == null) {
        target_class = defs[i].getLinkedClass(owner_class);
      }
      else {
        target_class = defs[i].getLinkedClass(target_class);
        _restrictions.add(defs[i].getLinkRestrictions());
      }
    }

    _path = path;
  }

  /**
   * The base column comes from the nested kdom:BiologicalColumn element before the name check
   * runs, since super must be called first; each kdom:LinkRestrictions child becomes one array in
   * document order, matching exportXML.
   */
  public BiologicalPathColumn(Element e) throws IOException {
    super(BiologicalConstants.findElement(e,"kdom:BiologicalColumn"));
    if(!e.getNodeName().equals(XML_HEADER)) {
      throw new IllegalArgumentException();
    }

    NodeList nodes = e.getChildNodes();

    for(int i = 0;i<nodes.getLength();i++) {
      Node n = nodes.item(i);
      if(n instanceof Element) {
        if(n.getNodeName().equals(BiologicalPath.XML_HEADER)) {
          _path = new BiologicalPath((Element)n);
        }
        else if(n.getNodeName().equals("kdom:LinkRestrictions")) {
          NodeList list = BiologicalConstants.getDirectElementsByTagName(n, BiologicalLinkRestriction.XML_HEADER);
          BiologicalLinkRestriction res[] = new BiologicalLinkRestriction[list.getLength()];
          for(int j = 0;j<res.length;j++) {
            res[j] = new BiologicalLinkRestriction((Element)list.item(j));
          }
          _restrictions.add(res);
        }
      }
    }

  }

  public Element exportXML(Document d) {

    Element e = d.createElement(XML_HEADER);
    e.appendChild(super.exportXML(d));
    e.appendChild(_path.exportXML(d));

    for(Iterator iter = _restrictions.iterator();iter.hasNext();) {
      BiologicalLinkRestriction res[] = (BiologicalLinkRestriction[])iter.next();
      Element step = d.createElement("kdom:LinkRestrictions");
      for(int i = 0;i<res.length;i++) {
        step.appendChild(res[i].exportXML(d));
      }
      e.appendChild(step);
    }

    return e;
  }

  /**
   * Returns the array stored for the final step of the path.
   */
  public BiologicalLinkRestriction[] getLinkRestrictions() {

    // a one-step path has no steps after its first, so no restrictions
    return _restrictions.isEmpty() ? new BiologicalLinkRestriction[0] : (BiologicalLinkRestriction[])_restrictions.get(_restrictions.size() - 1);

  }

  /**
   * path_idx counts stored arrays, 0 to size-1, so index 0 is the path's second step; any other
   * value throws IllegalArgumentException.
   */
  public BiologicalLinkRestriction[] getLinkRestrictions(int path_idx) {
    if( path_idx < 0 ||
        path_idx > _restrictions.size() - 1) {
      throw new IllegalArgumentException("Path index was not valid.");
    }

    // all properties(links) on paths starting at "path_idx+1"
    return (BiologicalLinkRestriction[])_restrictions.get(path_idx);

  }

  /**
   * The GUI definition id is included so two columns on the same path with different GUI
   * definitions get different identifiers.
   */
  public Object getIdentifier() {
    return java.util.Arrays.asList(_path.getPath()).toString() + "-" + getGUIDefinition().getDefinitionID();
  }

  public BiologicalPath getPathDefinition() {
    return _path;
  }

  private BiologicalPathColumn(TableColumn tc) {
    super(tc);
  }

  /**
   * The path object is shared with the copy; the restriction list is new, but its arrays are the
   * same objects.
   */
  public Object clone() {
    BiologicalPathColumn biocol = (BiologicalPathColumn)super.clone(new BiologicalPathColumn(this));
    biocol._path = _path;
    biocol._restrictions = new LinkedList(_restrictions);
    return biocol;
  }

}
