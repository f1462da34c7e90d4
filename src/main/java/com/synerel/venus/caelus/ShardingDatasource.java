package com.synerel.venus.caelus;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * ShardingDatasource is sharding by node and schema.
 */

public interface ShardingDatasource extends DataSource, Closeable {
    /**
     * Get physical connection by node and schema
     *
     * @param node
     * @param schema
     * @param autoCommit
     * @throws SQLException
     */
    Connection getConnection(String node, String schema, boolean autoCommit) throws SQLException;

    /**
     * Get the data source for the given node and schema.
     */
    DataSource getDataSource(String node, String schema) throws SQLException;
}
