package ca.talralix.kdom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps its elements sorted by the comparator, with no two that compare equal. Lookups use binary
 * search, so any change that breaks the order breaks contains, indexOf and remove.
 */
class FastList implements List, Cloneable {

	/** Holds objects in FastList. */
	private List _list = Collections.synchronizedList(new ArrayList());

	/** Determines how objects in FastList are sorted. */
	private Comparator _comparator = BiologicalData.DEFAULT_COMPARATOR;


	public FastList() {}


	public FastList( Comparator c ) { _comparator = c; }


	/**
	 * Copies the element references into a new list with the same comparator. Order is kept
	 * because the source is already sorted.
	 */
	public synchronized Object clone() {
		FastList list = new FastList( _comparator );
		for ( Iterator iter = _list.iterator(); iter.hasNext(); ) list._list.add( iter.next() );
		return list;
	}


	/**
	 * Returns the number of elements in this collection.
	 * @return the number of elements in this collection
	 */
	public synchronized int size() { return _list.size(); }


	/**
	 * Returns true if this collection contains no elements.
	 * @return true if this collection contains no elements
	 */
	public synchronized boolean isEmpty() { return _list.isEmpty(); }


	/**
	 * Returns true if this collection contains the specified element.
	 * @param o the element to test against
	 * @return true if this collection contains the specified element
	 */
	public synchronized boolean contains( Object o ) {
		// binarySearch returns a negative value when no element compares equal. Equality here is
		// decided by the comparator, not by equals().
		if ( 0 > Collections.binarySearch( _list, o, _comparator ) ) return false;
		return true;
	}


	/**
	 * Returns an iterator over the elements in this collection.
	 * @return an iterator over the elements in this collection
	 */
	public synchronized Iterator iterator() { return _list.iterator(); }


	/**
	 * Returns an array containing all the elements in this collection.
	 * @return an array containing all the elements in this collection
	 */
	public synchronized Object[] toArray() { return _list.toArray(); }


	/**
	 * Returns an array containing all the elements in this collection.
	 * @param array the array
	 * @return an array containing all the elements in this collection
	 */
	public synchronized Object[] toArray( Object[] array ) { return _list.toArray( array ); }


	/** Adds the specified element to this collection if it is not already present. */
	public synchronized boolean add( Object o ) {

		// binarySearch gives -(insertion point) - 1 on a miss. For example, -3 means the element
		// belongs at index 2.
		int result = Collections.binarySearch( _list, o, _comparator );
		// An element that compares equal is already present, so nothing is added and the call
		// returns false.
		if ( 0 <= result ) return false;

		int insertion_point = (-result-1);
		_list.add( insertion_point, o );

		return true;

	}


	/** Removes the specified element from this collection if it is present. */
	public synchronized boolean remove( Object o ) {

		int result = Collections.binarySearch( _list, o, _comparator );
		if ( 0 > result ) return false;

		// Removes the element found by the comparator, which may be a different instance from the
		// argument.
		_list.remove( result );

		return true;

	}


	/** Returns true if this collection contains all of the elements in the specified collection. */
	public synchronized boolean containsAll( Collection c ) {
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) if ( ! contains( iter.next() ) ) return false;
		return true;
	}


	/** Adds all of the elements in the specified collection that are not already present. */
	public synchronized boolean addAll( Collection c ) {
		int size = _list.size();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) add( iter.next() );
		// Reports a change only if at least one element was new. Duplicates in c are ignored.
		return ( _list.size() != size );
	}


	/** Unsupported, as List.addAll( int, Collection ) ordering doesn't apply. */
	public synchronized boolean addAll( int index, Collection c ) {
		throw new UnsupportedOperationException( "Method addAll( int, Collection ) not supported." );
	}


	/** Removes all of the elements in the specified collection that are present in this collection. */
	public synchronized boolean removeAll( Collection c ) {
		int size = _list.size();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) remove( iter.next() );
		return ( _list.size() != size );
	}


	/** Removes from this collection all of its elements that are not contained in the specified collection. */
	public synchronized boolean retainAll( Collection c ) {
		int size = _list.size();
		ArrayList newList = new ArrayList();
		for ( Iterator iter = c.iterator(); iter.hasNext(); ) {
			Object o = iter.next();
			// Keeps this list's own instance, not the one from c, because the two may only compare
			// equal.
			if ( contains( o ) ) newList.add( _list.get( indexOf( o ) ) );
		}
		_list.clear();
		// Re-adding through add() restores sorted order and drops repeats found in c.
		for ( Iterator iter1 = newList.iterator(); iter1.hasNext(); ) add( iter1.next() );
		return ( _list.size() != size );
	}


	/** Removes all of the elements from this collection. */
	public synchronized void clear() { _list.clear(); }


	/**
	 * Returns a human-readable string representation
	 * of this FastList instance.
	 */
	public String toString() { return _list.toString(); }


	public synchronized boolean equals( Object o ) {
		// The order of elements matters, since this delegates to List.equals on the backing list.
		if ( o instanceof List ) return ((List) o).equals( _list );
		else return false;
	}

	public synchronized int hashCode() { return _list.hashCode(); }


	public synchronized Object get( int index ) { return _list.get( index ); }


	/** Unsupported, as this would compromise sort order. */
	public synchronized Object set( int index, Object element ) {
		throw new UnsupportedOperationException( "Method set() not supported." );
	}


	/** Unsupported, as this would compromise sort order. */
	public synchronized void add( int index, Object element ) {
		throw new UnsupportedOperationException( "Method add( int, Object ) not supported." );
	}


	public synchronized Object remove( int index ) { return _list.remove( index ); }


	public synchronized int indexOf( Object o ) {
		int result = Collections.binarySearch( _list, o, _comparator );
		if ( 0 > result ) return -1;
		else return result;
	}


	/**
	 * The same as indexOf, because no two elements ever compare equal.
	 */
	public synchronized int lastIndexOf( Object o ) { return indexOf( o ); }


	/**
	 * Changes made through iterators or subList views reach the backing list directly, so callers
	 * must keep the sort order themselves.
	 */
	public synchronized ListIterator listIterator() { return _list.listIterator(); }


	public synchronized ListIterator listIterator( int index ) {
		return _list.listIterator( index );
	}


	public synchronized List subList( int fromIndex, int toIndex ) {
		return _list.subList( fromIndex, toIndex );
	}


}
