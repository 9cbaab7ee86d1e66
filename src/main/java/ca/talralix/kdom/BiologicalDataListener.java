/*
 * Callbacks for a data item being added or removed, or gaining or losing an interaction.
 */
package ca.talralix.kdom;

public interface BiologicalDataListener extends BiologicalPropertyListener
{
    public void dataAdded(BiologicalData data);

    public void dataRemoved(BiologicalData data);

    public void dataInteractionCreated(BiologicalData data);

    public void dataInteractionRemoved(BiologicalData data);
}
