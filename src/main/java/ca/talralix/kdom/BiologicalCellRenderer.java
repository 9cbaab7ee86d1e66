/*
 * Renders each cell of a BiologicalDataSet table as a Swing component, choosing the kind of
 * component from the runtime class of the cell value: field, path, link definition, array, or
 * anything else as plain text. getTableCellRendererComponent passes the mode to getComponent,
 * which in fast mode first looks in a RenderCache of built components indexed by column and then
 * by row, and stores most new components there. Two listeners attached to the model in fast mode
 * keep that cache in step with row inserts, deletes and updates and with column adds, removes and
 * moves. Changing the path render mode fires update events for path columns, so those cached cells
 * are dropped and rebuilt.
 */
package ca.talralix.kdom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Renders the cells of a BiologicalDataSet, turning its BiologicalData
 * into components suitable for viewing by the user.
 *
 * @see BiologicalDataSet
 * @see BiologicalData
 * @see BiologicalColumn
 */
public class BiologicalCellRenderer implements TableCellRenderer {
    private static final Logger logger = Logger.getLogger(BiologicalCellRenderer.class.getName());

    /**
     * This is the "slow" render mode, where the BiologicalCellRenderer renders cells
     * every time they are requested, without caching them.
     *
     * @see #setRenderMode
     */
    public static final int RENDER_SLOW = 1;
    /**
     * This is the "fast" render mode, where the BiologicalCellRenderer caches the components
     * it renders, so cells do not have to be re-rendered while scrolling through the table.
     *
     * @see #setRenderMode
     */
    public static final int RENDER_FAST = 3;

    /**
     * Source of row data, columns and per-cell selected values, and the object the fast-mode
     * listeners are attached to; setRenderMode and setPathRenderMode dereference it, so it must be
     * set before either runs.
     */
    private BiologicalDataSet  _model        = null;
    /**
     * One shared label is returned for every cell whose data is still loading, and it is never
     * stored in the render cache, so such cells are rebuilt on each paint until their data
     * arrives.
     */
    private JLabel             jLabel__pending = new JLabel("<html><table><tr><td nowrap><font size=-2 color=#FF3333>Pending...</font></td></tr></table></html>");
    private JLabel             jLabel__blank = new JLabel();
    private JLabel             jLabel__other = new JLabel();
    private JComboBox          jComboBox = new JComboBox();
    /**
     * The two lines are drawn after super.paintComponent, so the cross sits on top of the grey or
     * white background chosen for the selection state.
     */
    private JLabel             jLabel__na    = new JLabel() {
      // This is a JLabel overridden so that two lines are drawn diagonally across the cell.
      public void paintComponent(Graphics g) {
	super.paintComponent(g);
	g.setColor(Color.black);
	g.drawLine(1,1,getWidth()-1,getHeight()-1);
	g.drawLine(1,getHeight()-1,getWidth()-1,1);
      }
    };
    private JPanel             jPanel__link     = new LinkCell();
    /**
     * Starts at 0, which matches neither mode constant, so the constructor's call to
     * setRenderMode(RENDER_FAST) is what makes rendering possible; without it
     * getTableCellRendererComponent would throw.
     */
    private int _render_mode;


    /**
     * Indicates paths are rendered using their 'final' interactions.  Thus, only that
     * data gets returned.
     *
     * @see #setPathRenderMode
     * @see #getPathRenderMode
     */
    public static byte PATH_RENDER_LAST = 1;
    /**
     * Indicates paths are rendered using all their interactions.
     *
     * @see #setPathRenderMode
     * @see #getPathRenderMode
     */
    public static byte PATH_RENDER_ALL = 2;


    /**
     * Read on every path cell render; setPathRenderMode is the only way to change it, so the
     * cached path cells can be invalidated.
     */
    private byte _pathRenderMode = PATH_RENDER_LAST;

    /**
     * Return how biological paths are displayed by default (using their full
     * path interactions by default, or only their last interaction by default).
     *
     * @see #setPathRenderMode
     * @see #PATH_RENDER_ALL
     * @see #PATH_RENDER_LAST
     */
    public byte getPathRenderMode() {
	return _pathRenderMode;
    }

