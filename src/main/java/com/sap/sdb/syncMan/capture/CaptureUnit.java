package com.sap.sdb.syncMan.capture;

/**
 * SMS unit that is managed by CaptureHandler
 */
class CaptureUnit {
	private boolean m_isMaster;
	private long m_unitID;
	private String m_destination;	// outbound destination ID

	/**
	 * Built for each unit table row in buildDestinations; the fields are never changed after
	 * construction.
	 */
	CaptureUnit(long unitID, boolean isMaster, String destination) {
		m_isMaster = isMaster;
		m_unitID = unitID;
		m_destination = destination;
	}

	String getDestination() {
		return m_destination;
	}

	long getUnitID() {
		return m_unitID;
	}

	boolean isMaster() {
		return m_isMaster;
	}

}
