/*
 * Pairs a BiologicalField with a value; instance() just calls the constructor, and
 * convertToContainer swaps the field for the one its instance method gives for another class.
 */
package ca.talralix.kdom;

public class BiologicalPropertyValue {
  private BiologicalField _field = null;
  private Object _value = null;

  public BiologicalPropertyValue(BiologicalField definition, Object value) {
    _field = definition;
    _value = value;
  }

  public static BiologicalPropertyValue instance(BiologicalField definition, Object value) {
    return new BiologicalPropertyValue(definition,value);
  }

  public BiologicalField getField() {
    return _field;
  }

  public Object getValue() {
    return _value;
  }

  /**
   * The field must not be null; a null value prints as "null".
   */
  public String toString() {
    return "BiologicalPropertyValue[definition="+_field.getFieldName()+"][value="+_value+"]";
  }

  void convertToContainer(Class c) {
    _field = _field.instance(c);
  }
}
