package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.util.Tracer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;

public abstract class SCRAMAuthentication extends AbstractAuthenticationMethod
{
	protected static boolean	m_DumpEnabled		= false;
	protected byte []			m_ClientChallenge	= null;
	protected byte []			m_ServerChallenge;
	protected String			m_DigestAlgo;
	protected byte				m_HashSize;
	protected String			m_MethodName;
	private static long			s_InternalSeed		= 42L;

	protected abstract byte [] preprocessPassword ( String pwd, boolean isUnicode ) throws SQLException;

	protected abstract byte []
	getClientFinalData ( String pwd, boolean isUnicode ) throws SQLException;

	public byte [] getServerChallenge ()
	{
		return m_ServerChallenge;
	}

	public byte [] getClientFirstData () throws SQLException
	{
		return getClientChallenge();
	}

	public byte [] getClientFinalData ( UserPassword userPassword ) throws SQLException
	{
		if (userPassword.getPwd(needsLegacyPassword()) == null) {
			throw SQLExceptionSapDB.generateSQLException("error.nopassword");
		}

		modifyInternalSeed();

		// calculating the client proof
		byte [] clientProof = getClientFinalData ( userPassword.getPwd(needsLegacyPassword()) ,
		        userPassword.userAndPasswordIsNotAscii());

		return clientProof;
	}

	public String getMethodName ()
	{
		return m_MethodName;
	}


	// Sichert die Modifizierung des initialen Seeds fuer den secure Random- Generator
	protected void modifyInternalSeed ()
	{
		s_InternalSeed = s_InternalSeed + System.currentTimeMillis();
	}

	// Holt bzw erzeugt eine clientChallenge
	protected byte [] getClientChallenge () throws SQLException
	{
		if ( m_ClientChallenge == null )
			m_ClientChallenge = createClientChallenge();
		return m_ClientChallenge ;
	}

	// Berechnet den clientProof nach dem SCRAM Verfahren
	protected byte [] createClientFinalData(
	    byte []		salt,
		byte []		password,
		byte []		clientChallenge,
		byte []		serverChallenge
	) throws NoSuchAlgorithmException
	{
		DumpHex ( "salt",salt );
		DumpHex ( "password",password );
		DumpHex ( "clientChallenge",clientChallenge );
		DumpHex ( "serverChallenge",serverChallenge );

		// Get the message digest singleton object
		MessageDigest digest = MessageDigest.getInstance(m_DigestAlgo);

		// Use the salt for creating the saltedPwd
		byte [] saltedPwd = hmac ( salt, password, digest );
		DumpHex ( "saltedPwd", saltedPwd );

		// Calculate the clientKey
		byte [] clientKey = digest.digest (saltedPwd);
		DumpHex ( "clientKey", clientKey );

		// Calculate the clientVerifier
		byte [] clientVerifier = digest.digest (clientKey);
		DumpHex ( "clientVerifier", clientVerifier );

		// Construct a content for the digest
		byte [] content = new byte[salt.length + serverChallenge.length + clientChallenge.length];
		System.arraycopy(salt, 0, content, 0, salt.length);
		System.arraycopy(serverChallenge, 0, content, salt.length, serverChallenge.length);
		System.arraycopy(clientChallenge, 0, content, salt.length + serverChallenge.length, clientChallenge.length);
		DumpHex ( "content", content );

		// Calculate the sharedKey
		byte [] sharedKey = hmac ( content, clientVerifier, digest );
		DumpHex ( "sharedKey", sharedKey );

		// Calculate the Proof
		byte [] clientProof = new byte [sharedKey.length];
		for ( int i=sharedKey.length-1 ; i>=0 ; i-- )
		{
			clientProof[i] = (byte) ( sharedKey[i] ^ clientKey[i] );
		}
		DumpHex ( "clientProof", clientProof );

		return clientProof;
	}

	// Calculate the HMAC digest with a block size of 64 bytes
	protected byte [] hmac ( byte [] data, byte [] key, MessageDigest digest ) throws NoSuchAlgorithmException
	{
		byte inner_padding;
		byte outer_padding;

		// keys longer than the block size are hashed first
		if ( key.length > 64 )
		{
			digest.update(key);
			key = digest.digest();
		}

		inner_padding = (byte) 0x36;
		outer_padding = (byte) 0x5c;

		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];

		for (int i = 0; i < 64; i++)
		{
			ipad[i] = inner_padding;
			opad[i] = outer_padding;
		}

		for ( int i=key.length-1 ; i >= 0 ; i-- )
		{
			ipad[i] ^= key[i];
			opad[i] ^= key[i];
		}

		// inner hash
		byte[] content = new byte[data.length + 64];
		System.arraycopy(ipad, 0, content, 0, 64);
		System.arraycopy(data, 0, content, 64, data.length);
		data = digest.digest(content);

		// outer hash
		content = new byte[data.length + 64];
		System.arraycopy(opad, 0, content, 0, 64);
		System.arraycopy(data, 0, content, 64, data.length);

		return digest.digest(content);
	}

	protected void DumpHex ( String text , byte [] bytearr )
	{
		if ( m_DumpEnabled )
		{
			System.out.println ( m_MethodName+" - "+text+": "+Tracer.Hex2String(bytearr) );
		}
	}

	/**
	 * Creates SCRAM a client challenge
	 * @return a client challenge
	 */
	private byte[] createClientChallenge () throws SQLException
	{
		byte [] clientChallenge = null;

		int retrycount = 10;
		while ( null == clientChallenge )
		{
			clientChallenge     = new byte [64];
			try
			{
				modifyInternalSeed();

				// Create a secure random generator
				SecureRandom srnd = new SecureRandom();

				/* Use internal and external system parameter
				 * to create the initial seed.
				 */
				srnd.setSeed(System.currentTimeMillis());
				srnd.setSeed(Runtime.getRuntime().freeMemory());
				srnd.setSeed(Runtime.getRuntime().totalMemory());
				srnd.setSeed(s_InternalSeed);

				// Get 64 random bytes in clientChallenge
				srnd.nextBytes ( clientChallenge );
			}
			catch ( Exception e )
			{
				clientChallenge = null;
				if ( --retrycount <= 0 )
					throw SQLExceptionSapDB.generateSQLException (
					    "error.connection.challengeresponserandombytes",
					    e.toString() );
			}
		}

		return clientChallenge;
	}
}
