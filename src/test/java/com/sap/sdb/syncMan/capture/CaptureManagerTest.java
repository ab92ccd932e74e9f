package com.sap.sdb.syncMan.capture;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The capture jobs between a MinDB master and client (ReplicationFixture), run through the sync
 * service or the static calls of the GUI.
 */
public class CaptureManagerTest {
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	private static final String CLIENT = String.valueOf(ReplicationFixture.CLIENT_UNIT_ID);
	private static final String CONSTRAINT = "INSERT INTO " + ReplicationFixture.SCHEMA + ".REPLICATION_CLIENT_CONSTRAINT"
		+ " VALUES ";

	@Before
	public void setUp() throws Exception {
		ReplicationFixture.createDatabases(m_dir.getRoot());
		ReplicationFixture.startMessageServer();
	}

	@After
	public void tearDown() {
		ReplicationFixture.stopMessageServer();
	}

	private static int count(String url, String sql) throws Exception {
		return ReplicationFixture.count(url, "SELECT COUNT(*) FROM " + sql);
	}

	private static long doInitialClientCopy() throws Exception {
		return CaptureManager.doInitialClientCopy(ReplicationFixture.jndiProperties(), ReplicationFixture.DRIVER,
			ReplicationFixture.MASTER_URL, ReplicationFixture.SYNC_USER, ReplicationFixture.SYNC_PASSWORD,
			ReplicationFixture.CLIENT_UNIT_ID, ReplicationFixture.MASTER_UNIT, true, 3);
	}

	/**
	 * What a client changes reaches the master: the client's sync service sends each transaction
	 * to the master's queue (the first over two tables, the second with an update and a delete),
	 * the master's sync service applies them.
	 */
	@Test
	public void transactedCaptureCarriesClientChangesToTheMaster() throws Exception {
		ReplicationFixture.execute(ReplicationFixture.CLIENT_URL, "USER1_CLIENT", "CLIENT", new String[] {
			"INSERT INTO CUSTOMER (CNO, NAME, CITY) VALUES (101, 'Miller', 'Berlin')",
			"INSERT INTO CUSTOMER (CNO, NAME, CITY) VALUES (102, 'Smith', 'Paris')",
			"INSERT INTO RESERVATION (RNO, CNO, TYPE) VALUES (201, 101, 'single')"});
		ReplicationFixture.execute(ReplicationFixture.CLIENT_URL, "USER1_CLIENT", "CLIENT", new String[] {
			"UPDATE CUSTOMER SET CITY = 'Rome' WHERE CNO = 101", "DELETE FROM CUSTOMER WHERE CNO = 102"});
		ReplicationFixture.runSyncService(ReplicationFixture.CLIENT_URL, new String[] {"-no_consumption", "-transient"});
		assertEquals(0, count(ReplicationFixture.CLIENT_URL, ReplicationFixture.SCHEMA + ".REPLICATION_TRANSACTION_LIST"));
		assertEquals(0, count(ReplicationFixture.CLIENT_URL, ReplicationFixture.SCHEMA + ".\"_R_10\""));
		assertEquals(0, count(ReplicationFixture.CLIENT_URL, ReplicationFixture.SCHEMA + ".\"_R_20\""));
		ReplicationFixture.runSyncService(ReplicationFixture.MASTER_URL, new String[] {"-no_capture"});
		assertEquals(1, count(ReplicationFixture.MASTER_URL, "USER_MASTER.CUSTOMER WHERE CNO = 101 AND CITY = 'Rome'"));
		assertEquals(0, count(ReplicationFixture.MASTER_URL, "USER_MASTER.CUSTOMER WHERE CNO = 102"));
		assertEquals(1, count(ReplicationFixture.MASTER_URL, "USER_MASTER.RESERVATION WHERE RNO = 201 AND TYPE = 'single'"));
	}

	/**
	 * "-initial allunits": the master's rows reach a subscribed client.
	 */
	@Test
	public void initialCopyToAllUnitsReachesTheClient() throws Exception {
		ReplicationFixture.subscribe(CLIENT);
		ReplicationFixture.runSyncService(ReplicationFixture.MASTER_URL, new String[] {"-initial", "allunits", "-transient"});
		ReplicationFixture.runSyncService(ReplicationFixture.CLIENT_URL, new String[] {"-no_capture"});
		assertEquals(15, count(ReplicationFixture.CLIENT_URL, "USER1_CLIENT.CUSTOMER"));
		assertEquals(10, count(ReplicationFixture.CLIENT_URL, "USER1_CLIENT.RESERVATION"));
		assertEquals(1, count(ReplicationFixture.CLIENT_URL, "USER1_CLIENT.CUSTOMER WHERE CNO = 3000 AND CITY = 'New York'"));
	}

