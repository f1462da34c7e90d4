/*
 * Routes JDBC connection requests across a set of per-node pools built from a copied
 * Configuration. Pools are built once by init, either in the constructor or lazily on the first
 * request. init also creates the connection creator, closer and housekeeping executors, then
 * publishes the node-to-pool map through the volatile pools field. getConnection picks a node and
 * schema from DefaultConfig when there is no sharding, or from the thread's ShardingKey in
 * CaelusContext when there is, then looks up the pool by node name. close runs once: it stops
 * connection creation, waits for active connections to drain, shuts each pool down, then stops the
 * executors and unregisters the MBean.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.advanceds.ops.CaelusNodeManager;
import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.pool.CaelusPool;
import com.synerel.venus.caelus.pool.PoolEntryCreateExecutor;
import com.synerel.venus.caelus.pool.ProxyConnection;
import com.synerel.venus.caelus.util.ClockSource;
import com.synerel.venus.caelus.util.UtilityElf;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a wrapper of multiple pools of CaelusDatasource
 *
 */
public class CaelusDatasource extends Configuration implements ShardingDatasource {

  private static final Logger LOGGER = LoggerFactory.getLogger(CaelusDatasource.class);
  /**
   * Gives each datasource instance a distinct numeric suffix in its MBean domain, so two
   * datasources with the same name get different domains.
   */
  private static final AtomicInteger CAELUS_DS_SEQUENCE = new AtomicInteger(0);

  private final static ClockSource clockSource = ClockSource.INSTANCE;

  /**
   * Node name to pool. It stays null until init publishes a fully built map, and lazy_init uses
   * null to tell whether pools still need building.
   */
  protected volatile Map<String, CaelusPool> pools;
  /**
   * Default routing, built on first need; volatile so the double-checked creation in getConnection
   * hands other threads a complete object.
   */
  protected volatile DefaultConfig defaultConfig;

  /**
   * Set by close; getAndSet lets only the first close call run its body, and isClosed reads it.
   */
  protected final AtomicBoolean isShutdown = new AtomicBoolean();

  /**
   * True when this datasource made scheduledExecutor itself; a scheduler supplied by the caller
   * is never shut down here, only the housekeeping task is cancelled on it.
   */
  protected volatile boolean isScheduledExecutorOwned;
  /**
   * Handle of the scheduled HouseKeeper, kept so close can cancel it on a scheduler supplied by
   * the caller.
   */
  protected volatile ScheduledFuture<?> houseKeeperTask;

  /**
   * DefaultConfig runs validate, which assigns a generated name if none was copied; that must
   * happen before the node manager is keyed by getName(). Pools are built eagerly at the end.
   */
  public CaelusDatasource(ConfigurationWrapper config) {
    Configuration cfg = config.getConfiguration();
    // Reflective copy of the non-final fields declared on Configuration; object fields such as
    // physicalNodeConfigs and scheduledExecutor end up shared by reference.
    copyState(cfg, this);
    defaultConfig = new DefaultConfig();
    CaelusNodeManager.getInstance(getName()).init(cfg.getPhysicalNodeConfigs());
    init();
  }