    /**
     * Set how biological paths are displayed by default (using their full
     * path interactions by default, or only their last interaction by default).
     *
     * @see #getPathRenderMode
     * @see #PATH_RENDER_ALL
     * @see #PATH_RENDER_LAST
     */
    public void setPathRenderMode(byte b) {
	// Only the two declared byte values are accepted; any other value is rejected before state
	// changes.
	if (b != PATH_RENDER_LAST && b != PATH_RENDER_ALL) {
	    throw new IllegalArgumentException();
	}

	// Skipping an unchanged mode avoids firing events that would needlessly empty the cache for
	// every path column.
	if (_pathRenderMode == b) return;

	_pathRenderMode = b;

	// For each path column an update event covering rows 0 to size-1 is fired; in fast mode
	// _fast_render_model_listener turns it into per-row cache clears, so those cells are rebuilt
	// with the new mode. With an empty model the range is 0..-1 and nothing is cleared.
	for (Enumeration columns = _model.getColumns(); columns.hasMoreElements(); ) {
	    TableColumn tc = (TableColumn)columns.nextElement();
	    if (tc instanceof BiologicalPathColumn) {
		_model.fireTableChanged(new TableModelEvent(_model, 0, _model.size() - 1, tc.getModelIndex()));
	    }
	}
    }

    /**
     * Set which render mode the BiologicalCellRenderer should use.
     *
     * @see #RENDER_FAST
     * @see #RENDER_SLOW
     */
    public void setRenderMode(int mode) {
	// Switching to slow empties the cache and detaches both listeners, since cached components
	// would go stale without events to maintain them.
	if (mode == RENDER_SLOW) {
	    if (_render_mode == RENDER_SLOW) return;
	    _render_mode = mode;
	    renderCache.clear();
	    _model.removeTableModelListener(_fast_render_model_listener);
	    _model.removeColumnModelListener(_fast_render_column_model_listener);
	} else if (mode == RENDER_FAST) {
	    if (_render_mode == RENDER_FAST) return;
	    _render_mode = mode;
	    // The cache starts empty here (it was cleared when leaving slow mode), and from now on the
	    // listeners keep it aligned with the model.
	    _model.addTableModelListener(_fast_render_model_listener);
	    _model.addColumnModelListener(_fast_render_column_model_listener);
	} else {
	    throw new IllegalArgumentException("Specified render mode not recognized.");
	}
    }

    /**
     * Constructor.
     *
     * @param model the BiologicalDataSet to render.  This model holds or points to all the information
     * required to render this object.
     */
    public BiologicalCellRenderer(BiologicalDataSet model) {
	_model = model;

	// Made opaque so that the background colours set for selected and unselected rows are actually
	// painted.
	jLabel__pending.setOpaque(true);
	jLabel__blank.setOpaque(true);
	jLabel__other.setOpaque(true);
	jLabel__na.setOpaque(true);
	
	// Combo items in this renderer are components themselves, so the list draws each item directly
	// instead of its toString text.
	jComboBox.setRenderer(new ListCellRenderer() {
	    public Component getListCellRendererComponent(JList list,
							  Object    value,
							  int       index,
							  boolean   isSelected,
							  boolean   cellHasFocus) {
		return (Component)value;
	    }
	});

	// Field initializers, including both listeners and the cache, have already run at this point,
	// so the listeners registered here are non-null.
	setRenderMode(RENDER_FAST);
    }

    /**
     * Lays out a two-child container side by side: the first child at its minimum width, the
     * second filling the rest. The sizing methods read comps[0] and comps[1] directly, so the
     * container must hold two children when it is measured.
     */
    private static final LayoutManager LINK_CELL_LAYOUT = new LayoutManager() {
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
	    Component[] comps = parent.getComponents();
	    // Preferred width is the first child's minimum width plus the second child's preferred
	    // width; height is the larger of the two. Example: 20 and 60 wide, 15 and 18 high gives 80
	    // by 18.
	    return new Dimension((int)comps[0].getMinimumSize().getWidth()  + (int)comps[1].getPreferredSize().getWidth(), Math.max((int)comps[0].getMinimumSize().getHeight(), (int)comps[1].getPreferredSize().getHeight()));
	}

	public Dimension minimumLayoutSize(Container parent) {
	    Component[] comps = parent.getComponents();
	    return new Dimension((int)comps[0].getMinimumSize().getWidth()  + (int)comps[1].getMinimumSize().getWidth(), Math.max((int)comps[0].getMinimumSize().getHeight(), (int)comps[1].getMinimumSize().getHeight()));
	}

