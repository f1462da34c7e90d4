/*
 * Exercises AdvancedCaelusDatasource, which routes each borrow by a data key through
 * BasicRouteMeta to one of several node pools picked by a NodeSequence. It covers weighted round
 * robin, failover and a manual switch, the isolation and revival of a node that cannot connect,
 * and adding and removing nodes at run time. Every node uses the same server and the schema
 * caelus_adv. Which node served a borrow is read from the name of the pool behind the borrowed
 * connection's entry.
 */
package com.synerel.venus.caelus.advanceds;

import static com.synerel.venus.caelus.TestDb.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.TestDb;
import com.synerel.venus.caelus.advanceds.ops.CaelusNodeManager;
import com.synerel.venus.caelus.advanceds.route.BasicRouteMeta;
import com.synerel.venus.caelus.advanceds.selector.NodeSelector;
import com.synerel.venus.caelus.advanceds.selector.NodeSelectorKey;
import com.synerel.venus.caelus.advanceds.selector.NodeSequence;
import com.synerel.venus.caelus.advanceds.selector.algorithm.FailOverSequence;
import com.synerel.venus.caelus.advanceds.selector.algorithm.SmoothWrrSequence;
import com.synerel.venus.caelus.advanceds.selector.reactor.FailoverReactor;
import com.synerel.venus.caelus.pool.CaelusPool;
import com.synerel.venus.caelus.pool.ProxyConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdvancedCaelusDatasourceTest {

    @BeforeClass
    public static void databases() throws SQLException {
        TestDb.createDatabases("caelus_adv");
    }

    /**
     * Each key gets one master selector over a single group, and every listed node is registered
     * under that key with this selector.
     */
    static BasicRouteMeta route(String key, NodeSequence sequence, String... nodes) {
        BasicRouteMeta meta = new BasicRouteMeta();
        NodeSelector selector = new NodeSelector.NodeSelectorBuilder().master().group(sequence).build();
        for (String node : nodes) {
            meta.add(key, selector, node);
        }
        return meta;
    }

    static AdvancedCaelusDatasource datasource(String name, BasicRouteMeta meta, PhysicalNodeConfig... nodes) {
        return new AdvancedCaelusDatasource(TestDb.configuration(name, nodes), meta);
    }

    /**
     * Which node serves each of n borrows of the key, counted by node.
     */
    static Map<String, Integer> borrows(AdvancedCaelusDatasource ds, String key, int n) throws SQLException {
        Map<String, Integer> served = new HashMap<>();
        for (int i = 0; i < n; i++) {
            try (Connection c = ds.getConnection(key, "caelus_adv", true)) {
                assertEquals("caelus_adv", TestDb.database(c));
                // Counts by the pool's toString, which served below builds as "CaelusPool (name)"
                // for comparison.
                served.merge(((ProxyConnection) c).getPoolEntry().getPoolBase().toString(), 1, Integer::sum);
            }
        }
        return served;
    }

    static Map<String, Integer> served(Object... nodeAndCount) {
        Map<String, Integer> served = new HashMap<>();
        for (int i = 0; i < nodeAndCount.length; i += 2) {
            served.put("CaelusPool (" + nodeAndCount[i] + ")", (Integer) nodeAndCount[i + 1]);
        }
        return served;
    }

    /**
     * Calls route directly, so no connection is borrowed; fail throws an AssertionError, not
     * SQLException, so a route that succeeds still fails the test.
     */
    static void assertRefused(String message, AdvancedCaelusDatasource ds, String key) {
        try {
            ds.route(key);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void weightedRoundRobinSpreadsBorrowsByWeight() throws Exception {
        // Weights 2 and 1 split six borrows into four for node-a and two for node-b.
        BasicRouteMeta meta = route("orders", SmoothWrrSequence.create(Arrays.asList(
            new NodeSelectorKey("node-a", "node-a", 2), new NodeSelectorKey("node-b", "node-b", 1))), "node-a", "node-b");
        try (AdvancedCaelusDatasource ds = datasource("adv-wrr", meta, node("node-a", "caelus_adv"), node("node-b", "caelus_adv"))) {
            assertEquals(served("node-a", 4, "node-b", 2), borrows(ds, "orders", 6));
            assertEquals(ds.getPools().get("node-a"), ds.route("orders"));

            // At weight 0, node-a gets none of the next three borrows.
            ds.changeWeight(new String[]{"node-a"}, new int[]{0});
            assertEquals(served("node-b", 3), borrows(ds, "orders", 3));

            assertRefused("is not found in datakey", ds, "users");
            // At this point node-a has weight 0 and node-b is marked down, and the key is refused.
            meta.change_status(new String[]{"node-b"}, false);
            assertRefused("cannot find available connection pool with orders", ds, "orders");
        }
    }

    @Test
    public void failoverGivesTheLeaderThenTheNextNode() throws Exception {
        // Before any failure, node-a is the leader and serves every borrow.
        BasicRouteMeta meta = route("orders", FailOverSequence.create(Arrays.asList(
            new NodeSelectorKey("node-a", "node-a", 1), new NodeSelectorKey("node-b", "node-b", 2))), "node-a", "node-b");
        try (AdvancedCaelusDatasource ds = datasource("adv-failover", meta, node("node-a", "caelus_adv"), node("node-b", "caelus_adv"))) {
            assertEquals(served("node-a", 2), borrows(ds, "orders", 2));
            new FailoverReactor().notify(meta, "node-a");
            assertEquals(served("node-b", 2), borrows(ds, "orders", 2));
        }
        // A fresh route meta is built because the first one still has node-a failed over.
        meta = route("orders", FailOverSequence.create(Arrays.asList(
            new NodeSelectorKey("node-a", "node-a", 1), new NodeSelectorKey("node-b", "node-b", 2))), "node-a", "node-b");
        try (AdvancedCaelusDatasource ds = datasource("adv-switch", meta, node("node-a", "caelus_adv"), node("node-b", "caelus_adv"))) {
            ds.switchMSNode("node-a", "node-b");
            assertEquals(served("node-b", 2), borrows(ds, "orders", 2));
        }
    }

    @Test
    public void nodeThatCannotConnectIsIsolatedAndRevivedWhenItsDatabaseComesBack() throws Exception {
        // Node-b's URL names this missing schema, so each of its connection attempts fails until
        // the schema is created.
        TestDb.execute("DROP DATABASE IF EXISTS caelus_revive");
        PhysicalNodeConfig down = node("node-b", "caelus_adv");
        down.setJdbcUrl(TestDb.url("caelus_revive"));
        down.setConnectionTimeout(500);
        BasicRouteMeta meta = route("orders", SmoothWrrSequence.create(Arrays.asList(
            new NodeSelectorKey("node-a", "node-a", 1), new NodeSelectorKey("node-b", "node-b", 1))), "node-a", "node-b");
        try (AdvancedCaelusDatasource ds = datasource("adv-isolate", meta, node("node-a", "caelus_adv"), down)) {
            CaelusPool poolB = ds.getPools().get("node-b");
            try {
                // With equal weights, one of the two borrows goes to node-b and fails with a
                // message naming it, and that failure leaves its pool isolated.
                borrows(ds, "orders", 2);
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("node-b"));
            }
            assertTrue(poolB.isIsolated());
            // While node-b is isolated, all four borrows go to node-a.
            assertEquals(served("node-a", 4), borrows(ds, "orders", 4));

            TestDb.createDatabases("caelus_revive");
            // Nothing here un-isolates the pool; it revives in the background once the schema
            // exists, within the 10 s await.
            TestDb.await("revival", () -> !poolB.isIsolated());
            assertEquals(served("node-a", 1, "node-b", 1), borrows(ds, "orders", 2));
        } finally {
            TestDb.execute("DROP DATABASE IF EXISTS caelus_revive");
        }
    }

    @Test
    public void nodesAreAddedAndRemovedWhileHousekeepingGoesOn() throws Exception {
        BasicRouteMeta meta = route("orders", SmoothWrrSequence.create(Arrays.asList(
            new NodeSelectorKey("node-a", "node-a", 1))), "node-a");
        // unnamed: the node manager is found under the generated name
        Configuration cfg = TestDb.configuration(null, node("node-a", "caelus_adv"));
        ScheduledThreadPoolExecutor shared = new ScheduledThreadPoolExecutor(1);
        // The caller's scheduler is handed over, then shut down below, so the new pool's
        // housekeeping must run on an executor the datasource owns.
        cfg.setScheduledExecutor(shared);
        try (AdvancedCaelusDatasource ds = new AdvancedCaelusDatasource(cfg, meta)) {
            PhysicalNodeConfig added = node("node-c", "caelus_adv");
            ds.addPhysicalNode(added);
            assertFalse("the caller's scheduler stays up", shared.isShutdown());
            shared.shutdown();
            CaelusPool poolC = ds.getPools().get("node-c");
            assertTrue(CaelusNodeManager.getInstance(ds.getName()).isNodeExist(added));
            // only housekeeping makes the new pool's minimum idle connection
            TestDb.await("housekeeping on the new executor", () -> poolC.getIdleConnections() == 1);

            // A new key routes only to node-c, so this borrow must be served by the added pool.
            meta.add("more", new NodeSelector.NodeSelectorBuilder().master().group(SmoothWrrSequence.create(Arrays.asList(
                new NodeSelectorKey("node-c", "node-c", 1)))).build(), "node-c");
            assertEquals(served("node-c", 1), borrows(ds, "more", 1));

            ds.removePhysicalNode(added);
            assertFalse(ds.getPools().containsKey("node-c"));
            assertFalse(CaelusNodeManager.getInstance(ds.getName()).isNodeExist(added));
            // Removing the node drops it from the pools and from the node manager, and closes its
            // connections.
            assertEquals(0, poolC.getTotalConnections());
            assertEquals(served("node-a", 1), borrows(ds, "orders", 1));
        }
    }
}
