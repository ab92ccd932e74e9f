/*
 * Starts SyncService as its own JVM against the database that SyncManTestSupport creates before
 * each test and drops after it. The service is configured one of three ways: command-line options,
 * a -config XML file, or an access key stored by SyncManACC under the temporary user.home. Most
 * tests then run SyncServiceAdmin as another process to send shutdown over the admin port. They
 * then check that the service exits with status 0. One test only parses options and starts
 * nothing.
 */
package com.sap.sdb.syncMan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.sdb.msgServer.ServerTest;
import com.sap.sdb.syncMan.acc.SyncManACC;
import com.sap.sdb.syncMan.util.ConnectionPool;

/**
 * SyncService started with options, a -config file or an access key, administered through its
 * admin port with SyncServiceAdmin.
 */
public class SyncServiceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private SyncManTestSupport db;

    @Before
    public void createDatabase() throws Exception {
        db = new SyncManTestSupport();
    }

    @After
    public void dropDatabase() throws Exception {
        db.close();
    }

    private static void assertEnds(Process service) throws Exception {
        assertTrue("SyncService still running", service.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
    }

    /** Options on the command line; admin commands from stdin, then from the command line. */
    @Test
    public void optionsAndAdminPort() throws Exception {
        // startService polls this port until it accepts a connection, so the same value goes to
        // -admin_port.
        int port = ServerTest.freePort();
        Process service = db.startService(home.getRoot(), port, "-jdbc_driver", SyncManTestSupport.DRIVER,
            "-database_url", db.url, "-user", "\"syncman\"", "-password", "\"syncman\"",
            "-admin_port", String.valueOf(port), "-no_capture");
        String p = String.valueOf(port);
        // the runtime tables it runs on carry their version
        assertEquals("8", db.queryString("select count(*) from REPLICATION_TABLE_VERSIONS where VERSION = '7.6'"));

        // With the wrong -p, the output must contain INVALID PASSWORD, help text listing the
        // password command, and PASSWORD REQUIRED, and the service must still be running.
        String out = db.admin(home.getRoot(), "help\nshutdown\n", "-host", "127.0.0.1", "-port", p, "-p", "wrong");
        assertTrue(out, out.contains("INVALID PASSWORD"));
        assertTrue(out, out.contains("password <password>"));
        assertTrue(out, out.contains("PASSWORD REQUIRED"));
        assertTrue(service.isAlive());

        // Stdin is empty and shutdown is given on the command line, with the password quoted as
        // the service was given it.
        out = db.admin(home.getRoot(), "", "-host", "127.0.0.1", "-port", p, "-p", "\"syncman\"", "shutdown");
        assertTrue(out, out.contains("OK"));
        assertEnds(service);
    }

    @Test
    public void configFile() throws Exception {
        int port = ServerTest.freePort();
        File config = new File(home.getRoot(), "syncservice.xml");
        Files.write(config.toPath(), ("<syncservice><jdbc_driver>" + SyncManTestSupport.DRIVER + "</jdbc_driver>"
            + "<database_url>" + db.url + "</database_url><user>\"syncman\"</user><password>\"syncman\"</password>"
            + "<admin_port>" + port + "</admin_port><no_capture>true</no_capture></syncservice>").getBytes());
        Process service = db.startService(home.getRoot(), port, "-config", config.getPath());
        // The password is sent both with -p and as the first stdin line, before shutdown.
        db.admin(home.getRoot(), "password \"syncman\"\nshutdown\n", "-host", "127.0.0.1", "-port",
            String.valueOf(port), "-p", "\"syncman\"");
        assertEnds(service);
    }

    /** The context factory, an option of the config file only, reaches the JNDI properties. */
    @Test
    public void contextFactoryOption() throws Exception {
        File config = new File(home.getRoot(), "factory.xml");
        Files.write(config.toPath(), ("<syncservice><msgserver_context_factory>my.Factory</msgserver_context_factory>"
            + "</syncservice>").getBytes());
        // Only the options are parsed: the config file supplies the factory, and the command line
        // supplies the connection options.
        SyncServiceOptions options = new SyncServiceOptions(new String[] { "-config", config.getPath(),
            "-jdbc_driver", SyncManTestSupport.DRIVER, "-database_url", db.url, "-user", "u", "-password", "p" });
        ConnectionPool.destroyInstance();
        assertEquals("my.Factory", options.getJndiProps().getProperty(Context.INITIAL_CONTEXT_FACTORY));
    }

    private void setKey(String key, int adminPort) {
        // user.home points at the temporary folder so the key is written where the started
        // processes look, since start passes -Duser.home. The finally block puts the old value
        // back even when the assertion fails.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        try {
            assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", key, "-n", "127.0.0.1:3306", "-d", db.database,
                "-user", "\"syncman\"", "-password", "\"syncman\"", "-msgserver_host", "127.0.0.1",
                "-msgserver_port", "7222", "-jndiserver_port", "7221", "-sync_admin_port", String.valueOf(adminPort),
                "-c", "set" }));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    /** The access key gives database and admin port to both; the admin sends the key's password. */
    @Test
    public void accessKey() throws Exception {
        int port = ServerTest.freePort();
        setKey("servicekey1", port);
        // Only the driver and the key are given; the database and the admin port come from the
        // key.
        Process service = db.startService(home.getRoot(), port, "-jdbc_driver", SyncManTestSupport.DRIVER,
            "-A", "servicekey1", "-no_capture");
        String out = db.admin(home.getRoot(), "", "-A", "servicekey1", "-host", "127.0.0.1", "shutdown");
        assertTrue(out, out.contains("OK"));
        assertEnds(service);
    }

    /** With no connection option the key DBSERVICE is implied; -admin_port still counts. */
    @Test
    public void impliedKeyWithAdminPort() throws Exception {
        int keyPort = ServerTest.freePort();
        int port = ServerTest.freePort();
        // The key stores keyPort, but the service gets -admin_port port, and startService waits on
        // that port.
        setKey("DBSERVICE", keyPort);
        Process service = db.startService(home.getRoot(), port, "-jdbc_driver", SyncManTestSupport.DRIVER,
            "-admin_port", String.valueOf(port), "-no_capture");
        db.admin(home.getRoot(), "", "-A", "DBSERVICE", "-port", String.valueOf(port), "-host", "127.0.0.1", "shutdown");
        assertEnds(service);
    }
}
