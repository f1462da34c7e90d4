/*
 * Holds pool-wide settings plus a list of node entries, and getConfiguration expands them into a
 * Configuration with one PhysicalNodeConfig per entry. Each entry gives a node name, a schema
 * list, and either a JDBC URL or data-source properties. State inherited from
 * AbstractPhysicalNodeConfig serves as the shared defaults copied into every node config, so set
 * those and the node list before calling getConfiguration. Each call builds new Configuration and
 * node config objects from the current state.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.util.PropertyElf;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class LazyConfiguration extends AbstractPhysicalNodeConfig implements IConfiguration, ConfigurationWrapper {
    private ThreadFactory threadFactory;
    private ScheduledThreadPoolExecutor scheduledExecutor;

    private MetricsTrackerFactory metricsTrackerFactory;
    private String name;
    private String mBeanDomain;
    private boolean isRegisterMbeans;
    private boolean isAllowPoolSuspension;
    /**
     * Auto-commit starts as true, and the constructor sets it again, so a new instance reports
     * true until setAutoCommit(false) is called.
     */
    private boolean isAutoCommit = true;
    private boolean isReadOnly;
    private boolean isInitializationFailFast;
    private boolean isIsolateInternalQueries;
    private int addConnectionPoolSize;

    /**
     * One physical node. The schema list and the properties are held by reference, so later
     * changes to them show through until getConfiguration reads them.
     */
    public static class Entry {
        private String node;
        private String jdbcUrl;
        private List<String> schemas;
        private Properties dataSourceProperties;

        public Entry(String node, String jdbcUrl, List<String> schemas) {
            this.node = node;
            this.jdbcUrl = jdbcUrl;
            this.schemas = schemas;
            // The URL form gives an empty Properties object, so the node config built from this
            // entry never receives null properties.
            this.dataSourceProperties = new Properties();
        }

        /**
         * The properties form leaves jdbcUrl null, so the node config built from this entry gets a
         * null URL and must rely on the properties to connect.
         */
        public Entry(String node, Properties dsProperties, List<String> schemas) {
            this.node = node;
            this.schemas = schemas;
            this.dataSourceProperties = dsProperties;
        }

        public String getNode() {
            return node;
        }

        public String getJdbcUrl() {
            return jdbcUrl;
        }

        public List<String> getSchemas() {
            return schemas;
        }

        public Properties getDataSourceProperties() {
            return dataSourceProperties;
        }
    }

    /**
     * Starts empty, so getConfiguration on an untouched instance returns a Configuration with no
     * node configs. Passing null to setNodes makes the loop in getConfiguration throw
     * NullPointerException.
     */
    private List<Entry> nodes = new ArrayList<>();

    public LazyConfiguration() {
        this.isAutoCommit = true;
    }

    public List<Entry> getNodes() {
        return nodes;
    }

    public void setNodes(List<Entry> nodes) {
        this.nodes = nodes;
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

    /**
     * Copies top-level settings into the Configuration. Then, for each entry in list order, it
     * copies only the AbstractPhysicalNodeConfig state into a fresh node config and sets that
     * entry's own values. Because the entry values are set after copyState, they override any
     * copied value of the same name.
     */
    @Override
    public Configuration getConfiguration() {
        Configuration c  = new Configuration();
        PropertyElf.copyProperties(this, c);
        for(Entry entry : getNodes()) {
            PhysicalNodeConfig nodeConfig = new PhysicalNodeConfig();
            // Limiting the copy to AbstractPhysicalNodeConfig keeps this class's pool-wide fields
            // and node list out of each node config.
            PropertyElf.copyState(this,nodeConfig, AbstractPhysicalNodeConfig.class);
            nodeConfig.setJdbcUrl(entry.getJdbcUrl());
            // Appends to the list the new node config already holds rather than replacing it; an
            // entry whose schema list is null makes addAll throw NullPointerException.
            nodeConfig.getSchemas().addAll(entry.getSchemas());
            nodeConfig.setNodeName(entry.getNode());
            nodeConfig.setDataSourceProperties(entry.getDataSourceProperties());
            c.getPhysicalNodeConfigs().add(nodeConfig);
        }
        return c;
    }

}
