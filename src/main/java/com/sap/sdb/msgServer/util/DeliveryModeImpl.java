package com.sap.sdb.msgServer.util;

import java.sql.SQLException;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * Helper class for checking JMS delivery modes
 */
public abstract class DeliveryModeImpl implements DeliveryMode {

	/**
	 * The default delivery mode
	 */
	public static final int DEFAULT_DELIVERY_MODE	= PERSISTENT;

	/**
	 * Indicates no delivery mode is present
	 */
	public static final int DELIVERY_MODE_NONE	= 0;
	/**
	 * Used for mode not suitable for the operation being attempted
	 */
	private static final int SQL_RETCODE_INVALID_DELIVERY_MODE = -9999;
	
	/**
	 * Throws a JMS exception if the given delivery mode is invalid
	 * @param modeDelivery The JMS delivery mode
	 * @throws JMSException Thrown if delivery mode is invalid
	 */
	public static void checkModeThrowJMSException(final int modeDelivery) 
		throws JMSException {
		
		if (!isValid(modeDelivery)) {
			throw new JMSException("unknown delivery mode " + modeDelivery);
		}
	}
	
	/**
	 * Throws an SQL exception if the given delivery mode is invalid
	 * @param modeDelivery The JMS delivery mode
	 * @throws SQLException Thrown if delivery mode is invalid
	 */
	public static void checkModeThrowSQLException(final int modeDelivery) 
		throws SQLException {
		
		if (!isValid(modeDelivery)) {
			
			// Both the SQLState and the vendor code carry -9999, so callers can match on either
			// one.
			throw new SQLException("unknown delivery mode " + modeDelivery, 
										Integer.toString(SQL_RETCODE_INVALID_DELIVERY_MODE), 
										SQL_RETCODE_INVALID_DELIVERY_MODE);
		}
	}	
	/**
	 * Determines if a delivery mode is valid
	 * @param modeDelivery	The delivery mode to check
	 * @return true If the delivery mode is valid, otherwise false
	 */
	public static boolean isValid(final int modeDelivery) {
		// Only JMS NON_PERSISTENT (1) and PERSISTENT (2) pass. DELIVERY_MODE_NONE (0) is rejected.
		return (modeDelivery == PERSISTENT || modeDelivery == NON_PERSISTENT);
	}
}