  /**
   * Leaves pools and defaultConfig null; after configuration through setters, the first
   * getConnection or getDataSource builds both.
   */
  public CaelusDatasource() {
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    // Reports the log writer of whichever pool the map yields first; the loop returns on its first
    // pass, and with an empty map the result is null.
    for (Iterator<CaelusPool> it = pools.values().iterator(); it.hasNext(); ) {
      CaelusPool pool = it.next();
      return pool.getUnwrappedDataSource().getLogWriter();
    }
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    // Applies to each pool's underlying DataSource; the map is read directly, so pools must
    // already be built.
    for (CaelusPool pool : pools.values()) {
      pool.getUnwrappedDataSource().setLogWriter(out);
    }
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    for (CaelusPool pool : pools.values()) {
      pool.getUnwrappedDataSource().setLoginTimeout(seconds);
    }
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    // Like getLogWriter, reads only the first pool; 0 when the map is empty.
    for (Iterator<CaelusPool> it = pools.values().iterator(); it.hasNext(); ) {
      CaelusPool pool = it.next();
      return pool.getUnwrappedDataSource().getLoginTimeout();
    }
    return 0;
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Resolves against this object first. Otherwise it delegates only when exactly one pool
    // exists: with no pools, including before lazy init, it returns null, and with several it
    // throws because there is no single underlying DataSource.
    if (iface.isInstance(this)) {
      return (T) this;
    }
    // Reads the volatile field once so the checks and the lookup below see the same map.
    Map<String, CaelusPool> p = pools;
    if (p == null || p.isEmpty()) {
      return null;
    }

    if (p.size() > 1) {
      throw new SQLFeatureNotSupportedException();
    }

    DataSource unwrappedDataSource = p.values().iterator().next().getUnwrappedDataSource();

    if (iface.isInstance(unwrappedDataSource)) {
      return (T) unwrappedDataSource;
    }

    if (unwrappedDataSource != null) {
      return unwrappedDataSource.unwrap(iface);
    }

    return null;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // Same order as unwrap: true for this object's own types, false with no pools, an exception
    // with more than one pool, else the single underlying DataSource decides.
    if (iface.isInstance(this)) {
      return true;
    }

    if (pools == null || pools.isEmpty()) {
      return false;
    }

    if (pools.size() > 1) {
      throw new SQLFeatureNotSupportedException();
    }

    DataSource unwrappedDataSource = pools.values().iterator().next().getUnwrappedDataSource();
    if (iface.isInstance(unwrappedDataSource)) {
      return true;
    }

    if (unwrappedDataSource != null) {
      return unwrappedDataSource.isWrapperFor(iface);
    }

    return false;
  }

