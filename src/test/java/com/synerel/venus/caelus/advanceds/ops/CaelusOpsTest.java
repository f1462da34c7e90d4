/*
 * Tests the node manager and the pool-map operations against a live test database. The first test
 * registers one node and adds a second from a model config. It then finds that node by host and
 * port and removes it again. The second test builds a two-node datasource and edits the live map
 * that getPools returns: it replaces a pool under the same key, then under a new key, then adds
 * and removes entries. Each pool taken out of the map must then refuse new borrows.
 */
package com.synerel.venus.caelus.advanceds.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synerel.venus.caelus.CaelusDatasource;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.TestDb;
import com.synerel.venus.caelus.pool.CaelusPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class CaelusOpsTest {

    @Test
    public void nodeManagerNamesNodesByHostAndPort() {
        // The node is named "db1-3306" and is then found by host "db1" and port "3306". So the
        // manager matches a node by its host and port joined with a dash.
        CaelusNodeManager manager = CaelusNodeManager.getInstance("ops-manager");
        manager.init(Arrays.asList(TestDb.node("db1-3306", "s1")));
        assertTrue(manager.isNodeExist("db1", "3306"));

        PhysicalNodeConfig model = TestDb.node("model", "s1", "s2");
        // addNode takes the JDBC URL and schemas from the model but names the new node after the
        // given host and port, here "db2-3307".
        PhysicalNodeConfig added = manager.addNode("db2", "3307", model);
        assertEquals("db2-3307", added.getNodeName());
        assertEquals(model.getJdbcUrl(), added.getJdbcUrl());
        assertEquals(Arrays.asList("s1", "s2"), added.getSchemas());
        assertSame(added, manager.findNode("db2", "3307"));
        assertTrue(manager.isNodeExist(added));

        manager.removeNode("db2", "3307");
        assertFalse(manager.isNodeExist("db2", "3307"));
        // Only the node registered by init remains, so the count is 1.
        assertEquals(1, manager.getAllNodes().size());
    }

    /**
     * A borrow from a pool that has been shut down must fail with an SQLException that mentions
     * "shut down". fail() throws an AssertionError, which the SQLException catch does not take, so
     * a borrow that succeeds fails the test.
     */
    private static void assertShutDown(CaelusPool pool) {
        try {
            pool.getConnection("caelus_ops", true);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("shut down"));
        }
    }

    @Test
    public void poolsAreAddedRemovedAndReplaced() throws Exception {
        TestDb.createDatabases("caelus_ops");
        CaelusOpsUtil ops = new CaelusOpsUtilImpl();
        PhysicalNodeConfig n1 = TestDb.node("n1", "caelus_ops");
        try (CaelusDatasource ds = new CaelusDatasource(TestDb.configuration("ops-pools", n1, TestDb.node("n2", "caelus_ops")))) {
            Map<String, CaelusPool> pools = ds.getPools();
            CaelusPool first = pools.get("n1");
            // The replacement pool is built on the same node config and datasource, so it serves
            // the same caelus_ops schema.
            CaelusPool second = new CaelusPool(n1, ds);
            // The key stays "n1": the map now holds second under it and first is shut down.
            ops.replacePool(pools, "n1", "n1", second);
            assertSame(second, pools.get("n1"));
            assertShutDown(first);
            // The datasource reads the same map, so this borrow already goes through the
            // replacement pool.
            try (Connection c = ds.getConnection("n1", "caelus_ops", true)) {
                assertEquals("caelus_ops", TestDb.database(c));
            }

            CaelusPool third = new CaelusPool(n1, ds);
            // The new key is "n3": the replacement goes in under "n3", the old "n1" entry is
            // removed and its pool is shut down.
            ops.replacePool(pools, "n1", "n3", third);
            assertSame(third, pools.get("n3"));
            assertFalse(pools.containsKey("n1"));
            assertShutDown(second);

            // addPool puts the given instance under the key, and only the map entry is checked
            // here.
            ops.addPool(pools, "n1", first);
            assertSame(first, pools.get("n1"));
            CaelusPool n2 = pools.get("n2");
            ops.removePool(pools, "n2");
            assertFalse(pools.containsKey("n2"));
            assertShutDown(n2);
        }
    }
}
