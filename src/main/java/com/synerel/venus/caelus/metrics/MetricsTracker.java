/*
 * Defines how a connection pool reports its gauges (total, idle, active, pending) and records
 * timings, counts, exceptions and closes; close releases the tracker.
 */
package com.synerel.venus.caelus.metrics;

public interface MetricsTracker {
	int getTotalConnections();

	int getIdleConnections();

	int getActiveConnections();

	int getPendingThreads();

	void recordConnectionUsageMillis(final long elapsedBorrowedMillis);

	void recordConnectionTimeout();

	void close();

	void recordGetConnectionWaitTimes(long times);

	void recordException(Throwable ex);

	void recordGetConnectionCost(long cost);

	void recordGetNormalConnection();

	void recordConnectionClosed();

	void recordCreateConnectionNormalCost(long cost);

	void recordConnectionCloseByException(String sqlState);
}
