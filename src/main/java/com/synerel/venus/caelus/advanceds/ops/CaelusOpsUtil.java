/*
 * Declares adding, removing and replacing named pools in a map the caller supplies, with the
 * implementation in use shutting down any pool it removes.
 */
package com.synerel.venus.caelus.advanceds.ops;

import com.synerel.venus.caelus.pool.CaelusPool;

import java.util.Map;

public interface CaelusOpsUtil {
    void addPool(Map<String, CaelusPool> pools, String poolName, CaelusPool newPool);

    void removePool(Map<String, CaelusPool> pools, String poolName);

    void replacePool(Map<String, CaelusPool> pools, String oldPoolName, String newPoolName, CaelusPool newPool);
}
