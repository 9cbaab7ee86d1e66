package ca.talralix.kdom;

// an action whose contribution can be applied to a single BiologicalData item.

public abstract class BiologicalDataAction extends BiologicalAction
{
    public BiologicalDataAction(String code)
    {
        super(code);
    }

    /**
     * The cast selects the Object overload in BiologicalAction; without it this method would call
     * itself.
     */
    public boolean applyActionContribution(BiologicalData data)
    {
        return applyActionContribution((Object) data);
    }
}
