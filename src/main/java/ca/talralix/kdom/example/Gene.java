/*
 * Defines the example's gene data class: a String identifier field, an Integer length field, and a
 * link definition pointing at the example protein class. ExampleNervousSystem answers the length
 * and makes the links, and Example prints them. A gene offers no actions and summarises itself as
 * a label of its id.
 */
package ca.talralix.kdom.example;

import java.awt.Component;

import javax.swing.JLabel;

import ca.talralix.kdom.BiologicalAction;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDuplicateException;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLinkDefinition;

/**
 * A gene of the example: its identifier, its length, and its link to the proteins it codes for.
 */
public class Gene extends BiologicalData
{
    public static final BiologicalField FIELD_ID = BiologicalField.createField(true, "Gene", String.class, true);
    public static final BiologicalField FIELD_LENGTH = BiologicalField.createField("Length", Integer.class, true);
    /**
     * The link class and the target class are named by their full names as strings.
     */
    public static final BiologicalLinkDefinition LINK_PROTEIN = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.RelatedLink", "ca.talralix.kdom.example.Protein", "codes for");

    public Gene()
    {
    }

    public Gene(Object id) throws BiologicalDuplicateException
    {
        super(id);
    }

    public BiologicalAction[] getActions()
    {
        return new BiologicalAction[0];
    }

    public String identity()
    {
        return "Gene";
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        // The rendering component reuses this one, so the summary and its rendering both show the
        // id text.
        return new JLabel(getProperty(FIELD_ID).toString());
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        return getDataSummaryComponent(gui_definition);
    }
}
