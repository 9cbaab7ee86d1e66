/*
 * FastList of BiologicalLink objects kept in order by a comparator that also accepts a bare
 * BiologicalContainer.Identifier, so the inherited binary searches in contains, indexOf and remove
 * can find a link from its identifier alone.
 */
package ca.talralix.kdom;

import java.util.Comparator;

class LinkFastList extends FastList {
    
    
    /**
     * Either operand may be an Identifier, so each side is checked; a link operand is reduced to
     * getIdentifier() before the identifier comparator runs.
     */
    private static final Comparator COMPARATOR = new Comparator() {
        
        
        public int compare( Object o1, Object o2 ) {
            
            if ( ( o1 instanceof BiologicalLink ) && ( o2 instanceof BiologicalLink ) ) {
                
                // Two links go through compareLinks, not straight to the identifier comparator.
                return compareLinks( ( BiologicalLink ) o1, ( BiologicalLink ) o2 );
                
            } else if ( o1 instanceof BiologicalContainer.Identifier ) {
                
                return BiologicalContainer.Identifier.DEFAULT_COMPARATOR.compare( o1, ( ( BiologicalLink ) o2 ).getIdentifier() );
                
            } else if ( o2 instanceof BiologicalContainer.Identifier ) {
                
                return BiologicalContainer.Identifier.DEFAULT_COMPARATOR.compare( ( ( BiologicalLink ) o1 ).getIdentifier(), o2 );
                
            } else return BiologicalContainer.Identifier.DEFAULT_COMPARATOR.compare( ( ( BiologicalLink ) o1 ).getIdentifier(), ( ( BiologicalLink ) o2 ).getIdentifier() );
            
        }
        
        
    };
    
    
    public LinkFastList() { super( COMPARATOR ); }
    
    
    /**
     * Breaks ties in steps: the container at position 2 of the identifier values decides first,
     * then the one at position 1, and the full identifiers are compared only if both match.
     */
    private static int compareLinks( BiologicalLink bl1, BiologicalLink bl2 ) {
        
        // the participants in the identifier's order, so that a link made from either side has one place
        BiologicalContainer t1 = ( BiologicalContainer ) ( ( Object[] ) bl1.getIdentifier().getValues() )[ 2 ];
        BiologicalContainer t2 = ( BiologicalContainer ) ( ( Object[] ) bl2.getIdentifier().getValues() )[ 2 ];
        int tc = t1.compareTo( t2 );
        if ( 0 != tc ) return tc;
        
        BiologicalContainer i1 = ( BiologicalContainer ) ( ( Object[] ) bl1.getIdentifier().getValues() )[ 1 ];
        BiologicalContainer i2 = ( BiologicalContainer ) ( ( Object[] ) bl2.getIdentifier().getValues() )[ 1 ];
        tc = i1.compareTo( i2 );
        if ( 0 != tc ) return tc;
        
        BiologicalContainer.Identifier id1 = bl1.getIdentifier();
        BiologicalContainer.Identifier id2 = bl2.getIdentifier();
        return id1.compareTo( id2 );
        
    }
    
    
}
