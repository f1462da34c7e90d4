/*
 * Immutable description of one node inside a group: its key, host:port, weight, sequence number
 * and online flag. The shorter constructors default sequence to 0 and is_Online to true.
 */
package com.synerel.venus.caelus.advanceds.selector;

public class NodeSelectorKey {
    private final int weight;
    private final int sequence;
    private final String nodeKey;
    /**
     * NodeSelector compares this with equals against host:port strings, so it must not be null
     * there.
     */
    private final String host_port;
    private final boolean is_Online;

    public NodeSelectorKey(String nodeKey, String host_port, int weight) {
        this.weight = weight;
        this.nodeKey = nodeKey;
        this.host_port = host_port;
        this.sequence = 0;
        this.is_Online = true;
    }

    public NodeSelectorKey(String nodeKey, String host_port, int weight, int sequence) {
        this.weight = weight;
        this.nodeKey = nodeKey;
        this.host_port = host_port;
        this.sequence = sequence;
        this.is_Online = true;
    }

    public NodeSelectorKey(String nodeKey, String host_port, int weight, int sequence, boolean is_Online) {
        this.weight = weight;
        this.nodeKey = nodeKey;
        this.host_port = host_port;
        this.sequence = sequence;
        this.is_Online = is_Online;
    }

    public int getWeight() {
        return weight;
    }

    public int getSequence() {
        return sequence;
    }

    public String getNodeKey() {
        return nodeKey;
    }

    public String getHost_port() {
        return host_port;
    }

    public boolean getIs_Online() {
        return is_Online;
    }
}
