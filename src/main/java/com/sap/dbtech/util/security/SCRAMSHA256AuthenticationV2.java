package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.util.Tracer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class SCRAMSHA256AuthenticationV2 extends SCRAMSHA256Authentication
{
	private         byte[]  m_ServerProofs   = null;
	
	public SCRAMSHA256AuthenticationV2 ()
	{
		m_MethodName = "SCRAMSHA256V2";
	}

	boolean needsLegacyPassword() {
		return false;
	}

	// creates the the ServerProofs (only with VERSION 2 Handshake)
	protected void createServerProofs (String pwd, boolean isUnicode) throws SQLException
	{
		m_ServerProofs = null;
		try {
			byte NumOfProofs = (byte) m_Salt.size();
			byte[] passwdByte = preprocessPassword( pwd, isUnicode );

			m_ServerProofs = new byte[1+m_HashSize*NumOfProofs];
			m_ServerProofs[0] = NumOfProofs;

			// calculating the server proof
			for ( int j = 0 ; j < NumOfProofs ; j++ )
			{
				byte [] serverproof = createServerProof ( (byte[]) m_Salt.get(j), passwdByte,
															 getClientChallenge(),
															 getServerChallenge() );

				// attach temp result to overall result
				System.arraycopy (serverproof, 0, m_ServerProofs, 1+j*m_HashSize, serverproof.length);
			}
		}
		catch ( NoSuchAlgorithmException ex )
		{
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverchallengereceived",
					"NoSuchAlgorithmException - algorithm \"SHA-256\" not supported by the java vm");
		}

	}

	// Calculates the server Proof, refer to method evaluateServerFinalData()
	private byte[] createServerProof ( byte [] salt,
									   byte [] password,
									   byte [] clientChallenge,
									   byte [] serverChallenge ) throws NoSuchAlgorithmException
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

		// Calculate the ServerVerifier
		byte [] serverVerifier = hmac ( salt, saltedPwd, digest );
		DumpHex ( "serverVerifier", serverVerifier );

		// Construct a content for the digest
		byte [] content = new byte[clientChallenge.length + salt.length + serverChallenge.length];
		System.arraycopy(clientChallenge, 0, content, 0, clientChallenge.length);
		System.arraycopy(salt, 0, content, clientChallenge.length, salt.length);
		System.arraycopy(serverChallenge, 0, content, clientChallenge.length + salt.length, serverChallenge.length);
		DumpHex ( "content", content );

		// Calculate the serverProof
		byte [] serverProof = hmac ( content, serverVerifier, digest );
		DumpHex ( "serverProof", serverProof );

		return serverProof;

	}

	protected void evaluateServerFinalData (DataPartVariable input , Tracer tracer) throws SQLException
	{
		// Das vData packet besteht aus TL,V [method_name,handshake version,server_proof (as V not TL)]
		if (null != input)
		{
			DataPartVariable vd = input;
			String  method_name = null;
			
			// first get method (must be SCRAMSHA256V2)
			if ( vd.nextField() )
			{
				// length: String
				int fLen = vd.getCurrentFieldLen();
				if (fLen != getMethodName().length()) {
					throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat", 
							Tracer.Hex2String(vd.getBytes(0, vd.size())));
				}

				// check string
				method_name = vd.getString(1,0);
				if (!getMethodName().equals(method_name)) {
					throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
							Tracer.Hex2String(vd.getBytes(0, vd.size())));
				}
			}
			else
			{
				// no server final data
				throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
						Tracer.Hex2String(vd.getBytes(0, vd.size())));
			}

	
			// check version number == 1 (1 byte - single tag , defined length)
			if (vd.nextField()) 
			{
				// check length == 1 (version 1)
				int fLen = vd.getCurrentFieldLen();
				if (fLen != 1) 
				{
					throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
							Tracer.Hex2String(vd.getBytes(0, vd.size())));
				}
				
				// check version == 1
				int version = vd.getBase().getInt1( vd.getCurrentOffset() );
				if ( version != 1) 
				{
					throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
							Tracer.Hex2String(vd.getBytes(0, vd.size())));
				}
			}
			else
			{
				throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
						Tracer.Hex2String(vd.getBytes(0, vd.size())));				
			}

			// get proofs, V (without T,L)
			if (vd.nextField() == false) {
				throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
						Tracer.Hex2String(vd.getBytes(0, vd.size())));
			}

			// check for correct length ==  m_HashSize 
			int fLen = vd.getCurrentFieldLen();				
			if (fLen != this.m_HashSize) {
				throw SQLExceptionSapDB.generateSQLException("error.packet.wrongpacketformat",
						Tracer.Hex2String(vd.getBytes(0, vd.size())));
			}

			// get server proof 
			byte[] srvProof = vd.getBase().getBytes( vd.getCurrentOffset(), vd.getCurrentFieldLen());
			byte[] cmpProof = new byte[m_HashSize];
			
			// now loop over all serverProofs to find an entry equal to the received one (=server proof)
			for ( int j = 0 ; j < m_ServerProofs[0] ; j++ )
			{				
				// get one single proof out of the m_ServerProofs list into the cmpProof buffer
				System.arraycopy( m_ServerProofs, 1+j*m_HashSize, cmpProof, 0, m_HashSize);
				
				// now compare the copies 
				if ( serverProofIsEqual( cmpProof, srvProof) ) 
				{
					return; // found
				}				
			}

			// not found, signal error
			throw SQLExceptionSapDB.generateSQLException("error.connection.wrongserverproofreceived");
		}

	}

	// compares two server Proofs (byte arrays), both may be null
	private static boolean serverProofIsEqual(byte[] sProof1,  byte[] sProof2)
	{
		if (sProof1 == sProof2)
			return true;
		
		if (sProof1 == null || sProof2 == null)
			return false;

		int length = sProof1.length;
		if (sProof2.length != length)
			return false;

		for (int i = 0; i < length; i++)
			if (sProof1[i] != sProof2[i])
				return false;
		
		return true;
	}

}
