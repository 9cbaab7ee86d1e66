/*
 * Keeps elements sorted under a swappable comparator and finds, inserts and removes them by binary
 * search, so every lookup assumes the list is in order. Ties under that comparator fall back to
 * identifier order. Positional insert and set are refused, and setComparator and reSort rebuild
 * the order when comparison results change.
 */
package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class SorterFastList implements List {

	/** Holds objects in SorterFastList. */
	private List _list = Collections.synchronizedList(new ArrayList());

	/** Determines how objects in SorterFastList are sorted. */
	private ComparatorProxy _comparator = new ComparatorProxy( BiologicalData.DEFAULT_COMPARATOR );

	/**
	 * Wraps the chosen comparator so it can be swapped in place, and separates elements it ranks
	 * equal by identifier, keeping the order total for the binary searches.
	 */
	private static class ComparatorProxy implements Comparator {

		private Comparator _comparator;

		public ComparatorProxy( Comparator c ) { _comparator = c; }

		public void setComparator( Comparator c ) { _comparator = c; }

		public Comparator getComparator() { return _comparator; }

		public int compare( Object o1, Object o2 ) {
			// The same reference always compares as 0, which skips both the wrapped comparator and
			// the identifier lookup.
			if ( o1 == o2 ) return 0;
			int result = _comparator.compare( o1, o2 );
			// The tie-break casts both operands to BiologicalData, so any two distinct elements
			// that the wrapped comparator calls equal must be of that type.
			if ( result == 0 ) return ( ( BiologicalData ) o1 ).getIdentifier().compareTo( ( ( BiologicalData ) o2 ).getIdentifier() );
			else return result;
		}

	}

	public SorterFastList() {}

	public SorterFastList( Comparator c ) { _comparator = new ComparatorProxy( c ); }

	/**
	 * Snapshots the elements, swaps the wrapped comparator, sorts the snapshot and refills the
	 * list in that order; the refill appends through _list directly and so bypasses this class's
	 * add and its searches.
	 */
	public void setComparator( Comparator c ) {
		Object[] objs = _list.toArray();
		_comparator.setComparator( c );
		Arrays.sort( objs, _comparator );
		_list.clear();
		for ( int i = 0; i < objs.length; ++i ) _list.add( objs[ i ] );
	}

	/**
	 * Does the same rebuild as setComparator with the comparator unchanged, for when existing
	 * elements would now compare differently.
	 */
	public void reSort() {
		Object[] objs = _list.toArray();
		Arrays.sort( objs, _comparator );
		_list.clear();
		for ( int i = 0; i < objs.length; ++i ) _list.add( objs[ i ] );
	}

	public int size() { return _list.size(); }

	public boolean isEmpty() { return _list.isEmpty(); }

	public boolean contains( Object o ) {
		if ( 0 > Collections.binarySearch( _list, o, _comparator ) ) return false;
		return true;
	}

	public Iterator iterator() { return _list.iterator(); }

	public Object[] toArray() { return _list.toArray(); }

	public Object[] toArray( Object[] array ) { return _list.toArray( array ); }

	/**
	 * On a match the list is left unchanged; otherwise binarySearch returns -(insertion point)-1,
	 * so for example -3 inserts at index 2, ahead of the element there.
	 */
	public boolean add( Object o ) {
		int result = Collections.binarySearch( _list, o, _comparator );
		if ( 0 <= result ) return true;
		int insertion_point = (-result-1);
		_list.add( insertion_point, o );
		return true;
	}

	public boolean remove( Object o ) {
		int result = Collections.binarySearch( _list, o, _comparator );
		if ( 0 > result ) return false;
		_list.remove( result );
		return true;
	}

	public boolean containsAll( Collection c ) {
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) if ( ! contains( iter.next() ) ) return false;
		return true;
	}

	public boolean addAll( Collection c ) {
		int size = _list.size();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) add( iter.next() );
		return ( _list.size() != size );
	}

	public boolean addAll( int index, Collection c ) { throw new UnsupportedOperationException( "Method addAll( int, Collection ) not supported." ); }

	public boolean removeAll( Collection c ) {
		int size = _list.size();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) remove( iter.next() );
		return ( _list.size() != size );
	}

	/**
	 * Keeps this list's own instances of the elements found in c, then clears the list and re-adds
	 * them through add so that order and tie-breaking are restored.
	 */
	public boolean retainAll( Collection c ) {
		int size = _list.size();
		ArrayList newList = new ArrayList();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) {
			Object o = iter.next();
			if ( contains( o ) ) newList.add( _list.get( indexOf( o ) ) );
		}
		_list.clear();
		for ( Iterator iter1 = newList.iterator(); iter1.hasNext(); ) add( iter1.next() );
		return ( _list.size() != size );
	}

	public void clear() { _list.clear(); }

	public boolean equals( Object o ) {
		if ( o instanceof List ) return ( ( List ) o ).equals( _list );
		else return false;
	}

	public int hashCode() { return _list.hashCode(); }

	public Object get( int index ) { return _list.get( index ); }

	public Object set( int index, Object element ) { throw new UnsupportedOperationException( "Method set() not supported." ); }

	public void add( int index, Object element ) { throw new UnsupportedOperationException( "Method add( int, Object ) not supported." ); }

	public Object remove( int index ) { return _list.remove( index ); }

	public int indexOf( Object o ) {
		int result = Collections.binarySearch( _list, o, _comparator );
		if ( 0 > result ) return -1;
		else return result;
	}

	public int lastIndexOf( Object o ) { return indexOf( o ); }

	public ListIterator listIterator() { return _list.listIterator(); }

	public ListIterator listIterator( int index ) { return _list.listIterator( index ); }

	public List subList( int fromIndex, int toIndex ) { return _list.subList( fromIndex, toIndex ); }

}
