/*
 * Exposes over JMX the queue and active sizes of normal and failed creation work, plus per-key
 * creator counts, failure flags and executor cache state.
 */
package com.synerel.venus.caelus.metrics;

import java.util.Map;

public interface PoolEntryCreatorMXBean {
	public int getNormalQueueSize();

	public int getNormalActiveSize();

	public int getFailedQueueSize();

	public int getFailedActiveSize();

	public Map<String, Integer> getCreatorCount();

	public Map<String, Boolean> getCreatorFailure();

	public Map<String, Boolean> getFailedExecutorContains();

	public Map<String, Integer> getFailedExecutorCachedSize();
}
