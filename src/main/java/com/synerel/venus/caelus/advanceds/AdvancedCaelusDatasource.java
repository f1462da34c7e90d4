/*
 * Extends the base datasource so that each connection request names a logical node, which a route
 * table resolves to a physical node before the parent hands out a connection. Pools built here
 * report isolation and revival back to the route table, switching that node's status off and on
 * again. Physical nodes can be added or removed at run time: the config list changes, reInit
 * rebuilds the background executors, and then the pool map and the per-datasource node manager are
 * updated. Master/slave switches and weight changes are passed straight through to the route
 * table.
 */
package com.synerel.venus.caelus.advanceds;

import com.synerel.venus.caelus.CaelusDatasource;
import com.synerel.venus.caelus.Configuration;
import com.synerel.venus.caelus.ConfigurationWrapper;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.advanceds.ops.CaelusNodeManager;
import com.synerel.venus.caelus.advanceds.ops.CaelusOpsUtil;
import com.synerel.venus.caelus.advanceds.ops.CaelusOpsUtilImpl;
import com.synerel.venus.caelus.advanceds.route.RouteMeta;
import com.synerel.venus.caelus.advanceds.selector.NodeSelector;
import com.synerel.venus.caelus.pool.CaelusPool;
import com.synerel.venus.caelus.pool.PoolEntryCreateExecutor;
import com.synerel.venus.caelus.util.ClockSource;
import com.synerel.venus.caelus.util.UtilityElf;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedCaelusDatasource extends CaelusDatasource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedCaelusDatasource.class);
    private static final Pattern PATTERN_JDBC_URL_MYSQL = Pattern
            .compile("jdbc:mysql://([^:]+):(\\d+)/([^?]+)(\\?.*)?");

    /**
     * Maps logical node names to selectors and receives status, weight and master/slave changes.
     */
    private RouteMeta routeMeta;

    private CaelusOpsUtil caelusOpsUtil = new CaelusOpsUtilImpl();

    public AdvancedCaelusDatasource(ConfigurationWrapper configuration, RouteMeta routeMeta) {
        super(configuration);
        this.routeMeta = routeMeta;
    }

    @Override
    public Connection getConnection(String node, String schema, boolean autoCommit) throws SQLException {
        // Resolving first means the parent only ever sees a physical node name, and a routing
        // failure throws before any pool is touched.
        String selectedNode = routeNode(node);
        return super.getConnection(selectedNode, schema, autoCommit);
    }

    /**
     * Returns the selector's next node, and throws SQLException if the node is null, has no
     * selector, or its selector yields null.
     */
    private String routeNode(String node) throws SQLException {
        String realNode = null;
        NodeSelector nodeSelector = null;
        // Short-circuiting leaves nodeSelector null when node is null, and the message below
        // relies on that: a missing name or selector reads "not found in datakey", while a
        // selector returning null reads "cannot find available connection pool".
        if (node != null && ((nodeSelector = routeMeta.getNodeSelector(node)) != null) && ((realNode = nodeSelector.next()) != null)) {
            return realNode;
        } else {
            throw new SQLException(node == null || nodeSelector == null ? "Node '" + node + "' is not found in datakey." : "cannot find available connection pool with " + node);
        }
    }

    /**
     * Isolates only a pool that is not already isolated and holds no active or idle connections,
     * so repeated failures on an isolated pool do nothing more.
     */
    @Override
    protected void dealWithExceptionWhenGetConnection(String node, String schema, boolean autoCommit, CaelusPool caelusPool) {
        // 当Pool中的连接为0，并且pool未被隔离过，隔离该Pool
        if (!caelusPool.isIsolated() && caelusPool.getActiveConnections() == 0 && caelusPool.getIdleConnections() == 0) {
            caelusPool.isolatePool();
        }
    }

    @Override
    protected CaelusPool createPool(final PhysicalNodeConfig pnc, Configuration configuration) {
        // The hooks tie pool state to routing: the route status is cleared before isolation, the
        // time is stamped after it, and the status is restored on revival.
        return new CaelusPool(pnc, configuration) {
            // Volatile so the time written in afterIsolate is visible to afterRevived on another
            // thread.
            private volatile long isolateTime;

            @Override
            protected void beforeIsolate() {
                // Status is set false before isolation so selectors stop handing out this node
                // while it is being isolated.
                AdvancedCaelusDatasource.this.routeMeta.change_status(new String[]{pnc.getNodeName()}, false);
            }

            @Override
            protected void afterIsolate() {
                isolateTime = ClockSource.INSTANCE.currentTime();
                LOGGER.error("{} - {} is isolated: {}", AdvancedCaelusDatasource.this.getName(), config.getNodeName(), convertJdbcUrlToReadableString(pnc.getJdbcUrl()));
            }

            @Override
            protected void afterRevived() {
                AdvancedCaelusDatasource.this.routeMeta.change_status(new String[]{pnc.getNodeName()}, true);
                // The elapsed time is measured from isolateTime, which afterIsolate stamps.
                LOGGER.warn("{} - {} is revived: {} , it cost {}ms to recover", AdvancedCaelusDatasource.this.getName(), config.getNodeName(), convertJdbcUrlToReadableString(pnc.getJdbcUrl()), ClockSource.INSTANCE.elapsedMillis(isolateTime));
            }
        };
    }

    /**
     * Any blank URL, or one the MySQL pattern does not match (another vendor, or no explicit
     * port), falls back to "jdbcUrl: " followed by the raw value.
     */
    private String convertJdbcUrlToReadableString(String jdbcUrl) {
        if (StringUtils.isNotBlank(jdbcUrl)) {
            Matcher matcher = PATTERN_JDBC_URL_MYSQL.matcher(jdbcUrl);
            if (matcher.matches()) {
                String host = matcher.group(1);
                int port = Integer.parseInt(matcher.group(2));
                String database = matcher.group(3);
                return "host: " + host + ", port: " + port + ", database: " + database;
            }
        }

        return "jdbcUrl: " + jdbcUrl;
    }

    /**
     * Throws if routing fails or if the routed name has no entry in the pool map.
     */
    public CaelusPool route(String node) throws SQLException {
        String realNode = routeNode(node);
        CaelusPool pool;
        if (realNode == null || (pool = pools.get(realNode)) == null) {
            throw new SQLException("CaelusPool is not found for " + realNode);
        }
        return pool;
    }

    /**
     * Rejects a null or already pooled name, appends the config and rebuilds executors, then
     * creates and registers the pool, and adds the node to the node manager only if that name is
     * absent.
     */
    public void addPhysicalNode(PhysicalNodeConfig config) throws Exception {
        String nodeName = config.getNodeName();
        if (nodeName == null) {
            throw new Exception("Physical Node name cannot be null");
        }
        LOGGER.info("start add new node {}", nodeName);
        if (pools.containsKey(nodeName)) {
            throw new Exception("Physical Node has been already in current resource pool");
        }

        // The returned list is changed in place, and validate(true) in reInit then checks it with
        // the new entry.
        List<PhysicalNodeConfig> configs = getPhysicalNodeConfigs();
        configs.add(config);
        reInit();

        CaelusPool newPool = createPool(config, this);
        LOGGER.info("start add new pool resource: {}", nodeName);
        caelusOpsUtil.addPool(pools, nodeName, newPool);

        if (!CaelusNodeManager.getInstance(getName()).isNodeExist(config)) {
            CaelusNodeManager.getInstance(getName()).addNode(config);
        }
    }

    /**
     * Removing a config works by equality; the pool is removed from the map and shut down on the
     * calling thread, which may wait up to about a minute while connections stay active.
     */
    public void removePhysicalNode(PhysicalNodeConfig config) throws Exception {
        String nodeName = config.getNodeName();
        LOGGER.info("start remove new node {}", nodeName);
        if (nodeName == null || !pools.containsKey(nodeName)) {
            throw new Exception("Physical Node doesn't exist");
        }

        List<PhysicalNodeConfig> configs = getPhysicalNodeConfigs();
        configs.remove(config);
        reInit();

        caelusOpsUtil.removePool(pools, nodeName);

        if (CaelusNodeManager.getInstance(getName()).isNodeExist(config)) {
            CaelusNodeManager.getInstance(getName()).removeNode(config);
        }
    }

    public void switchMSNode(String masterName, String slaveName) {
        routeMeta.switch_node(masterName, 0, slaveName, 1);
    }

    public void changeWeight(String[] ipports, int[] weights) {
        routeMeta.change_weight(ipports, weights);
    }

    private void reInit() {

        validate(true);

        // The old executors are kept so the fields can be overwritten first and the old ones shut
        // down afterwards, leaving housekeeping scheduled throughout.
        PoolEntryCreateExecutor oldAddConnectionExecutor = addConnectionExecutor;
        ExecutorService oldCloseConnectionExecutor = closeConnectionExecutor;
        ScheduledThreadPoolExecutor oldScheduledExecutor = scheduledExecutor;
        ScheduledFuture<?> oldHouseKeeperTask = houseKeeperTask;
        // Saved before being set true below, because the cleanup branch must act on the old
        // scheduler's ownership.
        boolean oldScheduledExecutorOwned = isScheduledExecutorOwned;

        addConnectionExecutor = new PoolEntryCreateExecutor(this);
        closeConnectionExecutor = UtilityElf
                .createThreadPoolExecutor(getMaximumPoolSize(), getName() + " conn closer", getThreadFactory(),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        threadFactory = new UtilityElf.DefaultThreadFactory(getName() + " housekeeper", true);
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        // Delayed tasks are dropped once this scheduler shuts down, and cancelled tasks leave its
        // queue at once.
        scheduledExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduledExecutor.setRemoveOnCancelPolicy(true);
        // This scheduler is always created here, so it is always owned.
        isScheduledExecutorOwned = true;
        scheduleHouseKeeping();

        // shutdown lets queued work finish instead of interrupting it.
        if (!oldAddConnectionExecutor.isShutdown()) {
            oldAddConnectionExecutor.shutdown();
        }

        if (!oldCloseConnectionExecutor.isShutdown()) {
            oldCloseConnectionExecutor.shutdown();
        }

        // A scheduler supplied by the caller keeps running; only this datasource's task leaves it.
        if (!oldScheduledExecutorOwned) {
            oldHouseKeeperTask.cancel(false);
        } else if (!oldScheduledExecutor.isShutdown()) {
            oldScheduledExecutor.shutdown();
        }


    }
}
