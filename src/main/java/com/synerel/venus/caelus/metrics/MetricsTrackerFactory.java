/*
 * Builds a MetricsTracker for one pool from service name, pool name and PoolStats.
 */
package com.synerel.venus.caelus.metrics;

public interface MetricsTrackerFactory {
	MetricsTracker create(String serviceName, String poolName, PoolStats poolStats);
}
