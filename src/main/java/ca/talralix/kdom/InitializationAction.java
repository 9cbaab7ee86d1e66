package ca.talralix.kdom;

/**
 * An action whose contribution does nothing and always succeeds.
 */
public class InitializationAction extends BiologicalAction {


	public InitializationAction( String action_id ) { super( action_id ); }


	/** Performs no work and always returns true. */
	public boolean applyActionContribution( Object action ) { return true; }


}
