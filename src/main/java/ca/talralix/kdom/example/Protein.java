/*
 * Defines the example's protein data type, with an identifier field and a mass field, no actions,
 * and a plain text label that serves as both its summary and its rendering component.
 */
package ca.talralix.kdom.example;

import java.awt.Component;

import javax.swing.JLabel;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;

/**
 * A protein of the example: its identifier and its mass.
 */
public class Protein extends BiologicalData
{
    /**
     * Only this field gets the extra leading true; getDataSummaryComponent reads its value for the
     * label.
     */
    public static final BiologicalField FIELD_ID = BiologicalField.createField(true, "Protein", String.class, true);
    /**
     * Declared with Double as its value type.
     */
    public static final BiologicalField FIELD_MASS = BiologicalField.createField("Mass", Double.class, true);

    public Protein()
    {
    }

    /**
     * Hands the identifier to BiologicalData, which throws BiologicalDuplicateException when an
     * equal datum is already registered, as DataTest shows for Enzyme.
     */
    public Protein(Object id) throws BiologicalDuplicateException
    {
        super(id);
    }

    public BiologicalAction[] getActions()
    {
        // A new empty array on each call, so a protein offers no actions.
        return new BiologicalAction[0];
    }

    public String identity()
    {
        return "Protein";
    }

    /**
     * Ignores the GUI definition and shows the text of the FIELD_ID value, so the identifier must
     * be set before this is called.
     */
    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        return new JLabel(getProperty(FIELD_ID).toString());
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        // Delegates to the summary, so each call builds another new JLabel.
        return getDataSummaryComponent(gui_definition);
    }
}
