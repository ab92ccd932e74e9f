/*
 * Performs Kerberos login through the Java GSS-API as one of the negotiated methods.
 * getClientFirstData packs the mechanism OID, marker 1, the client's name type and canonical name.
 * evaluateServerFirstData unpacks the server's fields and, depending on a one-byte communication
 * type, creates the security context, runs initSecContext and returns the next packed message.
 * Once a mutually authenticated context is established it returns null and stores the final data
 * that getClientFinalData hands out. GSS failures produce a packed rejection message instead of an
 * exception, while malformed packets throw.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.util.StructuredBytes;
import com.sap.dbtech.util.Tracer;

import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSAuthentication extends AbstractAuthenticationMethod {

	static final int c_init = 0;

	static final int c_unestablished = 1;

	static final int c_established = 2;

	Oid   m_krb5Oid;

	GSSManager m_manager;

	boolean needsLegacyPassword() {
		return false;
	}

	/**
	 * Created only when the server sends communication type 2.
	 */
	GSSContext m_context = null;

	/**
	 * Set only on the type 6 path once the context is established; until then getClientFinalData
	 * throws.
	 */
	byte[] m_finalData = null;

	int m_state = c_init;

	public GSSAuthentication(Tracer tracer) throws GSSException {

		// These standard JAAS properties decide where the GSS layer looks for login credentials,
		// so they are traced for diagnosis.
		if (tracer != null) {
			tracer.println("Property: java.security.auth.login.config="
					+ System.getProperty("java.security.auth.login.config",
							"not set"));
			tracer
					.println("Property: javax.security.auth.useSubjectCredsOnly="
							+ System
									.getProperty(
											"javax.security.auth.useSubjectCredsOnly",
											"not set"));
		}

		m_manager = GSSManager.getInstance();
		// Kerberos V5 mechanism
		m_krb5Oid = new Oid("1.2.840.113554.1.2.2");

		m_state = c_init;
	}

	/**
	 * A rejection is the mechanism OID followed by the single byte 0.
	 */
	private byte[] reject() {
		return pack(new byte[][] { m_krb5Oid.toString().getBytes(), { 0x00 } });
	}

	byte[] evaluateServerFirstData(DataPartVariable input, Tracer tracer)
			throws SQLException {

		GSSCredential defaultCred = null;

		// Copies the current outer field into its own part, so the nested fields are read from
		// offset 0.
		DataPartVariable vd = new DataPartVariable(new StructuredBytes(input
				.getBytes(input.getCurrentOffset(), input.getCurrentFieldLen())),
				1);

		if (!vd.nextField()) {
			throw SQLExceptionSapDB
					.generateSQLException("error.packet.wrongpacketformat");
		}

		String kerneloid = vd.getBase().getString(vd.getCurrentOffset(),
				vd.getCurrentFieldLen());
		// A different mechanism OID is answered with a rejection, not an exception.
		if (!kerneloid.equals(m_krb5Oid.toString())) {
			if (tracer != null) {
				tracer
						.println("Reject GSS Authentication - wrong OID found "
								+ kerneloid + " expected "
								+ m_krb5Oid.toString());
			}
			return reject();
		}

		if (!vd.nextField()) {
			throw SQLExceptionSapDB
					.generateSQLException("error.packet.wrongpacketformat");
		}

		int commType = vd.getBase().getInt1(vd.getCurrentOffset());

		byte[] token = null;

		// A missing token field is accepted only for type 6, where it signals the end of the
		// handshake.
		if (!vd.nextField()) {
			if (commType != 6) {
				throw SQLExceptionSapDB
						.generateSQLException("error.packet.wrongpacketformat");
			}
		} else {
			token = vd.getBase().getBytes(vd.getCurrentOffset(),
					vd.getCurrentFieldLen());
		}

		// Type 2 carries the server name; the new context asks for mutual authentication,
		// confidentiality and integrity. The empty token makes initSecContext below produce the
		// first handshake token.
		if (commType == 2) {
			if (!vd.nextField()) {
				throw SQLExceptionSapDB
						.generateSQLException("error.packet.wrongpacketformat");
			}
			String plainServerName = vd.getBase().getString(
					vd.getCurrentOffset(), vd.getCurrentFieldLen());

			try {
				GSSName serverName = m_manager.createName(plainServerName, null);
				m_context = m_manager.createContext(serverName, m_krb5Oid,
						defaultCred, GSSContext.DEFAULT_LIFETIME);

				m_context.requestMutualAuth(true);
				m_context.requestConf(true);
				m_context.requestInteg(true);
			} catch (Exception e) {
				if (tracer != null) {
					tracer.println("Reject GSS Authentication");
					tracer.traceException(e);
				}
				return reject();
			}

			token = new byte[0];
		}

		// Only types 2 and 4 reach the initSecContext call below; type 6 is handled here, and any
		// other value is rejected.
		if (commType != 4
				&& commType != 2) {

			if (commType == 6) {

				// no token is the valid signal to finish the authentication
				if (token == null) {
					// Without a token, final data is stored only if a mutually authenticated
					// context already exists. Returning null ends the round loop in the managers.
					if (m_context == null || !m_context.isEstablished()
							|| !m_context.getMutualAuthState()) {
						if (tracer != null) {
							tracer
									.println("Reject GSS Authentication - communication type 6 but not established");
						}
						return reject();
					}
					m_finalData = pack(new byte[][] {
							m_krb5Oid.toString().getBytes(),
							{ 5 } });
					return null;
				}

				try {
					// Any output token from this last step is appended to the final data.
					token = m_context.initSecContext(token, 0, token.length);
				} catch (Exception e) {
					if (tracer != null) {
						tracer.println("Reject GSS Authentication");
						tracer.traceException(e);
					}
					return reject();
				}

				if (m_context.isEstablished()) {
					if (token == null) {
						m_finalData = pack(new byte[][] {
								m_krb5Oid.toString().getBytes(),
								{ 5 } });
					} else {
						m_finalData = pack(new byte[][] {
								m_krb5Oid.toString().getBytes(),
								{ 5 }, token });
					}
					return null;
				}
				if (tracer != null) {
					tracer
							.println("Reject GSS Authentication - communocation type 6 but not established");
				}
				return reject();
			}

			if (tracer != null) {
				tracer
						.println("Reject GSS Authentication - no suitable communication type");
			}
			return reject();
		}

		try {
			token = m_context.initSecContext(token, 0, token.length);
		} catch (Exception e) {
			if (tracer != null) {
				tracer.println("Reject GSS Authentication");
				tracer.traceException(e);
			}
			return reject();
		}

		// On types 2 and 4 a null output token counts as a protocol error.
		if (token == null) {
			if (tracer != null) {
				tracer.print("Reject GSS Authentication due to protocol error");
			}
			return reject();
		}

		// The marker byte is 5 when the context is established, otherwise 3, and the token follows
		// in both cases.
		if (m_context.isEstablished()) {
			return pack(new byte[][] { m_krb5Oid.toString().getBytes(),
					{ 5 }, token });
		} else {
			return pack(new byte[][] { m_krb5Oid.toString().getBytes(),
					{ 3 }, token });
		}
	}

	byte[] getClientFinalData(UserPassword userPassword) throws SQLException {

		if (m_finalData != null) {
			return m_finalData;
		}

		throw SQLExceptionSapDB
				.generateSQLException(
						"error.connection.gssauthenticationerror",
						"GSS Protokoll error, context is still unestablished.");
	}

	String getMethodName() {
		return "GSS";
	}

	/**
	 * Layout: a two-byte chunk count, then each chunk with a one-byte length (up to 250), or 255
	 * followed by a two-byte length. For example, chunks of 20 and 1 bytes give 2 + 21 + 2 = 25
	 * bytes.
	 */
	private byte[] pack(byte[][] chunks) {

		int length_pos = 2;

		for (int i = 0; i < chunks.length; i++) {
			int chunkLen = chunks[i].length;
			length_pos += chunkLen;
			length_pos += (chunkLen <= 250) ? 1 : 3;
		}

		StructuredBytes part = new StructuredBytes(length_pos);

		part.putInt2(chunks.length, 0);
		length_pos = 2;
		for (int i = 0; i < chunks.length; i++) {
			int chunkLen = chunks[i].length;
			if (chunkLen <= 250) {
				part.putInt1(chunkLen, length_pos++);
			} else {
				part.putInt1(255, length_pos++);
				part.putInt2(chunkLen, length_pos);
				length_pos += 2;
			}

			part.putBytes(chunks[i], length_pos);
			length_pos += chunkLen;
		}

		return part.bytes();

	}

	byte[] getClientFirstData() throws SQLException {

		try {
			// Uses the default initiator credentials. Any failure becomes an SQLException, which
			// makes the managers drop GSS from the offer.
			GSSCredential clientCredential = m_manager.createCredential(GSSCredential.INITIATE_ONLY);
			GSSName client = clientCredential.getName().canonicalize(m_krb5Oid);

			Oid typeOID = client.getStringNameType();
			return pack(new byte[][] { m_krb5Oid.toString().getBytes(),
					{ 1 }, typeOID.toString().getBytes(),
					client.toString().getBytes() });

		} catch (GSSException e) {
			throw SQLExceptionSapDB.generateSQLException(
					"error.connection.gssauthenticationerror", e.toString());
		} catch (Exception e) {
			throw SQLExceptionSapDB.generateSQLException(
					"error.connection.gssauthenticationerror", e.toString());
		}
	}

	// Is not needed.
	protected void evaluateServerFinalData(DataPartVariable input, Tracer tracer) throws SQLException {
	}

}
