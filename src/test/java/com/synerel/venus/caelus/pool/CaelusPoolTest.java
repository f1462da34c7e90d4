/*
 * Integration tests for the connection pool behind a datasource. They cover failed creation and
 * fail-fast startup, and replacing a dead connection through the alive check or the broken mark.
 * They also cover keeping minimum idle, soft eviction, suspension, rollback on return, read-only
 * mode and JMX registration. Each test builds its own named datasource over one node. The
 * caelus_pool schema and its items table are created once, before any test runs.
 */
package com.synerel.venus.caelus.pool;

import static com.synerel.venus.caelus.TestDb.connectionId;
import static com.synerel.venus.caelus.TestDb.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synerel.venus.caelus.CaelusDatasource;
import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.TestDb;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.BeforeClass;
import org.junit.Test;

public class CaelusPoolTest {

    @BeforeClass
    public static void databases() throws SQLException {
        TestDb.createDatabases("caelus_pool");
        TestDb.execute("CREATE TABLE IF NOT EXISTS caelus_pool.items (id INT)");
    }

    private static CaelusDatasource datasource(String name, PhysicalNodeConfig node) {
        return new CaelusDatasource(TestDb.configuration(name, node));
    }

    /**
     * Each datasource in these tests has a single node, so the first pool in the map is the only
     * one.
     */
    private static CaelusPool pool(CaelusDatasource ds) {
        return ds.getPools().values().iterator().next();
    }

