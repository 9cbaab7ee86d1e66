package ca.talralix.kdom;

import ca.talralix.util.MiserMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class BiologicalAction {

  private String _action_id;
  protected MiserMap __action_params = new MiserMap();
  protected BiologicalAction __next_action = null;

  /**
   * Creates a new instance of <code>BiologicalAction</code>.
   * @param action_id the action identifier.
   */
  public BiologicalAction(String action_id) {
    this._action_id = action_id;
  }

  /**
   * Gets the identifier for this action.
   * @return the action ID.
   */
  public String getActionID() {
    return _action_id;
  }

  /**
   * Gets the specified property.
   * @param key the property type.
   * @return the property value.
   */
  public Object getProperty(String key) {
    return __action_params.get(key);
  }

  /**
   * Gets all keys defined for this action.
   * @return the keys of all the properties defined for this
   * <code>BiologicalAction</code>.
   */
  public Collection getProperties() {
    ArrayList list = new ArrayList(__action_params.size());
    // Returns a copy of the keys, so changing the result does not touch the properties.
    list.addAll(__action_params.keySet());
    return list;
  }

  /**
   * Sets a property value for the given key.
   * @param key the key use to reference the property value.
   * @param val the property value.
   */
  public void setProperty(String key, Object val) {
    if (key == null) {
      throw new NullPointerException("Action key cannot be null.");
    } else if (val == null) {
      throw new NullPointerException("Action value cannot be null.");
    }
    __action_params.put(key, val);
  }

  /**
   * Clones this action. The properties are copied; the next action is not.
   * @return a copy of this action.
   */
  public Object clone() {
    try {
      BiologicalAction answer = (BiologicalAction) this.getClass().
              newInstance();

      // Only the property map is cloned. The next action stays null, so a clone starts a chain of
      // its own.
      answer.__action_params = (MiserMap) __action_params.clone();
      answer._action_id = _action_id;

      return answer;
    } catch (IllegalAccessException ex) {
      // A missing or inaccessible no-argument constructor is not an error here; it falls through
      // to the String constructor below.
      ;
    } catch (InstantiationException ex) {
      ;
    }

    // Fall back to the constructor taking the action ID
    try {
      Constructor constructor = getClass().getConstructor(String.class);
      BiologicalAction answer = (BiologicalAction) constructor.newInstance(
              _action_id);

      // The ID is passed to the constructor here, so it is not set again.
      answer.__action_params = (MiserMap) __action_params.clone();
      return answer;

    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    } catch (InvocationTargetException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gets the next action to apply.
   * @return the next action.
   */
  public BiologicalAction next() {
    return __next_action;
  }

  /**
   * Sets the next action in this action chain.
   * @param action the next action in this action chain.
   */
  public void setNextAction(BiologicalAction action) {
    __next_action = action;
  }

  /**
   * Creates a <code>RestrictionAction</code>.
   * @param action_id the identifier for this action. The action ID is used
   * to identify the action within an action chain.
   * @param actionParams the action properties. The map is
   * a key-value listing of properties required for the specific action.
   * @return the created action.
   */
  public static BiologicalAction createAction(String action_id, Map actionParams) {
    return createAction(action_id, RestrictionAction.class, actionParams);
  }

  /**
   * Creates a <code>RestrictionAction</code>.
   * @param action_id the identifier for this action. The action ID is used
   * to identify the action within an action chain.
   * @param actionParams the action properties. The array is
   * a listing of property keys followed by their respective values.
   * @return the created action.
   */
  public static BiologicalAction createAction(String action_id, Object[] actionParams) {
    return createAction(action_id, RestrictionAction.class,
            actionParams);
  }

  /**
   * Creates a <code>BiologicalAction</code>.
   * @param action_id the identifier for this action. The action ID is used
   * to identify the action within an action chain.
   * @param action_class the specific class that this action will function as.
   * @param actionParams the action properties. The array is
   * a listing of property keys followed by their respective values.
   * @return the created action.
   */
  public static BiologicalAction createAction(String action_id, Class action_class,
          Object[] actionParams) {
    // Pairs are read as key then value. For example, {"KEYWORD", "abc", "EXACT_MATCH",
    // Boolean.TRUE} gives two entries. A repeated key keeps its last value, and a null key or
    // value makes Hashtable throw NullPointerException.
    if (actionParams.length % 2 != 0) {
      throw new IllegalArgumentException(
              "The properties array has an odd number of elements. The array must consist of key-value pairs.");
    }

    Hashtable hash = new Hashtable();
    for (int i = 0; i < actionParams.length; i = i + 2) {
      hash.put(actionParams[i], actionParams[i + 1]);
    }

    return createAction(action_id, action_class, hash);
  }

  /**
   * Creates a <code>BiologicalAction</code>.
   * @param action_id the identifier for this action. The action ID is used
   * to identify the action within an action chain.
   * @param action_class the specific class that this action will function as.
   * @param actionParams the action properties. The map is
   * a key-value listing of properties required for the specific action.
   * @return the created action.
   */
  public static BiologicalAction createAction(String action_id, Class action_class, Map actionParams) {
    // Checked before reflection, so a wrong class fails with IllegalArgumentException rather than
    // a ClassCastException after construction.
    if (!BiologicalAction.class.isAssignableFrom(action_class)) {
      throw new IllegalArgumentException(
              "The specified action class is not a subclass of BiologicalAction.");
    }

    try {
      // The class needs a public constructor taking the action ID. Any reflection failure is
      // wrapped in RuntimeException.
      Constructor constructor = action_class.getConstructor(String.class);

      BiologicalAction action = (BiologicalAction) constructor.newInstance(
              action_id);

      if (actionParams != null) {
        // A MiserMap argument is kept as the action's own map, not copied, so later changes to the
        // caller's map show up in the action. Any other map is copied entry by entry, which skips
        // the null checks in setProperty. A null map leaves the empty map from the field
        // initializer.
        if (!(actionParams instanceof MiserMap)) {
          action.__action_params = new MiserMap();
          Iterator iter = actionParams.keySet().iterator();
          while (iter.hasNext()) {
            Object key = iter.next();
            action.__action_params.put(key, actionParams.get(key));
          }
        } else {
          action.__action_params = (MiserMap) actionParams;
        }
      }

      return action;
    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    } catch (InvocationTargetException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (InstantiationException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Return false to stop the chain; the next action is then skipped.
   */
  protected abstract boolean applyActionContribution(Object data);

  /**
   * Applies this action to the <code>BiologicalData</code> object.
   * @param data the data object to transform.
   * @return <code>true</code> if the action was applied successfully;
   * <code>false</code> otherwise.
   * @see #createAction(String, java.util.Map)
   */
  public final boolean applyAction(Object data) {
    // The chain stops at the first action whose contribution returns false, and later actions
    // never run. The result is true only if every action in the chain succeeded. Each link adds
    // one level of recursion, so a chain that loops back on itself recurses without end.
    if (applyActionContribution(data)) {
      if (this.next() != null) {
        return this.next().applyAction(data);
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Gets the actions defined for this data class.
   * @param dataCls the data class to lookup.
   * @param action_class the type of action required. <code>BiologicalAction</code>
   * is the most general action definition returned.
   * @return actions that are applicable to this type of data.
   */
  public static final BiologicalAction[] getActions(Class dataCls,
          Class action_class) {
    if (!BiologicalAction.class.isAssignableFrom(action_class)) {
      throw new IllegalArgumentException(
              "Specified action class is not BiologicalAction.class or subclass.");
    }

    BiologicalData getter = BiologicalData.getDummyData(dataCls);
    BiologicalAction[] array = getter.getActions();

    // The result is never null; no actions gives an empty array.
    if (array == null || array.length == 0) {
      return new BiologicalAction[0];
    }

    ArrayList list = new ArrayList();
    for (int i = 0; i < array.length; i++) {
      if (action_class.isAssignableFrom(array[i].getClass())) {
        list.add(array[i]);
      }
    }

    BiologicalAction[] answer = new BiologicalAction[list.size()];
    System.arraycopy(list.toArray(), 0, answer, 0, answer.length);
    return answer;
  }

  public String textSearchDescription(boolean allFields) {
    String s = "";

    if(allFields) 
      s += "Any field";
    else
      {
	// When allFields is false, the FIELD property must hold a BiologicalField.
	BiologicalField bf = (BiologicalField) getProperty("FIELD");
	s += bf.getFieldName();
      }

    s += " matches '" + getProperty("KEYWORD") + "'";
    // A missing flag compares as not true, so its phrase is left out.
    if((Boolean) getProperty("EXACT_MATCH") == Boolean.TRUE)
      s += ", exactly";
    if((Boolean) getProperty("CASE_SENSITIVE") == Boolean.TRUE)
      s += ", case sensitively";

    return s;
  }

}
