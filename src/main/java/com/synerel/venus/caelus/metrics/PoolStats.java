package com.synerel.venus.caelus.metrics;

import java.beans.ConstructorProperties;

/**
 * Live counts of one pool, read each time a metric asks.
 */
public interface PoolStats {
	int getTotalConnections();

	int getIdleConnections();

	/**
	 * CaelusPool derives this as total minus idle, so it counts borrowed connections.
	 */
	int getActiveConnections();

	int getPendingThreads();

	/**
	 * How many borrowed connections of a pool are on one schema.
	 */
	class SchemaPoolStats {
		private final String schema;
		private final int activeConnections;

		/**
		 * Lets JMX rebuild the object through this constructor from its open-type data.
		 */
		@ConstructorProperties({"schema", "activeConnections"})
		public SchemaPoolStats(String schema, int activeConnections) {
			this.schema = schema;
			this.activeConnections = activeConnections;
		}

		public String getSchema() {
			return schema;
		}

		public int getActiveConnections() {
			return activeConnections;
		}
	}
}
