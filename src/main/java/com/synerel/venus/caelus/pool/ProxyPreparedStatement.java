package com.synerel.venus.caelus.pool;

import java.sql.PreparedStatement;

/**
 * Narrows the proxy to prepared statements; all behavior comes from the superclass.
 */
public abstract class ProxyPreparedStatement extends ProxyStatement implements PreparedStatement {

    /**
     * One statement object is both the PreparedStatement and the Statement delegate the superclass
     * works on.
     */
    protected ProxyPreparedStatement(final ProxyConnection connection, final PreparedStatement statement) {
        super(connection, statement);
    }
}
