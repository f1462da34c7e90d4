/*
 * Holds the settings shared by a datasource and its per-node pools: the node configs, name, flags,
 * and the executors and thread factory that the datasource fills in at startup. validate must run
 * before use; it supplies a name when none is set, checks each node config, and settles
 * addConnectionPoolSize. isSharding and getMaximumPoolSize derive the routing mode and the total
 * pool size from the node list. getConfiguration returns the object itself, so a Configuration can
 * be passed wherever a ConfigurationWrapper is expected.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.pool.PoolEntryCreateExecutor;
import com.synerel.venus.caelus.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration implements IConfiguration, ConfigurationWrapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

  /**
   * Given to the close executor and, when no scheduler is supplied, replaced by the default
   * housekeeper factory if still null.
   */
  protected ThreadFactory threadFactory;

  /**
   * These three are created by CaelusDatasource.init, except a scheduledExecutor set beforehand,
   * which is kept.
   */
  protected ScheduledThreadPoolExecutor scheduledExecutor;
  protected PoolEntryCreateExecutor addConnectionExecutor;
  protected ExecutorService closeConnectionExecutor;

  /**
   * CaelusDatasource.init overwrites any value given earlier through setMbeanDomain.
   */
  protected String mBeanDomain;

  /**
   * Starts empty; validate rejects an empty list.
   */
  private List<PhysicalNodeConfig> physicalNodeConfigs = new ArrayList<>();
  private MetricsTrackerFactory metricsTrackerFactory;

  private String name;

  private boolean isRegisterMbeans;

  private boolean isAllowPoolSuspension;

  /**
   * Defaults to true, while the other flags default to false.
   */
  private boolean isAutoCommit = true;

  private boolean isReadOnly;

  private boolean isInitializationFailFast;

  private boolean isIsolateInternalQueries;

  /**
   * Zero means not yet decided; validate then computes it from the node count unless the
   * environment value applies.
   */
  private int addConnectionPoolSize;

  public List<PhysicalNodeConfig> getPhysicalNodeConfigs() {
    return physicalNodeConfigs;
  }

  public void setPhysicalNodeConfigs(List<PhysicalNodeConfig> physicalNodeConfigs) {
    this.physicalNodeConfigs = physicalNodeConfigs;
  }

  @Override
  public ThreadFactory getThreadFactory() {
    return threadFactory;
  }

  @Override
  public void setThreadFactory(ThreadFactory threadFactory) {
    this.threadFactory = threadFactory;
  }

  @Override
  public ScheduledThreadPoolExecutor getScheduledExecutor() {
    return scheduledExecutor;
  }

  @Override
  public void setScheduledExecutor(ScheduledThreadPoolExecutor scheduledExecutor) {
    this.scheduledExecutor = scheduledExecutor;
  }

  @Override
  public MetricsTrackerFactory getMetricsTrackerFactory() {
    return metricsTrackerFactory;
  }

  @Override
  public void setMetricsTrackerFactory(MetricsTrackerFactory metricsTrackerFactory) {
    this.metricsTrackerFactory = metricsTrackerFactory;
  }

  /**
   * 0 nodes give false; 1 node gives true only if it lists more than one schema; 2 or more nodes
   * always give true.
   */
  public boolean isSharding() {
    int size = physicalNodeConfigs.size();
    switch (size) {
      case 0:
        return false;
      case 1:
        return physicalNodeConfigs.iterator().next().getSchemas().size() > 1;
      default:
        return true;
    }
  }

  /**
   * refresh forces addConnectionPoolSize to be recomputed even when already set, unless the
   * environment value applies.
   */
  public void validate(boolean refresh) {
    if (StringUtils.isEmpty(getName())) {
      name = StringUtils.generateDatasourceName();
    }

    if (physicalNodeConfigs.isEmpty()) {
      throw new IllegalArgumentException("No database configuration");
    }
    for (PhysicalNodeConfig pnc : physicalNodeConfigs) {
      pnc.validate();
    }

    // A positive value from Constants wins over both a configured and a computed size.
    int addConnectionPoolSizeFromEnv = Constants.addConnectionPoolSize();
    if (addConnectionPoolSizeFromEnv > 0) {
      addConnectionPoolSize = addConnectionPoolSizeFromEnv;
      LOGGER.info("Load addConnectionPoolSize configuration from env: {}", addConnectionPoolSizeFromEnv);
    } else if (addConnectionPoolSize < 1 || refresh) {
      // For example, 2 nodes give 2, 5 nodes give max(2, 3) = 3, and 10 nodes give 5.
      int nodeSize = getPhysicalNodeConfigs().size();
      // one creator thread per node up to 3 nodes, beyond that half the node count (at least 3)
      addConnectionPoolSize = nodeSize <= 3 ? nodeSize : Math.max(nodeSize >> 1, 3);
      LOGGER.info("addConnectionPoolSize is calculated as {}", addConnectionPoolSize);
    }

    // For example, 3 nodes with an environment value of 1 fail here; a computed size is never
    // below 2 for more than one node.
    if (physicalNodeConfigs.size() > 1 && addConnectionPoolSize < 2) {
      throw new IllegalArgumentException("The 'addConnectionPoolSize' must be greater than 1 when the size of physical node is greater than 1");
    }
  }

  public PoolEntryCreateExecutor getAddConnectionExecutor() {
    return addConnectionExecutor;
  }

  public ExecutorService getCloseConnectionExecutor() {
    return closeConnectionExecutor;
  }

  /**
   * Sum over all nodes, e.g. 10 and 20 give 30; 0 when there are no nodes.
   */
  public int getMaximumPoolSize() {
    int size = 0;
    for (PhysicalNodeConfig config : physicalNodeConfigs) {
      size += config.getMaximumPoolSize();
    }
    return size;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean isRegisterMbeans() {
    return isRegisterMbeans;
  }

  @Override
  public void setRegisterMbeans(boolean isRegisterMbeans) {
    this.isRegisterMbeans = isRegisterMbeans;
  }

  @Override
  public String getMbeanDomain() {
    return mBeanDomain;
  }

  @Override
  public void setMbeanDomain(String mbeanDomain) {
    this.mBeanDomain = mbeanDomain;
  }

  @Override
  public boolean isAllowPoolSuspension() {
    return isAllowPoolSuspension;
  }

  @Override
  public void setAllowPoolSuspension(boolean isAllowPoolSuspension) {
    this.isAllowPoolSuspension = isAllowPoolSuspension;
  }

  @Override
  public boolean isAutoCommit() {
    return isAutoCommit;
  }

  @Override
  public void setAutoCommit(boolean isAutoCommit) {
    this.isAutoCommit = isAutoCommit;
  }

  @Override
  public boolean isInitializationFailFast() {
    return isInitializationFailFast;
  }

  @Override
  public void setInitializationFailFast(boolean failFast) {
    this.isInitializationFailFast = failFast;
  }

  @Override
  public boolean isIsolateInternalQueries() {
    return isIsolateInternalQueries;
  }

  @Override
  public void setIsolateInternalQueries(boolean isolate) {
    this.isIsolateInternalQueries = isolate;
  }

  @Override
  public boolean isReadOnly() {
    return isReadOnly;
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    this.isReadOnly = readOnly;
  }

  @Override
  public int getAddConnectionPoolSize() {
    return addConnectionPoolSize;
  }

  @Override
  public void setAddConnectionPoolSize(int addConnectionPoolSize) {
    this.addConnectionPoolSize = addConnectionPoolSize;
  }

  @Override
  public Configuration getConfiguration() {
    // Returns this object itself; CaelusDatasource's constructor then copies its fields.
    return this;
  }
}
