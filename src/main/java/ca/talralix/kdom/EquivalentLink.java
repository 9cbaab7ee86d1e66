/*
 * A BiologicalLink for an equivalence between two data objects. Every constructor passes its
 * arguments straight to BiologicalLink. The link offers no actions, shows the shared default
 * summary renderer, and gives a new empty JLabel as its summary component.
 */
package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

public class EquivalentLink extends BiologicalLink {
  public EquivalentLink(BiologicalLinkDefinition def,BiologicalData initiator, BiologicalData target) throws BiologicalDuplicateException {
    super(def,initiator,target);
  }
  public EquivalentLink(BiologicalLinkDefinition def,BiologicalData initiator, BiologicalData target, BiologicalPropertyValue properties[]) throws BiologicalDuplicateException  {
    super(def,initiator,target,properties);
  }
  public EquivalentLink(BiologicalLinkDefinition def,BiologicalData initiator, BiologicalData target, BiologicalPropertyValue properties[],boolean suppress_checks) throws BiologicalDuplicateException  {
    super(def,initiator,target,properties,suppress_checks);
  }

  public String getVerb() {
    return "equivalent to";
  }
  public BiologicalAction[] getActions() {
    return new BiologicalAction[]{};
  }
  public String identity() {
    return "equivalency relationship";
  }
  public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition name) {
    return BiologicalLink.DEFAULT_SUMMARY_RENDERING_COMPONENT;
  }
  public Component getDataSummaryComponent(BiologicalGUIComponentDefinition name) {
    return new JLabel();
  }
  /**
   * Orders by toString text, so obj must be non-null and the order matches plain String
   * comparison.
   */
  public int compareTo(Object obj) {
    return toString().compareTo(obj.toString());
  }
}
