/*
 * Callback that opens a web address given as a string.
 */
package ca.talralix.kdom;

public interface BiologicalWebSupport {
  public void openURL(String url);
}
