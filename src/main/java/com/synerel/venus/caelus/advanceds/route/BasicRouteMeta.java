/*
 * Keeps routing metadata in two maps: data key to NodeSelector, and host:port to the data keys
 * served there. It keeps both maps in step as nodes are added, removed, switched, replaced,
 * reweighted or set online or offline. Selectors are never edited in place: each update asks the
 * affected selectors for replacements and collects old-to-new pairs in a change map.
 * changeSelector then repoints every data key that still holds an old selector. switch_node and
 * replace_node find their selectors through getNodeSelectByHostIP, while change_weight and
 * change_status gather candidates from the host map directly.
 */
package com.synerel.venus.caelus.advanceds.route;

import com.synerel.venus.caelus.advanceds.selector.NodeSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicRouteMeta implements RouteMeta {
    private static final Logger LOGGER = LoggerFactory.getLogger(BasicRouteMeta.class);

    /**
     * Several routing keys can share one selector instance, which is why a change is applied by
     * scanning every key rather than by a single put.
     */
    private ConcurrentMap<String, NodeSelector> dataKey2Selector = new ConcurrentHashMap<>();
    /**
     * Only the rwds keys of add and add_node are listed under a host; groupNodes keys never get a
     * host entry here.
     */
    private ConcurrentMap<String, List<String>> ipPort2DataKeys = new ConcurrentHashMap<>();

    public BasicRouteMeta() {
    }

    @Override
    public void add(String rwds, NodeSelector selector, String ipPort) {
        dataKey2Selector.put(rwds, selector);
        List<String> list = new CopyOnWriteArrayList<>();
        // putIfAbsent makes the first caller's list the one kept, so concurrent adds for the same
        // host:port append to a single list, which is safe to add to and iterate concurrently.
        List<String> old = ipPort2DataKeys.putIfAbsent(ipPort, list);
        if (old != null)
            list = old;
        list.add(rwds);
    }

    /**
     * Every rwds and groupNodes key is pointed at the selector, but only rwds keys are listed
     * under a host. Each is paired by index with ipPort, so ipPort must be at least as long as
     * rwds or the loop throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void add_node(String[] rwds, String[] groupNodes, String[] ipPort, NodeSelector selector) {
        for (String ds : rwds)
            dataKey2Selector.put(ds, selector);
        for (String ds : groupNodes)
            dataKey2Selector.put(ds, selector);
        for (int i = 0; i < rwds.length; i++) {
            String ds = rwds[i];
            String ip = ipPort[i];
            List<String> list = new CopyOnWriteArrayList<>();
            List<String> old = ipPort2DataKeys.putIfAbsent(ip, list);
            if (old != null)
                list = old;
            list.add(ds);
        }
    }

    /**
     * Drops rwds keys from the selector map and from their paired host lists, while groupNodes
     * keys are repointed to the given selector rather than removed. A host whose list empties
     * keeps its entry, so nodeExist still reports it.
     */
    @Override
    public void remove_node(String[] rwds, String[] groupNodes, String[] ipPort, NodeSelector selector) {
        for (String ds : rwds)
            dataKey2Selector.remove(ds);
        for (String ds : groupNodes)
            dataKey2Selector.put(ds, selector);
        for (int i = 0; i < rwds.length; i++) {
            String ds = rwds[i];
            String ip = ipPort[i];
            List<String> list = ipPort2DataKeys.get(ip);
            if (list != null) {
                list.remove(ds);
            }
        }
    }

    /**
     * Both hosts must be known; otherwise only a warning is logged and nothing changes. Selectors
     * are switched in three passes (source-only, destination, then shared), and each call starts
     * from the original selector, so for a shared selector the later result overwrites the earlier
     * one in changeMap.
     */
    @Override
    public void switch_node(String srcIpPort, int srcWeight, String dstIpPort, int dstWeight) {

        Map<NodeSelector, NodeSelector> changeMap = new ConcurrentHashMap<>();

        List<NodeSelector> srcList;
        List<NodeSelector> dstList;

        if ((srcList = getNodeSelectByHostIP(srcIpPort)) != null && (dstList = getNodeSelectByHostIP(dstIpPort)) != null) {

            // Shared selectors are found first so the source pass can skip them.
            Set<NodeSelector> commonSet = this.common(srcList, dstList);

            for (NodeSelector nodeSelector : srcList) {
                if (!commonSet.contains(nodeSelector)) {
                    NodeSelector newSelector = nodeSelector.switch_node(srcIpPort, srcWeight, dstIpPort, dstWeight);
                    if (newSelector != nodeSelector) {
                        changeMap.put(nodeSelector, newSelector);
                    }
                }
            }

            for (NodeSelector selector : dstList) {
                NodeSelector newSelector = selector.switch_node(srcIpPort, srcWeight, dstIpPort, dstWeight);
                if (newSelector != selector) {
                    changeMap.put(selector, newSelector);
                }
            }

            for (NodeSelector selector : commonSet) {
                NodeSelector newSelector = selector.switch_node(srcIpPort, srcWeight, dstIpPort, dstWeight);
                if (newSelector != selector) {
                    changeMap.put(selector, newSelector);
                }
            }

            changeSelector(changeMap);

            // Only when some selector actually changed do the two hosts trade their key lists.
            if (changeMap.size() > 0) {
                changeIpPortToSelector(srcIpPort, dstIpPort);
            }

        } else {
            LOGGER.warn("{} and {} should be in the route.", srcIpPort, dstIpPort);
        }

    }

    /**
     * When any selector changes, the source host's key list moves wholesale to the destination. It
     * replaces any list the destination already had, and the source entry is removed.
     */
    @Override
    public void replace_node(String srcIpPort, String dstIpPort) {
        Map<NodeSelector, NodeSelector> changeMap = new ConcurrentHashMap<>();
        List<NodeSelector> list = getNodeSelectByHostIP(srcIpPort);
        // unknown source node: nothing to replace
        if (list == null) {
            return;
        }

        for (NodeSelector selector : list) {
            NodeSelector newSelector = selector.replace(srcIpPort, dstIpPort);
            if (newSelector != selector) {
                changeMap.put(selector, newSelector);
            }
        }

        changeSelector(changeMap);

        if (changeMap.size() > 0) {
            List<String> remove = ipPort2DataKeys.remove(srcIpPort);
            if (remove != null) {
                ipPort2DataKeys.put(dstIpPort, remove);
            }
        }
    }

    /**
     * Example: keys k1 and k2 on host h1 share selector A, so change_weight({h1}, {5}) collects
     * the single candidate A. A.renew_weight yields A2, and changeSelector points both k1 and k2
     * at A2. Unknown hosts are skipped, and a selector reachable from several listed hosts is
     * renewed once because candidates is a set.
     */
    @Override
    public void change_weight(String[] ipPorts, int[] weight) {

        Map<NodeSelector, NodeSelector> changeMap = new ConcurrentHashMap<>();
        Set<NodeSelector> candidates = new HashSet<>();

        for (String ipPort : ipPorts) {
            List<String> dataKeys = ipPort2DataKeys.get(ipPort);
            if (null != dataKeys) {
                for (String rwds : dataKeys) {
                    // A key listed for a host but missing from dataKey2Selector adds null here,
                    // which is dropped below.
                    candidates.add(dataKey2Selector.get(rwds));
                }
            }
        }
        candidates.remove(null);

        for (NodeSelector selector : candidates) {
            NodeSelector nodeSelector = selector.renew_weight(ipPorts, weight);
            if (nodeSelector != selector) {
                changeMap.put(selector, nodeSelector);
            }
        }

        changeSelector(changeMap);
    }

    /**
     * Collects candidates the same way as change_weight, but asks each one for a replacement
     * through renew_status.
     */
    @Override
    public void change_status(String[] ipPorts, boolean is_Online) {

        Map<NodeSelector, NodeSelector> changeMap = new ConcurrentHashMap<NodeSelector, NodeSelector>();
        Set<NodeSelector> candidates = new HashSet<>();

        for (String ipPort : ipPorts) {
            List<String> dataKeys = ipPort2DataKeys.get(ipPort);
            if (null != dataKeys) {
                for (String rwds : dataKeys) {
                    candidates.add(dataKey2Selector.get(rwds));
                }
            }
        }
        candidates.remove(null);

        for (NodeSelector selector : candidates) {
            NodeSelector nodeSelector = selector.renew_status(ipPorts, is_Online);
            if (nodeSelector != selector) {
                changeMap.put(selector, nodeSelector);
            }
        }

        changeSelector(changeMap);
    }

    /**
     * True for any host that still has an entry, even one whose key list is empty.
     */
    @Override
    public boolean nodeExist(String ipPort) {
        return ipPort2DataKeys.containsKey(ipPort);
    }

    @Override
    public NodeSelector getNodeSelector(String routingKey) {
        return dataKey2Selector.get(routingKey);
    }

    /**
     * Returns null for an unknown host, which callers treat as "not in the route", but an empty
     * list for a known host with no mapped keys. Keys missing from the selector map are dropped,
     * and duplicates collapse in the HashSet, so the order is unspecified.
     */
    @Override
    public List<NodeSelector> getNodeSelectByHostIP(String hostPort) {
        List<String> rwdslist = ipPort2DataKeys.get(hostPort);
        if (rwdslist == null) {
            return null;
        }

        Set<NodeSelector> selectorSet = new HashSet<>();
        for (String rwds : rwdslist) {
            selectorSet.add(dataKey2Selector.get(rwds));
        }
        selectorSet.remove(null);

        List<NodeSelector> selectors = new ArrayList<>();
        selectors.addAll(selectorSet);

        return selectors;
    }

    /**
     * Matching is by identity, since NodeSelector does not override equals or hashCode. Replacing
     * values of existing keys while iterating keySet is allowed by ConcurrentHashMap and adds no
     * keys.
     */
    private void changeSelector(Map<NodeSelector, NodeSelector> changeMap) {
        if (changeMap.size() > 0) {
            for (String rwds : dataKey2Selector.keySet()) {
                NodeSelector selector = dataKey2Selector.get(rwds);
                if (changeMap.containsKey(selector)) {
                    dataKey2Selector.put(rwds, changeMap.get(selector));
                }
            }
        }
    }

    /**
     * Swaps the two hosts' key lists and does nothing unless both are present.
     */
    private void changeIpPortToSelector(String srcIpPort, String dstIpPort) {

        List<String> srcValue;
        List<String> dstValue;

        if ((srcValue = ipPort2DataKeys.get(srcIpPort)) != null && (dstValue = ipPort2DataKeys.get(dstIpPort)) != null) {
            ipPort2DataKeys.put(srcIpPort, dstValue);
            ipPort2DataKeys.put(dstIpPort, srcValue);
        }
    }

    private Set<NodeSelector> toHashSet(List<NodeSelector> selectors) {

        Set<NodeSelector> selectorSet = new HashSet<>();

        for (NodeSelector nodeSelector : selectors) {
            selectorSet.add(nodeSelector);
        }

        return selectorSet;
    }

    private Set<NodeSelector> commonSrcDst(Set<NodeSelector> src, Set<NodeSelector> dst) {

        Set<NodeSelector> ret = new HashSet<>();

        for (NodeSelector nodeSelector : src) {
            if (dst.contains(nodeSelector)) {
                ret.add(nodeSelector);
            }
        }

        return ret;
    }

    /**
     * Selectors found on both hosts, compared by identity.
     */
    private Set<NodeSelector> common(List<NodeSelector> src, List<NodeSelector> dst) {

        Set<NodeSelector> commonSet = new HashSet<>();
        Set<NodeSelector> srcSet = toHashSet(src);
        Set<NodeSelector> dstSet = toHashSet(dst);

        commonSet.addAll(commonSrcDst(srcSet, dstSet));
        commonSet.addAll(commonSrcDst(dstSet, srcSet));

        return commonSet;
    }

}
