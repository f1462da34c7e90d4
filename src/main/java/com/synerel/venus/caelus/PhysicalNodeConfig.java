/*
 * Checks that a physical node's settings can build a pool: a node name, at least one schema, a way
 * to connect (a JDBC URL or a DataSource class) and a maximum pool size of at least 1.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.util.StringUtils;

public class PhysicalNodeConfig extends AbstractPhysicalNodeConfig {

    /**
     * Rejects a config no pool can be built from.
     */
    public void validate() {
        if (StringUtils.isEmpty(getNodeName())) {
            throw new IllegalArgumentException("The node name must be set");
        }
        if (getSchemas().isEmpty()) {
            throw new IllegalArgumentException("Node '" + getNodeName() + "' has no schema");
        }
        // Either one is enough; when both are set, CaelusPool uses the JDBC URL.
        if (StringUtils.isEmpty(getJdbcUrl()) && StringUtils.isEmpty(getDataSourceClassName())) {
            throw new IllegalArgumentException("Node '" + getNodeName() + "' needs a jdbcUrl or a dataSourceClassName");
        }
        if (getMaximumPoolSize() < 1) {
            throw new IllegalArgumentException("The maximumPoolSize of node '" + getNodeName() + "' must be at least 1");
        }
    }
}
