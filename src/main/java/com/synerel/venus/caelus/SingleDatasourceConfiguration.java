/*
 * Describes one data source whose single node is configured on this object itself, since it
 * extends PhysicalNodeConfig, together with pool-wide settings. validate fills in defaults: a
 * generated name if none is set, and the name as node name if no node name is set. It then runs
 * the parent checks and rejects more than one schema. getConfiguration validates first, then
 * copies this object into a Configuration and into one PhysicalNodeConfig that it adds to it.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;
import com.synerel.venus.caelus.util.PropertyElf;
import com.synerel.venus.caelus.util.StringUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class SingleDatasourceConfiguration extends PhysicalNodeConfig implements IConfiguration, ConfigurationWrapper {
    private ThreadFactory threadFactory;
    private ScheduledThreadPoolExecutor scheduledExecutor;

    private MetricsTrackerFactory metricsTrackerFactory;
    private String name;
    private String mBeanDomain;
    private boolean isRegisterMbeans;
    private boolean isAllowPoolSuspension;
    /**
     * Auto-commit defaults to true unless setAutoCommit(false) is called.
     */
    private boolean isAutoCommit = true;
    private boolean isReadOnly;
    private boolean isInitializationFailFast;
    private boolean isIsolateInternalQueries;
    private int addConnectionPoolSize;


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
     * The order matters: the name is filled before the node name, so the node name can fall back
     * to it, and both are set before super.validate sees them. For example, with name "orders" and
     * no node name, the node name becomes "orders"; with neither set, both get the same generated
     * value.
     */
    @Override
    public void validate(){
        if (StringUtils.isEmpty(getName())){
            // Assigns the field directly, which has the same effect as setName here because that
            // setter only assigns.
            this.name = StringUtils.generateDatasourceName();
        }
        if(StringUtils.isEmpty(getNodeName())){
            setNodeName(this.name);
        }
        super.validate();
        // Zero schemas passes this check and so does one; two or more throw
        // IllegalArgumentException.
        if (getSchemas().size()>1){
            throw new IllegalArgumentException("The single datasource only allow single schema");
        }
    }

    @Override
    public Configuration getConfiguration() {
        // validate changes this object, so generated names appear in both copies, and later calls
        // keep the first generated name because the fields are no longer empty.
        validate();
        Configuration c  = new Configuration();
        PropertyElf.copyProperties(this, c);
        PhysicalNodeConfig pnc = new PhysicalNodeConfig();
        // The node config takes its state from this whole object, so the node's URL, schemas and
        // node name come from this instance.
        PropertyElf.copyProperties(this, pnc);
        c.getPhysicalNodeConfigs().add(pnc);
        return c;

    }
}
