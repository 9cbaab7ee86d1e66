package ca.talralix.kdom;

/**
 * Implemented by glue classes to list the links that reference them.
 */
public interface Glue {


	/**
	 * Returns an array of BiologicalLinkDefinition objects that define the
	 * types of glue links that reference this Glue instance.
	 * @return an array of BiologicalLinkDefinition objects that define the
	 * types of glue links that reference this Glue instance
	 */
	public GlueLinkDefinition[] getGlueLinkDefinitions();


}
