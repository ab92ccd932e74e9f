/*
 * Runs SyncManACC through mainNoExit, which returns a status instead of ending the JVM. Each test
 * swaps in its own user.home and System.in, so the key file syncmanacc lands in a temporary folder
 * and prompted input can be fed. Stored keys are read back with AccParams.loadParameters or loaded
 * as a Properties file. A status of 0 means success and 1 means exists found no key. -1 means the
 * input was refused, and the tests check that no file was written then.
 */
package com.sap.sdb.syncMan.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sap.sdb.programmargs.AccParams;

public class SyncManACCTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String oldHome;
    private InputStream oldIn;

    /**
     * Both are JVM-wide, so they are saved here and put back after each test.
     */
    @Before
    public void setHome() {
        oldHome = System.getProperty("user.home");
        oldIn = System.in;
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", oldHome);
        System.setIn(oldIn);
    }

    private static final String[] SET = { "-A", "testkey1", "-n", "dbhost", "-d", "SYNCDB", "-user", "syncman",
        "-password", "secret", "-msgserver_host", "mshost", "-msgserver_port", "7222", "-jndiserver_port", "7221",
        "-sync_admin_port", "7300", "-msgserver_encryption", "ssl", "-c", "set" };

    @Test
    public void setListExistsClear() throws Exception {
        assertEquals(0, SyncManACC.mainNoExit(SET));
        String file = new String(Files.readAllBytes(new File(home.getRoot(), "syncmanacc").toPath()));
        // The raw file must not contain the password text, yet AccParams reads it back as secret.
        assertFalse("password stored in clear", file.contains("secret"));

        AccParams params = new AccParams("testkey1", null);
        params.loadParameters();
        assertEquals("secret", params.getDBPassword());
        assertEquals("7300", params.getSyncAdminPort());
        // the message server's SSL setting is its own, not the database's
        assertEquals("ssl", params.getMsg_SSL());
        assertEquals("", params.getDB_SSL());

        assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", "testkey1", "-c", "list" }));
        assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", "testkey1", "-c", "exists" }));
        assertEquals(1, SyncManACC.mainNoExit(new String[] { "-A", "otherkey", "-c", "exists" }));
        assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", "testkey1", "-c", "clear" }));
        assertEquals(1, SyncManACC.mainNoExit(new String[] { "-A", "testkey1", "-c", "exists" }));
    }

    @Test
    public void promptedPasswordWithUmlaut() throws Exception {
        // -password with no value makes the tool read the password from stdin; the ä checks that a
        // non-ASCII character survives storing and loading.
        System.setIn(new ByteArrayInputStream("p\u00e4sswort\n".getBytes()));
        assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", "testkey2", "-n", "dbhost", "-d", "SYNCDB",
            "-user", "syncman", "-password", "-jndiserver_port", "7221", "-msgserver_port", "7222", "-c", "set" }));
        AccParams params = new AccParams("testkey2", null);
        params.loadParameters();
        assertEquals("p\u00e4sswort", params.getDBPassword());
    }

    @Test
    public void shortKeyStops() {
        // The five-character key short is refused with -1, and no key file is created.
        assertEquals(-1, SyncManACC.mainNoExit(new String[] { "-A", "short", "-c", "set" }));
        assertFalse(new File(home.getRoot(), "syncmanacc").exists());
    }

    @Test
    public void parseErrorWritesNothing() {
        // -user appears twice, and the whole command fails with nothing written.
        assertEquals(-1, SyncManACC.mainNoExit(new String[] { "-A", "testkey1", "-n", "dbhost", "-d", "SYNCDB",
            "-user", "syncman", "-password", "secret", "-jndiserver_port", "7221", "-msgserver_port", "7222",
            "-c", "set", "-user", "other" }));
        assertFalse(new File(home.getRoot(), "syncmanacc").exists());
    }

    /** Interactive mode: option lines, a blank line, bare commands, quit. */
    @Test
    public void interactive() throws Exception {
        // The option lines give the values, the empty line is passed over, set stores the key,
        // exists checks it, and quit ends the session.
        String input = "-database_host h1\n\n-database_name DB1\n-user u1\n-password pw1\n"
            + "-jndiserver_port 7221\n-msgserver_port 7222\nset\nexists\nquit\n";
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        assertEquals(0, SyncManACC.mainNoExit(new String[] { "-A", "interactive1" }));

        Properties stored = new Properties();
        stored.load(Files.newInputStream(new File(home.getRoot(), "syncmanacc").toPath()));
        // Stored properties are keyed as key name, a dot and the field, for example
        // interactive1.DBHost.
        assertEquals("h1", stored.getProperty("interactive1.DBHost"));
        assertEquals("DB1", stored.getProperty("interactive1.DBName"));
        assertTrue(stored.containsKey("interactive1.DBPassword"));
    }
}
