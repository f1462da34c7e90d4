/*
 * Wraps a pooled physical connection; ProxyFactory supplies the concrete subclass, whose abstract
 * Connection methods go to the physical one. Statements made through it come back wrapped and
 * tracked so close can close them, and SQL failures are screened for broken connections. Close
 * hands the entry back to its pool.
 */
package com.synerel.venus.caelus.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection handed out by a pool. Closing it closes the statements it made, rolls back what a
 * non-autocommit user left open and returns the physical connection to its pool.
 */
public abstract class ProxyConnection implements Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConnection.class);

    private final PoolEntry poolEntry;
    /**
     * Package-visible so ProxyFactory's handler can call the physical connection.
     */
    final Connection delegate;
    private final List<Statement> openStatements = new ArrayList<>();
    private volatile boolean isClosed;

    protected ProxyConnection(PoolEntry poolEntry) {
        this.poolEntry = poolEntry;
        this.delegate = poolEntry.connection;
    }

    static ProxyConnection create(PoolEntry poolEntry) {
        // The argument types must match this class's constructor, which takes a PoolEntry.
        return ProxyFactory.newProxy(ProxyConnection.class, new Class<?>[]{PoolEntry.class}, poolEntry);
    }

    public PoolEntry getPoolEntry() {
        return poolEntry;
    }

    synchronized Statement trackStatement(Statement statement) {
        Statement proxy;
        // CallableStatement is checked first because it extends PreparedStatement.
        if (statement instanceof CallableStatement) {
            proxy = ProxyFactory.newProxy(ProxyCallableStatement.class,
                    new Class<?>[]{ProxyConnection.class, CallableStatement.class}, this, statement);
        } else if (statement instanceof PreparedStatement) {
            proxy = ProxyFactory.newProxy(ProxyPreparedStatement.class,
                    new Class<?>[]{ProxyConnection.class, PreparedStatement.class}, this, statement);
        } else {
            proxy = ProxyFactory.newProxy(ProxyStatement.class,
                    new Class<?>[]{ProxyConnection.class, Statement.class}, this, statement);
        }
        // Held until untrackStatement removes it.
        openStatements.add(proxy);
        return proxy;
    }

    synchronized void untrackStatement(Statement statement) {
        openStatements.remove(statement);
    }

    /**
     * A SQL state of class 08 means the connection is broken: it is closed when it comes back.
     */
    SQLException checkException(SQLException e) {
        String sqlState = e.getSQLState();
        // Example: 08S01 marks the entry, while a state such as 42000 or a null state leaves it in
        // use.
        if (sqlState != null && sqlState.startsWith("08")) {
            poolEntry.getPoolBase().markBroken(poolEntry, sqlState);
        }
        // Returned so callers can throw it in one step.
        return e;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void close() throws SQLException {
        // A second close does nothing.
        if (isClosed) {
            return;
        }
        // Set first, so calls through the proxy during and after close are refused.
        isClosed = true;
        List<Statement> statements;
        synchronized (this) {
            // The copy is walked outside the lock, so untrackStatement calls made meanwhile change
            // only the tracked list.
            statements = new ArrayList<>(openStatements);
        }
        for (Statement statement : statements) {
            try {
                statement.close();
            } catch (SQLException e) {
                checkException(e);
            }
        }
        try {
            // With autocommit on there is nothing to roll back.
            if (!delegate.getAutoCommit()) {
                delegate.rollback();
            }
        } catch (SQLException e) {
            // the state of the transaction is unknown, so the connection is not reused
            LOGGER.warn("{} - Rollback on return failed, the connection will be closed", poolEntry.getPoolBase().config.getNodeName(), e);
            poolEntry.evict = true;
        }
        // Last, after statements are closed and the transaction rolled back, since recycle may
        // lend the connection to another borrower at once.
        poolEntry.getPoolBase().recycle(poolEntry);
    }
}
