/*
 * Abstract CallableStatement proxy whose constructor passes its connection and statement to
 * ProxyPreparedStatement.
 */
package com.synerel.venus.caelus.pool;

import java.sql.CallableStatement;

public abstract class ProxyCallableStatement extends ProxyPreparedStatement implements CallableStatement {

    protected ProxyCallableStatement(final ProxyConnection connection, final CallableStatement statement) {
        super(connection, statement);
    }
}
