package com.synerel.venus.caelus;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Settings of one physical node: how to reach it (a JDBC URL, or a DataSource class given the
 * properties as bean properties), the schemas it serves and the pool's limits.
 */
public abstract class AbstractPhysicalNodeConfig {
    private String nodeName;
    private String jdbcUrl;
    private String dataSourceClassName;
    /**
     * PropertyElf.copyState gives the copy a list of its own; setSchemas copies into it.
     */
    private List<String> schemas = new ArrayList<>();
    private Properties dataSourceProperties = new Properties();
    /**
     * Default 10. validate rejects values below 1, and addEntry closes any new connection once
     * this many exist.
     */
    private int maximumPoolSize = 10;
    /**
     * Housekeeping closes expired idle connections only while more than this many are idle, and
     * asks for new ones up to this count.
     */
    private int minimumIdle = 1;
    /**
     * 30 s, or 30000 ms. isValid gets it in whole seconds: 30000 ms becomes 30, and anything under
     * 1000 ms becomes 1.
     */
    private long connectionTimeout = TimeUnit.SECONDS.toMillis(30);
    /**
     * 10 min, or 600000 ms.
     */
    private long idleTimeout = TimeUnit.MINUTES.toMillis(10);

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getDataSourceClassName() {
        return dataSourceClassName;
    }

    public void setDataSourceClassName(String dataSourceClassName) {
        this.dataSourceClassName = dataSourceClassName;
    }

    /**
     * The live list, not a copy: changes to it reach this config.
     */
    public List<String> getSchemas() {
        return schemas;
    }

    /**
     * Copied, so later changes to the caller's list do not reach this config. A null argument
     * throws NullPointerException after the clear, which leaves the list empty.
     */
    public void setSchemas(List<String> schemas) {
        this.schemas.clear();
        this.schemas.addAll(schemas);
    }

    public Properties getDataSourceProperties() {
        return dataSourceProperties;
    }

    /**
     * The object itself is kept, not a copy. DriverDataSource holds this same object.
     */
    public void setDataSourceProperties(Properties dataSourceProperties) {
        this.dataSourceProperties = dataSourceProperties;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getMinimumIdle() {
        return minimumIdle;
    }

    public void setMinimumIdle(int minimumIdle) {
        this.minimumIdle = minimumIdle;
    }

    /**
     * Milliseconds a borrow waits for a connection.
     */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Milliseconds a connection may stay idle before housekeeping closes it, while more than
     * minimumIdle are idle.
     */
    public long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }
}
