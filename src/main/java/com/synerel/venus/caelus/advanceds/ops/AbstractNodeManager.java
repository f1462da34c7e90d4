/*
 * Declares lookup, addition and removal of physical node configs, either by a host and port pair
 * or by a config object.
 */
package com.synerel.venus.caelus.advanceds.ops;

import com.synerel.venus.caelus.PhysicalNodeConfig;

import java.util.List;

public interface AbstractNodeManager {

    List<PhysicalNodeConfig> getAllNodes();

    boolean isNodeExist(String host, String port);

    boolean isNodeExist(PhysicalNodeConfig nodeConfig);

    PhysicalNodeConfig addNode(String host, String port, PhysicalNodeConfig config);

    PhysicalNodeConfig addNode(PhysicalNodeConfig newConfig);

    void removeNode(String host, String port);

    void removeNode(PhysicalNodeConfig nodeConfig);

    PhysicalNodeConfig findNode(String host, String port);
}
