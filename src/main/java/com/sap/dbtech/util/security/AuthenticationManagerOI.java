/*
 * Runs the same negotiation over SQL request and reply packets. SendFirstClientMessage writes name
 * and first-data pairs for every method into an authentication request, executes it, and repeats
 * with only the chosen method while evaluateServerFirstData returns data. Afterwards
 * addClientFinalDataToNewDataPart writes the user, method name and final data into a caller's
 * packet, and checkServerFinalData hands the reply to that method; both rely on m_method being set
 * by the first phase.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.ConnectionSapDB;
import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.jdbc.exceptions.SQLExceptionSapDB;
import com.sap.dbtech.jdbc.packet.DataPartVariable;
import com.sap.dbtech.jdbc.packet.ReplyPacket;
import com.sap.dbtech.jdbc.packet.RequestPacket;
import com.sap.dbtech.util.MessageTranslator;
import com.sap.dbtech.util.Tracer;

import java.sql.SQLException;

public class AuthenticationManagerOI extends AuthenticationManager {

	protected UserPassword m_UserPassword;
	
	public AuthenticationManagerOI(ConnectionSapDB conn, UserPassword userPassword) throws SQLException {
		m_UserPassword = userPassword;
		fillAuthMethodList(userPassword, conn.tracer);
	}

	public void SendFirstClientMessage(ConnectionSapDB conn) throws SQLException {

		RequestPacket reqPckg = conn.getRequestPacket(
				m_UserPassword.userAndPasswordIsNotAscii());
		
		AbstractAuthenticationMethod method;
	
		boolean errorOccured = false;
		// On a failed method the data part is set up again on the same packet, sized for the
		// shrunk list at two entries per method.
		do {
			int index = 0;
			DataPartVariable dataPart = reqPckg.initAuthenticationMethodRequest( m_UserPassword.getRawEscapedUser());
			dataPart.addArg(0, 0);
			dataPart.addRow(2 * m_authMethods.size());
			errorOccured = false;
			for (index = 0; index < m_authMethods.size() && !errorOccured; ++index) {
				Object obj = m_authMethods.get(index);
				method = (AbstractAuthenticationMethod) obj;
				try {
					dataPart.putBytes(method.getMethodName().getBytes(),dataPart.getCurrentOffset());
					dataPart.putBytes(method.getClientFirstData(), dataPart.getCurrentOffset());
				} catch (SQLException e) {
					conn.tracer.println("Reject authentication method "
							+ method.getMethodName());
					conn.tracer.traceException(e);
					m_authMethods.remove(index);
					errorOccured = true;
						
					if (m_authMethods.size() == 0){
						// The packet is released before throwing because no request will be sent.
						conn.freeRequestPacket(reqPckg);
						throw new SQLException(
							MessageTranslator
										.translate("error.connection.noauthenticationmethodavailable"),
							"08001", -11111);
					}
				}
			}
			// The part is closed only once every pair has been written.
			if(!errorOccured) {
				dataPart.close();
			}
		} while (errorOccured);

		
		DataPartVariable vData;
		byte[] data = null;
		do {
			
			ReplyPacket replPckg = conn.execute( reqPckg, this, 2);
			
			vData = replPckg.getVarDataPart();
			// The first field must hold the server's chosen method name, and the second at least 3
			// bytes of data; otherwise the whole part is dumped as hex in the error.
			if (vData == null || !vData.nextField()) {
				throw SQLExceptionSapDB
						.generateSQLException("error.connection.noauthenticationmethodavailable");
			}
			
			String methodName = vData.getString(1, 0);
			
			if (!vData.nextField() ||  vData.getCurrentFieldLen() < 3) {
				throw SQLExceptionSapDB
					.generateSQLException(
						"error.packet.wrongpacketformat", 
						Tracer.Hex2String(vData.getBytes(0,vData.size())));
			} 
			
			// If no name matches, m_method ends as the last entry checked.
			for (int index = 0; index < m_authMethods.size() && !errorOccured; ++index) {
				m_method = (AbstractAuthenticationMethod) m_authMethods.get(index);
				if (m_method.getMethodName().equals(methodName)) {
					break;
				}
			}

			// vData is still on the second field, which the method reads from its current offset.
			data = m_method.evaluateServerFirstData(vData, conn.tracer);
			if (data != null) {
				// Each further round gets a fresh packet carrying only the chosen method and its
				// new data.
				reqPckg = conn.getRequestPacket(m_UserPassword.userAndPasswordIsNotAscii());
				DataPartVariable dpOutput = reqPckg.initAuthenticationMethodRequest(m_UserPassword.getRawEscapedUser());
				dpOutput.addArg(0, 0);
				dpOutput.addRow(2);
				dpOutput.putBytes(methodName.getBytes(), dpOutput.getCurrentOffset());
				dpOutput.putBytes(data, dpOutput.getCurrentOffset());
				dpOutput.close();
			}
		} while (data != null);
	}
	
	
	public void addClientFinalDataToNewDataPart(RequestPacket requestPacket, Tracer tracer) throws SQLException {
		DataPartVariable data = (DataPartVariable) requestPacket.newDataPart(true);
		data.addRow(3);
		// Non-ASCII user names are written as two bytes per character, and ASCII names as a plain
		// string.
		if(m_UserPassword.userAndPasswordIsNotAscii()) {
			char[] userArray = m_UserPassword.getUser().toCharArray();
			data.putBigUnicode(userArray, data.getExtent(), 2*userArray.length );
		} else {
			data.putString(m_UserPassword.getUser(),
					data.getExtent());
		}
		// Each value is followed by addArg, matching the three entries declared by addRow(3):
		// user, method name, final data.
		data.addArg(data.getExtent(), 0);
		data.putString(m_method.getMethodName(),
				data.getExtent());
		data.addArg(data.getExtent(), 0);
		data.putBytes(m_method.getClientFinalData(m_UserPassword), data.getExtent());
		data.addArg(data.getExtent(), 0);
		data.close();
	}
	
	public void checkServerFinalData(ReplyPacket replyPacket, Tracer tracer) throws SQLException {
		m_method.evaluateServerFinalData(replyPacket.getVarDataPart(), tracer);
	}

}
