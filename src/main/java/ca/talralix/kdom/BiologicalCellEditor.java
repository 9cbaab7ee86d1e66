/*
 * Edits a cell of a table backed by a BiologicalDataSet by offering a single shared combo box of
 * choices for that cell. getTableCellEditorComponent records the row, column and row data in
 * fields, then refills the combo box from a path column, a set column or an array cell value. The
 * custom list renderer reads those same fields to draw each item, so it depends on that method
 * having run first for the current cell. When editing stops, the chosen item, or for full-path
 * rows the data at the end of the chosen path, is written back to the model with
 * setSelectedValueAt before listeners are told.
 */
package ca.talralix.kdom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * getCellEditorValue returns null, so table listeners must read the chosen value back from the
 * model, not from this editor.
 */
public class BiologicalCellEditor implements TableCellEditor {

  private BiologicalDataSet _model = null;
  private BiologicalData _data = null;
  private TableColumn _column = null;
  /**
   * Set only for array cell values; makes the renderer show each item as plain HTML text instead
   * of as biological data.
   */
  private boolean _is_other_data = false;
  /**
   * Remembered from the last getTableCellEditorComponent call so the renderer and
   * fireEditingStopped know which model cell they work on.
   */
  private int _row = 0, _col = 0;
  /**
   * Holds the selected list item alone; GridLayout(1, 1) stretches it to fill the panel inside the
   * red border set in the constructor.
   */
  private JPanel jPanel = new JPanel(new GridLayout(1, 1));
  private JLabel jLabel = new JLabel();
  private JComboBox jComboBox = new JComboBox();
  /**
   * In PATH_RENDER_ALL mode, entry i is the data at the end of the path shown as combo item i, so
   * a selected index can be turned back into data.
   */
  private java.util.ArrayList _path_ends = new java.util.ArrayList();
  /**
   * One LinkCell reused for every link item drawn, so it is emptied before each use.
   */
  private LinkCell jPanel__link = new LinkCell();

  /**
   * Expects exactly two children, link then data. The first keeps its minimum width and the second
   * takes the rest, floored at zero: in a 200-wide parent with a 60-wide link, the data gets x =
   * 60 and width 140; in a 40-wide parent its width is 0.
   */
  private static final LayoutManager LINK_CELL_LAYOUT = new LayoutManager() {
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
      Component[] comps = parent.getComponents();
      return new Dimension(
              (int) comps[0].getMinimumSize().getWidth() + (int) comps[1].getPreferredSize().
              getWidth(),
              Math.max((int) comps[0].getMinimumSize().getHeight(), (int) comps[1].getPreferredSize().
              getHeight()));
    }

    public Dimension minimumLayoutSize(Container parent) {
      Component[] comps = parent.getComponents();
      return new Dimension(
              (int) comps[0].getMinimumSize().getWidth() + (int) comps[1].getMinimumSize().
              getWidth(),
              Math.max((int) comps[0].getMinimumSize().getHeight(), (int) comps[1].getMinimumSize().
              getHeight()));
    }

