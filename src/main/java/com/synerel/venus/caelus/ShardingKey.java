package com.synerel.venus.caelus;

/**
 * ShardingKey, to choose which connection.<br/>
 * A plain value holder with no equals or hashCode, so two keys with the same fields are not
 * equal as map keys.
 */

public final class ShardingKey {
    private String node;
    private String schema;
    private boolean autoCommit;

    /**
     * Defaults to autoCommit true.
     */
    public ShardingKey(String node, String schema) {
        this(node, schema, true);
    }

    public ShardingKey(String node, String schema, boolean autoCommit) {
        this.node = node;
        this.schema = schema;
        this.autoCommit = autoCommit;
    }

    public String getNode() {
        return node;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }
}
