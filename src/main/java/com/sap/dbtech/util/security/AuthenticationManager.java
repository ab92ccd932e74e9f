/*
 * Builds the ordered list of authentication methods that the subclasses offer to the server and
 * later pick from. GSS is offered only when the password is empty and comes first; the four SCRAM
 * variants always follow in a fixed order, and m_method is left for the subclasses to set once the
 * server has chosen.
 */
package com.sap.dbtech.util.security;

import com.sap.dbtech.jdbc.UserPassword;
import com.sap.dbtech.util.MessageTranslator;
import com.sap.dbtech.util.Tracer;

import java.sql.SQLException;
import java.util.ArrayList;

public class AuthenticationManager {

	/**
	 * Candidate methods in offer order; the subclasses remove an entry when it cannot produce its
	 * first data.
	 */
	protected ArrayList m_authMethods = new ArrayList(2);

	protected AbstractAuthenticationMethod m_method;

	protected void fillAuthMethodList(UserPassword userPassword, Tracer tracer)
			throws SQLException {
		AbstractAuthenticationMethod a_method;
		// An empty password puts GSS first; if the GSS object cannot be built, the connect fails
		// with SQL state 08001 instead of going on with the SCRAM methods alone.
		if (userPassword.getPwd(false).length() == 0) {
			try {
				a_method = new GSSAuthentication(tracer);
				m_authMethods.add(a_method);
			} catch (Exception e) {
				tracer.println("Reject GSS Authentication");
				throw new SQLException(MessageTranslator
						.translate("error.connection.gssauthenticationerror"),
						"08001", -11111);
			}
		} else {
			tracer
					.println("No GSS Authentication (password is not empty)");
		}

		a_method = new SCRAMSHA256AuthenticationV2();
		m_authMethods.add(a_method);

		a_method = new SCRAMSHA256Authentication();
		m_authMethods.add(a_method);

		a_method = new SCRAMMD5AuthenticationV1();
		m_authMethods.add(a_method);

		a_method = new SCRAMMD5Authentication();
		m_authMethods.add(a_method);
	}

}
