/*
 * Listener called when a field of a BiologicalContainer changes or is added.
 */
package ca.talralix.kdom;

import java.util.EventListener;

public interface BiologicalPropertyListener extends EventListener {
  public void propertyChanged(BiologicalContainer container, BiologicalField field);
  public void propertyAdded(BiologicalContainer container, BiologicalField field);
}
