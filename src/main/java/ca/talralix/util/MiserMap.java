/*
 * Implements Map over one flat array holding each key at an even index and its value in the next
 * slot. Lookups scan the keys linearly; put overwrites a value in place or appends a pair by
 * copying into an array two slots longer, and remove copies into one two slots shorter. Null keys
 * and values are rejected. keySet, values, entrySet and keys return fresh copies, so changing them
 * leaves the map alone, except that setValue on an entry writes back through put.
 */
package ca.talralix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * An implementation of the Map interface using an array as the internal data structure.
 * Does not have the same performance as LinkedHashMap, Hashtable, etc., but is smaller.
 * Keys and values are stored alternately in the array, in insertion order.
 */
public class MiserMap implements Map
{
	/**
	 * Key at index 2i, value at 2i+1; the length is always even and pairs stay in insertion order.
	 */
	Object[] _mappings;

	/**
	 * Returns a human readable form 
	 */
	public String toString()
	{
		// Every pair is followed by a comma, so a map holding a=1 prints as MiserMap[a=1,].
		StringBuffer sb = new StringBuffer();
		sb.append( "MiserMap[" );
		for( int i = 0; i < _mappings.length; i += 2 )
		{
			sb.append( _mappings[i] );
			sb.append( "=" );
			sb.append( _mappings[i+1] );
			sb.append( "," );
		}
		sb.append( "]" );
		return sb.toString();
	}
	
	/**
	 * Creates an empty MiserMap object
	 */
	public MiserMap()
	{
		_mappings = new Object[0];
	}

	/**
	 * Creates a copy of this MiserMap object; keys and values are shared, not copied
	 * @return the created object
	 */
	public Object clone()
	{
		MiserMap map = new MiserMap();
		map._mappings = new Object[_mappings.length];
		System.arraycopy( _mappings, 0, map._mappings, 0, _mappings.length );
		return map;
	}

	public Enumeration keys()
	{
		Vector v = new Vector( size(), 0 );
		for( int i = 0; i < _mappings.length; i += 2 )
			v.addElement( _mappings[i] );
		return v.elements();
	}

	public int size()
	{
		return _mappings.length / 2;
	}

	public boolean isEmpty()
	{
		if( _mappings.length == 0 )
			return true;
		else
			return false;
	}

	public boolean containsKey( Object key )
	{
		if( key == null )
			throw new NullPointerException();
		for( int i = 0; i < _mappings.length; i += 2 )
			if( key.equals( _mappings[i] ) )
				return true;
		return false;
	}

	public boolean containsValue( Object value )
	{
		if( value == null )
			throw new NullPointerException();
		if( _mappings.length == 0 )
			return false;
		for( int i = 1; i < _mappings.length; i += 2 )
			if( value.equals( _mappings[i] ) )
				return true;
		return false;
	}

	public Object get( Object key )
	{
		if( key == null )
			throw new NullPointerException();
		for( int i = 0; i < _mappings.length; i += 2 )
			if( key.equals( _mappings[i] ) )
				return _mappings[i+1];
		return null;
	}

	public synchronized Object put( Object key, Object value )
	{
		if( key == null || value == null )
			throw new NullPointerException();

		// An existing key keeps its position and only its value slot is overwritten; the old value
		// is returned.
		if( containsKey( key ) )
		{
			for( int i = 0; i < _mappings.length; i += 2 )
			{
				if( key.equals( _mappings[i] ) )
				{
					Object old = _mappings[i+1];
					_mappings[i+1] = value;
					return old;
				}
			}
			// Reached only if the scan misses a key that containsKey has just found.
			throw new RuntimeException();
		}
		else
		{
			// A new key is appended at the end, so each insertion copies the whole array.
			Object[] new_mappings = new Object[ _mappings.length + 2 ];
			System.arraycopy( _mappings, 0, new_mappings, 0, _mappings.length );
			new_mappings[_mappings.length] = key;
			new_mappings[_mappings.length + 1] = value;
			_mappings = new_mappings;
			return null;
		}
	}

