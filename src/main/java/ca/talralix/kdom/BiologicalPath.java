/*
 * Holds an ordered list of link definitions that together lead from one data class to another, one
 * step per definition. first() and last() walk that list backward or forward through
 * getLinkedClass to find the class at either end, and getTargetDataClass does the same from a
 * class the caller gives. getInteractionsFromPath and areInteractionsPending start from one data
 * object and widen it step by step into the data reached by each definition. getCompletePaths
 * builds a nested map of the concrete links along the path and lays it out as a link matrix with
 * one row per step and one column per path. exportXML and the Element constructor write and read
 * the list as child elements in path order.
 */
package ca.talralix.kdom;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BiologicalPath implements XMLSerializable {

  /**
   * Element name written by exportXML and required by the Element constructor;
   * BiologicalPathColumn matches child elements against it too.
   */
  static final String XML_HEADER = "kdom:BiologicalPath";

  /**
   * BiologicalLinkDefinition entries in path order; the list is raw, so every read casts.
   */
  private LinkedList _path = new LinkedList();

  private BiologicalPath() {
  }

  public BiologicalPath(BiologicalLinkDefinition def) {

    if( def == null) {
      throw new IllegalArgumentException   ("Definitions array cannot be null.");
    }

    addToPath(def);
  }
  /**
   * Adds the elements in array order; a null array or any null element throws
   * IllegalArgumentException. first() and last() need at least one definition.
   */
  public BiologicalPath(BiologicalLinkDefinition def[]) {

    if( def == null) {
      throw new IllegalArgumentException   ("Definitions array cannot be null.");
    }

    for(int i=0; i<def.length;i++) {
      addToPath(def[i]);
    }
  }

  /**
   * Returns a new array in path order, so callers may reorder it, as getCompletePaths does,
   * without changing the path.
   */
  public BiologicalLinkDefinition[] getPath() {
    return (BiologicalLinkDefinition[])_path.toArray(new BiologicalLinkDefinition[_path.size()]);
  }

  /**
   * Begins at the parent class of the last definition; if the second-to-last definition links
   * nothing from that class, the last step is taken as running the other way and its target class
   * is used. The loop then walks from the last definition to the first, feeding each linked class
   * into the next: for [d0, d1] it returns d0.getLinkedClass(d1.getLinkedClass(owner)).
   */
  public Class first() {
    Class target_class = null;
    BiologicalLinkDefinition defs[] = getPath();
    Class owner_class = defs[defs.length-1].getParentClass();

    if (defs.length > 1) {
      if (defs[defs.length-2].getLinkedClass(owner_class) == null) {
        owner_class = defs[defs.length-1].getTargetClass();
      }
    }

    for( int i = defs.length-1;i>=0;i--) {
      if( target_class == null) {
        target_class = defs[i].getLinkedClass(owner_class);
      }
      else {
        target_class = defs[i].getLinkedClass(target_class);
      }
    }

    return target_class;
  }

  /**
   * Mirror of first(): begins at the parent class of defs[0], checks defs[1] to choose the
   * direction, then walks forward, so for [d0, d1] it returns
   * d1.getLinkedClass(d0.getLinkedClass(owner)). BiologicalPathColumn builds its label from this
   * class.
   */
  public Class last() {
    Class target_class = null;
    BiologicalLinkDefinition defs[] = getPath();
    Class owner_class = defs[0].getParentClass();

    if (defs.length > 1) {
      if (defs[1].getLinkedClass(owner_class) == null) {
        owner_class = defs[0].getTargetClass();
      }
    }

    for( int i =0;i<defs.length;i++) {
      if( target_class == null) {
        target_class = defs[i].getLinkedClass(owner_class);
      }
      else {
        target_class = defs[i].getLinkedClass(target_class);
      }
    }

    return target_class;
  }

  public void addToPath(BiologicalLinkDefinition def) {
    if( def == null ) {
      throw new IllegalArgumentException("Definition cannot be null.");
    }
    _path.add(def);
  }

  /**
   * Adds in array order; a null element throws after the elements before it have already been
   * added.
   */
  public void addToPath(BiologicalLinkDefinition defs[]) {
    for(int i=0;i<defs.length;i++) {
      addToPath(defs[i]);
    }
  }

  /**
   * The set starts as just data; for each step, every member's interaction data for that
   * definition, filtered by the definition's link restrictions, is gathered into a new set typed
   * for the linked class. Throws IllegalBiologicalRequestException when a member still has pending
   * interactions, so callers can check areInteractionsPending first. An empty path returns a set
   * holding only data.
   */
  public BiologicalDataSet getInteractionsFromPath(BiologicalData data) {
    BiologicalLinkDefinition defs[]
        = (BiologicalLinkDefinition[])_path.toArray(new BiologicalLinkDefinition[_path.size()]);

    // Tracks the class of the current set so getLinkedClass can give the class of the next one.
    Class parent = data.getClass();

    BiologicalDataSet set = new BiologicalDataSet(data.getClass(),false);
    set.add(data);

    for(int i=0;i<defs.length;i++) {
      Class target = defs[i].getLinkedClass(parent);
      BiologicalDataSet new_set = new BiologicalDataSet(target,false);
      for(int j=0;j<set.size();j++) {
        BiologicalData d = (BiologicalData)set.get(j);
        if (d.areInteractionsPending(defs[i])) {
          throw new IllegalBiologicalRequestException(IllegalBiologicalRequestException.ERROR_INTERACTION_STILL_PENDING,"Interactions still pending.");
        }
        new_set.addAll(d.getInteractionDataList(defs[i],defs[i].getLinkRestrictions()));
      }
      set = new_set;
      parent = target;
    }

    return set;
  }

  /**
   * Passes anchor through each definition's getLinkedClass in order; an empty path returns anchor
   * unchanged.
   */
  public Class getTargetDataClass(Class anchor) {
    for (int i = 0;i<_path.size();i++) {
      BiologicalLinkDefinition def = (BiologicalLinkDefinition)_path.get(i);
      anchor = def.getLinkedClass(anchor);
    }
    return anchor;
  }

  /**
   * Same walk as getInteractionsFromPath, but returns true instead of throwing: pending
   * interactions, a NullPointerException from the pending check, or an
   * IllegalBiologicalRequestException while fetching data each count as pending. False only once
   * every step has been walked.
   */
  public boolean areInteractionsPending(BiologicalData data) {

    BiologicalLinkDefinition defs[]
        = (BiologicalLinkDefinition[])_path.toArray(new BiologicalLinkDefinition[_path.size()]);

    Class parent = data.getClass();

    BiologicalDataSet set = new BiologicalDataSet(data.getClass(),false);
    set.add(data);

    for(int i=0;i<defs.length;i++) {

      Class target = defs[i].getLinkedClass(parent);
      BiologicalDataSet new_set = new BiologicalDataSet(target,false);

      for(int j=0;j<set.size();j++) {
        BiologicalData d = (BiologicalData)set.get(j);
        try {
          if (d.areInteractionsPending(defs[i])) {
            return true;
          }
        }
        catch (NullPointerException ex) {
          return true;
        }
        try {
          Collection collection = d.getInteractionDataList(defs[i],defs[i].getLinkRestrictions());
          new_set.addAll(collection);
        }
        catch (IllegalBiologicalRequestException ex) {
          return true;
        }
      }
      set = new_set;
      parent = target;
    }

    return false;
  }

  public Element exportXML(Document d) {
    Element e = d.createElement(XML_HEADER);

    for(Iterator iter = _path.iterator();iter.hasNext();) {
      BiologicalLinkDefinition def = (BiologicalLinkDefinition)iter.next();
      e.appendChild(def.exportXML(d));
    }

    return e;
  }

  /**
   * The element's name must equal XML_HEADER or IllegalArgumentException is thrown; only direct
   * child elements named kdom:BiologicalLinkDefinition are read, in document order, and text nodes
   * and other elements are skipped.
   */
  public BiologicalPath(Element e) throws IOException {
    if(!e.getNodeName().equals(XML_HEADER)) {
      throw new IllegalArgumentException();
    }

    NodeList nodes = e.getChildNodes();
    for(int i = 0;i<nodes.getLength();i++) {
      Node n = nodes.item(i);
      if( n instanceof Element) {
        if(n.getNodeName().equals("kdom:BiologicalLinkDefinition")) {
          _path.add(BiologicalLinkDefinition.instance((Element)n));
        }
      }
    }

  }

  /**
   * Top-level map keys are the links from data for the first step, and each value maps the links
   * of the next step. Example: links a1 and a2, with a1 leading to b1 and b2 and a2 to b3, give
   * three paths; fillMatrix makes row 0 [a1, null, a2] and row 1 [b1, b2, b3], and the gap-filling
   * loop turns row 0 into [a1, a1, a2]. Column order follows HashMap iteration, which is
   * unspecified.
   */
  public BiologicalLink[][] getCompletePaths(BiologicalData data) {
    BiologicalLinkDefinition defs[] = getPath();

    // make sure that the path direction is correct
    if( !defs[0].getParentClass().isAssignableFrom(data.getClass()) &&
        !defs[0].getTargetClass().isAssignableFrom(data.getClass())) {
      // Only the local copy is reversed, so the walk starts from the end of the path that data
      // belongs to.
      reverse(defs);
    }

    Map map = new HashMap();

    Iterator iter = data.getInteractions(defs[0]);
    while(iter.hasNext()) {
      BiologicalLink link = (BiologicalLink)iter.next();
      Map newMap = new HashMap();
      map.put(link,newMap);
      // The data this link gives for data becomes the start of the next step.
      fillPathMap(link.getData(data),newMap,defs,1);
    }

    // figure out how many paths are contained in this map
    int totalPaths = defs.length == 1 ? map.size() : countTotalPaths(map,(defs.length-1));
    int width = defs.length;
    System.err.println("TOTAL PATHS = " + totalPaths);

    // build the matrix necessary for displaying it
    BiologicalLink matrix[][] = new BiologicalLink[width][totalPaths];

    // fill the matrix
    fillMatrix(0,0,map,matrix);

    // A cell that fillMatrix left empty lies below a link shared by several paths, so it takes the
    // link from the cell to its left and each column then lists a full path.
    for(int i=0;i<matrix.length;i++) {
        for(int j=0;j<matrix[0].length;j++) {
          if(matrix[i][j] == null) {
            try {
              matrix[i][j]=matrix[i][j-1];
            }
            catch(ArrayIndexOutOfBoundsException ex){
              System.err.println("OUT OF BOUNDS i=" + i + ",j=" + j );
            }
          }

        }
    }

    return matrix;

  }

  /**
   * x is the row (step) and y the column; the return value is the next free column. An empty map
   * at x == matrix.length marks the end of a full path, so the column moves on by one.
   */
  private int fillMatrix(int x, int y, Map m, BiologicalLink matrix[][]) {
    if( m.isEmpty() ) {
      return x == matrix.length ? y+1 : y;
    }

    Iterator iter = m.keySet().iterator();
    while( iter.hasNext() ) {
      BiologicalLink link = (BiologicalLink)iter.next();
      if( y < matrix[x].length ) {
        matrix[x][y] = link;
      }
      Map map = (Map)m.get(link);
      y = fillMatrix(x+1,y,map,matrix);
    }

    return y;
  }

  /**
   * width is the number of levels still to descend; at width 1 the sizes of the child maps are the
   * leaf counts, and above that the counts from each child are added up.
   */
  private int countTotalPaths(Map map, int width) {
    System.err.println("WIDTH = " + width);
    Iterator iter = map.values().iterator();

    int totalPaths = 0;
    while (iter.hasNext() ) {

      Map m = (Map)iter.next();

      if( ((width-1) == 0) ) {
        System.err.println("  end = " + m.size());
        totalPaths += m.size();
      }
      else {
        int x = countTotalPaths(m,(width-1));
        System.err.println("  con = " + x);
        totalPaths += x;
      }
    }

    System.err.println("RETURNING = " + totalPaths);
    return totalPaths;
  }

  /**
   * Swaps the two ends inward in place; the middle element of an odd-length array stays put.
   */
  private static final void reverse(Object[] array) {
    for(int i=0;i<array.length/2;i++) {
      Object o1 = array[i];
      array[i] = array[array.length - i - 1];
      array[array.length - i - 1] = o1;
    }
  }

  /**
   * Builds the tree depth first and stops once idx passes the last definition, so links of the
   * final step keep empty maps, which fillMatrix reads as the end of a path.
   */
  private void fillPathMap(BiologicalData data, Map map, BiologicalLinkDefinition defs[], int idx) {
    if( idx >= defs.length) {
      return;
    }

    Iterator iter = data.getInteractions(defs[idx]);

    while ( iter.hasNext() ) {
      BiologicalLink l = (BiologicalLink)iter.next();

      Map newMap = new HashMap();
      map.put(l,newMap);
      fillPathMap(l.getData(data),newMap,defs,idx+1);
    }
  }
}
