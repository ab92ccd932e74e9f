/*
 * Holds Dataobjects of one Datatype in insertion order, silently dropping any object whose getID()
 * was already added; IDs are compared with equals in a linear scan. Iterators are cursors over the
 * live vector, so elements appended during iteration are still visited.
 */
package com.sap.sdb.msgServer.msgselector.parsing;

import java.util.Properties;
import java.util.Vector;

public class SimpleSet extends Set
{
	private SimpleSet()
	{
	}
	
	/**
	 * Always throws; a SimpleSet is obtained through its public constructor or emptyClone.
	 */
	public Set getInstance(Properties props) throws Exception {
		throw new RuntimeException( "Method not implemented [" + props.toString() + "]" );
	}
	
	public SimpleSet( Datatype t )
	{
		m_type = t;
	}
	
	/**
	 * Copies only the datatype, none of the elements.
	 */
	public static SimpleSet emptyClone( Set cloneSet )
	{
		SimpleSet r = new SimpleSet();
		r.m_type = cloneSet.getDatatype();
		
		return( r );
	}
	
	public Datatype getDatatype()
	{
		return( m_type );
	}
	
	public void appendElement(Iterator it) throws Exception
	{
		appendElement( it.getDataobject() );
	}
	
	public void appendElement( Dataobject d ) throws Exception
	{
		String id = d.getID(); 
		if ( ! m_ids.contains( id ) )
		{
			m_data.add( d );
			m_ids.add( id );
		}
	}
	
	public Iterator getIterator()
	{
		return( new SimpleSetIterator() );
	}
	
	private class SimpleSetIterator implements Iterator
	{
		/**
		 * -1 means before the first element; next() must return true before getDataobject is used.
		 */
		private int pos = -1;
		
		public boolean next() throws Exception {
			if ( pos + 1 < m_data.size() )
			{
				pos++;
				return( true );
			}
			else
				return( false );
		}

		public void reset() throws Exception {
			//position before the first element
			pos = -1;
		}
		
		public Dataobject getDataobject() 
		{
			if ( pos != -1 )
			{
				return( (Dataobject)m_data.elementAt( pos ) );
			}
			else
				throw new RuntimeException( "Can't get Dataobject if positioned before start" );	
		}
		
		public Set getSet()
		{
			return( m_me );
		}
	}
	
	private Vector m_data = new Vector();
	private Vector m_ids = new Vector();
	private final SimpleSet m_me = this;
	private Datatype m_type = null;
	
}
