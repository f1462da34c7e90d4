package com.synerel.venus.caelus;

import java.util.concurrent.TimeUnit;

/**
 * VShardingDatasource Constants
 *
 */
public final class Constants {

    //---------------------VShardingDatasource Properties Key---------------

    // ========================= HouseKeeper Config ====================================
    // Initial Delay milli-seconds
    public static long houseKeepingInitialDelay() {
        // Read from the system property on every call, so a value set after class loading still
        // takes effect; an unparsable value falls back to 500.
        return Long.getLong("com.synerel.venus.caelus.housekeeping.initialDelayMs", 500L);
    }

    // Period Duration milli-seconds
    public static long houseKeepingPeriod() {
        // Defaults to 30000 ms; like the initial delay, it is read again on each call.
        return Long.getLong("com.synerel.venus.caelus.housekeeping.periodMs", TimeUnit.SECONDS.toMillis(30));
    }

    // ========================= Shutdown Config ====================================
    /**
     * The maximum number of seconds that the system will wait for the active connections to
     * be returned from working
     */
    public static long shutdownWaitActiveTimeS() {
        // Unlike the other settings this one is in seconds, not milliseconds; the default converts
        // seconds to seconds and is simply 10.
        return Long.getLong("com.synerel.venus.caelus.shutdown.waitActiveTimeS", TimeUnit.SECONDS.toSeconds(10)); // 10s
    }

    // ========================= Connection Pool Config ====================================
    /**
     * Each schema added connection pool size, default is 0
     */
    public static int addConnectionPoolSize() {
        // Returns the extra pool size as an int; a missing or non-numeric property yields 0.
        return Integer.getInteger("com.synerel.venus.caelus.pool.addConnectionPoolSize", 0);
    }


    // ===========================Internal Constants============================
    /**
     * bypass alive check window in milliseconds
     *
     * Unlike the methods above, the bypass window is fixed once when the class loads, so later
     * property changes have no effect.
     */
    public static final long ALIVE_BYPASS_WINDOW = Long.getLong("com.synerel.venus.caelus.aliveBypassWindowMs",
                                                                TimeUnit.MILLISECONDS.toMillis(500));

    public final static String SHARDING_KEY_NAME = "shardingKey";

    public final static String ASGARD_SERVICE_NAME = "asgardServiceName";

    private Constants() {
        // private constructor
    }
}
