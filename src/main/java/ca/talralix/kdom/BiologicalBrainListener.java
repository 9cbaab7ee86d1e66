package ca.talralix.kdom;

/**
 * This interface is used to notify the application when new data classes are added
 * to the brain. This is useful if the
 * <code>BiologicalBrain</code> automatically notices classes in the classpath.
 */
public interface BiologicalBrainListener extends java.util.EventListener {

  /**
   * Function called when a new data class is added to a brain. Applications
   * may want to update menus or perform other tasks.
   * @param data_class the class that was added to the brain.
   */
  void dataClassAdded(Class data_class);
}
