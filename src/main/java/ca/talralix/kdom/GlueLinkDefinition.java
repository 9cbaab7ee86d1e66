package ca.talralix.kdom;

import java.util.HashMap;

public class GlueLinkDefinition extends BiologicalLinkDefinition {


	GlueLinkDefinition() {}


	/**
	 * Holds the maps from the BiologicalLinkDefinition instances
	 * represented by this class to the fully-qualified KDOM
	 * class names which they initiate from that have not yet
	 * been initialized.
	 */
	static final HashMap PARENT_CLASSES = new HashMap( 0, 1 );



	/**
	 * Creates a new BiologicalLinkDefinition instance that represents the glue
	 * link specified by the given parameters.
	 * @param <code>parent_class</code> the fully-qualified name of the glue class
	 * from which the link that this instance represents should initiate
	 * @param <code>target_class</code> the fully-qualified name of the class to which
	 * the link that this instance represents should target
	 * @param <code>description</code>a short description of the glue link that this
	 * instance represents
	 * @return a BiologicalLinkDefinition instance representing the glue link
	 * specified by the given parameters
	 */
	public static BiologicalLinkDefinition createDefinition( String parent_class, String target_class, String description ) {

		GlueLinkDefinition definition = new GlueLinkDefinition();

		definition._description = description;
		// Entries stay in these maps until the class name resolves, which marks the definition as
		// still pending.
		PARENT_CLASSES.put( definition, parent_class );
		TARGET_CLASSES.put( definition, target_class );

		return definition;

	}


	/** If possible, initializes the fields of this class as outlined in this definition. */
	boolean attemptInitialization() {

		// Is this instance already initialized?
		if ( _initialized ) {

			return true;

		}

		// Is the parent class for this definition ready to be initialized?
		if ( PARENT_CLASSES.containsKey( this ) ) {

			// If possible, initialize the parent class.
			Class parent_class = null;

			// Prefers a class already known to BiologicalBrain before falling back to the system
			// class loader.
			if ( BiologicalBrain.isKDOMClassLoaded( PARENT_CLASSES.get( this ).toString() ) ) {

				parent_class = BiologicalBrain.getKDOMClass( PARENT_CLASSES.get( this ).toString() );

				_parent_class = parent_class;

				// If successful, clean up and continue.
				PARENT_CLASSES.remove( this );

			} else {

				try {

					// Passing false loads the class without running its static initializers.
					parent_class = Class.forName( PARENT_CLASSES.get( this ).toString(), false, ClassLoader.getSystemClassLoader() );

					_parent_class = parent_class;

					// If successful, clean up and continue.
					PARENT_CLASSES.remove( this );

				} catch ( ClassNotFoundException ex ) {

					_initialized = false;

					// The parent must resolve first. On failure the target is not attempted, and
					// the parent entry remains for the next call.
					return false;

				}

			}

		}

		// Is the target class for this definition ready to be initialized?
		if ( TARGET_CLASSES.containsKey( this ) ) {

			// If possible, initialize the target class.
			Class target_class = null;

			if ( BiologicalBrain.isKDOMClassLoaded( TARGET_CLASSES.get( this ).toString() ) ) {

				target_class = BiologicalBrain.getKDOMClass( TARGET_CLASSES.get( this ).toString() );

				_target_class = target_class;

				// If successful, clean up and continue.
				TARGET_CLASSES.remove( this );

			} else {

				try {

					target_class = Class.forName( TARGET_CLASSES.get( this ).toString(), false, ClassLoader.getSystemClassLoader() );

					_target_class = target_class;

					// If successful, clean up and continue.
					TARGET_CLASSES.remove( this );

				} catch ( ClassNotFoundException ex ) {

					_initialized = false;

					return false;

				}

			}

		}

		// True only when both the parent and target names have been resolved.
		_initialized = ( ! PARENT_CLASSES.containsKey( this ) ) && ( ! TARGET_CLASSES.containsKey( this ) );

		return _initialized;

	}


	void setLinkClass( Class c ) { _link_class = c; }


}
