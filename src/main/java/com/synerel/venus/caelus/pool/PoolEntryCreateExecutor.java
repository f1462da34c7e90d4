/*
 * Schedules per-node connection creation on two thread pools. submit limits the creators in flight
 * for each node against that node's maximum pool size and queues each one on the normal executor.
 * Once a creation on a node returns null, the node is flagged and its wrappers move to the failed
 * executor. Only one wrapper per node runs there at a time, while the rest wait in a per-node FIFO
 * cache and take turns. The first success there clears the flag and sends every cached wrapper
 * back to the normal executor. The MXBean getters report queue sizes and per-node snapshots of
 * this state.
 */
package com.synerel.venus.caelus.pool;

import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.metrics.PoolEntryCreatorMXBean;
import com.synerel.venus.caelus.util.UtilityElf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建连接的线程池
 */
public class PoolEntryCreateExecutor implements PoolEntryCreatorMXBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(PoolEntryCreateExecutor.class);
    /**
     * Set by shutdown or shutdownNow. After that, submit and execute drop new work, and wrappers
     * still queued return at the top of run without creating anything.
     */
    private volatile boolean closed;
    private final ThreadPoolExecutor normalExecutor;
    private final ThreadPoolExecutor failedExecutor;
    /**
     * Counts the wrappers of each node from submit until they succeed, give up or hit an
     * unexpected error. Only the constructor adds keys, so a node it did not register makes submit
     * return null.
     */
    private final ConcurrentMap<String, AtomicInteger> creatorCount = new ConcurrentHashMap<>();
    /**
     * True while the node's last creation attempt returned null. Normal-pool wrappers of a flagged
     * node skip creating and go straight to the failure path.
     */
    private final ConcurrentMap<String, AtomicBoolean> creatorFailure = new ConcurrentHashMap<>();
    /**
     * Wrappers of a node waiting for their turn on the failed executor. They are taken from the
     * head, in arrival order.
     */
    @SuppressWarnings("rawtypes")
    private final ConcurrentMap<String, LinkedBlockingQueue<CreatorWrapper>> failedCreatorCache = new ConcurrentHashMap<>();
    /**
     * True while one wrapper of the node is submitted to the failed executor. The AtomicBoolean
     * object is also the per-node lock that guards this flag together with the node's cache queue.
     */
    private final ConcurrentMap<String, AtomicBoolean> failedExecutorContains = new ConcurrentHashMap<>();

    @SuppressWarnings("rawtypes")
    public PoolEntryCreateExecutor(Configuration configuration) {
        normalExecutor = UtilityElf.createThreadPoolExecutor(configuration.getAddConnectionPoolSize(),
                configuration.getName() + " normal conn adder",
                configuration.getThreadFactory());
        failedExecutor = UtilityElf.createThreadPoolExecutor(configuration.getAddConnectionPoolSize(),
                configuration.getName() + " failed conn adder", configuration.getThreadFactory());
        // Every configured node gets its counter, flags and cache up front. Nothing adds keys
        // later; shutdown only clears them.
        for (PhysicalNodeConfig physicalNodeConfig : configuration.getPhysicalNodeConfigs()) {
            String nodeName = physicalNodeConfig.getNodeName();
            creatorCount.put(nodeName, new AtomicInteger());
            creatorFailure.put(nodeName, new AtomicBoolean());
            failedCreatorCache.put(nodeName, new LinkedBlockingQueue<>());
            failedExecutorContains.put(nodeName, new AtomicBoolean());
        }
    }

    public void shutdown() {
        // The flag is set before the pools stop, so wrappers that the pools still run return at
        // once instead of creating connections.
        closed = true;
        normalExecutor.shutdown();
        failedExecutor.shutdown();
        creatorCount.clear();
        creatorFailure.clear();
        failedCreatorCache.clear();
        failedExecutorContains.clear();
    }

    public List<Runnable> shutdownNow() {
        closed = true;
        // Collects the never-started tasks of both pools. These are the executors' own task
        // objects, not the CreatorFutures returned by submit.
        List<Runnable> list = new ArrayList<>();
        list.addAll(normalExecutor.shutdownNow());
        list.addAll(failedExecutor.shutdownNow());
        creatorCount.clear();
        creatorFailure.clear();
        failedCreatorCache.clear();
        failedExecutorContains.clear();
        return list;
    }

    public boolean isShutdown() {
        return closed && normalExecutor.isShutdown() && failedExecutor.isShutdown();
    }

    public boolean isTerminated() {
        return closed && normalExecutor.isTerminated() && failedExecutor.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Both pools share one timeout: the failed executor only gets the time left after waiting
        // for the normal one.
        long start = System.currentTimeMillis();
        boolean terminated = normalExecutor.awaitTermination(timeout, unit);
        if (!terminated) {
            return false;
        }
        // For a 10-second timeout where the normal pool took 3500 ms, unit.convert truncates the
        // elapsed time to 3, so the failed pool gets 7 seconds.
        long leftTime = timeout - unit.convert((System.currentTimeMillis() - start), TimeUnit.MILLISECONDS);
        return failedExecutor.awaitTermination(leftTime, unit) && closed;
    }

    /**
     * Plain tasks go to the normal pool without any per-node counting and are silently dropped
     * after close.
     */
    public void execute(Runnable command) {
        if (closed) {
            return;
        }
        normalExecutor.execute(command);
    }

    public Future<Boolean> submit(IPoolEntryCreator creator) {
        if (closed) {
            return null;
        }
        String nodeName = creator.getNodeName();
        // Null when the node was never configured or shutdown has cleared the maps.
        AtomicInteger count = this.creatorCount.get(nodeName);
        if (count == null) {
            LOGGER.debug("{} may already been closed and cannot create any new connection.", nodeName);
            return null;
        }
        // The count is incremented before the comparison, so concurrent submits each see the
        // others' reservations. Example: with 8 total connections, a maximum of 10 and 1 creator
        // pending, countAdded is 2 and 2 + 8 = 10 passes. A further submit gets 3 + 8 = 11 > 10,
        // undoes its increment and returns null.
        int countAdded = count.incrementAndGet();
        try {
            if (countAdded + creator.getTotalConnections() > creator.getMaximumPoolSize()) {
                count.decrementAndGet();
                return null;
            }
            CreatorWrapper wrapper = new CreatorWrapper(creator);
            putToNormalExecutor(wrapper);
            return wrapper.getCreatorFuture();
        } catch (Throwable t) {
            // A failure after close is only logged at debug. Otherwise the reservation taken above
            // is released before returning null.
            if (closed) {
                LOGGER.debug(nodeName + " has already been closed: " + t.getMessage(), t);
            } else {
                count.decrementAndGet();
                LOGGER.error("Unexpected error while submit PoolEntryCreator: " + t.getMessage(), t);
            }
            return null;
        }
    }

    /**
     * Parks a wrapper in the node's cache. The type is cleared and both futures are unset, so its
     * CreatorFuture reports not done while it waits. Callers hold the node's lock.
     */
    private void putToFailedCache(CreatorWrapper wrapper, LinkedBlockingQueue<CreatorWrapper> cache) {
        wrapper.setPoolType(null);
        cache.offer(wrapper);
        wrapper.getCreatorFuture().setNormalFuture(null);
        wrapper.getCreatorFuture().setFailedFuture(null);
    }

    /**
     * Each move sets the type first so run takes the right branch. It then records the new
     * executor's future and clears the other, so CreatorFuture.isDone follows only the latest
     * submission.
     */
    private void putToNormalExecutor(CreatorWrapper wrapper) {
        wrapper.setPoolType(PoolType.NORMAL);
        Future future = normalExecutor.submit(wrapper);
        wrapper.getCreatorFuture().setNormalFuture(future);
        wrapper.getCreatorFuture().setFailedFuture(null);
    }

    /**
     * Callers hold the node's lock and set the node's contains flag to true around this call.
     */
    private void putToFailedExecutor(CreatorWrapper wrapper) {
        wrapper.setPoolType(PoolType.FAILED);
        Future future = failedExecutor.submit(wrapper);
        wrapper.getCreatorFuture().setNormalFuture(null);
        wrapper.getCreatorFuture().setFailedFuture(future);
    }

    @Override
    public int getNormalQueueSize() {
        return normalExecutor.getQueue().size();
    }

    @Override
    public int getNormalActiveSize() {
        return normalExecutor.getActiveCount();
    }

    @Override
    public int getFailedQueueSize() {
        return failedExecutor.getQueue().size();
    }

    @Override
    public int getFailedActiveSize() {
        return failedExecutor.getActiveCount();
    }

    @Override
    public Map<String, Integer> getCreatorCount() {
        // The snapshot getters copy current values into new maps, so callers never touch the live
        // atomics.
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, AtomicInteger> entry : creatorCount.entrySet()) {
            result.put(entry.getKey(), entry.getValue().intValue());
        }
        return result;
    }

    @Override
    public Map<String, Boolean> getCreatorFailure() {
        return convertAtomicBooleanMapToBooleanMap(creatorFailure);
    }

    @Override
    public Map<String, Boolean> getFailedExecutorContains() {
        return convertAtomicBooleanMapToBooleanMap(failedExecutorContains);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Integer> getFailedExecutorCachedSize() {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, LinkedBlockingQueue<CreatorWrapper>> entry : failedCreatorCache.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }

    private Map<String, Boolean> convertAtomicBooleanMapToBooleanMap(Map<String, AtomicBoolean> fromMap) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map.Entry<String, AtomicBoolean> entry : fromMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue().get());
        }
        return result;
    }

    /**
     * PoolEntryCreator的包装类
     */
    @SuppressWarnings("rawtypes")
    private class CreatorWrapper implements Runnable {
        /**
         * Its node name is read once in the constructor and keys every per-node lookup this
         * wrapper makes.
         */
        private final IPoolEntryCreator poolEntryCreator;
        private final String nodeName;
        private final CreatorFuture creatorFuture;
        /**
         * Written by whichever thread moves the wrapper and read by the pool thread in run. It is
         * null while the wrapper sits in the cache.
         */
        private volatile PoolType poolType;

        public CreatorWrapper(IPoolEntryCreator poolEntryCreator) {
            this.poolEntryCreator = poolEntryCreator;
            this.nodeName = poolEntryCreator.getNodeName();
            this.creatorFuture = new CreatorFuture<>();
        }

        public void setPoolType(PoolType poolType) {
            this.poolType = poolType;
        }

        public CreatorFuture getCreatorFuture() {
            return this.creatorFuture;
        }

        /**
         * Apart from the early return after close, each run ends in one of two ways. It either
         * finishes the wrapper (success, give-up or unexpected error), which releases the node's
         * count, or it moves the wrapper to another queue, which keeps the count held.
         */
        @Override
        public void run() {
            try {
                if (closed) {
                    return;
                }
                // A wrapper that gives up while holding the node's failed-pool turn passes that
                // turn to the next cached wrapper. Otherwise the flag would stay set with nobody
                // left to poll the cache.
                if (poolEntryCreator.giveUp()) {
                    if (poolType == PoolType.FAILED) {
                        getTopCacheToFailedExecutor();
                    }
                    decrementCreatorCount();
                    return;
                }
                AtomicBoolean failure = creatorFailure.get(nodeName);
                switch (poolType) {
                    case NORMAL:
                        // While the node is flagged, a normal wrapper makes no attempt and waits
                        // behind the node's single failed-pool retry.
                        if (failure.get()) {
                            putThisToFailure();
                            return;
                        }
                        PoolEntry poolEntry = poolEntryCreator.createPoolEntry();
                        if (poolEntry == null) {
                            // The flag is set before moving, so other normal wrappers of this node
                            // stop attempting.
                            failure.set(true);
                            putThisToFailure();
                            return;
                        }
                        failure.set(false);
                        decrementCreatorCount();
                        poolEntryCreator.onSuccess(poolEntry);
                        return;
                    case FAILED:
                        // The pause happens only when no other failed-pool task is queued. A node
                        // retrying alone is spaced about 500 ms apart, while queued retries of
                        // other nodes are not delayed.
                        if (failedExecutor.getQueue().isEmpty()) {
                            //failedExecutor队列中没有其他任务时，先休眠一段时间再重试创建
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                // An interrupt while still open drops this wrapper like a give-up
                                // and hands the node's turn on.
                                if (closed) {
                                    return;
                                } else {
                                    getTopCacheToFailedExecutor();
                                    decrementCreatorCount();
                                    return;
                                }
                            }
                        }
                        poolEntry = poolEntryCreator.createPoolEntry();
                        if (poolEntry == null) {
                            failure.set(true);
                            // A failed retry rotates the turn. Example: A fails with cache [B, C],
                            // so B is submitted and the cache becomes [C, A]. With an empty cache,
                            // A is resubmitted itself.
                            exchangeWithTopCache();
                            return;
                        }
                        failure.set(false);
                        // A success on the failed pool means the node works again, so all waiting
                        // wrappers go back to the normal pool and the turn flag is cleared.
                        putCacheBackToNormalExecutor();
                        decrementCreatorCount();
                        poolEntryCreator.onSuccess(poolEntry);
                        return;
                    default:
                        LOGGER.error("The poolType is not supported: {}", poolType);
                        return;
                }
            } catch (Throwable t) {
                if (closed) {
                    LOGGER.debug(t.getMessage(), t);
                } else {
                    LOGGER.error("Unexpected error: " + t.getMessage(), t);
                    // Gives up this creator as giveUp does, so the node's count and its failed-pool
                    // turn are released.
                    if (poolType == PoolType.FAILED) {
                        getTopCacheToFailedExecutor();
                    }
                    decrementCreatorCount();
                }
                return;
            }
        }

        private void decrementCreatorCount() {
            creatorCount.get(nodeName).decrementAndGet();
        }

        /**
         * 从缓存队列中把最高优先级的放到failedExecutor
         */
        private void getTopCacheToFailedExecutor() {
            // Holding the node's flag object keeps the polls, offers and flag updates of all four
            // helpers consistent for that node.
            AtomicBoolean contains = failedExecutorContains.get(nodeName);
            synchronized (contains) {
                LinkedBlockingQueue<CreatorWrapper> creatorWrappers = failedCreatorCache.get(nodeName);
                CreatorWrapper top = creatorWrappers.poll();
                if (top != null) {
                    putToFailedExecutor(top);
                    contains.set(true);
                } else {
                    contains.set(false);
                }
            }
        }

        /**
         * 如果缓存中有更高优先级的wrapper，将缓存中取出最高优先级的wrapper放入failedExecutor中，并将this放入缓存队列中
         */
        private void exchangeWithTopCache() {
            AtomicBoolean contains = failedExecutorContains.get(nodeName);
            synchronized (contains) {
                LinkedBlockingQueue<CreatorWrapper> creatorWrappers = failedCreatorCache.get(nodeName);
                CreatorWrapper top = creatorWrappers.poll();
                if (top == null) {
                    putToFailedExecutor(this);
                } else {
                    putToFailedCache(this, creatorWrappers);
                    putToFailedExecutor(top);
                }
                contains.set(true);
            }
        }

        /**
         * 如果failedExecutor中已有该节点的任务, wrapper进入缓存等待队列中，否则进入failedExecutor执行
         */
        private void putThisToFailure() {
            AtomicBoolean contains = failedExecutorContains.get(nodeName);
            synchronized (contains) {
                // Only one wrapper per node is on the failed executor at a time; the others wait
                // in the cache.
                if (contains.get()) {
                    putToFailedCache(this, failedCreatorCache.get(nodeName));
                } else {
                    putToFailedExecutor(this);
                    contains.set(true);
                }
            }
        }

        /**
         * 将缓存队列中的wrapper全部转移到normalExecutor执行
         */
        private void putCacheBackToNormalExecutor() {
            AtomicBoolean contains = failedExecutorContains.get(nodeName);
            synchronized (contains) {
                LinkedBlockingQueue<CreatorWrapper> cache = failedCreatorCache.get(nodeName);
                CreatorWrapper top = null;
                while ((top = cache.poll()) != null) {
                    putToNormalExecutor(top);
                }
                contains.set(false);
            }
        }
    }

    /**
     * Chooses the branch taken in run. A null value marks a wrapper sitting in the cache.
     */
    private enum PoolType {
        NORMAL, FAILED
    }

    /**
     * Lets callers poll progress: isDone is true once the wrapper's latest normal or failed task
     * has completed, and every other Future method throws UnsupportedOperationException.
     */
    public class CreatorFuture<T> implements Future<T> {
        private volatile Future<T> normalFuture;
        private volatile Future<T> failedFuture;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDone() {
            // The fields are read once into locals, so a concurrent move between executors cannot
            // change them between the null check and isDone.
            Future<T> normalFuture = this.normalFuture;
            Future<T> failedFuture = this.failedFuture;
            return (normalFuture != null && normalFuture.isDone()) || (failedFuture != null && failedFuture.isDone());
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            throw new UnsupportedOperationException();
        }

        public void setNormalFuture(Future<T> normalFuture) {
            this.normalFuture = normalFuture;
        }

        public void setFailedFuture(Future<T> failedFuture) {
            this.failedFuture = failedFuture;
        }
    }

    /**
     * submit compares getTotalConnections plus the node's pending count against
     * getMaximumPoolSize. A null from createPoolEntry is what flags the node as failing.
     */
    public interface IPoolEntryCreator {
        String getNodeName();

        int getTotalConnections();

        int getMaximumPoolSize();

        /**
         * 定义创建的连接是否已经不需要了
         *
         * @return true, 放弃创建此连接
         */
        boolean giveUp();

        /**
         * 创建一个连接
         *
         * @return 创建好的连接，创建失败返回null
         */
        PoolEntry createPoolEntry();

        /**
         * 创建成功后的回调
         */
        void onSuccess(PoolEntry poolEntry);
    }
}
