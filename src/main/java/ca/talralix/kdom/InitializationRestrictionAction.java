/*
 * RestrictionAction subtype that adds nothing and passes its action id upward.
 */
package ca.talralix.kdom;

public class InitializationRestrictionAction extends RestrictionAction {


	public InitializationRestrictionAction( String action_id ) { super( action_id ); }


}
