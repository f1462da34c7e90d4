/*
 * Contract for one ordered group of nodes: next yields a node or null, and getkeys exposes its
 * keys. NodeSelector treats any returned instance other than the receiver as a change.
 */
package com.synerel.venus.caelus.advanceds.selector;

import java.util.List;

public interface NodeSequence {
    String next();

    List<NodeSelectorKey> getkeys();

    NodeSequence switch_node(String src_ip_port, int src_weight, String dst_ip_port, int dst_weight);

    NodeSequence replace_node(String src_ip_port, String dst_ip_port);

    NodeSequence change_weight(String[] ip_port, int[] weight);

    NodeSequence change_status(String[] ip_port, boolean is_Online);
}
