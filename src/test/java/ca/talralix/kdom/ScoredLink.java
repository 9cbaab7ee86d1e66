/*
 * Defines a test link type that carries one Double field named Score, which the XML tests use to
 * build range restrictions. Its constructors pass their arguments straight to BiologicalLink, and
 * its display methods return a fixed verb, an empty action array and a plain label showing that
 * verb.
 */
package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

/** A test's link class with a field of its own. */
public class ScoredLink extends BiologicalLink
{
    /**
     * Created once when the class loads and shared by every ScoredLink; XmlTest passes it to
     * createRangeRestriction with the bounds 0.2 and 1.0.
     */
    public static final BiologicalField FIELD_SCORE = BiologicalField.createField("Score", Double.class, true);

    public ScoredLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target) throws BiologicalDuplicateException
    {
        super(def, initiator, target);
    }

    public ScoredLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties) throws BiologicalDuplicateException
    {
        super(def, initiator, target, properties);
    }

    /**
     * The flag is handed on unchanged, so what it suppresses is decided by BiologicalLink alone.
     */
    public ScoredLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties, boolean suppress_checks) throws BiologicalDuplicateException
    {
        super(def, initiator, target, properties, suppress_checks);
    }

    public String getVerb()
    {
        return "acts on";
    }

    public BiologicalAction[] getActions()
    {
        return new BiologicalAction[0];
    }

    public String identity()
    {
        return "scored link";
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        return new JLabel(getVerb());
    }

    /**
     * Built the same way as the summary component, so both show the verb in a new JLabel.
     */
    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        return getDataSummaryComponent(gui_definition);
    }
}
