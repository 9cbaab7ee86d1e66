package ca.talralix.kdom;

import java.lang.reflect.InvocationTargetException;

/**
 * Reports a problem with the addition of a duplicate object to something else.
 */
public class BiologicalDuplicateException extends InvocationTargetException
{
  protected BiologicalDuplicateException(BiologicalData target) { super(target); }
  protected BiologicalDuplicateException(BiologicalData target, String message) { super(target, message); }
  /**
   * Returns itself without recording frames, so construction is cheap but printed traces show no
   * stack.
   */
  public Throwable fillInStackTrace() { return this; }

  protected BiologicalDuplicateException(BiologicalLink target) { super(target); }
  protected BiologicalDuplicateException(BiologicalLink target, String message) { super(target, message); }
}