    @Test
    public void deadNodeTimesOutWithTheCreationErrorAndFailsFastWhenAsked() throws Exception {
        PhysicalNodeConfig dead = node("dead", "caelus_pool");
        // The node points at a database that does not exist, and the 500 ms timeout bounds how
        // long a borrow waits.
        dead.setJdbcUrl(TestDb.url("caelus_no_such_db"));
        dead.setConnectionTimeout(500);
        try (CaelusDatasource ds = datasource("pool-dead", dead)) {
            long start = System.nanoTime();
            try {
                ds.getConnection();
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("request timed out"));
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("caelus_no_such_db"));
                // The borrow must give up no sooner than the timeout; 490 rather than 500 leaves
                // 10 ms for timer granularity.
                assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 490);
            }
        }
        Configuration failFast = TestDb.configuration("pool-fail-fast", dead);
        // With fail-fast on, the same dead node makes the constructor throw instead of a later
        // borrow timing out.
        failFast.setInitializationFailFast(true);
        try {
            new CaelusDatasource(failFast);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Failed to make the first connection"));
        }
    }

    @Test
    public void connectionKilledWhileIdleIsReplacedByTheAliveCheck() throws Exception {
        try (CaelusDatasource ds = datasource("pool-alive", node("n1", "caelus_pool"))) {
            String id;
            try (Connection c = ds.getConnection()) {
                id = connectionId(c);
            }
            // The session is killed while its connection sits idle in the pool. The sleep lets the
            // next borrow fall outside the alive-check bypass window described in the next test.
            // That borrow must then hand out a different session.
            TestDb.kill(id);
            Thread.sleep(700);
            try (Connection c = ds.getConnection()) {
                assertNotEquals(id, connectionId(c));
            }
        }
    }

    @Test
    public void brokenConnectionIsClosedOnReturnInsteadOfReused() throws Exception {
        try (CaelusDatasource ds = datasource("pool-broken", node("n1", "caelus_pool"))) {
            String id;
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                id = connectionId(c);
                TestDb.kill(id);
                try {
                    s.executeQuery("SELECT 1");
                    fail();
                } catch (SQLException e) {
                    // SQL states of class 08 are connection exceptions in the SQL standard.
                    assertTrue(e.getSQLState(), e.getSQLState().startsWith("08"));
                }
            }
            // borrowed again within the alive-check bypass window: only the broken mark keeps it out
            try (Connection c = ds.getConnection()) {
                assertNotEquals(id, connectionId(c));
            }
        }
    }

    @Test
    public void housekeepingKeepsMinimumIdleAndRetiresTheRest() throws Exception {
        PhysicalNodeConfig node = node("n1", "caelus_pool");
        // With a minimum of 2 idle, a maximum of 3 and a 300 ms idle timeout, the pool first fills
        // to 2 idle and then borrows up to its full size of 3.
        node.setMinimumIdle(2);
        node.setMaximumPoolSize(3);
        node.setIdleTimeout(300);
        try (CaelusDatasource ds = datasource("pool-housekeeping", node)) {
            CaelusPool pool = pool(ds);
            TestDb.await("minimum idle", () -> pool.getIdleConnections() == 2);
            Connection a = ds.getConnection();
            Connection b = ds.getConnection();
            Connection c = ds.getConnection();
            assertEquals(3, pool.getActiveConnections());
            a.close();
            b.close();
            c.close();
            assertEquals(3, pool.getIdleConnections());
            // Idle retirement closes the extra connection but stops at the minimum. The 800 ms
            // sleep checks that it stays at 2.
            TestDb.await("idle retirement", () -> pool.getTotalConnections() == 2);
            Thread.sleep(800);
            assertEquals(2, pool.getIdleConnections());
        }
    }

    @Test
    public void softEvictionClosesIdleNowAndBorrowedOnReturn() throws Exception {
        PhysicalNodeConfig node = node("n1", "caelus_pool");
        // With a minimum of 0 idle, housekeeping refills nothing, so the totals below change only
        // through eviction.
        node.setMinimumIdle(0);
        try (CaelusDatasource ds = datasource("pool-soft-evict", node)) {
            CaelusPool pool = pool(ds);
            Connection borrowed = ds.getConnection();
            ds.getConnection().close();
            assertEquals(2, pool.getTotalConnections());
            // The idle connection closes at once, so the total drops from 2 to 1. The borrowed one
            // is marked and only closes when it is returned.
            pool.softEvictConnections();
            assertEquals(1, pool.getTotalConnections());
            borrowed.close();
            assertEquals(0, pool.getTotalConnections());
        }
    }

    @Test
    public void suspensionIsRefusedUnlessAllowedAndHoldsBorrowers() throws Exception {
        try (CaelusDatasource ds = datasource("pool-no-suspend", node("n1", "caelus_pool"))) {
            // Suspension is refused with an IllegalStateException unless
            // setAllowPoolSuspension(true) was configured.
            pool(ds).suspendPool();
            fail();
        } catch (IllegalStateException expected) {
            // not allowed by default
        }
        Configuration cfg = TestDb.configuration("pool-suspend", node("n1", "caelus_pool"));
        cfg.setAllowPoolSuspension(true);
        try (CaelusDatasource ds = new CaelusDatasource(cfg)) {
            CaelusPool pool = pool(ds);
            // One borrow first creates a connection. After suspension the async borrow must block,
            // not fail, and is counted as one waiting thread until resumePool.
            ds.getConnection().close();
            pool.suspendPool();
            CompletableFuture<String> borrow = CompletableFuture.supplyAsync(() -> {
                try (Connection c = ds.getConnection()) {
                    return TestDb.database(c);
                } catch (SQLException e) {
                    return e.getMessage();
                }
            });
            Thread.sleep(500);
            assertFalse(borrow.isDone());
            assertEquals(1, pool.getThreadsAwaitingConnection());
            pool.resumePool();
            assertEquals("caelus_pool", borrow.get(2, TimeUnit.SECONDS));
        }
    }

    @Test
    public void openTransactionIsRolledBackOnReturnAndReadOnlyIsHonoured() throws Exception {
        try (CaelusDatasource ds = datasource("pool-rollback", node("n1", "caelus_pool"))) {
            // The last argument is false here, and the count of 0 afterwards shows the test
            // expects the uncommitted insert to be rolled back when the connection returns.
            try (Connection c = ds.getConnection("n1", "caelus_pool", false);
                 PreparedStatement s = c.prepareStatement("INSERT INTO items VALUES (?)")) {
                s.setInt(1, 1);
                s.execute();
            }
            try (Connection c = ds.getConnection()) {
                assertEquals("0", TestDb.query(c, "SELECT COUNT(*) FROM items"));
            }
        }
        Configuration cfg = TestDb.configuration("pool-read-only", node("n1", "caelus_pool"));
        // A read-only datasource lets the server reject the insert, with a message that mentions
        // read-only.
        cfg.setReadOnly(true);
        try (CaelusDatasource ds = new CaelusDatasource(cfg);
             Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO items VALUES (1)");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("read-only"));
        }
    }

    @Test
    public void poolsAndTheCreatorAreManagementBeansUntilClose() throws Exception {
        // The node has two schemas, and with a minimum of 0 idle the only connection is the one
        // borrowed below.
        PhysicalNodeConfig node = node("n1", "caelus_pool", "caelus_jmx");
        node.setMinimumIdle(0);
        Configuration cfg = TestDb.configuration("pool-jmx", node);
        cfg.setRegisterMbeans(true);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName poolName;
        ObjectName creatorName;
        try (CaelusDatasource ds = new CaelusDatasource(cfg)) {
            poolName = new ObjectName(ds.getMbeanDomain() + ":type=Pool,node=n1");
            creatorName = new ObjectName(ds.getMbeanDomain() + ":type=PoolEntryCreator");
            try (Connection c = ds.getConnection("n1", "caelus_pool", true)) {
                assertEquals(1, server.getAttribute(poolName, "ActiveConnections"));
                // There is one stats row per schema in the node's order. caelus_pool comes first
                // with the active borrow, and caelus_jmx second with none.
                CompositeData[] stats = (CompositeData[]) server.getAttribute(poolName, "SchemaPoolStatsList");
                assertEquals("caelus_pool", stats[0].get("schema"));
                assertEquals(1, stats[0].get("activeConnections"));
                assertEquals(0, stats[1].get("activeConnections"));
            }
            // Invoking the MBean operation evicts the returned idle connection, so the total drops
            // to 0.
            server.invoke(poolName, "softEvictConnections", null, null);
            assertEquals(0, server.getAttribute(poolName, "TotalConnections"));
            assertTrue(((TabularData) server.getAttribute(creatorName, "CreatorCount")).containsKey(new Object[]{"n1"}));
        }
        // Closing the datasource unregisters both the pool and the creator MBeans.
        assertFalse(server.isRegistered(poolName));
        assertFalse(server.isRegistered(creatorName));
    }
}
