/*
 * Points tests at a MySQL server given by system properties with defaults, and builds node and
 * datasource configurations for it. It also offers queries that observe the server from outside
 * any pool: the current database, the connection id, whether an id is still in the process list,
 * and killing a connection. Its static block runs on first use of the class, which in both test
 * classes is their @BeforeClass, so the pool timing properties are in place before any datasource
 * is built.
 */
package com.synerel.venus.caelus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test server and small builders. Settings: -Dcaelus.db.host, .port, .user, .password.
 */
public final class TestDb {
    static {
        // By their names, these set housekeeping to start after 100 ms and repeat every 200 ms,
        // and cap the wait for active connections at shutdown to 5 s, within the tests' 5 s join
        // and 10 s await.
        System.setProperty("com.synerel.venus.caelus.housekeeping.initialDelayMs", "100");
        System.setProperty("com.synerel.venus.caelus.housekeeping.periodMs", "200");
        System.setProperty("com.synerel.venus.caelus.shutdown.waitActiveTimeS", "5");
    }

    public static final String HOST = System.getProperty("caelus.db.host", "127.0.0.1");
    public static final String PORT = System.getProperty("caelus.db.port", "3306");
    public static final String USER = System.getProperty("caelus.db.user", "root");
    public static final String PASSWORD = System.getProperty("caelus.db.password", "");

    private TestDb() {
    }

    public static String url(String database) {
        // User and password travel as query parameters of the URL rather than as separate
        // arguments.
        return "jdbc:mysql://" + HOST + ":" + PORT + "/" + database + "?user=" + USER + "&password=" + PASSWORD;
    }

    public static void execute(String... sqls) throws SQLException {
        // Each call opens and closes its own DriverManager connection, so nothing here touches a
        // pool under test.
        try (Connection c = DriverManager.getConnection(url("")); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    public static void createDatabases(String... names) throws SQLException {
        for (String name : names) {
            // IF NOT EXISTS lets reruns and test classes that share a schema name pass.
            execute("CREATE DATABASE IF NOT EXISTS " + name);
        }
    }

    /**
     * Every node points at the same server and differs only in name and schemas; the 2000 ms
     * timeout makes a failed borrow end quickly.
     */
    public static PhysicalNodeConfig node(String name, String... schemas) {
        PhysicalNodeConfig node = new PhysicalNodeConfig();
        node.setNodeName(name);
        node.setJdbcUrl(url(""));
        node.getSchemas().addAll(java.util.Arrays.asList(schemas));
        node.setConnectionTimeout(2000);
        return node;
    }

    public static Configuration configuration(String name, PhysicalNodeConfig... nodes) {
        Configuration configuration = new Configuration();
        configuration.setName(name);
        configuration.getPhysicalNodeConfigs().addAll(java.util.Arrays.asList(nodes));
        return configuration;
    }

    public static String query(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Returns the first column of the first row, or null when the result is empty.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static String database(Connection c) throws SQLException {
        return query(c, "SELECT DATABASE()");
    }

    public static String connectionId(Connection c) throws SQLException {
        return query(c, "SELECT CONNECTION_ID()");
    }

    /**
     * Ends a connection on the server, as a network failure would.
     */
    public static void kill(String connectionId) throws SQLException {
        try (Connection c = DriverManager.getConnection(url(""));
             java.sql.PreparedStatement s = c.prepareStatement("KILL ?")) {
            // The id comes back from CONNECTION_ID() as text and is parsed to a long for the bound
            // parameter.
            s.setLong(1, Long.parseLong(connectionId));
            s.execute();
        }
    }

    /**
     * Whether the server still has that connection.
     */
    public static boolean serverHas(String connectionId) {
        try (Connection c = DriverManager.getConnection(url(""));
             java.sql.PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID = ?")) {
            s.setLong(1, Long.parseLong(connectionId));
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            // The checked exception is wrapped because this method is called inside
            // BooleanSupplier lambdas, which cannot throw SQLException.
            throw new IllegalStateException(e);
        }
    }

    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 s of wall-clock time, checking the condition before the
        // deadline on each pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
