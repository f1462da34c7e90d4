/*
 * Supplies MercuryMetricsTracker instances through a replaceable static default factory.
 */
package com.synerel.venus.caelus.metrics.mercury;

import com.synerel.mercury.metric.Metric;
import com.synerel.venus.caelus.metrics.MetricsTracker;
import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.metrics.PoolStats;

public class MercuryMetricsTrackerFactory implements MetricsTrackerFactory {
    /**
     * Created at class load, so getInstance never returns null unless a null is passed to the
     * setter.
     */
    private static MercuryMetricsTrackerFactory mercuryMetricsTrackerFactory = new MercuryMetricsTrackerFactory();

    public MercuryMetricsTrackerFactory() {
    }

    public static MercuryMetricsTrackerFactory getInstance() {
        return mercuryMetricsTrackerFactory;
    }

    /**
     * Replaces the instance that getInstance returns for later callers; trackers already created
     * keep working.
     */
    public static void setMercuryMetricsTrackerFactory(MercuryMetricsTrackerFactory mercuryMetricsTrackerFactory) {
        MercuryMetricsTrackerFactory.mercuryMetricsTrackerFactory = mercuryMetricsTrackerFactory;
    }

    /**
     * Each call builds a new tracker on Metric's global registry, with poolName as its targetHost
     * tag, and advances the shared sequence number.
     */
    public MetricsTracker create(String serviceName, String poolName, PoolStats poolStats) {
        return new MercuryMetricsTracker(serviceName, poolName, poolStats, Metric.getRegistry());
    }
}
