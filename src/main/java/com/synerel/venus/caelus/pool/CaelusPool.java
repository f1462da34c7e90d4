/*
 * Keeps the physical connections of one node and lends them out as proxies. A borrower in
 * getConnection waits in takeEntry on this object's monitor; when nothing is idle, addConnections
 * submits PoolEntryCreator tasks whose connections come back through addEntry, which wakes the
 * waiters. A proxy's close returns its entry through recycle, and closeConnection drops entries
 * that are marked for eviction, dead, stale, or arrive after shutdown. The housekeeping task trims
 * stale idle connections and tops them up to minimumIdle. The monitor guards both entry
 * collections, the waiting count and the suspended flag.
 */
package com.synerel.venus.caelus.pool;

import com.synerel.venus.caelus.CaelusPoolMXBean;
import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.Constants;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.metrics.MetricsTracker;
import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.metrics.PoolStats;
import com.synerel.venus.caelus.util.ClockSource;
import com.synerel.venus.caelus.util.PropertyElf;
import com.synerel.venus.caelus.util.StringUtils;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of one physical node. Borrowed connections are set to the asked schema; new ones are
 * made through the datasource's PoolEntryCreateExecutor and closed through its close executor,
 * both read from the Configuration at each use.
 */
public class CaelusPool implements CaelusPoolMXBean, PoolStats {
    private static final Logger LOGGER = LoggerFactory.getLogger(CaelusPool.class);
    private static final ClockSource clockSource = ClockSource.INSTANCE;

    /**
     * Read by ProxyConnection, in the same package, for the node name in its log.
     */
    protected final PhysicalNodeConfig config;
    private final Configuration configuration;
    private final DataSource dataSource;

    /**
     * Every physical connection, idle or borrowed; this lock guards both collections and the
     * counters below.
     */
    private final List<PoolEntry> allEntries = new ArrayList<>();
    /**
     * The most recently returned first.
     */
    private final ArrayDeque<PoolEntry> idleEntries = new ArrayDeque<>();
    /**
     * Borrowers now inside takeEntry; it sets how many connections addConnections asks for and
     * keeps PoolEntryCreator from giving up.
     */
    private int threadsAwaiting;
    /**
     * While true, takeEntry neither lends nor asks for connections, so borrowers wait for
     * resumePool or their timeout.
     */
    private boolean suspended;
    private volatile boolean isShutdown;
    /**
     * Set by isolatePool and cleared by the next connection addEntry accepts; while set, keepHouse
     * asks for one connection and creators keep going.
     */
    private volatile boolean isolated;
    /**
     * The failure of the latest connection attempt, cleared by the next success; it becomes the
     * cause of the fail-fast and timeout exceptions.
     */
    private volatile Exception lastCreationError;
    /**
     * Records nothing until a factory is set, so the record calls need no null checks.
     */
    private volatile MetricsTracker metricsTracker = new NopMetricsTracker();

    public CaelusPool(PhysicalNodeConfig config, Configuration configuration) {
        this.config = config;
        this.configuration = configuration;
        // Made first, since createPoolEntry below needs it; the tracker is set next so the first
        // connection's cost is recorded.
        this.dataSource = createDataSource();
        if (configuration.getMetricsTrackerFactory() != null) {
            setMetricsTrackerFactory(configuration.getName(), configuration.getMetricsTrackerFactory());
        }
        // The first connection is made on this thread, and a failure throws at once with the
        // driver's exception as cause instead of showing up later as borrow timeouts.
        if (configuration.isInitializationFailFast()) {
            PoolEntry entry = createPoolEntry();
            if (entry == null) {
                throw new IllegalStateException(config.getNodeName() + " - Failed to make the first connection", lastCreationError);
            }
            // Goes through addEntry, so it counts against maximumPoolSize like any other.
            addEntry(entry);
        }
        if (configuration.isRegisterMbeans()) {
            // A registration failure, such as a name already in use, is only logged and the pool
            // still starts.
            try {
                ManagementFactory.getPlatformMBeanServer().registerMBean(this, mbeanName());
            } catch (Exception e) {
                LOGGER.warn("{} - Failed to register management bean", config.getNodeName(), e);
            }
        }
    }

