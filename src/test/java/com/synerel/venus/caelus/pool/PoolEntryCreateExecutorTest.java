/*
 * Drives the pool-entry creation executor with a fake creator for node n1 whose outcome two flags
 * control: down makes creation return null and broken makes it throw. A shared helper submits
 * creators up to the node's maximum and waits until they sit on the failed path. From there one
 * test lets creation succeed and the other makes every attempt throw. Both then watch the per-node
 * counters drain.
 */
package com.synerel.venus.caelus.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.TestDb;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PoolEntryCreateExecutorTest {
    /**
     * down starts true, so every creation returns null until a test clears it. Both flags are
     * volatile because executor threads read them.
     */
    private volatile boolean down = true;
    private volatile boolean broken;
    /**
     * Counts successful creations, and the creator reports it as its total connections.
     */
    private final AtomicInteger made = new AtomicInteger();

    private final PoolEntryCreateExecutor.IPoolEntryCreator creator = new PoolEntryCreateExecutor.IPoolEntryCreator() {
        public String getNodeName() {
            return "n1";
        }

        public int getTotalConnections() {
            return made.get();
        }

        public int getMaximumPoolSize() {
            return 3;
        }

        public boolean giveUp() {
            return false;
        }

        public PoolEntry createPoolEntry() {
            if (broken) {
                throw new IllegalStateException("driver failure");
            }
            // Any non-null entry counts as success here; its contents are never used.
            return down ? null : new PoolEntry(null, null);
        }

        public void onSuccess(PoolEntry poolEntry) {
            made.incrementAndGet();
        }
    };

    private PoolEntryCreateExecutor onTheFailedPath() throws Exception {
        Configuration cfg = TestDb.configuration("creator", TestDb.node("n1", "s1"));
        cfg.setAddConnectionPoolSize(2);
        PoolEntryCreateExecutor executor = new PoolEntryCreateExecutor(cfg);
        // Three creators are accepted for n1. The fourth submit returns null because three
        // creators are already counted, matching the maximum of 3.
        for (int i = 0; i < 3; i++) {
            assertNotNull(executor.submit(creator));
        }
        assertNull("the node's maximum is reached", executor.submit(creator));
        // one creator retries on the failed executor, the others wait in its cache
        TestDb.await("the failed path", () -> executor.getCreatorFailure().get("n1")
            && executor.getFailedExecutorContains().get("n1") && executor.getFailedExecutorCachedSize().get("n1") == 2);
        // Nothing has been created while down, yet all three creators are still counted for the
        // node.
        assertEquals(0, made.get());
        assertEquals(3, (int) executor.getCreatorCount().get("n1"));
        return executor;
    }

    @Test
    public void failingNodeCreatorsWaitOnTheFailedPathUntilItRecovers() throws Exception {
        PoolEntryCreateExecutor executor = onTheFailedPath();
        try {
            // Once creation returns entries, all three creators succeed. The count drops to 0 and
            // the failure flags and cache size for n1 reset.
            down = false;
            TestDb.await("recovery", () -> made.get() == 3);
            TestDb.await("the count to drop", () -> executor.getCreatorCount().get("n1") == 0);
            assertEquals(false, executor.getCreatorFailure().get("n1"));
            assertEquals(false, executor.getFailedExecutorContains().get("n1"));
            assertEquals(0, (int) executor.getFailedExecutorCachedSize().get("n1"));
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void creatorsThatThrowGiveUpTheirPlaceInTurn() throws Exception {
        PoolEntryCreateExecutor executor = onTheFailedPath();
        try {
            // Every creation now throws, and the test waits until each creator has left the count,
            // the cache and the failed executor.
            broken = true;
            TestDb.await("every creator to give up", () -> executor.getCreatorCount().get("n1") == 0
                && executor.getFailedExecutorCachedSize().get("n1") == 0 && !executor.getFailedExecutorContains().get("n1"));
        } finally {
            executor.shutdown();
        }
    }
}
