/*
 * Hierarchy link type built on BiologicalLink: the constructors pass their arguments straight to
 * the parent, and the other methods return fixed text, no actions and plain summary components.
 */
package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

public class HierarchyLink extends BiologicalLink {


	public HierarchyLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target ) throws BiologicalDuplicateException { super( def, initiator, target ); }


	public HierarchyLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties ) throws BiologicalDuplicateException { super( def, initiator, target, properties ); }


	/**
	 * The suppress_checks flag is handed to BiologicalLink unchanged; whatever checking it skips
	 * happens there.
	 */
	public HierarchyLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties, boolean suppress_checks ) throws BiologicalDuplicateException { super( def, initiator, target, properties, suppress_checks ); }


	/**
	 * Returns a human-readable verb phrase
	 * describing this BiologicalLink.
	 */
	public String getVerb() { return "hierarchy of"; }


	/** Returns no actions; this link defines none. */
	public BiologicalAction[] getActions() { return new BiologicalAction[ 0 ]; }


	public String identity() { return "hierarchical relationship"; }


	public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ) { return DEFAULT_SUMMARY_RENDERING_COMPONENT; }


	/**
	 * Builds a new empty label on each call, unlike the shared rendering component above.
	 */
	public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ) { return new JLabel(); }


	/**
	 * Orders by toString text, so two links with the same text compare as 0; a null argument
	 * throws NullPointerException.
	 */
	public int compareTo( Object obj ) { return toString().compareTo( obj.toString() ); }


}
