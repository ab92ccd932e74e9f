package com.sap.sdb.syncMan;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sap.sdb.syncMan.util.CreateSyncManTables;

/**
 * A database of its own on the MariaDB of 127.0.0.1:3306 (user syncman/syncman) with the runtime
 * tables CreateSyncManTables makes, and the programs started as processes of their own, as a user
 * starts them (SyncService ends its process on shutdown).
 */
public class SyncManTestSupport {

    public static final String DRIVER = "com.mysql.jdbc.Driver";
    private static int s_count = 0;

    public final String database;
    public final String url;
    public final Connection connection;
    private final List processes = new ArrayList();

    public SyncManTestSupport() throws Exception {
        database = "syncman_test_" + ProcessHandle.current().pid() + "_" + (++s_count);
        Connection admin = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "syncman", "syncman");
        admin.createStatement().execute("drop database if exists " + database);
        admin.createStatement().execute("create database " + database);
        admin.close();
        url = "jdbc:mysql://127.0.0.1:3306/" + database;
        connection = DriverManager.getConnection(url, "syncman", "syncman");
        connection.setAutoCommit(false);
        new CreateSyncManTables(connection, DRIVER, database, true, false, true);
        connection.setAutoCommit(true);
    }

    /**
     * Queries and statements on a database the caller opened, of another kind.
     */
    public SyncManTestSupport(Connection connection) {
        database = null;
        url = null;
        this.connection = connection;
    }

    public void close() throws Exception {
        for (int i = 0; i < processes.size(); i++) {
            ((Process) processes.get(i)).destroyForcibly();
        }
        connection.createStatement().execute("drop database " + database);
        connection.close();
    }

    /**
     * Starts the main of the class in a new JVM with this test's class path; output goes to log.
     */
    public Process start(File home, File log, String mainClass, String... args) throws Exception {
        List command = new ArrayList(Arrays.asList("java", "-Duser.home=" + home.getPath(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        processes.add(process);
        return process;
    }

    /**
     * Starts SyncService and waits until its admin port answers.
     */
    public Process startService(File home, int adminPort, String... args) throws Exception {
        File log = new File(home, "syncservice-" + adminPort + ".log");
        Process process = start(home, log, SyncService.class.getName(), args);
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", adminPort)) {
                return process;
            } catch (java.io.IOException ex) {
                if (!process.isAlive()) break;
                Thread.sleep(100);
            }
        }
        throw new AssertionError("SyncService did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    /**
     * Runs SyncServiceAdmin with the input given and returns its output.
     */
    public String admin(File home, String input, String... args) throws Exception {
        File log = File.createTempFile("admin", ".log", home);
        Process process = start(home, log, SyncServiceAdmin.class.getName(), args);
        OutputStream in = process.getOutputStream();
        in.write(input.getBytes());
        in.flush();
        // the admin closes its connection at the end of its input: give the answers time first
        process.waitFor(2, TimeUnit.SECONDS);
        in.close();
        process.waitFor(30, TimeUnit.SECONDS);
        return new String(Files.readAllBytes(log.toPath()));
    }

    /**
     * Waits until the query gives the expected first column of its first row (null: no row).
     */
    public String await(String query, String expected, Object... params) throws Exception {
        String value = null;
        for (int i = 0; i < 200; i++) {
            value = queryString(query, params);
            if (expected == null ? value == null : expected.equals(value)) break;
            Thread.sleep(100);
        }
        return value;
    }

    public String queryString(String query, Object... params) throws Exception {
        try (PreparedStatement statement = prepare(query, params); ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getString(1) : null;
        }
    }

    public void execute(String sql, Object... params) throws Exception {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
