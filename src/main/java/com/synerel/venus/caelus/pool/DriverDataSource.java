/*
 * Opens connections with DriverManager for a node given by a JDBC URL, passing the node's
 * properties as the connection arguments. Its log and timeout settings are DriverManager's and so
 * shared by the whole JVM, and it wraps nothing.
 */
package com.synerel.venus.caelus.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource over DriverManager for a node given by a JDBC URL and its properties; its log writer
 * and login timeout are DriverManager's own.
 */
final class DriverDataSource implements DataSource {
    private final String jdbcUrl;
    private final Properties properties;

    DriverDataSource(String jdbcUrl, Properties properties) {
        this.jdbcUrl = jdbcUrl;
        // The properties are kept as given, so later changes to that object reach the connections
        // opened after them.
        this.properties = properties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // A copy, so the node's own properties keep no credentials; a null username or password
        // throws, since Properties rejects null values.
        Properties credentials = new Properties();
        credentials.putAll(properties);
        credentials.put("user", username);
        credentials.put("password", password);
        return DriverManager.getConnection(jdbcUrl, credentials);
    }

    @Override
    public PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        // Sets DriverManager's login timeout for every connection it opens in this JVM, not only
        // this node's.
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this class and its interfaces qualify; any other type throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Wrapped DataSource is not an instance of " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
