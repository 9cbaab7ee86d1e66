/*
 * Glue link class for the tests that ties Enzyme to the example Gene under the name "binds", with
 * scoring from ScoredLink. Its three constructors pass their arguments straight to the superclass,
 * and getGlueLinkDefinitions hands out the one shared static definition.
 */
package ca.talralix.kdom;

/** A test's glue link class: an enzyme binds a gene. */
public class BindsLink extends ScoredLink implements Glue
{
    /**
     * Both classes are named by full class-name strings, Enzyme first as the initiator and Gene as
     * the target; the result is cast to GlueLinkDefinition.
     */
    public static final GlueLinkDefinition[] DEFINITIONS = new GlueLinkDefinition[] {
        (GlueLinkDefinition) GlueLinkDefinition.createDefinition("ca.talralix.kdom.Enzyme", "ca.talralix.kdom.example.Gene", "binds") };

    public BindsLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target) throws BiologicalDuplicateException
    {
        super(def, initiator, target);
    }

    public BindsLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties) throws BiologicalDuplicateException
    {
        super(def, initiator, target, properties);
    }

    /**
     * suppress_checks is passed through unchanged; what it skips is decided in ScoredLink.
     */
    public BindsLink(BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties, boolean suppress_checks) throws BiologicalDuplicateException
    {
        super(def, initiator, target, properties, suppress_checks);
    }

    /**
     * Returns the static array itself, so every caller sees the same array object.
     */
    public GlueLinkDefinition[] getGlueLinkDefinitions()
    {
        return DEFINITIONS;
    }
}
