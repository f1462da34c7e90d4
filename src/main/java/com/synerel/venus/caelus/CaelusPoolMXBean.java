package com.synerel.venus.caelus;

import com.synerel.venus.caelus.metrics.PoolStats;

import java.util.List;

public interface CaelusPoolMXBean {

   /**
    * Get the number of currently idle connections.
    *
    * @return the number of idle connections
    */
   int getIdleConnections();

   /**
    * Get the number of currently active connections.
    *
    * @return the number of active connections
    */
   int getActiveConnections();

   /**
    * Get the total number of connections in the pool.
    *
    * @return the number of total connections
    */
   int getTotalConnections();

   /**
    * Get the number of threads awaiting a connection.
    *
    * @return the number of threads awaiting a connection
    */
   int getThreadsAwaitingConnection();

   /**
    * Per-schema statistics of this pool.
    */
   List<PoolStats.SchemaPoolStats> getSchemaPoolStatsList();

   /**
    * Evict connections from the pool, skip active connection.
    */
   void softEvictConnections();

   /**
    * Suspend allocation of connections from the pool.
    */
   void suspendPool();

   /**
    * Resume allocation of connections from the pool.
    */
   void resumePool();

}
