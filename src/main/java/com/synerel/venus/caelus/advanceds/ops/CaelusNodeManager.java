package com.synerel.venus.caelus.advanceds.ops;

import com.synerel.venus.caelus.AbstractPhysicalNodeConfig;
import com.synerel.venus.caelus.PhysicalNodeConfig;
import com.synerel.venus.caelus.util.PropertyElf;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

public class CaelusNodeManager implements AbstractNodeManager {

    private List<PhysicalNodeConfig> nodes = null;

    private static ConcurrentHashMap<String, CaelusNodeManager> instances = new ConcurrentHashMap<>();

    // 获取对应数据源的实例.
    public static CaelusNodeManager getInstance(String name) {
        // A null name maps to a fixed default key, so all null-named callers share one instance.
        String validName = name == null ? "" : name;
        // putIfAbsent then get means concurrent callers for one name receive the same instance,
        // even though a spare instance may be built and discarded.
        instances.putIfAbsent(validName, new CaelusNodeManager());
        return instances.get(validName);
    }

    public void init(List<PhysicalNodeConfig> configs) {
        // The configs are copied into a new list, so later changes to the caller's list do not
        // reach this manager.
        nodes = new LinkedList<PhysicalNodeConfig>(configs);
    }

    private CaelusNodeManager() {
    }

    @Override
    public List<PhysicalNodeConfig> getAllNodes() {
        // Returns the live list, so callers' changes affect this manager directly.
        return nodes;
    }

    @Override
    public boolean isNodeExist(String host, String port) {
        String str = host + "-" + port;
        for (AbstractPhysicalNodeConfig apnc : nodes) {
            if (str.equals(apnc.getNodeName()))
                return true;
        }
        return false;
    }

    @Override
    public boolean isNodeExist(PhysicalNodeConfig nodeConfig) {
        for (AbstractPhysicalNodeConfig apnc : nodes) {
            // nodeConfig must have a non-null name.
            if (nodeConfig.getNodeName().equals(apnc.getNodeName()))
                return true;
        }
        return false;
    }

    @Override
    public PhysicalNodeConfig addNode(PhysicalNodeConfig newConfig) {
        nodes.add(newConfig);
        return newConfig;
    }

    @Override
    public PhysicalNodeConfig findNode(String host, String port) {
        String str = host + "-" + port;
        for (PhysicalNodeConfig pnc : nodes) {
            if (str.equals(pnc.getNodeName()))
                return pnc;
        }
        return null;
    }

    @Override
    public PhysicalNodeConfig addNode(String host, String port, PhysicalNodeConfig modelConfig) {
        PhysicalNodeConfig apnc = new PhysicalNodeConfig();
        // Every property comes from the model config, and only the name is then replaced with
        // "host-port".
        PropertyElf.copyState(modelConfig, apnc, PhysicalNodeConfig.class);
        String node = host + "-" + port;
        apnc.setNodeName(node);
        nodes.add(apnc);
        return apnc;
    }

    @Override
    public void removeNode(String host, String port) {
        String str = host + "-" + port;
        // Removing through the iterator drops every entry with a matching name, not just the
        // first.
        ListIterator<PhysicalNodeConfig> listIter = nodes.listIterator();
        while (listIter.hasNext()) {
            PhysicalNodeConfig nodeConfig = listIter.next();
            if (str.equals(nodeConfig.getNodeName())) {
                listIter.remove();
            }
        }
    }

    // 仅将相等的一个配置从list中移除.
    @Override
    public void removeNode(PhysicalNodeConfig nodeConfig) {
        nodes.remove(nodeConfig);
    }

    public List<PhysicalNodeConfig> getNodes() {
        return nodes;
    }
}
