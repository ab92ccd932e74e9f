/*
 * Holds one captured transaction: its ID as raw bytes and as a hex string, the tables listed for
 * it in insertion order, and the highest sequence number seen. CaptureTransTable uses that highest
 * sequence number as its ordering key.
 */
package com.sap.sdb.syncMan.capture;

import com.sap.sdb.programmargs.Convert;
import com.sap.sdb.syncMan.util.TableName;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * list of all tables for which captured entries exist within one transaction
 */
class CaptureTransEntry {
	private LinkedList m_list;
	private byte[] m_transIDBytes;
	private String m_transID;
	private long m_maxSequence;

	CaptureTransEntry(byte[] transIDBytes) {
		m_list = new LinkedList();
		m_transIDBytes = transIDBytes;
		m_transID = Convert.bytesToHexStr(transIDBytes);
		// The value stays -1 until addTable is called, so a transaction with no tables keeps -1 as
		// its key.
		m_maxSequence = -1;
	}

	void addTable(String tableOwner, String tableIdentifier, long sequence) {
		// Tables are appended without a duplicate check, so a table reported twice is counted
		// twice.
		m_list.addLast(new TableName(tableOwner, tableIdentifier));
		if (sequence > m_maxSequence) {
			m_maxSequence = sequence;
		}
	}

	int getTableCount() {
		return m_list.size();
	}

	Iterator getTableIterator() {
		return m_list.iterator();
	}

	long getMaxSequence() {
		return m_maxSequence;
	}

	TableName getTheOnlyOneTable() {
		// Returns null when the list holds zero tables or more than one.
		return (m_list.size() == 1 ? (TableName)m_list.getFirst() : null);
	}

	String getTransID() {
		return m_transID;
	}

	byte[] getTransIDBytes() {
		return m_transIDBytes;
	}

}
