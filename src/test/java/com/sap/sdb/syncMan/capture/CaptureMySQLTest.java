/*
 * Registers table TM of a master unit named M in one support database, with three rows, its two
 * columns and an empty version table, and puts a same-named table in a second database. The test
 * then expects initRowVersions to version all three rows, each with its own version and creator 0.
 */
package com.sap.sdb.syncMan.capture;

import static org.junit.Assert.assertEquals;

import com.sap.sdb.syncMan.SyncManTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A master table on MySQL: it has no sequence for new row versions, and its JDBC driver finds
 * tables by database (catalog), not by schema.
 */
public class CaptureMySQLTest {
	private SyncManTestSupport m_db;
	private SyncManTestSupport m_other;

	@Before
	public void setUp() throws Exception {
		m_db = new SyncManTestSupport();
		m_other = new SyncManTestSupport();
		m_db.execute("insert into REPLICATION_UNITS (UNIT_ID, UNIT_NAME, UNIT_TYPE, IS_MASTER, OUTBOUND_DEST_ID,"
			+ " UNIT_OUTBOUND_DEST_PASS, INSTALLED_CLIENTS, UNIT_PROT) values (1, 'M', 2, 1, 'T', 'w', 1, 0)");
		// The parameter binds the support database's name into the table's schema column.
		m_db.execute("insert into REPLICATION_TABLES values (1, 10, ?, 'TM', '_R_TM', '_R_V_TM', '_R_A_TM')", m_db.database);
		// Key position 1 makes ID the key; NAME's -1 marks it as no key column.
		m_db.execute("insert into REPLICATION_TABLE_COLUMNS values (1, 10, 11, 'ID', 4, 10, 0, 1, 0, 0)");
		m_db.execute("insert into REPLICATION_TABLE_COLUMNS values (1, 10, 12, 'NAME', 12, 10, 0, -1, 0, 0)");
		m_db.execute("create table TM (ID INT PRIMARY KEY, NAME VARCHAR(50))");
		// The version table starts empty, so no row has a version before the call.
		m_db.execute("create table _R_V_TM (_ID INT PRIMARY KEY, ROW_CREATOR DECIMAL(20), ROW_VERSION DECIMAL(20),"
			+ " LAST_UPDATER DECIMAL(20), COL_GROUP_VERSION DECIMAL(20))");
		m_db.execute("insert into TM values (1, 'a'), (2, 'b'), (3, 'c')");
		// a table of the same name in another database
		m_other.execute("create table TM (ID INT PRIMARY KEY, X INT)");
	}

	@After
	public void tearDown() throws Exception {
		m_db.close();
		m_other.close();
	}

	@Test
	public void initRowVersionsOnAMySQLMaster() throws Exception {
		// The expected 3 is the number of rows newly versioned: every row of TM.
		assertEquals(3, CaptureManager.initRowVersions(SyncManTestSupport.DRIVER, m_db.url, "\"syncman\"", "\"syncman\"",
			"M", 3));
		// Three distinct versions for three rows means no two rows share one.
		assertEquals("3", m_db.queryString("select count(distinct ROW_VERSION) from _R_V_TM where ROW_CREATOR = 0"));
	}
}
