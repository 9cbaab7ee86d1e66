package ca.talralix.kdom;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * A link allows BiologicalData objects to directly interact with one another.
 * Like BiologicalData, values for BiologicalLink's properties may be calculated
 * dynamically using the NervousSystem of the first BiologicalData participating
 * in the interaction; with fall back to the NervousSystem of the second
 * participant, should the first fail.
 *
 * Unlike BiologicalData, a BiologicalLink is never provided with the full
 * BiologicalLibrary. Instead, the BiologicalLink is tied to the interacting
 * pair of objects. In this manner, BiologicalLink represents a series of
 * high-level steps through the hierarchical structure of BiologicalLibrary
 * from one BiologicalData object to another. Thus, faster interactions between
 * BiologicalData objects can be achieved by generating their relationship in
 * the BiologicalLink rather than remaining relativistic to the main collection.
 *
 * @see BiologicalData
 * @see BiologicalLibrary
 * @see BiologicalProperty
 * @see BiologicalPropertyValue
 *
 */
public abstract class BiologicalLink extends BiologicalContainer
  {

	static final String XML_HEADER = "kdom:BiologicalLink";

  /**
   * A simple logger for debugging purposes. External access to this
   * is not provided.
   *
   */
	private static final Logger logger = Logger.getLogger( BiologicalLink.class.getName() );

  /**
   * Slots of the identifier's value array: the definition first, then the two participants, whose
   * order _reversed records.
   */
  private final static int IDX_DEF = 0;
  private final static int IDX_INITIATOR = 1;
  private final static int IDX_TARGET = 2;

  /** whether the identifier holds the target before the initiator, as it keeps the participants in their order */
  private boolean _reversed = false;

  /**
   * Internal data. Should not be accessible
   * at the API level.
   *
   */
  private static final BiologicalData FAKE1 = BiologicalData.instanceOrphan( FakeData.class, "fake1" );
  private static final BiologicalData FAKE2 = BiologicalData.instanceOrphan( FakeData.class, "fake2" );
  private static final BiologicalLinkDefinition FAKEDEF = BiologicalLinkDefinition.createDefinition( "ca.talralix.kdom.EquivalentLink", "ca.talralix.kdom.BiologicalLink$FakeData" );

  static
    {
      FAKEDEF.setFieldName( "FAKEDEF" );
      FAKEDEF.setParentClass( BiologicalData.class );
      FAKEDEF.setDeclaringClass( BiologicalLink.class );

      // A failed initialization aborts class initialization and leaves BiologicalLink unusable;
      // getDummyData depends on FAKEDEF. Static initializers run in textual order, so FAKE1, FAKE2
      // and FAKEDEF already exist here.
      if ( !FAKEDEF.attemptInitialization() )
 	throw new RuntimeException();
    }

  /**
   * A default component that allows
   * other data types to interact with
   * this one in a standardized manner.
   */
  protected static final JLabel DEFAULT_SUMMARY_RENDERING_COMPONENT = new JLabel();

  /**
   * Comparator used for comparing bioData.
   * Falls back to the string form and then to the hash code
   * when the objects cannot be compared directly.
   */
  public static final Comparator DEFAULT_COMPARATOR = new Comparator()
    {
      public int compare( final Object o1, final Object o2 )
        {
          // If they are the same (equal memory)... keep it that way.
          if ( o1 == o2 )return 0;
          try
            {
	      // It is possible that one's instance
              // may implement Comparable, but that there
              // is another instance that does not.
              final int result = ( ( Comparable )o1 ).compareTo( o2 );
              // A tie under compareTo is broken by the string form, so only objects that also
              // print alike compare equal.
              if ( result != 0 ) return result;

              return o1.toString().compareTo( o2.toString() );
            }
          catch ( Exception ex )
            {// The objects don't implement comparable...
              // Any exception, including ClassCastException from an object that is not Comparable,
              // switches to hash codes. Distinct objects with equal hash codes then compare as 0.
              return new Integer( o1.hashCode() ).compareTo( new Integer( o2.hashCode() ) );
            }
        }
    };

  /**
   * Gets the verb used to describe this
   * relationship.
   *
   * @return the verb used to describe the interaction between the two participats.
   */
  public abstract String getVerb();

  /**
   * Converts the supplied data to its textual form.
   */
  public String toText( final Object data )
    { return data.toString(); }

  /**
   * This link was only defined internally. By design, this
   * is to prevent null calls from being called and for reliable
   * use of infer( ..., ..., boolean ) methods.
   *
   * @param def the BiologicalLinkDefinition defining the interaction context.
   * @param initiator the BiologicalData object to consider when making the inference.
   * @param target the BiologicalData object forming the other extreme of the relationship.
   * @param properties an array of BiologicalPropertyValues to initialize the object with.
   * @param suppress_checks is true for internal diagnostics only. Not recommended for general use.
   * @throws BiologicalDuplicateException if an equivalent link already exists.
   */
  protected BiologicalLink( BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target, final BiologicalPropertyValue[] properties, final boolean suppress_checks ) throws BiologicalDuplicateException
    {
      if ( initiator == null )throw new IllegalArgumentException( "Initiating data cannot be null." );
      if ( target == null )throw new IllegalArgumentException( "Target data cannot be null." );

      // This branch returns before _reversed is set, so it stays false and the identifier keeps
      // the passed order, which getInitiator and getTarget then read back unswapped. It skips the
      // compatibility check, definition instancing, the properties and the duplicate lookup.
      if ( target == BiologicalData.UNAVAILABLE_DATA )
        {
          final Object[] obj = new Object[]{ def, initiator, target };
	  this.identifier = new Identifier( obj );

          getInitiator().addInteraction( def, this );
          getTarget().addInteraction( def, this );
          return;
        }

      // If we aren't using the fakedef, then we had best
      // do a chasity check!
      if ( def != this.FAKEDEF && !initiator.isCompatibleWith( target.getClass() ) )
	throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_ALLOWED, "Interactions between this " + initiator.getClass().toString() + " and " + target.getClass().toString() + " are not allowed." );

      // We need to create a local instance of BiologicalLinkDefinition that
      // corresponds to what we are using it for.
      if ( def != this.FAKEDEF )
        {
          // The passed definition is replaced by its instance for the initiator's class and then
          // for the target's class. That instance is what goes into the identifier and is
          // registered with both participants. FAKEDEF is used as is.
          def = BiologicalLinkDefinition.instance( initiator.getClass(), def );
          def = def.instance( target.getClass() );
        }

      // When true, the identifier holds the target in slot 1 and the initiator in slot 2, because
      // the arrays built below always put the participant that compares greater first.
      // getInitiator and getTarget undo this swap, so this test must stay the exact opposite of
      // the ">= 0" tests that lay out the identifier.
      _reversed = initiator.compareTo( target ) < 0;

      // We should take the time to sort out the properties as well.
      if ( properties == null || properties.length == 0 )
        {
          // The properties did not set up the identifier.
          // We need to do that ourselves.
          Object[] obj = null;
          // The greater participant goes first, so both directions of the same pair give the same
          // participant order in the identifier. For FakeData, whose compareTo always returns 0,
          // the passed order is kept and _reversed stays false.
          if ( initiator.compareTo( target ) >= 0 )
            obj = new Object[]{ def, initiator, target };
          else
            obj = new Object[]{ def, target, initiator };
          this.identifier = new Identifier( obj );
        }
      else
        {
          // We need to sort out which properties should be included in the id
          // and which ones shouldn't based on that.

	  for ( int i = 0; i < properties.length; i++ )
	    properties[ i ].convertToContainer( this.getClass() );

          // The identifier is laid out as def, the greater participant, the lesser one, then one
          // value per identifier field. For example, two identifier fields give a five-element
          // array.
          final LinkedList list = new LinkedList();
          list.add( def );

	  if ( initiator.compareTo( target ) >= 0 )
	    {
		list.add( initiator );
		list.add( target );
	    }
	  else
	    {
		list.add( target );
		list.add( initiator );
	    }

          // These are the field components required
          // to uniquely identify this datum..
          final BiologicalField[] identifierFields = getIdentifiers();

          // Searching for specific values allows us to place them in any order we like.
          for ( int i = 0;i < identifierFields.length;i++ )
            {
              // Identifier values follow the order of getIdentifiers(), not the order of the
              // properties array. Matching is by reference, so every property must have gone
              // through convertToContainer first. A missing identifier field throws
              // IllegalArgumentException; extra properties are allowed and are only set, not
              // placed in the identifier.
              boolean found = false;
              for ( int j = 0; j < properties.length; j++ )
                {
                  // This is where the ordering mechanism works:
                  // this comparison only works if the classes
	          // have been upcast.
                  if ( properties[ j ].getField() == identifierFields[ i ] )
                    {
                      list.add( properties[ j ].getValue() );
                      found = true;
                      break;
                    }
                }

              if ( !found )throw new IllegalArgumentException( "Required property " + identifierFields[ i ].getFieldID() + " not found." );
            }

          this.identifier = new Identifier( list.toArray() );

          // Apply the specified properties to the object...
          for ( int i = 0; i < properties.length; i++ )
	    {
              // Every supplied property is set, including those already placed in the identifier.
              this.setInitializationProperty( properties[ i ].getField(), properties[ i ].getValue() );
	    }
        }

      // The duplicate lookup runs before the participants register this link, so a link rejected
      // as a duplicate is never added to either participant. suppress_checks skips only this
      // lookup; the compatibility check and definition instancing still run unless def is FAKEDEF.
      if ( !suppress_checks )
	{
          // Any dupes?
          final BiologicalLink link = doesLinkExist( def, initiator, target );

          if ( link != null )
            {
              final BiologicalField[] required = getRequiredFields();

              // The existing link counts as a duplicate only when every required field has an
              // equal value in both links; one differing field lets this link through. With no
              // required fields nothing is thrown, even though an equivalent link was found.
              boolean failed = true;
              for ( int i = 0; i < required.length; i++ )
		if ( !link.getProperty( required[ i ] ).equals( this.getProperty( required[ i ] ) ) )
                  {
                    failed = false;
                    break;
                  }

	      if ( failed && required.length > 0 )
                {
                  throw new BiologicalDuplicateException( link );
                }
            }
        }

      // Register relation...
      initiator.addInteraction( def, this );
      target.addInteraction( def, this );
    }

	/**
	 * Relies on the identifier values being an Object[] laid out as in the constructor; _reversed
	 * picks the participant slot.
	 */
	public BiologicalData getInitiator()
		{ return ( BiologicalData )( ( Object[] )identifier.getValues() )[ _reversed ? IDX_TARGET : IDX_INITIATOR ]; }

	public BiologicalData getTarget()
		{ return ( BiologicalData )( ( Object[] )identifier.getValues() )[ _reversed ? IDX_INITIATOR : IDX_TARGET ]; }

	public BiologicalLinkDefinition getLinkDefinition()
		{ return ( BiologicalLinkDefinition )( ( Object[] )identifier.getValues() )[ IDX_DEF ]; }

	/**
	 * A constructor to setup a new BiologicalLink.
	 *
	 * This method throws a BiologicalDuplicateException object
	 * if an equivalent link entry already exists in the data
	 * cache. Ordinarily, this should be handled by the infer(...)
	 * from one of the BiologicalData objects.
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @throws BiologicalDuplicateException if an equivalent link already exists.
	 * @see BiologicalData#infer( BiologicalLinkDefinition )
	 * @see BiologicalData#infer( Class, BiologicalLinkDefinition )
	 */
	public BiologicalLink( final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target )
	  throws BiologicalDuplicateException
	  { this( def, initiator, target, null, false ); }

	/**
	 * A constructor to setup a new BiologicalLink with initial
	 * values.
	 *
	 * This method throws a BiologicalDuplicateException object if an
	 * equivalent link entry already exists in the data cache.
	 * Ordinarily, this should be handled by the infer(...) from
	 * one of the BiologicalData objects.
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @param properties an array of BiologicalPropertyValues to initialize the object with.
	 * @throws BiologicalDuplicateException if an equivalent link already exists.
	 * @see BiologicalData#infer( BiologicalLinkDefinition, BiologicalContainer.PropertyValue[] )
	 * @see BiologicalData#infer( Class, BiologicalLinkDefinition, BiologicalContainer.PropertyValue[] )
	 */
	public BiologicalLink( final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target, final BiologicalPropertyValue[] properties )
	  throws BiologicalDuplicateException
	  { this( def, initiator, target, properties, false ); }

	/**
	 * A convenience method for retrieving a regular instance of a BiologicalLink object.
	 *
	 * @param link_class the link's implementing class.
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @return the instance, if it existed, or a new instance if not.
	 * @throws IllegalBiologicalRequestException if the link class could not be constructed.
	 */
	public static BiologicalLink instance( final Class link_class, final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target )
	  { return instance( def, initiator, target ); }

	/**
	 * A convenience method for retrieving a regular instance of
	 * a BiologicalLink object.
	 *
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @return the instance, if it existed, or a new instance if not.
	 * @throws IllegalBiologicalRequestException if the link class could not be constructed.
	 */
	public static BiologicalLink instance( final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target )
	  {
            BiologicalLink link = null;
            final Class prototype_constructor[] =
		new Class[]
		  {
		    BiologicalLinkDefinition.class,
		    BiologicalData.class,
		    BiologicalData.class
		  };

            try
              {
                link = ( BiologicalLink )def.getLinkClass().getConstructor( prototype_constructor ).newInstance( new Object[] { def, initiator, target } );
              }
            catch ( BiologicalDuplicateException ex )
              {
                link = ( BiologicalLink )ex.getCause();
              }
            catch ( final NoSuchMethodException ex )
              {
                throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex );
              }
            catch ( final InvocationTargetException ex )
              {
                // Constructor.newInstance wraps whatever the constructor throws, so a duplicate
                // arrives here. Its cause is the existing link, which is returned instead of a new
                // one. Any other failure becomes ERROR_INTERACTION_NOT_CREATED.
                if ( ex.getCause() instanceof BiologicalDuplicateException )
		  link = ( BiologicalLink )( ( BiologicalDuplicateException )ex.getCause() ).getCause();
                else
		  throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex );
              }
            catch ( final IllegalAccessException ex )
              {
                throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex );
              }
            catch ( final InstantiationException ex )
              {
                throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex );
              }

            return link;
	  }

	/**
	 * A convenience method for adding a new BiologicalLink
	 * object
	 *
	 * @param link_class the link's implementing class.
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @param properties an array of PropertyValues to set into the BiologicalLink
	 * @return the instance, if it existed, or a new instance if not.
	 * @throws IllegalBiologicalRequestException if the link class could not be constructed.
	 */
	public static BiologicalLink instance( final Class link_class, final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target, final BiologicalPropertyValue[] properties )
	  {
            return instance( def, initiator, target, properties );
          }

	/**
	 * A convenience method for retrieving an instance of
	 * a BiologicalLink object.
	 *
	 * @param def the BiologicalLinkDefinition defining the interaction context.
	 * @param initiator the BiologicalData object to consider when making the inference.
	 * @param target the BiologicalData object forming the other extreme of the relationship.
	 * @param properties an array of PropertyValues to set into the BiologicalLink
	 * @return the instance, if it existed, or a new instance if not.
	 * @throws IllegalBiologicalRequestException if the link class could not be constructed.
	 */
	public static BiologicalLink instance( final BiologicalLinkDefinition def, final BiologicalData initiator, final BiologicalData target, final BiologicalPropertyValue[] properties )
	  {
            BiologicalLink link = null;

            final Class prototype_constructor[] =
		new Class[]
		  {
		    BiologicalLinkDefinition.class,
		    BiologicalData.class,
		    BiologicalData.class,
		    BiologicalPropertyValue[].class
		  };

            try
              {
                link = ( BiologicalLink )def.getLinkClass().getConstructor( prototype_constructor ).newInstance( new Object[] { def, initiator, target, properties } );
              }
            catch ( BiologicalDuplicateException ex )
              { link = ( BiologicalLink )ex.getCause(); }
            catch ( final NoSuchMethodException ex )
              { throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex ); }
            catch ( final InvocationTargetException ex )
              {
                // As in the three-argument form, a duplicate yields the existing link and every
                // other failure becomes ERROR_INTERACTION_NOT_CREATED.
                if ( ex.getCause() instanceof BiologicalDuplicateException )
                  link = ( BiologicalLink )( ( BiologicalDuplicateException )ex.getCause() ).getCause();
		else
                  throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex );
              }
            catch ( final IllegalAccessException ex )
              { throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex ); }
            catch ( final InstantiationException ex )
              { throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INTERACTION_NOT_CREATED, ex ); }

            return link;
	  }

  public static final BiologicalLink getDummyData( final Class c )
    {
      // Classes that are not links are rejected before any reflection.
      if ( !( BiologicalLink.class.isAssignableFrom( c ) ) ) throw new IllegalArgumentException();

      BiologicalLink link = null;

      try
        {
          final Class prototype_constructor[] =
	    new Class[]
	      {
		BiologicalLinkDefinition.class,
	        BiologicalData.class,
	        BiologicalData.class,
	        BiologicalPropertyValue[].class,
            boolean.class // suppressed checks
	      };

          // FAKEDEF skips the compatibility check and definition instancing, FakeData's compareTo
          // keeps FAKE1 as initiator, and TRUE suppresses the duplicate lookup. getConstructor
          // finds only public constructors, so the class must declare a public one with this
          // five-argument signature. Any failure becomes a RuntimeException.
          link = ( BiologicalLink )c.getConstructor( prototype_constructor ).newInstance( new Object[] { FAKEDEF, FAKE1, FAKE2, null, Boolean.TRUE } );
        }
      catch ( final Exception ex )
        { throw new RuntimeException( ex ); }

      return link;
    }

  // Looks up an existing equivalent link, if any.
  private BiologicalLink doesLinkExist( final BiologicalLinkDefinition def, final BiologicalData requestor, final BiologicalData target )
    {
      // The requestor's special-case rules for this definition can switch off duplicate detection
      // entirely. The requestor's interactions are searched before the target's.
      if ( ( requestor.getSpecialCaseRules( def ) & BiologicalData.SPECIAL_CASE_DUPLICATE_ALLOWED ) > 0 ) return null;
      this.getIdentifier();

      // There is no reason to allow duplicates. The child's or parent's
      // list will have neighbors, so it should either be safe to check
      // that, or to use this implementation.
      BiologicalLink bl1 = ( BiologicalLink )requestor.getInteraction( def, this );
      if ( bl1 != null ) return bl1;

      // We'll check the target, to.
      BiologicalLink bl2 = ( BiologicalLink )target.getInteraction( def, this );
      if ( bl2 != null ) return bl2;

      return null;
    }

	/**
	 * Gets the data object attached to the
	 * opposite end of the parametrically supplied
	 * BiologicalData object.
	 *
	 * @param anchor determines which data object participating in the
	 * relationship is not wanted.
	 * @return the target for the anchor, or the anchor for the
	 * target, if the data provided matches one of the neighbors.
	 * @see BiologicalData#getNeighboringData()
	 * @see BiologicalData#getInteractingData( boolean, BiologicalLinkDefinition )
	 */
	public BiologicalData getData( final BiologicalData anchor )
	  {
	    // Participants are matched by reference. An anchor that is neither participant gives null,
	    // and when both ends are the same object the target is returned.
	    if ( getInitiator() == anchor )
	      return getTarget();
	    else if ( getTarget() == anchor )
	      return getInitiator();

	    return null;
	  }

	public boolean hasContributionFrom( final Class data_class )
	  {
		// True when either participant is an instance of data_class or of a subclass of it.
		if ( !data_class.isAssignableFrom( getInitiator().getClass() ) &&
		     !data_class.isAssignableFrom( getTarget().getClass() ) )
		  return false;

		return true;
	  }

	public boolean destroy()
	  {
	    // Removes this link under every definition found for this pair of participant classes and
	    // this link class, not only the one held in the identifier.
	    final BiologicalLinkDefinition[] defs = BiologicalLinkDefinition.getDefinitions( getInitiator().getClass(), getTarget().getClass(), this.getClass() );

	    for ( int i = 0; i < defs.length; i++ )
	      {
                getInitiator().removeInteraction( defs[ i ], this );
                getTarget().removeInteraction( defs[ i ], this );

                identifier.destroy();
              }

	    return super.destroy();
	  }

	public Object getProperty( BiologicalField field )
	  {
	        Object val = null;

	        // Make sure we're using the correct BF object.
	        field = field.instance( getClass() );

                // Polls every 200 ms while the property is pending. An interrupt restores the
                // thread's interrupt flag and stops the wait, after which the stored value,
                // possibly still null, is read.
                while ( arePropertiesPending( field ) )
		  {
                    // Wait for the pending property to clear.
                    try
		      { Thread.currentThread().sleep(  200 ); }
                    catch ( final InterruptedException ex )
		      { Thread.currentThread().interrupt(); break; }

                    // While we are waiting for the NervousSystem to resolve
                    // the information in the property, we should give
                    // the rest of the system some resources...
                    Thread.currentThread().yield();
		  }

	        // Return the information...
	        if ( ( val = get(  field ) ) == null )
	          try
		    {
		      // Ask the initiator's NervousSystem first.
	              val = BiologicalBrain.getNervousSystem( this.getInitiator() ).requestInformation( this, field );

	              // A null reply is treated as an unavailable nervous system, which sends the
	              // request on to the target's nervous system.
	              if ( val == null )
	                {
	                  System.err.println( BiologicalBrain.getNervousSystem( this.getInitiator() ).getClass().getName() + " is implemented to return null. Please correct." );

			  throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_NERVOUS_SYSTEM_UNAVAILABLE );
	                }

                      // The caller receives the value returned by setProperty, not the raw reply.
                      val = setProperty( field, val );
		    }
	          catch ( final IllegalBiologicalRequestException ex )
		    {
                      // Only these two failure types fall back to the target. Any other type is
                      // rethrown as ERROR_INFORMATION_UNAVAILABLE.
                      if ( ex.getType() == IllegalBiologicalRequestException.ERROR_INFORMATION_UNAVAILABLE ||
			   ex.getType() == IllegalBiologicalRequestException.ERROR_NERVOUS_SYSTEM_UNAVAILABLE )
			try
		          { // Fall back to the target's NervousSystem.
	                    val = BiologicalBrain.getNervousSystem( this.getTarget() ).requestInformation( this, field );

	                    if ( val == null )
		              {
	                        System.err.println( BiologicalBrain.getNervousSystem( this.getTarget() ).getClass().getName() + " is implemented to return null. Please correct." );

			        throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_NERVOUS_SYSTEM_UNAVAILABLE );
			      }

                          val = setProperty( field, val );
		        }
			catch ( final Exception ex2 )
			  {
			      ex2.printStackTrace();
			      // Any failure on the target's side, including a null reply, yields
			      // UNAVAILABLE_ENTRY instead of an exception. This value is not passed to
			      // setProperty, so the next call asks again.
			      val = UNAVAILABLE_ENTRY;
			  }
                      else
                        throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INFORMATION_UNAVAILABLE, "Property could not be retrieved for " + this.getClass() + "'s " + field.getFieldID(), ex );
                    }
		  catch ( final Exception ex )
                    {
                      // Failures on the initiator's side that are not
                      // IllegalBiologicalRequestException end up here and are rethrown without
                      // trying the target.
                      ex.printStackTrace();
                      throw new IllegalBiologicalRequestException( IllegalBiologicalRequestException.ERROR_INFORMATION_UNAVAILABLE, "Property could not be retrieved for " + this.getClass() + "'s " + field.getFieldID(), ex );
                    }

	        return val;
	  }

	/**
	 * A link is engaged only when both participants are.
	 */
	public boolean isEngaged()
	  { return getInitiator().isEngaged() && getTarget().isEngaged(); }

    /**
     * Writes the container's own element and the link definition under one XML_HEADER element.
     * instance(Element, BiologicalData) reads both back from there.
     */
    public Element exportXML( final Document d, final boolean verbose )
      {
        final Element e = d.createElement( XML_HEADER );
        e.appendChild( super.exportXML( d, verbose ) );
        e.appendChild( getLinkDefinition().exportXML( d ) );
        return e;
      }

	public static BiologicalLink instance( final Element e, final BiologicalData data )
		throws IOException
	  {
	    Class linkClass = null;

		// The link class comes from the container element's class attribute and is loaded through
		// BiologicalBrain.CLASS_LOADER without being initialized. An unknown class becomes an
		// IOException.
		try
		  { linkClass = Class.forName( BiologicalConstants.findElement( e, "kdom:BiologicalContainer" ).getAttribute( "class" ), false, BiologicalBrain.CLASS_LOADER ); }
		catch ( final ClassNotFoundException ex )
		  { throw new IOException( ex.getMessage() ); }

		final BiologicalLinkDefinition def = BiologicalLinkDefinition.instance( BiologicalConstants.findElement( e, "kdom:BiologicalLinkDefinition" ) );

		BiologicalData target = null, initiator = null;
		// A "target" child means the supplied data is the initiator; an "initiator" child means it
		// is the target. With neither, both stay null, and link creation fails with
		// IllegalBiologicalRequestException wrapping the constructor's IllegalArgumentException.
		if ( BiologicalConstants.getDirectElementsByTagName( e, "target" ).getLength() > 0 )
		  {
		    initiator = data;

		    Element tNode = BiologicalConstants.findElement( e, "target" );
		    target = BiologicalData.instance( BiologicalConstants.findElement( tNode, "kdom:BiologicalData" ) );
		  }
		else if ( BiologicalConstants.getDirectElementsByTagName( e, "initiator" ).getLength() > 0 )
		  {
		    target = data;

		    Element pNode = BiologicalConstants.findElement( e, "initiator" );
		    initiator = BiologicalData.instance( BiologicalConstants.findElement( pNode, "kdom:BiologicalData" ) );
		  }

		// Property values are read only from the first kdom:BiologicalContainer element in
		// document order.
		final BiologicalPropertyValue[] vals = createPropertyValues( ( Element )e.getElementsByTagName( "kdom:BiologicalContainer" ).item( 0 ), linkClass );
		return instance( def, initiator, target, vals );
	  }

    private static BiologicalPropertyValue[] createPropertyValues( Element e, final Class dataClass )
      throws IOException
      {
        if ( !e.getNodeName().equals( "kdom:BiologicalContainer" ) )
          throw new IllegalArgumentException();

        e = BiologicalConstants.findElement( e, "identifier" );

        // Only field elements directly under the identifier element are read, so the result holds
        // identifier values only. With no fields it is empty, and the constructor then builds the
        // identifier from def and the participants alone.
        final BiologicalPropertyValue[] props = new BiologicalPropertyValue[ BiologicalConstants.getDirectElementsByTagName( e, "field" ).getLength() ];
        // The dummy link resolves field ids against the link class without needing real
        // participants.
        final BiologicalLink dummyLink = getDummyData( dataClass );

        int idx = 0;

        final NodeList data = BiologicalConstants.getDirectElementsByTagName( e, "field" );
        for ( int i = 0; i < data.getLength(); i++, idx++ )
          {
            final Element prop = ( Element )data.item( i );

            //--------------------------//
            //                          //
            // 1. Load the value class  //
            //                          //
            //--------------------------//
            final String id = prop.getAttribute( "id" );
            Class valueClass = null;

            try
              { valueClass = Class.forName( prop.getAttribute( "class" ), false, BiologicalBrain.CLASS_LOADER ); }
            catch ( final ClassNotFoundException ex )
              { throw new IOException( ex.getMessage() ); }

            //------------------------------//
            //                              //
            // 2. Create the value instance //
            //                              //
            //------------------------------//
            final String value = BiologicalConstants.getNodeText( prop );
            Object obj = null;
            checkFieldClass( dummyLink.findField( id ), valueClass );

            try
              {
                // Each value class needs a public constructor taking one String, which receives
                // the field's text. Any failure there becomes an IOException carrying only the
                // message.
                obj = valueClass.getConstructor( String.class ).newInstance( new Object[]{ value } );
              }
            catch ( final Exception ex )
              { throw new IOException( ex.getMessage() ); }

            props[ idx ] = BiologicalPropertyValue.instance( dummyLink.findField( id ), obj );
          }

        return props;
      }

	  static class FakeData extends ca.talralix.kdom.BiologicalData
	    {
	      public FakeData() {}

	      public BiologicalAction[] getActions()
	        { return new BiologicalAction[]{}; }

	      // The fake field!
	      public final static BiologicalField FIELD_FAKE = BiologicalField.createField( true, "fake" );

	      static
	        {
		  FIELD_FAKE.setFieldID( "FIELD_FAKE" );
		  FIELD_FAKE.setParentClass( FakeData.class );

		  BiologicalField.registerField( FakeData.class, FIELD_FAKE );
	        }

	      // Override identification methods
	      public String identity()
	        { return "FAKE DATA"; }

	      /**
	       * Always 0, so two FakeData participants keep the order they are passed in and the dummy
	       * link is never reversed.
	       */
	      public int compareTo( final Object obj )
	        { return 0; }

	      protected BiologicalGUIComponentDefinition[] getLinkedDataSummaryComponentDefinitionContribution()
	        { return new BiologicalGUIComponentDefinition[]{}; }

	      public Component getLinkedDataSummaryRenderingComponent( final BiologicalLinkDefinition def, final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getLinkedDataSummaryRenderingComponent( Class, String ) not defined for " + this.getClass().getName() ); }

	      public Component getLinkedDataSummaryComponent( final BiologicalLinkDefinition def, final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getLinkedDataSummaryComponent( Class, String ) not defined for " + this.getClass().getName() ); }

	      public Component getLinkedDataRenderingComponent( final BiologicalLink link, final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getLinkedDataRenderingComponent( BiologicalLink, String ) not defined for " + this.getClass().getName() + " and component '" + name + "'" ); }

	      public Component getLinkedDataComponent( final BiologicalLink link, final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getLinkedDataComponent( BiologicalLink, String ) not defined for " + this.getClass().getName() + " and component '" + name + "'" ); }

	      public Component getDataSummaryRenderingComponent( final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getDataSummaryRenderingComponent( String ) not defined for " + this.getClass().getName() + " and component '" + name + "'" ); }

	      public Component getDataSummaryComponent( final BiologicalGUIComponentDefinition name )
		{ throw new UnsupportedOperationException( "getDataSummaryComponent( String ) not defined for " + this.getClass().getName() + " and component '" + name + "'" ); }
	    }
  }