  @Override
  public void close() {
    // Only the first caller goes on; later calls return at once without waiting for the first to
    // finish.
    if (isShutdown.getAndSet(true)) {
      return;
    }
    LOGGER.info("{} - Close initiated...", getName());
    try {
      // Creation is stopped first, so no new connections are added while pools drain; if it does
      // not end within the login-timeout-based wait it is forced down.
      if (addConnectionExecutor != null) {
        addConnectionExecutor.shutdown();
        if (!addConnectionExecutor.awaitTermination(getAddConnectionExecutorShutdownAwaitTimeout(), TimeUnit.SECONDS)) {
          addConnectionExecutor.shutdownNow();
        }
      }

      if (pools != null) {
        // Waits until no pool reports active connections or the shared timeout passes, then shuts
        // the pools down either way.
        blockUntilAllPoolHasNoActiveConnectionOrTimeout();

        for (CaelusPool pool : pools.values()) {
          try {
            pool.shutdown();
          } catch (InterruptedException e) {
            LOGGER.warn("Interrupted during closing " + pool, e);
            Thread.currentThread().interrupt();
            // An interrupt ends the loop, so pools later in the map are not shut down; any other
            // failure is logged and the next pool is still closed.
            break;
          } catch (Exception e) {
            LOGGER.warn("Failed to close pool " + pool, e);
          }
        }
      }

      if (scheduledExecutor != null) {
        // A scheduler this class made is stopped outright; a supplied one keeps running and only
        // loses the housekeeping task.
        if (isScheduledExecutorOwned) {
          scheduledExecutor.shutdownNow();
        } else if (houseKeeperTask != null) {
          houseKeeperTask.cancel(false);
        }
      }

      if (closeConnectionExecutor != null) {
        closeConnectionExecutor.shutdown();
        closeConnectionExecutor.awaitTermination(10L, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      LOGGER.warn("Interrupted during closing " + getName(), e);
      Thread.currentThread().interrupt();
    } finally {
      // Runs even after a failure, so the PoolEntryCreator MBean is still unregistered.
      unregisterMBeans();
      LOGGER.info("{} - Closed.", getName());
    }
  }

  /**
   * One timeout covers all pools together, since startTime is taken once: with a 30 s limit and a
   * first pool that drains after 20 s, the rest share the remaining 10 s. Each pool is polled
   * every 100 ms.
   */
  private void blockUntilAllPoolHasNoActiveConnectionOrTimeout() throws InterruptedException {
    long timeoutInSecond = Constants.shutdownWaitActiveTimeS();
    long timeoutInMillis = TimeUnit.SECONDS.toMillis(timeoutInSecond);

    long startTime = clockSource.currentTime();
    for (CaelusPool pool : pools.values()) {
      while (true) {
        if (clockSource.elapsedMillis(startTime) > timeoutInMillis) {
          LOGGER.warn("{} - try to wait for all pools have no active connection for {}s but timeout, current checking pool:{}",
            getName(), timeoutInSecond, pool);
          return;
        }

        if (pool.getActiveConnections() <= 0) {
          break;
        }

        Thread.sleep(100);
      }
    }
  }

  private long getAddConnectionExecutorShutdownAwaitTimeout() {
    try {
      int loginTimeout = getLoginTimeout();

      // The first pool's login timeout in seconds when positive; otherwise, or if reading it
      // fails, 5 seconds. For example, a login timeout of 0 gives 5.
      return loginTimeout > 0 ? loginTimeout : TimeUnit.SECONDS.toSeconds(5);
    } catch (SQLException e) {
      return TimeUnit.SECONDS.toSeconds(5);
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    DefaultConfig result = defaultConfig;
    if (result == null) {
      synchronized (this) {
        result = defaultConfig;
        if (result == null) {
          defaultConfig = result = new DefaultConfig();
        }
      }
    }
    // With sharding, the node, schema and autocommit flag come from the current thread's
    // ShardingKey; without it, the single configured node and its first schema are used with
    // autocommit on.
    if (result.sharding) {
      ShardingKey key = CaelusContext.getShardingKey();

      if (key == null) {
        throw new SQLException("Sharding key is not specified.");
      }
      return getConnection(key.getNode(), key.getSchema(), key.isAutoCommit());
    } else {
      return getConnection(result.node, result.schema, true);
    }
  }

  /**
   * Username and password are not passed on; routing is the same as for getConnection().
   */
  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    // TODO use username and password?
    return getConnection();
  }

  @Override
  public Connection getConnection(String node, String schema, boolean autoCommit) throws SQLException {
    // The closed check comes before lazy_init, so a closed datasource never builds pools. A null
    // or unknown node gives an SQLException naming it.
    if (isClosed()) {
      throw new SQLException("CaelusDataSource " + this + " has been closed.");
    }

    lazy_init();

    CaelusPool pool;

    if (node == null || (pool = pools.get(node)) == null) {
      throw new SQLException("Node '" + node + "' is not found.");
    }

    try {
      return pool.getConnection(schema, autoCommit);
    } catch (SQLException e) {
      // Lets subclasses react to the failed pool before the original exception is rethrown
      // unchanged.
      dealWithExceptionWhenGetConnection(node, schema, autoCommit, pool);
      throw e;
    }
  }

  /**
   * Double-checked build under this object's lock; init assigns pools itself, so later callers
   * take the unlocked path.
   */
  protected Map<String, CaelusPool> lazy_init() {
    Map<String, CaelusPool> result = pools;
    if (result == null) {
      synchronized (this) {
        result = pools;
        if (result == null) {
          result = init();
        }
      }
    }
    return result;
  }

  /**
   * Empty hook for subclasses, called with the node, schema and pool of a failed connection
   * attempt.
   */
  protected void dealWithExceptionWhenGetConnection(String node, String schema, boolean autoCommit, CaelusPool caelusPool) {

  }

  public boolean isClosed() {
    return isShutdown.get();
  }

  public void evictConnection(Connection connection) {
    // Nothing happens after close, before pools exist, or for a connection whose class lies
    // outside the com.synerel.venus.caelus package. Any other connection is cast to
    // ProxyConnection and evicted through the pool base of its own entry.
    if (isClosed() || pools == null) {
      return; // pool is already shutdown.
    }

    if (!connection.getClass().getName().startsWith("com.synerel.venus.caelus")) {
      return; // unrecognized connection
    }

    ProxyConnection proxyConnection = (ProxyConnection) connection;
    proxyConnection.getPoolEntry()
      .getPoolBase().evictConnection(connection);
  }

  @Override
  public void setMetricsTrackerFactory(MetricsTrackerFactory metricsTrackerFactory) {
    // Before pools exist the factory may be set any number of times and is only stored. Once pools
    // are built, it is accepted only if none was set before, and it is passed to each pool under
    // this datasource's name.
    boolean isAlreadySet = getMetricsTrackerFactory() != null;

    if (pools != null) {
      if (isAlreadySet) {
        throw new IllegalStateException("MetricsTrackerFactory can only be set one time");
      }

      for (CaelusPool p : pools.values()) {
        p.setMetricsTrackerFactory(getName(), metricsTrackerFactory);
      }
    }

    super.setMetricsTrackerFactory(metricsTrackerFactory);
  }

  public Map<String, CaelusPool> getPools() {
    return pools;
  }

  private Map<String, CaelusPool> init() {
    // validate settles the name first, which the MBean domain and thread names use. The executors
    // are set on this configuration before createPool receives it, and pools is assigned before
    // housekeeping is scheduled, because that task reads it.
    validate(false);

    // For example, a datasource named orders that is created first gets domain
    // com.synerel.venus.caelus.orders-0, and the next gets orders-1.
    mBeanDomain = "com.synerel.venus.caelus." + getName() + "-" + CAELUS_DS_SEQUENCE.getAndIncrement();

    addConnectionExecutor = new PoolEntryCreateExecutor(this);
    // Sized from the summed maximum pool size of all nodes; a task this executor rejects is run on
    // the submitting thread by CallerRunsPolicy.
    closeConnectionExecutor = UtilityElf.createThreadPoolExecutor(getMaximumPoolSize(),
      getName() + " conn closer", getThreadFactory(),
      new ThreadPoolExecutor.CallerRunsPolicy());

    // A scheduler supplied by the caller is kept; only a missing one is created here and marked as
    // owned.
    if (scheduledExecutor == null) {
      // When no factory was set, a default housekeeper factory is created and stored back into
      // threadFactory.
      threadFactory = threadFactory != null ? threadFactory
        : new UtilityElf.DefaultThreadFactory(getName() + " housekeeper", true);
      // One thread; rejected tasks are dropped, delayed tasks do not run after shutdown, and
      // cancelled tasks leave the queue at once.
      scheduledExecutor = new ScheduledThreadPoolExecutor(1, threadFactory,
        new ThreadPoolExecutor.DiscardPolicy());
      scheduledExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      scheduledExecutor.setRemoveOnCancelPolicy(true);
      isScheduledExecutorOwned = true;
    }

    Map<String, CaelusPool> p = new ConcurrentHashMap<>(getPhysicalNodeConfigs().size());

    for (PhysicalNodeConfig pnc : getPhysicalNodeConfigs()) {
      String nodeName = pnc.getNodeName();
      // With duplicate node names the first config's pool is kept and later ones are skipped.
      if (p.containsKey(nodeName)) {
        LOGGER.warn("{} - The pool key is already existed: {}, will just initialize one pool", getName(), nodeName);
        continue;
      }
      p.put(nodeName, createPool(pnc, this));
    }

    LOGGER.info("{} - Started.", getName());

    //before assigning the local variable to the volatile member field, wrapper init completed then
    pools = p;

    scheduleHouseKeeping();

    registerMBeans();

    return p;
  }

  /**
   * Runs HouseKeeper on the current scheduledExecutor; called again whenever that executor is
   * replaced.
   */
  protected void scheduleHouseKeeping() {
    // Initial delay and period come from Constants and are read as milliseconds.
    houseKeeperTask = scheduledExecutor.scheduleWithFixedDelay(new HouseKeeper(),
      Constants.houseKeepingInitialDelay(),
      Constants.houseKeepingPeriod(),
      TimeUnit.MILLISECONDS);
  }

  /**
   * Subclasses can supply another pool type here; the datasource itself is passed as the
   * configuration.
   */
  protected CaelusPool createPool(PhysicalNodeConfig pnc, Configuration configuration) {
    return new CaelusPool(pnc, configuration);
  }

  private void registerMBeans() {
    if (!isRegisterMbeans()) {
      return;
    }

    try {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName beanName = new ObjectName(mBeanDomain +
        ":type=PoolEntryCreator");
      // A name already registered is left as it is; any failure is only logged, so init still
      // completes.
      if (!mBeanServer.isRegistered(beanName)) {
        mBeanServer.registerMBean(addConnectionExecutor, beanName);
      } else {
        LOGGER.info("PoolEntryCreatorMXBean already been registered before, just skip");
      }
    } catch (Exception e) {
      LOGGER.warn("Failed to register management bean PoolEntryCreator", e);
    }
  }

  private void unregisterMBeans() {
    if (!isRegisterMbeans()) {
      return;
    }

    try {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName beanName = new ObjectName(mBeanDomain +
        ":type=PoolEntryCreator");
      if (mBeanServer.isRegistered(beanName)) {
        mBeanServer.unregisterMBean(beanName);
      }
    } catch (Exception e) {
      LOGGER.warn("Failed to unregister management bean PoolEntryCreator", e);
    }
  }

  private void copyState(Configuration from, Configuration to) {
    for (Field field : Configuration.class.getDeclaredFields()) {
      // Only non-final fields are copied, so final ones such as LOGGER are left alone.
      if (!Modifier.isFinal(field.getModifiers())) {
        field.setAccessible(true);
        try {
          field.set(to, field.get(from));
        } catch (Exception e) {
          // Any reflective failure aborts construction with an unchecked exception.
          throw new RuntimeException("Failed to copy Configuration state: " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Runs each pool's housekeeping in map order on the scheduler thread. Catching Throwable keeps a
   * failure from ending the fixed-delay schedule, because a task that throws is not run again; it
   * does skip the remaining pools for that run.
   */
  private class HouseKeeper implements Runnable {
    @Override
    public void run() {
      try {
        for (CaelusPool pool : pools.values()) {
          pool.houseKeeper().run();
        }
      } catch (Throwable e) {
        LOGGER.warn("Failed to keep house", e);
      }
    }
  }

  @Override
  public String toString() {
    return "CaelusDatasource (" + getName() + ")";
  }

  /**
   * Fixed when created, from the configuration at that moment: sharding with several nodes or with
   * one node holding several schemas; otherwise the only node and its first schema. validate
   * throws on an empty node list, so iterator().next() always finds an element.
   */
  private class DefaultConfig {
    boolean sharding;
    String node;
    String schema;

    private DefaultConfig() {
      validate(false);
      sharding = isSharding();
      if (!sharding) {
        PhysicalNodeConfig config = getPhysicalNodeConfigs().iterator().next();
        schema = config.getSchemas().iterator().next();
        node = config.getNodeName();
      }
    }
  }

  @Override
  public DataSource getDataSource(String node, String schema) throws SQLException {
    CaelusPool pool;

    // Builds the pools first for instances made with the no-argument constructor, as getConnection does.
    if (node == null || (pool = lazy_init().get(node)) == null) {
      throw new SQLException("Node '" + node + "' is not found.");
    }

    // The pool is looked up now, so an unknown node fails here; connections still go through
    // getConnection(node, schema, true), where the closed check applies.
    return new FixedDataSource(node, schema, this, pool);
  }

  /**
   * Pins one node and schema; settings, logger and unwrapping go straight to that pool's
   * underlying DataSource, so unlike the outer class it never throws for having several pools.
   */
  class FixedDataSource implements DataSource {

    private String node;
    private String schema;

    private ShardingDatasource ds;
    private CaelusPool pool;

    FixedDataSource(String node, String schema, ShardingDatasource ds, CaelusPool pool) {
      this.node = node;
      this.schema = schema;
      this.ds = ds;
      this.pool = pool;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
      return pool.getUnwrappedDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
      pool.getUnwrappedDataSource().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
      pool.getUnwrappedDataSource().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
      return pool.getUnwrappedDataSource().getLoginTimeout();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
      return pool.getUnwrappedDataSource().getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
      return pool.getUnwrappedDataSource().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return pool.getUnwrappedDataSource().isWrapperFor(iface);
    }

    @Override
    public Connection getConnection() throws SQLException {
      // Autocommit is always true through this view.
      return ds.getConnection(node, schema, true);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
      // Credentials are ignored; same as getConnection().
      return getConnection();
    }
  }
}
