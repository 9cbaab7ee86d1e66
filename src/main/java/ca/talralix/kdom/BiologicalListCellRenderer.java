/*
 * Draws each list entry, which must be a BiologicalData, by placing its summary component in one
 * of two reused single-cell panels, a light-gray one for selected rows and a plain one otherwise.
 */
package ca.talralix.kdom;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class BiologicalListCellRenderer implements ListCellRenderer {
	
  private JPanel jPanel__render, jPanel__render_selected;
	
  public BiologicalListCellRenderer() {
    jPanel__render = new JPanel(new GridLayout(1, 1, 1, 1));
    jPanel__render_selected = new JPanel(new GridLayout(1, 1, 1, 1));
    jPanel__render_selected.setBackground(Color.LIGHT_GRAY);
  }
	
  public Component getListCellRendererComponent(
    JList list, Object    value,  int     index,
    boolean isSelected, boolean cellHasFocus) {
    Component c =  ((BiologicalData)value).getDataSummaryDefaultComponent();
    if(isSelected) {
      // The same panel is reused for every row, so the previous row's component is removed first.
      jPanel__render_selected.removeAll();
      jPanel__render_selected.add(c);
      return jPanel__render_selected;
    } else {
      jPanel__render.removeAll();
      jPanel__render.add(c);
      return jPanel__render;
    } //end if
  }

}