	public Object remove( Object key )
	{
		if( key == null )
			throw new NullPointerException();

		for( int i = 0; i < _mappings.length; i += 2 )
		{
			if( _mappings[i].equals( key ) )
			{
				// Example: removing k1 from [k0,v0,k1,v1,k2,v2] finds i = 2, copies the 2 slots
				// before it, then copies the 6 - 2 - 2 = 2 slots after the pair to index 2, giving
				// [k0,v0,k2,v2].
				Object[] new_mappings = new Object[ _mappings.length - 2 ];
				System.arraycopy( _mappings, 0, new_mappings, 0, i );
				System.arraycopy( _mappings, 
								  i + 2, 
								  new_mappings, 
								  i, 
								  _mappings.length - i - 2 );
				Object old_value = _mappings[i+1];
				_mappings = new_mappings;
				return old_value;
			}
		}
		// An absent key returns null and leaves the array untouched.
		return null;
	}

	public void putAll( Map t )
	{
		if( t == null )
			throw new NullPointerException();

		// Entries go in through put one at a time in t's key order, so a null value in t throws
		// after earlier keys have already been added.
		Iterator iter = t.keySet().iterator();
		while( iter.hasNext() )
		{
			Object key = iter.next();
			Object val = t.get( key );
			put( key, val );
		}

	}

	public void clear()
	{
		_mappings = new Object[0];
	}

	public Set keySet()
	{
		Vector v = new Vector( size() );
		for( int i = 0; i < _mappings.length; i += 2 )
			v.addElement( _mappings[i] );
		// The set is a copy, and its iteration order does not follow insertion order.
		HashSet set = new HashSet( v );
		return set;
	}

	public Collection values()
	{
		Vector v = new Vector( size(), 0 );
		for( int i = 0; i < _mappings.length; i += 2 )
			v.addElement( _mappings[i+1] );
		return v;
	}

	/**
	 * Entry that keeps its own key and value; setValue also writes the new value through to the
	 * enclosing map.
	 */
	private class MiserEntry implements Map.Entry
	{
		private Object _key;
		private Object _value;

		public MiserEntry( Object key, Object value )
		{
			_key = key;
			_value = value;
		}
		public Object getKey() { return _key; }
		public Object getValue() { return _value; }
		public Object setValue( Object value )
		{
			put( _key, value );
			Object val = _value;
			_value = value;
			return val;
		}

		public boolean equals( Object o )
		{
			if( o instanceof Map.Entry )
			{
				if( ( getKey() == null ?
							( (Map.Entry)o ).getKey() == null
							:
							getKey().equals( ( (Map.Entry)o ).getKey() ) )
							&&
							( getValue() == null ?
							( (Map.Entry)o ).getValue() == null
							:
							getValue().equals( ( (Map.Entry)o ).getValue() ) ) )
					return true;
			}
			return false;
		}

		public int hashCode()
		{
			// XOR of the key and value hashes, the Map.Entry formula, so entries that are equal
			// hash alike.
			return ( getKey() == null ? 0 : getKey().hashCode() ) ^ 
				( getValue() == null ? 0 : getValue().hashCode() );
		}
	}

	public Set entrySet()
	{
		ArrayList list = new ArrayList( size() );
		for( int i = 0; i < _mappings.length; i += 2 )
		{
			Map.Entry e = new MiserEntry( _mappings[i], _mappings[i+1] );
			list.add( e );
		}
		return new HashSet( list );
	}

	public boolean equals( Object o )
	{
		if( o instanceof Map )
		{
			// Maps are equal when their entry sets are equal, so a MiserMap can equal any Map with
			// the same pairs regardless of order.
			return ( (Map)o ).entrySet().equals( entrySet() );
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		// Sum of the entry hashes, as the Map contract requires, so equal maps give equal hash
		// codes.
		int hashcode = 0;
		Iterator iter = entrySet().iterator();
		while( iter.hasNext() )
			hashcode += iter.next().hashCode();
		return hashcode;
	}

	public static final byte SORT_NONE = 0;
	public static final byte SORT_ASCENDING = 1;
	public static final byte SORT_DESCENDING = 2;
	private byte _sort = SORT_NONE;
}