	// Example: a parent 100 wide and 18 high whose first child has minimum width 20 puts that
	// child at x 0, width 20, and the second child at x 20, width 80, both 18 high.
	public void layoutContainer(Container parent) {
	    Rectangle r = parent.getBounds();
	    Component[] comps = parent.getComponents();
	    int w = (int)comps[0].getMinimumSize().getWidth();
	    if (comps.length >= 1) comps[0].setBounds(0,0,w,(int)(r.getHeight()));
	    if (comps.length >= 2) comps[1].setBounds(w,0,(int)(r.getWidth())-w,(int)(r.getHeight()));
	}
    };

    /**
     * Keeps cache columns aligned with the column model in fast mode, so a cached component stays
     * under the column index the table passes to the renderer.
     */
    private TableColumnModelListener _fast_render_column_model_listener = new TableColumnModelListener() {
	public void columnAdded(TableColumnModelEvent e) {
	    // An empty column list is inserted at each added index, shifting later cached columns
	    // right by one.
	    for (int i = e.getFromIndex(); i <= e.getToIndex(); i++) {
		renderCache.addColumn(i);
	    }
	}

	public void columnRemoved(TableColumnModelEvent e) {
	    // Only the column at the event's from index is removed, and later cached columns shift
	    // left by one.
	    renderCache.removeColumn(e.getFromIndex());
	}

	public void columnMoved(TableColumnModelEvent e) {
	    if (e.getFromIndex() == e.getToIndex()) {
		return;
	    } else {
		renderCache.moveColumn(e.getFromIndex(), e.getToIndex());
	    }
	}

	public void columnMarginChanged(ChangeEvent e) {
	    return;
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
	    return;
	}
    };

    /**
     * Translates each model event into the matching cache change, so cached components stay at the
     * right row after rows are inserted, deleted or updated.
     */
    private TableModelListener _fast_render_model_listener = new TableModelListener() {
	public void tableChanged(TableModelEvent e) {
	    final int firstRow = e.getFirstRow();
	    // TableModelEvent uses Integer.MAX_VALUE as "to the last row", which is mapped here to the
	    // model's last index so the loops below stay bounded.
	    final int lastRow = e.getLastRow() == Integer.MAX_VALUE ? _model.size()-1 : e.getLastRow();
	    // HEADER_ROW marks a structure change, after which no cached row or column position can be
	    // trusted, so the whole cache is dropped.
	    if (firstRow == TableModelEvent.HEADER_ROW) {  // the structure changed
		renderCache.clear();
		return;
	    }
	    
	    switch (e.getType()) {
		case TableModelEvent.DELETE:
		    // Rows are deleted from the highest index down, so each removal leaves the lower
		    // indices still to be processed unchanged. Deleting 3..5 removes 5, then 4, then 3;
		    // going upward would shift row 5 into 4 after the first removal.
		    for (int i = lastRow; i >= firstRow; i--) {
			if (i == -1) {} // row -1 is skipped
			else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
			    renderCache.deleteRow(i);
			} else {
			    renderCache.clear(i, e.getColumn());
			}
		    }
		    break;
		case TableModelEvent.UPDATE:
		    for (int i = firstRow; i <= lastRow; i++) {
			if (i == -1) {} // row -1 is skipped
			else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
			    // An all-columns update clears the cell in every column, from 0 to the model's
			    // column count.
			    for (int j = 0; j < _model.getColumnCount(); j++) {
				renderCache.clear(i, j);
			    }
			} else {
			    renderCache.clear(i, e.getColumn());
			}
		    }

		    break;
		case TableModelEvent.INSERT:
		    // A null slot is opened at each inserted row, pushing the cached components below it
		    // down by one row.
		    for (int i = firstRow; i <= lastRow; i++) {
			if (i == -1) {} // row -1 is skipped
			else {
			    renderCache.insertRow(i);
			}
		    }
		    break;
		default:
		    // Any other event type gives no row mapping to follow, so everything is cleared.
		    renderCache.clear();
	    }

	}
    };

    /**
     * Declared after the listeners but still initialized before the constructor body runs, so
     * setRenderMode and the listeners always find it.
     */
    private RenderCache renderCache = new RenderCache();

    /**
     * Holds one list per column, each list holding the cached component per row, with null marking
     * a row that must be rendered again; lists grow on demand as components are added.
     */
    private class RenderCache {
	private ArrayList _columns = new ArrayList();

	public RenderCache() {
	}

	public synchronized void addComponent(int row, int column, Component c) {
	    // Stored components are made transparent; getComponent switches them to opaque only when
	    // the row is selected.
	    if (c instanceof JComponent) ((JComponent)c).setOpaque(false);
	    synchronized (_columns) {
		List list = null;

		if (_columns.size() > column) {
		    list = (List)_columns.get(column);
		}

		// A missing column is created by appending lists until index column exists. Example: with
		// 2 lists and column 4, i runs 1 to 3, adding 3 lists so the size becomes 5, and list is
		// the last one added, at index 4.
		if (list == null) {
		    for (int i = _columns.size() - 1; i < column; i++) {
			list = new ArrayList();
			_columns.add(list);
		    }
		}

		// The row list is padded with nulls up to and including the row, so set below has a slot
		// to write. Example: size 2 and row 4 adds slots 2, 3 and 4.
		for (int i = list.size(); i <= row; i++) {
		    list.add(null);
		}

		list.set(row, c);
	    }
	}

	/**
	 * Returns null for any column or row not cached yet, and that null is the signal for the
	 * caller to build the component afresh.
	 */
	public Component getComponent(int row, int column, boolean selected) {
	    if (_columns.size() <= column) return null;
	    List list = (List)_columns.get(column);
	    if (list == null) return null;

	    // A row beyond the end of the column's list throws IndexOutOfBoundsException, which is
	    // treated the same as an empty slot.
	    try {
		Component c = (Component)list.get(row);

		if (c == null) return null;
		
		if (selected) {
		    c.setBackground(Color.LIGHT_GRAY);
		    if (c instanceof JComponent) ((JComponent)c).setOpaque(true);
		} else {
		    if (c instanceof JComponent) ((JComponent)c).setOpaque(false);
		}
		return c;
	    } catch (IndexOutOfBoundsException ex) {
		return null;
	    }
	}

	/**
	 * Empty lists are appended until idx is a valid insert position, then a new empty list goes in
	 * at idx. Example: with 1 list and idx 3, lists at 1 and 2 are added and the new one goes in
	 * at 3.
	 */
	public void addColumn(int idx) {
	    synchronized (_columns) {
		while (_columns.size() < idx) _columns.add(new ArrayList());  // columns not cached yet
		_columns.add(idx, new ArrayList());
	    }
	}

	/**
	 * Lists are padded so idx exists before removal, which keeps higher columns shifting correctly
	 * even when this column was never cached.
	 */
	public void removeColumn(int idx) {
	    synchronized (_columns) {
		while (_columns.size() <= idx) _columns.add(new ArrayList());  // columns not cached yet
		_columns.remove(idx);
	    }
	}

	/**
	 * Both indices are made valid first; removing at idx1 and inserting at idx2 then matches the
	 * column model's move of one column.
	 */
	public void moveColumn(int idx1, int idx2) {
	    synchronized (_columns) {
		if (idx1 == idx2) return;
		while (_columns.size() <= Math.max(idx1, idx2)) _columns.add(new ArrayList());  // columns not cached yet
		_columns.add(idx2, _columns.remove(idx1));
	    }
	}

	/**
	 * Column lists no longer than idx are skipped, since they hold no rows at or after idx to
	 * shift. Longer lists get a null at idx. Example: size 5 and idx 2 puts null at 2 and moves
	 * old rows 2 to 4 down to 3 to 5.
	 */
	public void insertRow(int idx) {
	    synchronized (_columns) {
		for (int i = 0; i < _columns.size(); i++) {
		    List list = (List)_columns.get(i);
		    if (list == null) continue;
		    if (list.size() <= idx) continue;
		    if (list.size() == idx) {
			list.add(null);
		    }
		    list.add(idx, null);
		}
	    }
	}

	/**
	 * Each column list long enough loses the slot at idx, moving later rows up by one.
	 */
	public void deleteRow(int idx) {
	    synchronized (_columns) {
		for (int i = 0; i < _columns.size(); i++) {
		    List list = (List)_columns.get(i);
		    if (list == null || list.size() <= idx) continue;
		    list.remove(idx);
		}
	    }
	}

	/**
	 * Clearing an uncached column or a row past the list end is a no-op, since there is nothing to
	 * drop.
	 */
	public void clear(int row, int column) {
	    synchronized (_columns) {
		if (_columns.size() <= column) return;
		List list = (List)_columns.get(column);
		if (list == null) return;
		try {
		    list.set(row, null);
		} catch (IndexOutOfBoundsException ex) {}
	    }
	}

	/**
	 * Both the row lists and the column list are emptied, so the next add rebuilds the structure
	 * from index 0.
	 */
	public void clear() {
	    synchronized (_columns) {
		for (Iterator iter = _columns.iterator(); iter.hasNext(); ) {
		    List list = (List)iter.next();
		    if (list == null) continue;
		    list.clear();
		}
		_columns.clear();
	    }
	}
    }

    /**
     * Sizes a count label with a combo box the same way as link cells: the label keeps its minimum
     * width and the combo box takes the remaining width at full height.
     */
    private LayoutManager _multi_interaction_layout = new LayoutManager() {
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
	    return LINK_CELL_LAYOUT.preferredLayoutSize(parent);
	}

	public Dimension minimumLayoutSize(Container parent) {
	    return LINK_CELL_LAYOUT.minimumLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
	    final Rectangle r = parent.getBounds();
	    final int height = (int)(r.getHeight());
	    final Component[] comps = parent.getComponents();
	    final int x1 = (int)comps[0].getMinimumSize().getWidth();
	    comps[0].setBounds(0,     0,         x1,                 height);
	    comps[1].setBounds(x1,    0,         (int)(r.getWidth()) - x1, height);
	}

    };

    /**
     * Renders a table cell.  In FAST mode, rendered components are cached
     * and reused; in SLOW mode, the cell is rendered anew on every call.
     */
    public Component getTableCellRendererComponent(final JTable  table,
						   final Object  value,
						   final       boolean isSelected,
						   final       boolean hasFocus,
						   final       int     row,
						   final       int     column) {
	// The boolean passed to getComponent decides whether the cache is read and filled; an
	// unrecognised mode fails loudly.
	if (_render_mode == RENDER_SLOW) {
	    return getComponent(table, value, isSelected, hasFocus, row, column, false);
	} else if (_render_mode == RENDER_FAST) {
	    return getComponent(table, value, isSelected, hasFocus, row, column, true);
	} else {
	    throw new UnsupportedOperationException("Cannot render table cells in current mode.");
	}
    }

    private Component getComponent(final JTable  table,
				   final Object  value,
				   final       boolean isSelected,
				   final       boolean hasFocus,
				   final       int     row,
				   final       int     column,
				   final boolean cache) {
	// A cache hit has already had its background and opacity set for the selection state by
	// RenderCache.getComponent, and the background is set again here to grey or white.
	if (cache) {
	    Component component = renderCache.getComponent(row, column, isSelected);
	    if (component != null) {
		component.setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
		return component;
	    }
	}

	// A BiologicalField cell shows either "not available", "pending",
	// or the data's property component for that field.
	if (BiologicalField.class.isAssignableFrom(value.getClass())) {
	    // For a field value, the row's data decides the result: a crossed label if the data has no
	    // such field, the pending label while its properties load, otherwise the data's own
	    // property component. Neither shared label is cached, so a cell moves on to the property
	    // component once loading ends.
	    BiologicalData data = (BiologicalData)_model.get(row);
	    if (!data.containsField((BiologicalField)value)) {
		if (isSelected) {
		    jLabel__na.setBackground(Color.LIGHT_GRAY);
		} else {
		    jLabel__na.setBackground(Color.WHITE);
		}
		return jLabel__na;
	    }
	    if (data.arePropertiesPending((BiologicalField)value)) {
		if (isSelected) {
		    jLabel__pending.setBackground(Color.LIGHT_GRAY);
		} else {
		    jLabel__pending.setBackground(Color.WHITE);
		}
		return jLabel__pending;
	    }

	    // The component is built from the field together with the GUI definition of the column
	    // being rendered, so the same field can look different in different columns.
	    Component component = data.getPropertyComponent((BiologicalField)value, ((BiologicalColumn)_model.getColumn(column)).getGUIDefinition());

	    // the component need not be a JComponent; adjust only what applies

	    if (component instanceof JComponent) ((JComponent)component).setOpaque(true);
	    // Only ItemSelectable components get the selection background here; other components keep
	    // their own.
	    if (component instanceof ItemSelectable) component.setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

	    if (cache) {
		renderCache.addComponent(row, column, component);
	    }

	    return component;
	} else if (BiologicalPath.class.isAssignableFrom(value.getClass())) {
	    BiologicalData data = (BiologicalData)_model.get(row);
	    // Pending interactions return the shared pending label for any path mode, uncached.
	    if (((BiologicalPath)value).areInteractionsPending(data)) {
		return jLabel__pending;
	    }

	    // In all-interactions mode a cell shows one complete chain of links from this row's data.
	    if (_pathRenderMode == PATH_RENDER_ALL) {
		BiologicalPath path = (BiologicalPath)value;
		if (data.getInteractionDataList(path).size() == 0) {
		    if (isSelected) {
			jLabel__blank.setBackground(Color.LIGHT_GRAY);
		    } else {
			jLabel__blank.setBackground(Color.WHITE);
		    }
		    return jLabel__blank;
		}
		
		BiologicalData first_data = (BiologicalData)_model.getSelectedValueAt(row, column);
		// The matrix is indexed as [step][path]: width is the number of links in a chain and
		// height the number of complete chains. An empty interaction list has already returned the
		// blank label, so matrix[0] is read only once interactions exist.
		BiologicalLink[][] matrix = path.getCompletePaths(data);
		
		final int width  = matrix.length;
		final int height = matrix[0].length;
		// With one chain, its links are copied step by step and turned into nested link cells;
		// this result is not stored in the cache.
		if (height == 1) {
		    // a single complete path
		    BiologicalLink[] linkPath = new BiologicalLink[width];
		    for (int i = 0; i < width; i++) {
			linkPath[i] = matrix[i][0];
		    }
		    return getPathComponent(data, linkPath, 0, ((BiologicalColumn)_model.getColumn(column)).getGUIDefinition());
		}

		// several paths: show the one ending at the selected data
		int selected_row = -1;
		// The chain shown is the first whose last link has the cell's selected value at either
		// end.
		for (int i = 0; i < height; i++) {
		    BiologicalLink link = matrix[width-1][i];
		    if (link.getInitiator() == first_data || link.getTarget() == first_data) {
			selected_row = i;
			break;
		    }
		}

		// When no chain ends at the selected value, the first chain is used and a message is
		// printed to standard error.
		if (selected_row == -1) { // couldn't find it!
		    selected_row = 0;
		    System.err.println("ERROR: Couldn't find end point of data.");
		}

		BiologicalLink[] linkPath = new BiologicalLink[width];
		for (int i = 0; i < width; i++) {
		    linkPath[i] = matrix[i][selected_row];
		}

		Component c = getPathComponent(data, linkPath, 0, ((BiologicalColumn)_model.getColumn(column)).getGUIDefinition());

		JComboBox jComboBox = new JComboBox();
		jComboBox.setRenderer(new ListCellRenderer() {
		    public Component getListCellRendererComponent(JList list,
								  Object    value,
								  int       index,
								  boolean   isSelected,
								  boolean   cellHasFocus) {
			return (Component)value;
		    }
		});

		// The combo box holds only the chosen chain's component, while the label beside it shows
		// how many chains exist.
		jComboBox.addItem(c);

		JPanel jPanel = new JPanel(_multi_interaction_layout);
		jPanel.setOpaque(true);
		// The count is padded to two characters so single-digit counts line up. Example: 3 chains
		// shows " 3".
		JLabel l = new JLabel("<html><table><tr><td nowrap><font size=-2><tt>"+padNumber(height, 2)+"</tt></font></td></tr></table></html>");
		l.setOpaque(true);
		jPanel.add(l);
		jPanel.add(jComboBox);

		if (cache) {
		    renderCache.addComponent(row, column, jPanel);
		}
		return jPanel;

	    } else {
		Collection collection = null;
	    
		// In last-interaction mode the row's interaction data for the path is read; if the request
		// is rejected, the cell shows as pending instead.
		try {
		    collection = data.getInteractionDataList((BiologicalPath)value);
		} catch (IllegalBiologicalRequestException ex) {
		    return jLabel__pending;
		}

		if (collection.size() == 0) {
		    if (isSelected) {
			jLabel__blank.setBackground(Color.LIGHT_GRAY);
		    } else {
			jLabel__blank.setBackground(Color.WHITE);
		    }
		    return jLabel__blank;
		} else {
		    BiologicalColumn bc = (BiologicalColumn)_model.getColumn(column);
		    
		    // A single interaction shows its data summary directly, with no count label or combo
		    // box.
		    if (collection.size() == 1) {
			Component c = ((BiologicalData)collection.iterator().next()).getDataSummaryComponent(bc.getGUIDefinition());
			if (c instanceof JComponent) ((JComponent)c).setOpaque(true);
			if (c instanceof ItemSelectable) c.setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
			if (cache) {
			    renderCache.addComponent(row, column, c);
			}
			return c;
		    } else {
			// With several interactions, the cell shows the summary of the value the model reports
			// as selected for this cell, next to the total count.
			BiologicalData first_data = (BiologicalData)_model.getSelectedValueAt(row, column);

			JComboBox jComboBox = new JComboBox();
			jComboBox.setRenderer(new ListCellRenderer() {
			    public Component getListCellRendererComponent(JList list,
									  Object    value,
									  int       index,
									  boolean   isSelected,
									  boolean   cellHasFocus) {
				return (Component)value;
			    }
			});

			jComboBox.addItem(first_data.getDataSummaryComponent(bc.getGUIDefinition()));

			JPanel jPanel = new JPanel(_multi_interaction_layout);
			jPanel.setOpaque(true);
			JLabel l = new JLabel("<html><table><tr><td nowrap><font size=-2><tt>"+padNumber(collection.size(), 2)+"</tt></font></td></tr></table></html>");
			l.setOpaque(true);
			jPanel.add(l);
			jPanel.add(jComboBox);

			if (cache) {
			    renderCache.addComponent(row, column, jPanel);
			}
			return jPanel;
		    }
		}
	    }
	} else if (BiologicalLinkDefinition.class.isAssignableFrom(value.getClass())) {
	    // For a link definition, the row's data is counted against the column's link restrictions,
	    // which requires this column to be a BiologicalSetColumn.
	    BiologicalData data = (BiologicalData)_model.get(row);

	    if (data.areInteractionsPending((BiologicalLinkDefinition)value)) {
		return jLabel__pending;
	    }

	    BiologicalSetColumn bc = (BiologicalSetColumn)_model.getColumn(column);

	    final int num_linked = data.getInteractionCount((BiologicalLinkDefinition)value, bc.getLinkRestrictions());

	    // No links gives the shared blank label; unlike the other blank-label cases it is stored
	    // in the cache, so the same label instance can sit in several cache slots.
	    if (num_linked == 0) {
		if (isSelected) {
		    jLabel__blank.setBackground(Color.LIGHT_GRAY);
		} else {
		    jLabel__blank.setBackground(Color.WHITE);
		}
		if (cache) {
		    renderCache.addComponent(row, column, jLabel__blank);
		}

		return jLabel__blank;
	    } else if (num_linked == 1) {
		// Exactly one link is shown as a link cell: the link's own summary on the left and the
		// data at the link's other end, from getData(data), on the right.
		BiologicalLink link = (BiologicalLink)(data.getInteractions((BiologicalLinkDefinition)value, bc.getLinkRestrictions()).next());

		Component l = link.getDataSummaryComponent(bc.getGUIDefinition());
		Component c = link.getData(data).getDataSummaryComponent(bc.getGUIDefinition());
		if (c instanceof JComponent) ((JComponent)c).setOpaque(false);
		if (l instanceof JComponent) ((JComponent)l).setOpaque(false);
		LinkCell lc = new LinkCell(l, c);
		lc.setOpaque(false);
		if (cache) {
		    renderCache.addComponent(row, column, lc);
		}

		// The selection colour is applied after caching, so the cache holds the object itself and
		// RenderCache.getComponent resets its opacity on later hits.
		if (isSelected) {
		    lc.setBackground(Color.LIGHT_GRAY);
		    lc.setOpaque(true);
		}

		return lc;
	    } else {
		// With several links, only the link the model reports as selected is shown in the combo
		// box, beside the padded link count.
		BiologicalLink link = (BiologicalLink)_model.getSelectedValueAt(row, column);

		JComboBox jComboBox = new JComboBox();
		jComboBox.setRenderer(new ListCellRenderer() {
		    public Component getListCellRendererComponent(JList list,
								  Object    value,
								  int       index,
								  boolean   isSelected,
								  boolean   cellHasFocus) {
			return (Component)value;
		    }
		});

		jComboBox.addItem(new LinkCell(link.getDataSummaryComponent(bc.getGUIDefinition()),
					       link.getData(data).getDataSummaryComponent(bc.getGUIDefinition())));

		jComboBox.setOpaque(false);

		JPanel jPanel = new JPanel(_multi_interaction_layout);
		jPanel.setOpaque(false);
		JLabel l = new JLabel("<html><table><tr><td nowrap><font size=-2><tt>"+padNumber(num_linked, 2)+"</tt></font></td></tr></table></html>");
		l.setOpaque(true);
		jPanel.add(l);
		jPanel.add(jComboBox);
		if (isSelected) {
		    jPanel.setOpaque(true);
		    jPanel.setBackground(Color.LIGHT_GRAY);
		}

		if (cache) {
		    renderCache.addComponent(row, column, jPanel);
		}
		return jPanel;
	    }
	} else if (value.getClass().isArray()) {
		// For array values the cell shows the model's selected value for this cell in a combo box;
		// because the renderer casts each item to Component, that selected value must be a
		// component.
		JComboBox jComboBox = new JComboBox();
		jComboBox.setRenderer(new ListCellRenderer() {
		    public Component getListCellRendererComponent(JList list,
								  Object    value,
								  int       index,
								  boolean   isSelected,
								  boolean   cellHasFocus) {
			return (Component)value;
		    }
		});

		jComboBox.addItem(_model.getSelectedValueAt(row, column));

		if (cache) {
		    renderCache.addComponent(row, column, jComboBox);
		}
		return jComboBox;
	} else {
	    // A new label is made on each call, because a cached component is kept and later handed
	    // back, so one shared label would end up showing the last text set on it for every cached
	    // cell.
	    JLabel jLabel__other = new JLabel();
	    jLabel__other.setOpaque(true);
	    jLabel__other.setText("<html><table><tr><td nowrap><font size=-2>"+value.toString()+"</font></td></tr></table></html>");
	    // A tooltip is added only for non-empty text; it omits nowrap so long values can wrap
	    // inside the tooltip.
	    if (value.toString().length() > 0) {
		jLabel__other.setToolTipText("<html><table><tr><td><font size=-2>"+value.toString()+"</font></td></tr></table></html>");
	    }
	    if (isSelected) {
		jLabel__other.setBackground(Color.LIGHT_GRAY);
	    } else {
		jLabel__other.setBackground(Color.WHITE);
	    }
	    if (cache) {
		renderCache.addComponent(row, column, jLabel__other);
	    }
	    return jLabel__other;
	}
    }

    /**
     * Builds the display of a chain of links recursively, starting at idx and walking away from
     * data. Example: links A–B and B–C from A gives LinkCell(LinkCell(link0, B), LinkCell(link1,
     * C)), with only C drawn using the column's GUI definition.
     */
    private Component getPathComponent(BiologicalData data, BiologicalLink[] links, int idx, final BiologicalGUIComponentDefinition gui) {
	// The far end of the link is its target unless the target is the current data, in which case
	// it is the initiator; this lets a chain be followed whichever way each link points.
	BiologicalData d = links[idx].getTarget();
	if (d == data) d = links[idx].getInitiator();

	// The last link ends the recursion, and only its end data uses the column's GUI definition.
	if (idx == links.length - 1) {
	    return new LinkCell(links[idx].getDataSummaryDefaultComponent(),
				d.getDataSummaryComponent(gui));
	} else {
	    // The link and its end data are paired first, then paired with the rest of the chain,
	    // which continues from that end data at idx+1.
	    LinkCell lc1 = new LinkCell(links[idx].getDataSummaryDefaultComponent(), d.getDataSummaryDefaultComponent());
	    LinkCell lc  = new LinkCell(lc1,                                         getPathComponent(d, links, idx+1, gui));

	    return lc;
	}
    }

    /**
     * Left-pads the decimal text with spaces up to pad characters; longer numbers are returned
     * unchanged. Examples: (7, 2) gives " 7" and (123, 2) gives "123".
     */
    private String padNumber(int number, int pad) {
	String s = String.valueOf(number);
	int spaces = pad - s.length();
	if (spaces <= 0) return s;

	for (int i = 0; i < spaces; i++) {
	    s = " " + s;
	}
	return s;
    }

    /**
     * A panel that puts two components side by side using LINK_CELL_LAYOUT; link cells can be
     * nested, since either child may itself be a LinkCell.
     */
    private static class LinkCell extends JPanel {

	public LinkCell() {
	    setLayout(LINK_CELL_LAYOUT);
	}

	public LinkCell(Component l, Component c) {
	    this();
	    add(l);
	    add(c);
	}
    };
}
