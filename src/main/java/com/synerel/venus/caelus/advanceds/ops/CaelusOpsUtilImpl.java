package com.synerel.venus.caelus.advanceds.ops;

import com.synerel.venus.caelus.pool.CaelusPool;

import java.util.Map;

public final class CaelusOpsUtilImpl implements CaelusOpsUtil {

    @Override
    public void addPool(Map<String, CaelusPool> pools, String poolName, CaelusPool newPool) {
        // An existing pool under the same name is replaced without being shut down.
        pools.put(poolName, newPool);
    }

    @Override
    public void removePool(Map<String, CaelusPool> pools, String poolName) {
        // The pool leaves the map first, so no new lookups reach it while it drains.
        shutdownPool(pools.remove(poolName));
    }

    private void shutdownPool(CaelusPool removePool) {
        if (removePool != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Up to 12 rounds of 5 s, about 60 s, of soft eviction while connections are
                    // active, cut short by an interrupt. Shutdown follows regardless.
                    int i = 0, maxCircle = 12;
                    while (removePool.getActiveConnections() > 0 && i < maxCircle) {
                        removePool.softEvictConnections();
                        try {
                            Thread.sleep(5000);
                            ++i;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    try {
                        removePool.shutdown();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            };
            // run() is called directly, so draining blocks the caller for up to about a minute.
            r.run();
        }
    }

    @Override
    public void replacePool(Map<String, CaelusPool> pools, String oldPoolName, String newPoolName, CaelusPool newPool) {
        // With equal names the new pool takes the old one's place in the map, and the replaced
        // pool is shut down.
        if (oldPoolName.equals(newPoolName)) {
            shutdownPool(pools.put(newPoolName, newPool));
            return;
        }
        addPool(pools, newPoolName, newPool);
        removePool(pools, oldPoolName);
    }
}