    public void layoutContainer(Container parent) {
      Rectangle r = parent.getBounds();
      Component[] comps = parent.getComponents();
      int w = (int) comps[0].getMinimumSize().getWidth();
      comps[0].setBounds(0, 0, w, (int) r.getHeight());

      int width = (int) r.getWidth() - w;

      comps[1].setBounds(w, 0, (width < 0) ? 0 : width, (int) r.getHeight());
    }
  };

  /**
   * Creates a new biological cell editor.
   * @param model the model to draw the table from.
   */
  public BiologicalCellEditor(BiologicalDataSet model) {
    this._model = model;
    jPanel.setBorder(new LineBorder(Color.RED, 2));
    // The cast assumes the DEFAULT_FONT global property holds a Font.
    jLabel.setFont((Font) GlobalProperties.get(GlobalProperties.DEFAULT_FONT));

    jComboBox.setRenderer(new ListCellRenderer() {

      public Component getListCellRendererComponent(JList list, Object value,
              int index, boolean isSelected, boolean cellHasFocus) {
        if (value == null) {  // an empty combo box shows nothing
          jLabel.setText("");
          return jLabel;
        }
        if (_is_other_data) {
          jLabel.setText("<html><table><tr><td nowrap>" + value.toString() +
                  "</td></tr></table></html>");

          if (isSelected) {
            jPanel.removeAll();
            jPanel.add(jLabel);
            return jPanel;
          } else {
            return jLabel;
          }
        }

        // PATH_RENDER_ALL items are already LinkCell components built by getPathComponent and are
        // shown unchanged.
        if (value instanceof Component) {
          return (Component) value;
        } else {
          // The row's own data, used to pick which end of a link is the other data to show.
          BiologicalData src = (BiologicalData) _model.get(_row);

          if (value instanceof BiologicalData) {
            BiologicalData dest = (BiologicalData) value;
            Component c = dest.getDataSummaryComponent(((BiologicalColumn) _column).getGUIDefinition());

            if (c instanceof JComponent) {
              ((JComponent) c).setOpaque(true);
            }

            if (isSelected) {
              jPanel.removeAll();
              jPanel.add(c);
              return jPanel;
            } else {
              return c;
            }
          } else {
            // Any other value is taken to be a BiologicalLink; getData(src) gives the end of the
            // link that is not the row's data.
            BiologicalData dest = ((BiologicalLink) value).getData(src);
            Component l = ((BiologicalLink) value).getDataSummaryDefaultRenderingComponent();
            Component c = dest.getDataSummaryRenderingComponent(((BiologicalColumn) _column).getGUIDefinition());

            if (c instanceof JComponent) {
              ((JComponent) c).setOpaque(true);
            }

            if (l instanceof JComponent) {
              ((JComponent) l).setOpaque(true);
            }

            // The shared link panel may still hold the pieces of the last item drawn, so it is
            // emptied before the two new pieces are added.
            jPanel__link.removeAll();

            if (isSelected) {
              jPanel.removeAll();
              jPanel__link.add(l);
              jPanel__link.add(c);
              jPanel.add(jPanel__link);
              return jPanel;
            } else {
              jPanel__link.add(l);
              jPanel__link.add(c);
              return jPanel__link;
            }
          }

        }
      }

    });
  }

  /**
   * Builds nested LinkCells for links[idx..end], where each step shows its link and the end that
   * is not the previous data. For three links this gives LinkCell(LinkCell(l0, d1),
   * LinkCell(LinkCell(l1, d2), LinkCell(l2, d3))). Only the last data uses the column's GUI
   * definition; the middle data use their default summary.
   */
  private Component getPathComponent(BiologicalData data,
          BiologicalLink[] links, int idx,
          BiologicalGUIComponentDefinition gui) {
    BiologicalData d = links[idx].
            getTarget();
    // The link's target is used unless it is the data just reached, in which case its initiator is
    // the next step.
    if (d == data) {
      d = links[idx].getInitiator();
    }
    if (idx == links.length -
            1) {
      return new LinkCell(links[idx].
              getDataSummaryDefaultComponent(), d.
              getDataSummaryComponent(gui));
    } else {
      LinkCell lc1 = new LinkCell(links[idx].
              getDataSummaryDefaultComponent(), d.
              getDataSummaryDefaultComponent());
      LinkCell lc = new LinkCell(
              lc1, getPathComponent(d, links, idx + 1, gui));
      return lc;
    }
  }

  /**
   * Gets the component for drawing or editing the cell component from the model.
   * @param table the attached table.
   * @param obj the cell's value.
   * @param isSelected <code>true</code> if the cell is selected;
   *                   <code>false</code> otherwise.
   * @param r the row location.
   * @param c the column location.
   * @return the component used to edit this cell.
   */
  public Component getTableCellEditorComponent(JTable table, Object obj,
          boolean isSelected, int r, int c) {
    this._column = this._model.getColumn(c);
    this._data = (BiologicalData) _model.get(r);
    this._row = r;
    this._col = c;
    if (this._column
            instanceof BiologicalPathColumn) {
      // Assumes the table's default Object renderer is a BiologicalCellRenderer; its path mode
      // decides which list the combo box shows.
      byte mode_render = ((BiologicalCellRenderer) table.getDefaultRenderer(Object.class)).getPathRenderMode();

      if (mode_render
              == BiologicalCellRenderer.PATH_RENDER_LAST) {
        this.jComboBox.removeAllItems();
        BiologicalPath path = ((BiologicalPathColumn) this._column).
                getPathDefinition();
        BiologicalDataSet set = path.getInteractionsFromPath(_data);
        Iterator iter = set.iterator();

        while (iter.hasNext()) {
          this.jComboBox.addItem(iter.next());
        }

        _is_other_data = false;
        // The selection index is taken from the model for this cell, so it must match the order
        // the interactions were added in.
        int idx = _model.getSelectedIndexAt(r, c);
        this.jComboBox.setSelectedIndex(idx);
        return this.jComboBox;
      } else if (mode_render ==
              BiologicalCellRenderer.PATH_RENDER_ALL) {
        this.jComboBox.removeAllItems();
        _is_other_data = false;
        BiologicalPath path = ((BiologicalPathColumn) this._column).
                getPathDefinition();
        BiologicalLink[][] matrix = path.getCompletePaths(_data);

        // matrix is indexed [step][path]
        int width = matrix.length,
                height = matrix[0].length;
        // Used below to pick the first path whose last link touches the model's selected data.
        BiologicalData selected_data = (BiologicalData) this._model.
                getSelectedValueAt(r, c);
        boolean selected_index_found = false;
        _path_ends.clear();
        // Each pass joins one path across all steps and walks end from the row's data through
        // getData, so _path_ends and the combo items stay index-aligned.
        for (int i = 0; i < height; i++) {
          BiologicalLink[] links = new BiologicalLink[width];
          BiologicalData end = _data;
          for (int wi = 0; wi < width; wi++) {
            links[wi] = matrix[wi][i];
            end = links[wi].getData(end);
          }
          _path_ends.add(end);
          Component comp = this.getPathComponent(_data, links, 0, ((BiologicalColumn) this._model.getColumn(c)).getGUIDefinition());
          this.jComboBox.addItem(comp);
          // Only the first matching path is selected; if none matches, the combo box keeps
          // whatever selection adding the items left.
          if (!selected_index_found && (selected_data
                  == links[links.length - 1].getInitiator() ||
                  selected_data
                  == links[links.length - 1].getTarget())) {
            this.jComboBox.setSelectedIndex(i);
            selected_index_found = true;
          }
        }

        return this.jComboBox;
      } else {
        throw new UnsupportedOperationException("Path render mode " + mode_render + " not recognized.");
      }
    } else if (this._column instanceof BiologicalSetColumn) {
      this.jComboBox.removeAllItems();
      // Interactions are sorted with DEFAULT_COMPARATOR before being added, and the model's
      // selected index is then applied to this sorted order.
      Object[] array = this._data.getInteractionsList(((BiologicalSetColumn) this._column).getLinkDefinition(), ((BiologicalSetColumn) this._column).getLinkRestrictions()).toArray();
      Arrays.sort(array, BiologicalLink.DEFAULT_COMPARATOR);

      for (int i = 0; i < array.length; i++) {
        this.jComboBox.addItem(array[i]);
      }
      _is_other_data = false;
      int idx = _model.getSelectedIndexAt(r, c);
      this.jComboBox.setSelectedIndex(idx);
      return this.jComboBox;
    }

    Object value = this._model.getValueAt(r, c);
    // An array value puts the editor in other-data mode, and each element becomes a plain text
    // choice.
    if (value.getClass().isArray()) {
      System.err.println("WARNING: BiologicalCellEditor says this isn't expected!");
      _is_other_data = true;

      this.jComboBox.removeAllItems();
      for (int i = 0; i < ((Object[]) value).length; i++) {
        this.jComboBox.addItem(((Object[]) value)[i]);
      }
      this.jComboBox.setSelectedIndex(this._model.getSelectedIndexAt(r, c));
      return this.jComboBox;
    } else {
      System.err.println("WARNING: This should not be a editable cell. Will display render component instead.");
      // Cells of any other kind are not edited; the cell's rendering component is returned
      // instead, drawn as focused.
      return table.getCellRenderer(r, c).getTableCellRendererComponent(table, obj, isSelected, true, r, c);
    }
  }

  /**
   * Gets the current cell edit value. Always <code>null</code>; the selection
   * is written to the model when editing stops.
   * @return a cell edit value.
   */
  public Object getCellEditorValue() {
    return null;
  }

  public boolean isCellEditable(EventObject anEvent) {
    return true;
  }

  public boolean shouldSelectCell(EventObject anEvent) {
    return true;
  }

  /**
   * Always succeeds. fireEditingStopped stores the selection in the model before telling
   * listeners.
   */
  public boolean stopCellEditing() {
    fireEditingStopped();
    return true;
  }

  /**
   * Only tells listeners; the model's selection for the cell is left as it was.
   */
  public void cancelCellEditing() {
    fireEditingCancelled();
  }
  private EventListenerList _cell_editors = new EventListenerList();

  public void addCellEditorListener(CellEditorListener l) {
    this._cell_editors.add(CellEditorListener.class, l);
  }

  public void removeCellEditorListener(CellEditorListener l) {
    this._cell_editors.remove(CellEditorListener.class, l);
  }

  /**
   * Each canceled event uses the combo box as its source.
   */
  public void fireEditingCancelled() {
    EventListener[] eventListeners = this._cell_editors.
            getListeners(CellEditorListener.class);
    for (int i = 0; i < eventListeners.length; i++) {
      ((CellEditorListener) eventListeners[i]).editingCanceled(new ChangeEvent(
              this.jComboBox));
    }
  }

  public void fireEditingStopped() {
    Object selected = this.jComboBox.getSelectedItem();
    // A LinkCell selection comes from PATH_RENDER_ALL mode, so the data at the end of that path,
    // stored at the same index, is written instead of the component.
    if (selected instanceof LinkCell) {
      selected = _path_ends.get(this.jComboBox.getSelectedIndex());
    }
    this._model.setSelectedValueAt(selected, _row,
            _col);
    EventListener[] eventListeners = this._cell_editors.
            getListeners(CellEditorListener.class);
    for (int i = 0; i < eventListeners.length; i++) {
      ((CellEditorListener) eventListeners[i]).editingStopped(new ChangeEvent(
              this.jComboBox));
    }
  }

  /**
   * A JPanel using LINK_CELL_LAYOUT; the two-argument constructor adds link before data, the order
   * that layout expects.
   */
  private static class LinkCell extends JPanel {

    public LinkCell() {
      super();
      this.setLayout(LINK_CELL_LAYOUT);
    }

    public LinkCell(Component link, Component data) {
      this();
      this.add(link);
      this.add(data);
    }
  };
}
