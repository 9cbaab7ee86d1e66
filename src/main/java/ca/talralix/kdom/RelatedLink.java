package ca.talralix.kdom;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A link type with no actions. It orders itself by comparing the toString() values of both links.
 */
public class RelatedLink extends BiologicalLink {


	public RelatedLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target ) throws BiologicalDuplicateException { super( def, initiator, target ); }


	public RelatedLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties ) throws BiologicalDuplicateException { super( def, initiator, target, properties ); }


	public RelatedLink( BiologicalLinkDefinition def, BiologicalData initiator, BiologicalData target, BiologicalPropertyValue[] properties, boolean suppress_checks ) throws BiologicalDuplicateException { super( def, initiator, target, properties, suppress_checks ); }


	/**
	 * Returns a human-readable verb phrase
	 * describing this BiologicalLink.
	 */
	public String getVerb() { return "related to"; }


	/** Returns no actions; this link defines none. */
	public BiologicalAction[] getActions() { return new BiologicalAction[ 0 ]; }


	public String identity() { return "related relationship"; }


	public Component getDataSummaryRenderingComponent( BiologicalGUIComponentDefinition name ) { return DEFAULT_SUMMARY_RENDERING_COMPONENT; }


	/**
	 * A new label is built on each call, so each caller gets a separate component.
	 */
	public Component getDataSummaryComponent( BiologicalGUIComponentDefinition name ) { return new JLabel(); }


	/**
	 * Throws NullPointerException for a null argument. Links with equal strings compare as equal.
	 */
	public int compareTo( Object obj ) { return toString().compareTo( obj.toString() ); }


}
