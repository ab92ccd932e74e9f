/*
 * Implements the MD5 variant of the SCRAM challenge-response exchange on top of
 * SCRAMAuthentication. evaluateServerFirstData, or parseServerChallenge for a raw byte array,
 * splits the server's first message into one salt and the server challenge and keeps both in
 * fields. getClientFinalData then encodes the password and passes salt, password, the cached
 * client challenge and the server challenge to createClientFinalData for a single MD5 proof. A
 * maxpasswordlen value sent by the server is stored and applied while encoding the password, so
 * the first-data step must run before the final-data step.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.util.StructuredBytes;
import com.sap.dbtech.util.Tracer;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class SCRAMMD5Authentication extends SCRAMAuthentication
{
	private byte [] m_Salt;
	/**
	 * Zero means the server sent no limit, and preprocessPassword then skips the length check.
	 */
	private int		m_MaxpasswordLen = 0;


	/**
	 * Sets the digest name and the 16-byte hash length used by the inherited createClientFinalData
	 * and hmac.
	 */
	public SCRAMMD5Authentication ()
	{
		m_DigestAlgo = "MD5";
		m_HashSize   = 16;
		m_MethodName = "SCRAMMD5";
	}

	/**
	 * The inherited getClientFinalData(UserPassword) passes this value to getPwd to choose which
	 * stored password is used.
	 */
	boolean needsLegacyPassword() {
		return true;
	}

	public void parseServerChallenge ( byte [] vData ) throws SQLException
	{
		modifyInternalSeed();

		//Trenne serverchallenge in seinen salt und den serverChallenge
		DataPartVariable vd = new DataPartVariable(new StructuredBytes(vData),1);
		// vData must hold at least two variable-length fields, the salt first and the server
		// challenge second; otherwise the data is reported in hex as a wrong server challenge.
		if (vd.nextField() == false )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
			        Tracer.Hex2String(vData));
		}
		m_Salt = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());
		if (vd.nextField() == false )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
			        Tracer.Hex2String(vData));
		}
		m_ServerChallenge = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());

		modifyInternalSeed();
	}
	
	byte[] evaluateServerFirstData (DataPartVariable vData , Tracer tracer) throws SQLException
	{
		modifyInternalSeed();
		
		// A 40-byte field is read as a flat layout of 8 salt bytes followed by a 32-byte server
		// challenge; any other length is parsed as nested fields.
		if (vData.getCurrentFieldLen() == 40)
		{
			//Trenne serverchallenge in seinen salt und den serverChallenge
			m_Salt = vData.getBase().getBytes(vData.getCurrentOffset(),8);
			m_ServerChallenge = vData.getBase().getBytes(vData.getCurrentOffset()+8,vData.getCurrentFieldLen()-8);
		}
		else
		{
			DataPartVariable vd = new DataPartVariable(
			    new StructuredBytes(vData.getBase().getBytes(vData.getCurrentOffset(),vData.getCurrentFieldLen()))
			    ,1);
			if (vd.nextField() == false )
			{
				throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
				        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
			}
			m_Salt = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());
			if (vd.nextField() == false )
			{
				throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
				        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
			}
			m_ServerChallenge = vd.getBase().getBytes(vd.getCurrentOffset(),vd.getCurrentFieldLen());
			// An optional further outer field carries name/value pairs; only maxpasswordlen is
			// read, and the value of any other name is skipped.
			if (vData.nextField() == true )
			{
				DataPartVariable mp_vd = new DataPartVariable(
				    new StructuredBytes(vData.getBase().getBytes(vData.getCurrentOffset(),vData.getCurrentFieldLen()))
				    ,1);
				if (mp_vd.nextField() == false )
				{
					throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
					        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
				}
				// Each pass starts on a name field, consumes its value field, then moves to the
				// next name, and the loop ends when no field follows. For example, the fields
				// maxpasswordlen and 18 set m_MaxpasswordLen to 18.
				boolean endless = true;
				while ( endless )
				{
					if ( mp_vd.getBase().getString(mp_vd.getCurrentOffset(),mp_vd.getCurrentFieldLen()).equals("maxpasswordlen") )
					{
						if (mp_vd.nextField() == false )
						{
							throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
							        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
						}
						else
						{
							try
							{
								// A non-numeric value is reported as a wrong server challenge
								// instead of escaping as a NumberFormatException.
								m_MaxpasswordLen = Integer.parseInt(mp_vd.getBase().getString(mp_vd.getCurrentOffset(),mp_vd.getCurrentFieldLen()));								
							}
							catch ( NumberFormatException e )
							{
								throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
								        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));								
							}
						}
						
					}
					else
					{
						if (mp_vd.nextField() == false )
						{
							throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
							        Tracer.Hex2String(vData.getBase().getBytes(0,vData.size())));
						}
					}
					if ( mp_vd.nextField() == false )
					{
						endless = false;
					}
				}
					
			}			
		}

		modifyInternalSeed();
		// Salt and challenge stay in fields for getClientFinalData, so this step returns nothing.
		return null;
	}
	
	// dummy method
	protected void evaluateServerFinalData (DataPartVariable input , Tracer tracer) throws SQLException
	{
	}	

	protected byte [] preprocessPassword ( String pwd, boolean isUnicode )
	{
		// Abfrage ob pwd-Laenge > maxpasswordlen
		// falls ja, dann pwd = "" => dadurch kommt immer false fuer 
		// die clientFinalData-Uebertragung heraus
		if ( 0 != m_MaxpasswordLen )
		{
			if ( pwd.length() > m_MaxpasswordLen )
			{
				pwd = "";
			}
		}

		// A Unicode password becomes two bytes per char through putBigUnicode, so 6 chars give 12
		// bytes; otherwise String.getBytes uses the platform default charset.
		if (isUnicode) {
			StructuredBytes pwdBytes = new StructuredBytes (pwd.length()*2);
			pwdBytes.putBigUnicode(pwd.toCharArray(),0,pwd.length()*2);
			return pwdBytes.getBytes(0,pwdBytes.size());
		}
		else {			
			return pwd.getBytes();
		}
	}

	/**
	 * getClientChallenge creates the random challenge on first use and then reuses it, so the
	 * proof is built from the same challenge the first data sent.
	 */
	protected byte [] getClientFinalData ( String pwd, boolean isUnicode ) throws SQLException
	{
		try
		{
			// Pre Processing of password and fallback
			byte [] passwdByte = preprocessPassword( pwd, isUnicode );

			// calculating the client proof
			return createClientFinalData ( m_Salt, passwdByte,
					getClientChallenge(),
					getServerChallenge() );
		}
		catch ( NoSuchAlgorithmException ex )
		{
			// A JVM without MD5 is turned into an SQLException with a readable message.
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
					"NoSuchAlgorithmException - algorithm \"MD5\" not supported by the java vm");
		}
	}
} //end of class SCRAMMD5
