/*
 * Unchecked base exception that prefixes messages with the position, as in POS[7]:Illegal numeric
 * format.
 */
package com.sap.sdb.msgServer.msgselector.parsing;

public abstract class TokenException extends RuntimeException 
{
	public TokenException( String msg , int pos )
	{
		super( "POS[" + pos + "]:" + msg );
	}
}
