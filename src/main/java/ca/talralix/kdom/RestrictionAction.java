package ca.talralix.kdom;

/**
 * A base action that imposes no restriction and always succeeds.
 */
public class RestrictionAction extends BiologicalAction {


	public RestrictionAction( String action_id ) { super( action_id ); }


	/** Imposes no restriction and always returns true. */
	public boolean applyActionContribution( Object action ) { return true; }


}
