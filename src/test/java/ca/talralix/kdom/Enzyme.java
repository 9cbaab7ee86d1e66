/*
 * Defines a third data class for the tests, with three fields, one scored link definition toward
 * Protein, and its own domain and concept, so tests can see a class whose datasource and links
 * depend on a domain. Its summary and rendering components are both a label showing its
 * identifier.
 */
package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

/** A test's third data class: linked to proteins by a {@link ScoredLink}, in its own domain and concept. */
public class Enzyme extends BiologicalData
{
    public static final BiologicalField FIELD_ID = BiologicalField.createField(true, "Enzyme", String.class, true);
    public static final BiologicalField FIELD_ACTIVE = BiologicalField.createField("Active", Boolean.class, true);
    public static final BiologicalField FIELD_NAMES = BiologicalField.createField("Names", String.class, true);
    /**
     * The link class and target class are named as strings; ModelTest expects Isozyme to inherit
     * this definition toward Protein.
     */
    public static final BiologicalLinkDefinition LINK_SUBSTRATE = BiologicalLinkDefinition.createDefinition("ca.talralix.kdom.ScoredLink", "ca.talralix.kdom.example.Protein", "acts on");
    /**
     * ModelTest shows the Enzyme datasource stays hidden until this domain is activated.
     */
    public static final BiologicalDomain METABOLISM = BiologicalDomain.getDomain("metabolism");

    public Enzyme()
    {
    }

    public Enzyme(Object id) throws BiologicalDuplicateException
    {
        super(id);
    }

    public BiologicalAction[] getActions()
    {
        // ModelTest counts these two actions and finds only the first to be an initialization
        // action, with the ID "all enzymes".
        return new BiologicalAction[] { new InitializationAction("all enzymes"), new RestrictionAction("active only") };
    }

    public String identity()
    {
        return "Enzyme";
    }

    public BiologicalDomain[] getDomains()
    {
        return new BiologicalDomain[] { METABOLISM };
    }

    public BiologicalConcept[] getConcepts()
    {
        // The concept is looked up by name on each call; ModelTest finds the Enzyme datasource
        // listed under it.
        return new BiologicalConcept[] { BiologicalConcept.getConcept("catalysis") };
    }

    public Component getDataSummaryComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        return new JLabel(getProperty(FIELD_ID).toString());
    }

    public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition gui_definition)
    {
        // Rendering reuses the summary label, so both show the same identifier.
        return getDataSummaryComponent(gui_definition);
    }
}