    /**
     * The node's JDBC URL through DriverManager, else its DataSource class given the node's
     * properties as bean properties.
     */
    private DataSource createDataSource() {
        // A non-empty URL wins even when a DataSource class is also set.
        if (!StringUtils.isEmpty(config.getJdbcUrl())) {
            return new DriverDataSource(config.getJdbcUrl(), config.getDataSourceProperties());
        }
        try {
            // Needs a public no-argument constructor; a class that can't be loaded or made becomes
            // an IllegalArgumentException.
            DataSource ds = (DataSource) Class.forName(config.getDataSourceClassName()).newInstance();
            PropertyElf.setTargetFromProperties(ds, config.getDataSourceProperties());
            return ds;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create DataSource " + config.getDataSourceClassName(), e);
        }
    }

    public DataSource getUnwrappedDataSource() {
        return dataSource;
    }

    /**
     * Each pass takes one entry; a dead one is closed and the loop takes another, all counted
     * against the same start so retries don't lengthen the timeout.
     */
    public Connection getConnection(String schema, boolean autoCommit) throws SQLException {
        long start = clockSource.currentTime();
        while (true) {
            PoolEntry entry = takeEntry(start);
            // A connection made or returned within ALIVE_BYPASS_WINDOW milliseconds is handed out
            // without the isValid round trip.
            if (clockSource.elapsedMillis(entry.lastAccessed) > Constants.ALIVE_BYPASS_WINDOW && !isAlive(entry)) {
                closeConnection(entry, "connection is dead");
                continue;
            }
            // Recorded only once a live connection is in hand.
            metricsTracker.recordGetConnectionWaitTimes(clockSource.elapsedMillis(start));
            ProxyConnection connection = ProxyConnection.create(entry);
            // If setting the catalog or autocommit fails, closing the proxy rolls back if needed
            // and returns the entry through recycle; a class 08 state marks it so recycle closes
            // it.
            try {
                connection.setCatalog(schema);
                connection.setAutoCommit(autoCommit);
            } catch (SQLException e) {
                metricsTracker.recordException(e);
                connection.close();
                throw e;
            }
            // Set only after both calls succeed, so getSchemaPoolStatsList counts it on this
            // schema; recycle clears it.
            entry.schema = schema;
            metricsTracker.recordGetNormalConnection();
            metricsTracker.recordGetConnectionCost(clockSource.elapsedMillis(start));
            return connection;
        }
    }

