package com.synerel.venus.caelus.pool;

import com.synerel.venus.caelus.util.ClockSource;

import java.sql.Connection;

/**
 * One physical connection of a pool with its bookkeeping.
 */
public final class PoolEntry {
    final Connection connection;
    private final CaelusPool pool;
    /**
     * When the connection was made or last returned.
     */
    volatile long lastAccessed;
    /**
     * Set by takeEntry. recycle measures usage time from it.
     */
    volatile long lastBorrowed;
    /**
     * The schema it was borrowed on, null while idle.
     */
    volatile String schema;
    /**
     * Set when the connection must be closed instead of reused.
     */
    volatile boolean evict;

    PoolEntry(Connection connection, CaelusPool pool) {
        this.connection = connection;
        this.pool = pool;
        // Starts at creation, so a new connection skips the alive check within
        // ALIVE_BYPASS_WINDOW.
        this.lastAccessed = ClockSource.INSTANCE.currentTime();
    }

    public CaelusPool getPoolBase() {
        return pool;
    }
}
