/*
 * Runs the login handshake over DBM text commands. sendFirstConnectCmd sends USER_GETCHALLENGE
 * listing each method with its first data as upper-case hex, then feeds each hex reply to the
 * method the server named, sending another request per round until that method returns null.
 * sendFinalConnectCmd must come after it, because it uses the m_method chosen there: it sends
 * USER_RESPONSE with the final data and repacks the reply into a DataPartVariable for the method's
 * final check.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.powertoys.DBM;
import com.sap.dbtech.powertoys.DBMException;
import com.sap.dbtech.rte.comm.RTEException;
import com.sap.dbtech.util.MessageTranslator;
import com.sap.dbtech.util.StructuredBytes;
import com.sap.dbtech.util.Tracer;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Arrays;

public class AuthenticationManagerDBM extends AuthenticationManager {

	protected UserPassword m_UserPassword;

	public AuthenticationManagerDBM(DBM conn, UserPassword userPassword)
			throws SQLException {
		m_UserPassword = userPassword;
		fillAuthMethodList(userPassword, conn.getTracer());
	}

	public void sendFirstConnectCmd(DBM conn) throws SQLException,
			RTEException, DBMException {

		StringBuffer reqPckg = new StringBuffer();

		AbstractAuthenticationMethod method;

		boolean errorOccured = false;
		// A method whose first data fails is removed, the request is emptied and the whole list is
		// written again, so the request only names methods that produced data.
		do {
			int index = 0;
			char delimiter = ' ';

			reqPckg.append("USER_GETCHALLENGE " + m_UserPassword.getUser()
					+ " METHODS");
			errorOccured = false;
			for (index = 0; index < m_authMethods.size() && !errorOccured; ++index) {
				Object obj = m_authMethods.get(index);
				method = (AbstractAuthenticationMethod) obj;
				try {
					// Each method adds its name and hex data, each followed by a space, after the
					// "METHODS" keyword.
					reqPckg.append(delimiter);
					reqPckg.append(method.getMethodName());
					reqPckg.append(" ");
					reqPckg.append(Tracer.Hex2String(method.getClientFirstData())
							.toUpperCase());
					reqPckg.append(" ");
				} catch (SQLException e) {
					conn
							.trace("Reject authentication method "
									+ method.getMethodName());
					conn.traceException(e);
					m_authMethods.remove(index);
					reqPckg = new StringBuffer();
					errorOccured = true;

					if (m_authMethods.size() == 0) {
						throw new SQLException(
								MessageTranslator
										.translate("error.connection.noauthenticationmethodavailable"),
								"08001", -11111);
					}
				}
			}
		} while (errorOccured);

		byte[] data = null;
		do {

			String replPckg = conn.cmd(reqPckg.toString());

			// The reply starts with the chosen method name, separated from the hex data by a space
			// or, failing that, a line break.
			int pos = replPckg.indexOf(' ');

			if (pos == -1) {
				/* Fall back to a line break as separator. */
				pos = replPckg.indexOf('\n');
				if (pos == -1) {
					throw SQLExceptionSapDB
							.generateSQLException("error.connection.noauthenticationmethodavailable");
				}
			}

			String methodName = replPckg.substring(0, pos);

			while (replPckg.charAt(pos) == ' ' || replPckg.charAt(pos) == '\n') {
				++pos;
			}

			/*
			 * Also an empty DataPartVariable has 8 Bytes. So check only, if
			 * enough bytes for the external length are available.
			 */
			if ((replPckg.length() - pos) < 8) {
				throw SQLExceptionSapDB.generateSQLException(
						"error.packet.wrongpacketformat", replPckg);
			}

			/* Remove the line break */
			replPckg = replPckg.substring(pos, replPckg.length() - 1);

			// Matches the reply's method name against the list; if nothing matches, m_method ends
			// as the last entry checked.
			for (int index = 0; index < m_authMethods.size() && !errorOccured; ++index) {
				m_method = (AbstractAuthenticationMethod) m_authMethods
						.get(index);
				if (m_method.getMethodName().equals(methodName)) {
					break;
				}
			}
			// Wraps the decoded bytes as one field: two header bytes 0 and 1, then a length byte,
			// then the data. For example, hex "0A0B" gives {0, 1, 2, 0x0A, 0x0B}.
			byte[] prefix = { 0, 1, 0 };
			byte[] tail = Tracer.String2Hex(replPckg);
			prefix[2] = (byte) tail.length;
			byte[] packet = new byte[prefix.length + tail.length];

			System.arraycopy(prefix, 0, packet, 0, prefix.length);
			System.arraycopy(tail, 0, packet, prefix.length, tail.length);

			DataPartVariable vData = new DataPartVariable(
					new StructuredBytes(packet), 1);
			// Positions the part on its only field, where the method reads from the current
			// offset.
			vData.nextField();

			data = m_method.evaluateServerFirstData(vData, conn.getTracer());
			// Non-null data means another round, and the next request names only the chosen
			// method.
			if (data != null) {
				reqPckg = new StringBuffer();
				reqPckg.append("USER_GETCHALLENGE " + m_UserPassword.getUser()
						+ " METHODS ");
				reqPckg.append(methodName);
				reqPckg.append(" ");
				reqPckg.append(Tracer.Hex2String(data).toUpperCase());
			}

		} while (data != null);
	}

	public String sendFinalConnectCmd(DBM conn) throws SQLException,
			RTEException, DBMException {

		String cmd = "USER_RESPONSE " + m_method.getMethodName() + " "
				+ Tracer.Hex2String(m_method.getClientFinalData(m_UserPassword))
						.toUpperCase();

		String result = conn.cmd(cmd, false);

		result = result.trim();
		// The reply is expected to be three tokens split on line breaks or spaces: method name, a
		// count, and the server proof in hex. With -1, trailing empty tokens count too, so any
		// other layout keeps the defaults "???", {0} and {0}.
		String[] values = result.split("(\r\n|\r|\n| )", -1);

		byte[] serverProofCnt = { 0 };
		byte[] serverProof = { 0 };
		byte[] method = String.valueOf("???").getBytes();

		if (3 == values.length) {
			method = values[0].trim().getBytes();
			serverProofCnt[0] = Integer.valueOf(values[1].trim()).byteValue();
			serverProof = convertServerProofToBytes(values[2]);
		}

		// Builds a three-field part: bytes 0 and 3, then each field as a length byte followed by
		// its bytes. For an 11-byte name and a 32-byte proof the array is 2 + 3 + 11 + 1 + 32 = 49
		// bytes.
		int prefixLen = 2;
		int pos = 0;
		byte fieldCnt = 3;
		byte[] packet = new byte[prefixLen + fieldCnt + method.length + 1
				+ serverProof.length];
		packet[pos] = 0;
		packet[pos + 1] = fieldCnt;
		pos += prefixLen;
		packet[pos] = (byte) method.length;
		System.arraycopy(method, 0, packet, pos + 1, packet[pos]);
		pos += (1 + packet[pos]);
		packet[pos] = (byte) serverProofCnt.length;
		System
				.arraycopy(serverProofCnt, 0, packet, pos + 1,
						packet[pos]);
		pos += (1 + packet[pos]);
		packet[pos] = (byte) serverProof.length;
		System.arraycopy(serverProof, 0, packet, pos + 1, packet[pos]);
		pos += (1 + packet[pos]);

		DataPartVariable vData = new DataPartVariable(
				new StructuredBytes(packet), 1);

		// The repacked reply goes to the chosen method, and the trimmed reply text is returned
		// unchanged.
		m_method.evaluateServerFinalData(vData, conn.getTracer());

		return result;
	}

	// convert the server proof to (signed) bytes
	private static byte[] convertServerProofToBytes(String valStr) {
		byte[] valBytes;
		try {
			// toByteArray gives two's complement, so a leading zero byte appears when the top bit
			// is set. For "FF01", 3 bytes are returned against 2 in the string, and one zero is
			// stripped to {-1, 1}. Leading zero digits such as "0001" are not padded back.
			valBytes = new BigInteger(valStr, 16).toByteArray();
			int len = valBytes.length;
			int bytesInStr = (valStr.length() + 1) / 2;
			if (len <= bytesInStr) {
				return valBytes;
			}
			int strip = 0;
			for (; strip < (len - bytesInStr) && 0 == valBytes[strip]; strip++)
				;
			return Arrays.copyOfRange(valBytes, strip, len);
		} catch (NumberFormatException e) {
			valBytes = new byte[] { 0 };
			return valBytes;
		}
	}
}
