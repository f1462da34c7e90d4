/*
 * Routing metadata contract: look up a selector by routing key or by host:port, register and
 * remove keys, and apply node switch, replace, weight and online-status changes.
 */
package com.synerel.venus.caelus.advanceds.route;

import com.synerel.venus.caelus.advanceds.selector.NodeSelector;

import java.util.List;

public interface RouteMeta {
    NodeSelector getNodeSelector(String routingkey);

    List<NodeSelector> getNodeSelectByHostIP(String hostPort);

    void add(String rwds, NodeSelector selector, String ipPort);

    void add_node(String[] dataKey, String[] groupNodes, String[] ipPort, NodeSelector selector);

    void remove_node(String[] dataKey, String[] groupNodes, String[] ipPort, NodeSelector selector);

    void switch_node(String srcIpPort, int srcWeight, String dstIpPort, int dstWeight);

    void replace_node(String srcIpPort, String dstIpPort);

    void change_weight(String[] ipPorts, int[] weight);

    void change_status(String[] ipPorts, boolean is_Online);

    boolean nodeExist(String ipPort);
}
