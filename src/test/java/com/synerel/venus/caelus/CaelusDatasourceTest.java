/*
 * Exercises CaelusDatasource against a live MySQL server through TestDb. It covers borrowing by
 * node and schema, the three ways of configuring it (Configuration, LazyConfiguration,
 * SingleDatasourceConfiguration), the sharding key set through CaelusContext for no-argument
 * borrows, lazy pool creation, close and eviction, and the validation rules of Configuration and
 * PhysicalNodeConfig. The schemas caelus_t1 to caelus_t3 are created once before any test runs.
 * Each test builds its datasource under its own name and closes it before returning.
 */
package com.synerel.venus.caelus;

import static com.synerel.venus.caelus.TestDb.database;
import static com.synerel.venus.caelus.TestDb.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synerel.venus.caelus.pool.PoolEntry;
import com.synerel.venus.caelus.pool.ProxyConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class CaelusDatasourceTest {

    @BeforeClass
    public static void databases() throws SQLException {
        TestDb.createDatabases("caelus_t1", "caelus_t2", "caelus_t3");
    }

    /**
     * The cast works only for connections handed out by the pool; comparing entries shows whether
     * two borrows got the same pooled physical connection.
     */
    private static PoolEntry entry(Connection c) {
        return ((ProxyConnection) c).getPoolEntry();
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that does not throw
     * escapes the catch and fails the test.
     */
    private static void assertRefused(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void multiNodeBorrowsOnTheAskedSchemaAndReusesConnections() throws Exception {
        // Node n1 serves two schemas and n2 serves one, all on the same server.
        Configuration cfg = TestDb.configuration("ds-multi", node("n1", "caelus_t1", "caelus_t2"), node("n2", "caelus_t3"));
        try (CaelusDatasource ds = new CaelusDatasource(cfg)) {
            PoolEntry first;
            Statement statement;
            try (Connection c = ds.getConnection("n1", "caelus_t2", false)) {
                assertEquals("caelus_t2", database(c));
                assertFalse(c.getAutoCommit());
                first = entry(c);
                // The statement is left open on purpose; the assertion below checks that returning
                // the connection closed it.
                statement = c.createStatement();
            }
            assertTrue("statements are closed with their connection", statement.isClosed());
            try (Connection c = ds.getConnection("n1", "caelus_t1", true)) {
                assertEquals("caelus_t1", database(c));
                assertTrue(c.getAutoCommit());
                // The same entry comes back for another schema and auto-commit mode, so one node's
                // pool serves all of its schemas, and the borrow sets schema and auto-commit as
                // asked.
                assertSame(first, entry(c));
            }
            try (Connection c = ds.getConnection("n2", "caelus_t3", true)) {
                assertEquals("caelus_t3", database(c));
            }
            // Asking for a node absent from the configuration is refused rather than falling back
            // to another node.
            assertRefused("Node 'n9' is not found.", () -> ds.getConnection("n9", "caelus_t1", true));
        }
    }

    @Test
    public void lazyConfigurationGivesEachNodeItsOwnSchemas() throws Exception {
        Properties props = new Properties();
        props.setProperty("serverName", TestDb.HOST);
        props.setProperty("port", TestDb.PORT);
        props.setProperty("user", TestDb.USER);
        props.setProperty("password", TestDb.PASSWORD);
        LazyConfiguration lazy = new LazyConfiguration();
        lazy.setName("ds-lazy-config");
        lazy.setDataSourceClassName("com.mysql.cj.jdbc.MysqlDataSource");
        lazy.setMaximumPoolSize(3);
        // One node is given by a JDBC URL, the other by datasource properties, and each lists its
        // own schemas.
        lazy.getNodes().add(new LazyConfiguration.Entry("by-url", TestDb.url(""), Arrays.asList("caelus_t1")));
        lazy.getNodes().add(new LazyConfiguration.Entry("by-props", props, Arrays.asList("caelus_t2", "caelus_t3")));

        Configuration cfg = lazy.getConfiguration();
        assertEquals(Arrays.asList("caelus_t1"), cfg.getPhysicalNodeConfigs().get(0).getSchemas());
        assertEquals(Arrays.asList("caelus_t2", "caelus_t3"), cfg.getPhysicalNodeConfigs().get(1).getSchemas());
        // The lazy setting was 3, yet the built configuration reports 6 for the two nodes.
        assertEquals(6, cfg.getMaximumPoolSize());
        try (CaelusDatasource ds = new CaelusDatasource(lazy);
             Connection byUrl = ds.getConnection("by-url", "caelus_t1", true);
             Connection byProps = ds.getConnection("by-props", "caelus_t3", true)) {
            assertEquals("caelus_t1", database(byUrl));
            assertEquals("caelus_t3", database(byProps));
        }
    }

    @Test
    public void singleDatasourceUsesItsOneSchemaUnderGeneratedNames() throws Exception {
        SingleDatasourceConfiguration single = new SingleDatasourceConfiguration();
        single.setJdbcUrl(TestDb.url(""));
        single.getSchemas().add("caelus_t2");
        try (CaelusDatasource ds = new CaelusDatasource(single); Connection c = ds.getConnection()) {
            assertEquals("caelus_t2", database(c));
        }
        // No name was set, so the datasource received a generated one, and the node takes that
        // same name.
        assertTrue(single.getName().startsWith("caelus-"));
        assertEquals(single.getName(), single.getNodeName());
        SingleDatasourceConfiguration other = new SingleDatasourceConfiguration();
        other.setJdbcUrl(TestDb.url(""));
        other.getSchemas().add("caelus_t2");
        // A second configuration built the same way gets a different generated name, drawn from
        // the shared counter.
        assertNotEquals(single.getName(), other.getConfiguration().getName());
        single.getSchemas().add("caelus_t3");
        // Adding a second schema is refused only when getConfiguration is called again, not at the
        // add itself.
        assertRefused("only allow single schema", single::getConfiguration);
    }

    @Test
    public void defaultConnectionFollowsTheShardingKey() throws Exception {
        Configuration cfg = TestDb.configuration("ds-default", node("n1", "caelus_t1", "caelus_t2"));
        try (CaelusDatasource ds = new CaelusDatasource(cfg)) {
            // With no sharding key set, a no-argument borrow cannot choose a node or schema and is
            // refused.
            assertRefused("Sharding key is not specified.", ds::getConnection);
            CaelusContext.setShardingKey(new ShardingKey("n1", "caelus_t2", false));
            try (Connection c = ds.getConnection()) {
                assertEquals("caelus_t2", database(c));
                assertFalse(c.getAutoCommit());
            } finally {
                // Clearing in finally keeps the key from carrying over to later tests.
                CaelusContext.clear();
            }
        }
    }

    @Test
    public void lazyDatasourceBuildsItsPoolsOnFirstUse() throws Exception {
        // Built with no arguments, the datasource has no pools until first use, and unwrap to
        // Connection returns null before then.
        CaelusDatasource ds = new CaelusDatasource();
        ds.setName("ds-no-arg");
        ds.getPhysicalNodeConfigs().add(node("n1", "caelus_t3"));
        // The remove-on-cancel policy makes cancelled tasks leave the queue at once, which lets
        // the check after close see the datasource's housekeeping gone.
        ScheduledThreadPoolExecutor shared = new ScheduledThreadPoolExecutor(1);
        shared.setRemoveOnCancelPolicy(true);
        ds.setScheduledExecutor(shared);
        assertEquals(null, ds.getPools());
        assertEquals(null, ds.unwrap(Connection.class));
        try {
            DataSource fixed = ds.getDataSource("n1", "caelus_t3");
            try (Connection c = fixed.getConnection()) {
                assertEquals("caelus_t3", database(c));
            }
            // No sharding key is set, yet a no-argument borrow succeeds here, where the only node
            // has one schema.
            try (Connection c = ds.getConnection()) {
                assertEquals("caelus_t3", database(c));
            }
            assertRefused("Node 'n2' is not found.", () -> ds.getDataSource("n2", "caelus_t3"));
        } finally {
            ds.close();
        }
        // The caller owns the scheduler: close cancels its own tasks on it but does not shut it
        // down.
        assertFalse("the caller's scheduler stays up", shared.isShutdown());
        assertTrue("housekeeping has left it", shared.getQueue().isEmpty());
        shared.shutdown();
    }

    @Test
    public void closeWaitsForBorrowedConnectionsThenClosesThem() throws Exception {
        CaelusDatasource ds = new CaelusDatasource(TestDb.configuration("ds-close", node("n1", "caelus_t1")));
        // Holding this connection open is what makes close block on the other thread.
        Connection borrowed = ds.getConnection();
        String id = TestDb.connectionId(borrowed);
        Thread closer = new Thread(ds::close);
        closer.start();
        // After half a second the closer must still be waiting, and it must finish within 5 s once
        // the connection comes back.
        Thread.sleep(500);
        assertTrue("close waits while a connection is borrowed", closer.isAlive());
        borrowed.close();
        closer.join(5000);
        assertFalse(closer.isAlive());
        // The server's process list is polled, since the physical connection ends some time after
        // close returns.
        TestDb.await("the physical connection to close", () -> !TestDb.serverHas(id));
        assertRefused("has been closed", ds::getConnection);
    }

    @Test
    public void evictedConnectionIsClosedAndNotHandedOutAgain() throws Exception {
        try (CaelusDatasource ds = new CaelusDatasource(TestDb.configuration("ds-evict", node("n1", "caelus_t1")))) {
            Connection c = ds.getConnection();
            String id = TestDb.connectionId(c);
            // Evicting while the connection is borrowed makes the later close end the physical
            // connection instead of returning it to the pool.
            ds.evictConnection(c);
            c.close();
            TestDb.await("the evicted connection to close", () -> !TestDb.serverHas(id));
            try (Connection next = ds.getConnection()) {
                assertNotEquals(id, TestDb.connectionId(next));
            }
        }
    }

    @Test
    public void configurationRules() {
        Configuration cfg = new Configuration();
        assertFalse(cfg.isSharding());
        // An empty configuration is refused, yet getName already yields a generated name.
        assertRefused("No database configuration", () -> cfg.validate(false));
        assertTrue("a name is generated", cfg.getName().startsWith("caelus-"));

        cfg.getPhysicalNodeConfigs().add(node("n1", "s1"));
        cfg.validate(false);
        assertFalse(cfg.isSharding());
        assertEquals(1, cfg.getAddConnectionPoolSize());
        // isSharding reads the live schema lists, so adding a schema after validate flips it
        // without another validate call.
        cfg.getPhysicalNodeConfigs().get(0).getSchemas().add("s2");
        assertTrue(cfg.isSharding());

        for (int i = 2; i <= 8; i++) {
            cfg.getPhysicalNodeConfigs().add(node("n" + i, "s1"));
        }
        // The flag passed to validate decides whether eight nodes are accepted; with it, the
        // add-connection pool size is 4 for eight nodes and 3 for four.
        assertRefused("must be greater than 1", () -> cfg.validate(false));
        cfg.validate(true);
        assertEquals(4, cfg.getAddConnectionPoolSize());
        // Clearing indexes 4 to 7 removes n5 to n8 and leaves four nodes.
        cfg.getPhysicalNodeConfigs().subList(4, 8).clear();
        cfg.validate(true);
        assertEquals(3, cfg.getAddConnectionPoolSize());
    }

    @Test
    public void physicalNodeConfigRefusesWhatNoPoolCanUse() {
        // Each step fixes only the last complaint, so every assertion meets the next rule in
        // order: name, schemas, URL or class name, then pool size.
        PhysicalNodeConfig pnc = new PhysicalNodeConfig();
        assertRefused("node name", pnc::validate);
        pnc.setNodeName("n1");
        assertRefused("has no schema", pnc::validate);
        pnc.getSchemas().add("s1");
        assertRefused("jdbcUrl or a dataSourceClassName", pnc::validate);
        pnc.setDataSourceClassName("com.mysql.cj.jdbc.MysqlDataSource");
        pnc.setMaximumPoolSize(0);
        assertRefused("must be at least 1", pnc::validate);
        pnc.setMaximumPoolSize(1);
        pnc.validate();
    }
}