	/**
	 * The GUI's "re-synchronise unit": one message per master row for the client, then the end of
	 * the transaction for all clients.
	 */
	@Test
	public void doInitialClientCopySendsEachRowToTheClient() throws Exception {
		ReplicationFixture.subscribe(CLIENT);
		assertEquals(25, doInitialClientCopy());
		assertEquals(26, ReplicationFixture.receive(CLIENT).size());
	}

	/**
	 * The GUI's "init version table": every master row without a version gets one.
	 */
	@Test
	public void initRowVersionsGivesEachMasterRowAVersion() throws Exception {
		assertEquals(25, CaptureManager.initRowVersions(ReplicationFixture.DRIVER, ReplicationFixture.MASTER_URL,
			ReplicationFixture.SYNC_USER, ReplicationFixture.SYNC_PASSWORD, ReplicationFixture.MASTER_UNIT, 3));
		assertEquals(15, count(ReplicationFixture.MASTER_URL, ReplicationFixture.SCHEMA + ".\"_R_V_10\""));
		assertEquals(0, CaptureManager.initRowVersions(ReplicationFixture.DRIVER, ReplicationFixture.MASTER_URL,
			ReplicationFixture.SYNC_USER, ReplicationFixture.SYNC_PASSWORD, ReplicationFixture.MASTER_UNIT, 3));
	}

	/**
	 * A client gets only the customers its constraints let through: here the cities Dallas and
	 * Washington ('in') and names with an i ('like'); 3 of 15, and all 10 reservations.
	 */
	@Test
	public void clientConstraintsHoldBackRows() throws Exception {
		ReplicationFixture.execute(ReplicationFixture.MASTER_URL, CONSTRAINT + "(2, 10, 13, 8, '''Dallas'', ''Washington''', NULL)");
		ReplicationFixture.execute(ReplicationFixture.MASTER_URL, CONSTRAINT + "(2, 10, 12, 10, '%i%', NULL)");
		assertEquals(13, doInitialClientCopy());
	}

	/**
	 * Sent to all clients, a row stays back only when every installed client is unqualified for
	 * it: of two clients, one takes the customers of Dallas, the other those of Washington (5 of
	 * 15), both all 10 reservations.
	 */
	@Test
	public void rowsNoInstalledClientQualifiesForStayBack() throws Exception {
		ReplicationFixture.execute(ReplicationFixture.MASTER_URL, "UPDATE " + ReplicationFixture.SCHEMA
			+ ".REPLICATION_UNITS SET INSTALLED_CLIENTS = 2");
		ReplicationFixture.execute(ReplicationFixture.MASTER_URL, CONSTRAINT + "(2, 10, 13, 1, 'Dallas', NULL)");
		ReplicationFixture.execute(ReplicationFixture.MASTER_URL, CONSTRAINT + "(3, 10, 13, 1, 'Washington', NULL)");
		ReplicationFixture.subscribe(CLIENT);
		ReplicationFixture.runSyncService(ReplicationFixture.MASTER_URL, new String[] {"-initial", "allunits", "-transient"});
		assertEquals(15, ReplicationFixture.receive(CLIENT).size());
	}

	/**
	 * A client's transaction goes to the master's queue in JMS messages of about 32 KB of column
	 * data: 600 rows of some 70 bytes take two.
	 */
	@Test
	public void clientTransactionIsSplitInto32KBMessages() throws Exception {
		String[] inserts = new String[600];
		for (int i = 0; i < inserts.length; i++) {
			inserts[i] = "INSERT INTO CUSTOMER (CNO, NAME, CITY) VALUES (" + (1000 + i) + ", 'Name" + i + "', 'City" + i + "')";
		}
		ReplicationFixture.execute(ReplicationFixture.CLIENT_URL, "USER1_CLIENT", "CLIENT", inserts);
		ReplicationFixture.runSyncService(ReplicationFixture.CLIENT_URL, new String[] {"-no_consumption", "-transient"});
		Vector rowCounts = ReplicationFixture.receive(null);
		assertEquals(2, rowCounts.size());
		assertEquals(600, ((Integer)rowCounts.get(0)).intValue() + ((Integer)rowCounts.get(1)).intValue());
	}
}
