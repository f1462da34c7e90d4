package com.synerel.venus.caelus.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement made by a ProxyConnection; its connection is the proxy, which closes it when it goes
 * back to the pool.
 */
public abstract class ProxyStatement implements Statement {
    final ProxyConnection connection;
    final Statement delegate;

    protected ProxyStatement(final ProxyConnection connection, final Statement statement) {
        this.connection = connection;
        this.delegate = statement;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // The statement is untracked first, so the connection does not close it again when it goes
        // back to the pool.
        connection.untrackStatement(this);
        delegate.close();
    }
}
