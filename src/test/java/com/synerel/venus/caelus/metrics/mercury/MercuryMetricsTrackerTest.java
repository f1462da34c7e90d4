/*
 * Checks that the metrics tracker factory publishes pool gauges, counters and timers into the
 * metric registry. The factory may be set before the pools exist or after. Each metric is looked
 * up under namespace "app" with tags naming the datasource (service) and the node (targetHost).
 * The test also checks the values move with borrows, failures and evictions, and that closing a
 * datasource removes its metrics.
 */
package com.synerel.venus.caelus.metrics.mercury;

import static com.synerel.venus.caelus.metrics.mercury.MercuryMetricsTracker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.synerel.mercury.metric.Metric;
import com.synerel.venus.caelus.CaelusDatasource;
import com.synerel.venus.caelus.TestDb;
import com.vipshop.mercury.metrics.calculate.Gauge;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class MercuryMetricsTrackerTest {
    private static final String NS = "app";

    /**
     * service is the datasource name and targetHost the node name. The assertions at the end
     * expect null once the datasource's metrics are gone.
     */
    private static Object metric(String service, String name) {
        Map<String, String> tags = new HashMap<>();
        tags.put("service", service);
        tags.put("targetHost", "n1");
        return Metric.getRegistry().find(NS, name, tags);
    }

    /**
     * Reads the gauge's value at the moment of the call, not a stored sample.
     */
    private static long gauge(String service, String name) {
        return ((Gauge) metric(service, name)).getValue();
    }

    @Test
    public void metricsFollowThePoolAndAreRemovedOnClose() throws Exception {
        TestDb.createDatabases("caelus_metrics");
        // set before the pools exist
        CaelusDatasource lazy = new CaelusDatasource();
        lazy.setName("metrics-lazy");
        lazy.getPhysicalNodeConfigs().add(TestDb.node("n1", "caelus_metrics"));
        lazy.setMetricsTrackerFactory(MercuryMetricsTrackerFactory.getInstance());
        // Borrowing and closing once creates the pool, which leaves one idle connection to report.
        lazy.getConnection().close();
        assertEquals(1, gauge("metrics-lazy", NAME_IDLE_CONN));
        lazy.close();

        // and after
        try (CaelusDatasource ds = new CaelusDatasource(TestDb.configuration("metrics", TestDb.node("n1", "caelus_metrics")))) {
            ds.setMetricsTrackerFactory(MercuryMetricsTrackerFactory.getInstance());
            try (Connection c = ds.getConnection()) {
                // While c is held, the pool has 1 total and 1 active connection, and none idle or
                // pending.
                assertEquals(1, gauge("metrics", NAME_TOTAL_CONN));
                assertEquals(1, gauge("metrics", NAME_ACTIVE_CONN));
                assertEquals(0, gauge("metrics", NAME_IDLE_CONN));
                assertEquals(0, gauge("metrics", NAME_PENDING_CONN));
            }
            ds.getConnection().close();
            assertEquals(1, gauge("metrics", NAME_IDLE_CONN));
            // So far there have been two normal borrows, the one above and the one just closed.
            // The "metrics-lazy" datasource counts under its own service tag.
            assertEquals(2, ((AtomicLong) metric("metrics", NAME_GET_CONN_NORMAL_COUNT)).get());
            assertEquals(2, ((LongSummaryStatistics) metric("metrics", NAME_CONN_USED_TIME)).getCount());
            assertEquals(2, ((LongSummaryStatistics) metric("metrics", NAME_GET_CONN_TIME)).getCount());
            assertEquals(2, ((LongSummaryStatistics) metric("metrics", NAME_GET_CONN_NORMAL_TIME)).getCount());
            // The second borrow reused the idle connection, so only one connection was created.
            assertEquals(1, ((LongSummaryStatistics) metric("metrics", NAME_CREATE_CONN_NORMAL_TIME)).getCount());
            try {
                // Asking for a database that does not exist makes the borrow fail, and the failure
                // is counted once as an exception.
                ds.getConnection("n1", "caelus_no_such_db", true);
                fail();
            } catch (java.sql.SQLException expected) {
                assertEquals(1, ((AtomicLong) metric("metrics", NAME_GET_CONN_EXCEPTION_COUNT)).get());
            }
            // The single idle connection is closed at once, so the close count reaches 1.
            ds.getPools().get("n1").softEvictConnections();
            assertEquals(1, ((AtomicLong) metric("metrics", NAME_CLOSE_CONN_COUNT)).get());
        }
        // The try-with-resources has closed ds, and its metrics are no longer in the registry.
        assertNull(metric("metrics", NAME_TOTAL_CONN));
        assertNull(metric("metrics", NAME_CONN_USED_TIME));
        assertNull(metric("metrics-lazy", NAME_IDLE_CONN));
    }
}
