/*
 * Implements an MD5 SCRAM variant that accepts several salts in the server's first message and
 * answers with one proof per salt. evaluateServerFirstData puts every field except the last into
 * m_Salt and keeps the last field as the server challenge. getClientFinalData then encodes the
 * password as UTF-8 and packs a length-prefixed MD5 proof for each salt into one buffer.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.util.StructuredBytes;
import com.sap.dbtech.util.Tracer;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class SCRAMMD5AuthenticationV1 extends SCRAMAuthentication
{
	/**
	 * Holds the byte[] salts in the order received; proof j in the reply is computed from entry j.
	 */
	private ArrayList m_Salt = new ArrayList();

	public SCRAMMD5AuthenticationV1 ()
	{
		m_DigestAlgo = "MD5";
		m_HashSize   = 16;
		m_MethodName = "SCRAMMD5V1";
	}

	boolean needsLegacyPassword() {
		return true;
	}

	byte[] evaluateServerFirstData (DataPartVariable vData , Tracer tracer) throws SQLException
	{
		modifyInternalSeed();

		//Trenne serverchallenge in seinen salt und den serverChallenge
		DataPartVariable vd = new DataPartVariable(
			    new StructuredBytes(vData.getBase().getBytes(vData.getCurrentOffset(),vData.getCurrentFieldLen()))
			    ,1);

		// At least two fields are required: one salt and the server challenge.
		if (vd.nextField() == false )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
			        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
		}
		byte [] value = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());
		m_Salt.add(value);
		if (vd.nextField() == false )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
			        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
		}
		// all fields except the last one are salts, the last one is the server challenge
		while(true)
		{
			// For example, with the fields s1, s2, c: s1 was added above, s2 is added here because
			// a field follows it, and c ends the loop and becomes m_ServerChallenge.
			value = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());
			if ( vd.nextField() == false )
			{
				break;
			}
			m_Salt.add(value);
		}		
		m_ServerChallenge = value;

		modifyInternalSeed();
		return null;
	}
	
	protected byte [] preprocessPassword ( String pwd, boolean isUnicode ) throws SQLException
	{
		try 
		{ 
			// isUnicode is ignored, and the password is always encoded as UTF-8.
			return pwd.getBytes("UTF-8");
		}
		catch ( UnsupportedEncodingException uee )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
					"UnsupportedEncodingException - character set \"UTF-8\" not supported by the java vm");
		}
	}

	protected byte [] getClientFinalData ( String pwd, boolean isUnicode ) throws SQLException
	{
		try
		{
			// Pre Processing of password and fallback
			byte [] passwdByte = preprocessPassword( pwd, isUnicode );

			// The layout is a zero byte, the salt count, and then a length byte and the proof for
			// each salt. For example, two salts give 2+17*2=36 bytes, with the proofs at offsets 3
			// and 20.
			byte [] erg = new byte[2+(m_HashSize+1)*m_Salt.size()];
			erg[0] = 0;
			erg[1] = (byte) m_Salt.size();
			// calculating the client proof
			for ( int j = 0 ; j < m_Salt.size() ; j++ )
			{
				byte [] clientproof = createClientFinalData ( (byte[]) m_Salt.get(j), passwdByte,
						getClientChallenge(),
						getServerChallenge() );
				erg[2+(j)*(m_HashSize+1)] = m_HashSize;
				System.arraycopy(clientproof, 0, erg, 2+(j+1)*1+(j)*m_HashSize, clientproof.length);					
			}
			return erg;

		}
		catch ( NoSuchAlgorithmException ex )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
					"NoSuchAlgorithmException - algorithm \"MD5\" not supported by the java vm");
		}
	}

	// dummy method
	protected void evaluateServerFinalData (DataPartVariable input , Tracer tracer) throws SQLException
	{
	}
}
