/*
 * Maps an unordered pair of keys to one value through two levels: an outer map from one key to an
 * inner Hashtable keyed by the other. A pair may be stored under either key's table, and put, get
 * and containsKey probe both orderings, so callers can pass the keys either way round. The value
 * methods flatten all inner tables into snapshots.
 */
package ca.talralix.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A DoubleKeyHashtable has the same propertis as a Hashtable, except it maps two keys to a value.
 * The two keys can be anything, including Strings, Integers, etc.  No key or value can be null.
 * The order of the two keys does not matter: (key1, key2) and (key2, key1) name the same entry.
 */
public class DoubleKeyHashtable
{
	/**
	 * Outer map from a first key to a Hashtable of second key to value; the pair (a, b) may sit in
	 * a's table or in b's table.
	 */
	private Map _hash = new HashMap();
	
	public DoubleKeyHashtable()
	{
	}
	
	/**
	 * Reuses the table that already holds the pair in either order; otherwise it uses the first
	 * key's table, then the second key's, and else creates one under the first key. Example:
	 * put(a, b, 1) on an empty table gives {a={b=1}}; put(b, a, 2) then finds no table for b,
	 * falls back to a's table and overwrites b there, so one entry remains.
	 */
	public void put( Object key1, Object key2, Object value )
	{
		if( key1 == null || key2 == null || value == null )
			throw new IllegalArgumentException( "Cannot have null value as key(s) or value." );

		Hashtable hash = (Hashtable)_hash.get( key1 );
		if( hash == null || !hash.containsKey( key2 ) && containsKey( key2, key1 ) )
		{
			hash = (Hashtable)_hash.get( key2 );
			if( hash == null )
			{
				hash = new Hashtable();
				hash.put( key2, value );
				_hash.put( key1, hash );
			}
			else
			{
				hash.put( key1, value );
			}
		}
		else
		{
			hash.put( key2, value );
		}
	}
	
	/**
	 * Tries the first key's table, then the second key's; null when neither ordering is stored.
	 */
	public Object get( Object key1, Object key2 )
	{
		Hashtable hash = (Hashtable)_hash.get( key1 );
		if( hash == null || !hash.containsKey( key2 ) )
		{
			hash = (Hashtable)_hash.get( key2 );
			if( hash == null )
				return null;
			else 
				return hash.get( key1 );
		}
		else
		{
			return hash.get( key2 );
		}
	}
	
	public void clear()
	{
		Iterator iter = _hash.values().iterator();
		while( iter.hasNext() )
			( (Hashtable)iter.next() ).clear(); 
		_hash.clear();
	}
	
	/**
	 * Inner tables are cloned shallowly, so the copy gains and loses entries on its own while
	 * sharing key and value objects.
	 */
	public Object clone()
	{
		DoubleKeyHashtable dkh = new DoubleKeyHashtable();
		dkh._hash = new Hashtable();
		Iterator iter = _hash.keySet().iterator();
		while( iter.hasNext() )
		{
			Object obj = iter.next();
			dkh._hash.put( obj, ( (Hashtable)_hash.get( obj ) ).clone() );
		}
		return dkh;
	}
	
	public boolean contains( Object value )
	{
		Iterator iter = _hash.values().iterator();
		while( iter.hasNext() )
			if( ( (Map)iter.next() ).containsValue( value ) )
				return true;
		return false;
	}
	
	public boolean containsKey( Object key1, Object key2 )
	{
		if( _hash.containsKey( key1 ) && ( (Hashtable)_hash.get( key1 ) ).containsKey( key2 ) )
			return ( (Hashtable)_hash.get( key1 ) ).containsKey( key2 );
		else if( _hash.containsKey( key2 ) )
			return ( (Hashtable)_hash.get( key2 ) ).containsKey( key1 );
		else
			return false;
	}	
	
	public boolean containsValue( Object value )
	{
		return contains( value );
	}
	
	public Enumeration elements()
	{
		Vector v = new Vector();
		Iterator iter = _hash.values().iterator();
		while( iter.hasNext() )
			v.addAll( ( (Map)iter.next() ).values() );
		return v.elements();
	}
	
	/**
	 * Checking only the outer map is enough because put never creates an empty inner table.
	 */
	public boolean isEmpty()
	{
		return _hash.isEmpty();
	}
	
	/**
	 * Snapshot in unspecified order; changing it does not change the table.
	 */
	public Collection values()
	{
		Vector v = new Vector();
		Iterator iter = _hash.values().iterator();
		while( iter.hasNext() )
			v.addAll( ( (Map)iter.next() ).values() );
		v.trimToSize();
		return v;
	}
}