    /**
     * Waits until an idle connection is free, asking for new ones while the borrowers outnumber the
     * connections being made, until the connection timeout counted from start.
     */
    private synchronized PoolEntry takeEntry(long start) throws SQLException {
        // Counted before the first poll so addConnections sees this borrower; the finally undoes
        // it on every exit.
        threadsAwaiting++;
        try {
            while (true) {
                if (isShutdown) {
                    throw new SQLException(config.getNodeName() + " - Pool has been shut down.");
                }
                if (!suspended) {
                    // Takes the most recently returned connection, leaving the oldest at the tail
                    // for keepHouse to retire.
                    PoolEntry entry = idleEntries.pollFirst();
                    if (entry != null) {
                        entry.lastBorrowed = clockSource.currentTime();
                        return entry;
                    }
                    // One connection per waiting borrower, minus those already being made;
                    // example: 3 borrowers waiting and 1 creator running for this node submits 2
                    // more.
                    addConnections(threadsAwaiting);
                }
                // Counted from start, so spurious wakeups and getConnection's retries don't extend
                // the total wait.
                long elapsed = clockSource.elapsedMillis(start);
                if (elapsed >= config.getConnectionTimeout()) {
                    metricsTracker.recordConnectionTimeout();
                    throw new SQLException(config.getNodeName() + " - Connection is not available, request timed out after "
                        + elapsed + "ms.", lastCreationError);
                }
                // The remainder is above zero here, since wait(0) would wait without limit;
                // example: timeout 30000 with 12000 elapsed waits at most 18000 ms, and wait
                // releases the monitor so addEntry, recycle and closeConnection can notify.
                wait(config.getConnectionTimeout() - elapsed);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new SQLException(config.getNodeName() + " - Interrupted during connection acquisition", e);
        } finally {
            threadsAwaiting--;
        }
    }

    private boolean isAlive(PoolEntry entry) {
        try {
            // isValid takes whole seconds: the connection timeout over 1000, at least 1; example:
            // 30000 ms gives 30 and 500 ms gives 1. A SQLException counts as dead.
            return entry.connection.isValid((int) Math.max(1, config.getConnectionTimeout() / 1000));
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Asks the executor for as many new connections as are wanted beyond those it is making; it
     * refuses what would pass the node's maximum.
     */
    private synchronized void addConnections(int wanted) {
        PoolEntryCreateExecutor executor = configuration.getAddConnectionExecutor();
        // A null count means no creator is running for this node.
        Integer pending = executor.getCreatorCount().get(config.getNodeName());
        // With running creators already matching wanted, nothing is submitted; a wanted of 0 or
        // less submits nothing either.
        for (int i = pending == null ? 0 : pending; i < wanted; i++) {
            // A null return means the executor refused, so the remaining submits are not tried.
            if (executor.submit(new PoolEntryCreator()) == null) {
                return;
            }
        }
    }

    /**
     * Returns null instead of throwing, keeping the failure in lastCreationError for the fail-fast
     * constructor and the timeout message.
     */
    private PoolEntry createPoolEntry() {
        long start = clockSource.currentTime();
        try {
            Connection connection = dataSource.getConnection();
            // A connection that can't be made read-only is closed and dropped rather than pooled
            // writable.
            if (configuration.isReadOnly()) {
                try {
                    connection.setReadOnly(true);
                } catch (SQLException e) {
                    connection.close();
                    throw e;
                }
            }
            metricsTracker.recordCreateConnectionNormalCost(clockSource.elapsedMillis(start));
            // Cleared on success so a later timeout doesn't report a stale cause.
            lastCreationError = null;
            return new PoolEntry(connection, this);
        } catch (Exception e) {
            lastCreationError = e;
            LOGGER.debug("{} - Cannot make a connection: {}", config.getNodeName(), e.getMessage());
            return null;
        }
    }

    /**
     * A new connection joins the idle ones; the first one made while isolated revives the pool.
     */
    private void addEntry(PoolEntry entry) {
        boolean accepted;
        boolean revived = false;
        synchronized (this) {
            // Checked again here because creators run on other threads and several may finish at
            // once; a surplus connection is closed.
            accepted = !isShutdown && allEntries.size() < config.getMaximumPoolSize();
            if (accepted) {
                allEntries.add(entry);
                // At the head, so it is the next one handed out.
                idleEntries.addFirst(entry);
                // Only the thread that clears the flag sees revived as true, so afterRevived runs
                // once per isolation.
                revived = isolated;
                isolated = false;
                notifyAll();
            }
        }
        // Closing and the afterRevived hook run outside the monitor.
        if (!accepted) {
            closeConnection(entry, "pool is shut down or full");
        } else if (revived) {
            afterRevived();
        }
    }

    /**
     * Called when a borrowed connection is closed by its user.
     */
    void recycle(PoolEntry entry) {
        // Usage time is taken before the lock, from when takeEntry lent the entry.
        metricsTracker.recordConnectionUsageMillis(clockSource.elapsedMillis(entry.lastBorrowed));
        synchronized (this) {
            // Cleared on every path so the schema counts drop it.
            entry.schema = null;
            // Entries marked by markBroken, evictConnection, softEvictConnections or a failed
            // rollback are closed instead of reused.
            if (!entry.evict && !isShutdown) {
                // Restarting lastAccessed resets both the alive-check bypass and the idle timeout.
                entry.lastAccessed = clockSource.currentTime();
                idleEntries.addFirst(entry);
                notifyAll();
                return;
            }
        }
        closeConnection(entry, entry.evict ? "evicted" : "pool is shut down");
    }

    void markBroken(PoolEntry entry, String sqlState) {
        // A connection already marked is not logged or counted again.
        if (!entry.evict) {
            entry.evict = true;
            LOGGER.warn("{} - Connection {} is broken (SQLSTATE {}), it will be closed", config.getNodeName(), entry.connection, sqlState);
            metricsTracker.recordConnectionCloseByException(sqlState);
        }
    }

    /**
     * The physical connection leaves the pool and is closed on the close executor, or on this
     * thread once the pool is shut down.
     */
    private void closeConnection(PoolEntry entry, String reason) {
        // Removing from both covers every caller: borrowed entries are only in allEntries, and
        // keepHouse and the eviction paths have already taken theirs out of idleEntries.
        synchronized (this) {
            allEntries.remove(entry);
            idleEntries.remove(entry);
            // a borrower held back by the maximum may ask for a connection now
            notifyAll();
        }
        LOGGER.debug("{} - Closing connection {}: {}", config.getNodeName(), entry.connection, reason);
        metricsTracker.recordConnectionClosed();
        Runnable close = new Runnable() {
            @Override
            public void run() {
                try {
                    entry.connection.close();
                } catch (Exception e) {
                    LOGGER.debug("{} - Failed to close connection {}", config.getNodeName(), entry.connection, e);
                }
            }
        };
        ExecutorService closer = configuration.getCloseConnectionExecutor();
        // A shut-down executor rejects new tasks, so the close then runs here.
        if (isShutdown || closer.isShutdown()) {
            close.run();
        } else {
            closer.execute(close);
        }
    }

    /**
     * Closed now if idle, when it comes back if borrowed.
     */
    public void evictConnection(Connection connection) {
        // Only works on proxies handed out by a pool; any other connection fails the cast.
        PoolEntry entry = ((ProxyConnection) connection).getPoolEntry();
        // Marked before the idle check so a borrowed connection is closed by recycle when it comes
        // back.
        entry.evict = true;
        boolean idle;
        synchronized (this) {
            // Taken out under the lock, so no borrower can take it between the check and the
            // close.
            idle = idleEntries.remove(entry);
        }
        if (idle) {
            closeConnection(entry, "evicted");
        }
    }

    @Override
    public void softEvictConnections() {
        List<PoolEntry> idle;
        synchronized (this) {
            // Borrowed entries are marked too, so they close on return.
            for (PoolEntry entry : allEntries) {
                entry.evict = true;
            }
            idle = new ArrayList<>(idleEntries);
            // Cleared in the same lock so no borrower takes a marked connection.
            idleEntries.clear();
        }
        for (PoolEntry entry : idle) {
            closeConnection(entry, "soft eviction");
        }
    }

    /**
     * Closes connections idle longer than idleTimeout while more than minimumIdle are idle, then asks
     * for connections up to minimumIdle, and for one while the pool is isolated.
     */
    public Runnable houseKeeper() {
        return new Runnable() {
            @Override
            public void run() {
                keepHouse();
            }
        };
    }

    private void keepHouse() {
        List<PoolEntry> retired = new ArrayList<>();
        synchronized (this) {
            // After shutdown nothing is trimmed or asked for.
            if (isShutdown) {
                return;
            }
            // From the tail, the least recently returned first; the size check runs after every
            // removal, so with minimumIdle 1 and three stale idle connections, two are retired.
            for (Iterator<PoolEntry> it = idleEntries.descendingIterator(); it.hasNext() && idleEntries.size() > config.getMinimumIdle(); ) {
                PoolEntry entry = it.next();
                if (clockSource.elapsedMillis(entry.lastAccessed) > config.getIdleTimeout()) {
                    it.remove();
                    retired.add(entry);
                }
            }
            // Example: minimumIdle 2 with none idle asks for 2; with 5 idle while isolated, max(2
            // - 5, 1) asks for 1.
            addConnections(Math.max(config.getMinimumIdle() - idleEntries.size(), isolated ? 1 : 0));
        }
        for (PoolEntry entry : retired) {
            // Closed outside the monitor, as in the other close paths.
            closeConnection(entry, "idle timeout");
        }
    }

    public void isolatePool() {
        // The flag is set between the two hooks and is cleared only by addEntry.
        beforeIsolate();
        isolated = true;
        afterIsolate();
    }

    public boolean isIsolated() {
        return isolated;
    }

    /**
     * The three hooks are empty here for subclasses to fill.
     */
    protected void beforeIsolate() {
    }

    protected void afterIsolate() {
    }

    protected void afterRevived() {
    }

    public void setMetricsTrackerFactory(String datasourceName, MetricsTrackerFactory metricsTrackerFactory) {
        // The pool passes itself as the PoolStats the tracker reads.
        metricsTracker = metricsTrackerFactory.create(datasourceName, config.getNodeName(), this);
    }

    /**
     * Closes the idle connections now and the borrowed ones as they come back.
     */
    public void shutdown() throws InterruptedException {
        List<PoolEntry> idle;
        synchronized (this) {
            // From here takeEntry throws, addEntry and recycle close what arrives, and keepHouse
            // and creators stop.
            isShutdown = true;
            idle = new ArrayList<>(idleEntries);
            idleEntries.clear();
            // Wakes waiting borrowers so they throw instead of waiting out their timeout.
            notifyAll();
        }
        for (PoolEntry entry : idle) {
            closeConnection(entry, "pool is shut down");
        }
        metricsTracker.close();
        if (configuration.isRegisterMbeans()) {
            try {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                // Checked first so a pool that never registered doesn't fail here.
                if (mBeanServer.isRegistered(mbeanName())) {
                    mBeanServer.unregisterMBean(mbeanName());
                }
            } catch (Exception e) {
                LOGGER.warn("{} - Failed to unregister management bean", config.getNodeName(), e);
            }
        }
        LOGGER.info("{} - Pool is shut down.", config.getNodeName());
    }

    private ObjectName mbeanName() throws Exception {
        // Built from the domain and node name, so each pool registered in one domain needs a
        // distinct node name.
        return new ObjectName(configuration.getMbeanDomain() + ":type=Pool,node=" + config.getNodeName());
    }

    @Override
    public synchronized int getIdleConnections() {
        return idleEntries.size();
    }

    @Override
    public synchronized int getActiveConnections() {
        // Entries that keepHouse or evictConnection have taken from idleEntries but not yet closed
        // count as active for that moment.
        return allEntries.size() - idleEntries.size();
    }

    @Override
    public synchronized int getTotalConnections() {
        return allEntries.size();
    }

    @Override
    public synchronized int getThreadsAwaitingConnection() {
        return threadsAwaiting;
    }

    @Override
    public int getPendingThreads() {
        // The same count as getThreadsAwaitingConnection.
        return getThreadsAwaitingConnection();
    }

    @Override
    public synchronized List<SchemaPoolStats> getSchemaPoolStatsList() {
        List<SchemaPoolStats> stats = new ArrayList<>();
        for (String schema : config.getSchemas()) {
            int active = 0;
            for (PoolEntry entry : allEntries) {
                if (schema.equals(entry.schema)) {
                    active++;
                }
            }
            stats.add(new SchemaPoolStats(schema, active));
        }
        return stats;
    }

    @Override
    public synchronized void suspendPool() {
        // Only suspension is gated; resumePool always works.
        if (!configuration.isAllowPoolSuspension()) {
            throw new IllegalStateException(config.getNodeName() + " - Pool suspension is not allowed");
        }
        // Borrowed connections and running waits are untouched; waiters keep counting toward their
        // timeout.
        suspended = true;
    }

    @Override
    public synchronized void resumePool() {
        suspended = false;
        // Waiters wake to poll the idle connections again.
        notifyAll();
    }

    @Override
    public String toString() {
        return "CaelusPool (" + config.getNodeName() + ")";
    }

    /**
     * Makes connections for this pool on the executor; it gives up once the connection is no longer
     * needed: no borrower waits, enough are idle and the pool is not isolated.
     */
    private final class PoolEntryCreator implements PoolEntryCreateExecutor.IPoolEntryCreator {
        @Override
        public String getNodeName() {
            // The key under which the executor's getCreatorCount reports creators for this pool.
            return config.getNodeName();
        }

        @Override
        public int getTotalConnections() {
            return CaelusPool.this.getTotalConnections();
        }

        @Override
        public int getMaximumPoolSize() {
            return config.getMaximumPoolSize();
        }

        @Override
        public boolean giveUp() {
            synchronized (CaelusPool.this) {
                // Example: not isolated, no borrower waiting, minimumIdle 1 and 1 idle gives up;
                // any waiting borrower or isolation keeps it going.
                return isShutdown || (!isolated && threadsAwaiting == 0 && idleEntries.size() >= config.getMinimumIdle());
            }
        }

        @Override
        public PoolEntry createPoolEntry() {
            return CaelusPool.this.createPoolEntry();
        }

        @Override
        public void onSuccess(PoolEntry poolEntry) {
            // The new connection goes through addEntry, which still closes it if the pool filled
            // meanwhile.
            addEntry(poolEntry);
        }
    }

    private static final class NopMetricsTracker implements MetricsTracker {
        public int getTotalConnections() {
            return 0;
        }

        public int getIdleConnections() {
            return 0;
        }

        public int getActiveConnections() {
            return 0;
        }

        public int getPendingThreads() {
            return 0;
        }

        public void recordConnectionUsageMillis(long elapsedBorrowedMillis) {
        }

        public void recordConnectionTimeout() {
        }

        public void close() {
        }

        public void recordGetConnectionWaitTimes(long times) {
        }

        public void recordException(Throwable ex) {
        }

        public void recordGetConnectionCost(long cost) {
        }

        public void recordGetNormalConnection() {
        }

        public void recordConnectionClosed() {
        }

        public void recordCreateConnectionNormalCost(long cost) {
        }

        public void recordConnectionCloseByException(String sqlState) {
        }
    }
}
