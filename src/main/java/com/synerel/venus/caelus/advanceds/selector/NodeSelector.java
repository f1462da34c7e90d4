/*
 * Picks a node for a request from an ordered list of NodeSequence groups, and produces changed
 * copies of itself when nodes are switched, replaced, reweighted or change status. Its fields are
 * never reassigned. Every update method returns either this or a new selector built through
 * copyWithSequences, and callers detect a change by identity. A slave selector can fall back to a
 * master selector when all its groups yield no node and its flag allows it.
 */
package com.synerel.venus.caelus.advanceds.selector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSelector {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeSelector.class);

    private final Type type;
    /**
     * Consulted only when type is SLAVE: it lets next() delegate to masterNodeSelector when every
     * group returns null.
     */
    private final boolean enableMasterReadableWhenAllSlavesIsolated;
    private final NodeSelector masterNodeSelector;
    /**
     * Groups in priority order; next() tries them front to back.
     */
    private final List<NodeSequence> sequences;

    private NodeSelector(Type type, boolean enableMasterReadableWhenAllSlavesIsolated, NodeSelector masterNodeSelector, List<NodeSequence> sequences) {
        this.type = type;
        this.enableMasterReadableWhenAllSlavesIsolated = enableMasterReadableWhenAllSlavesIsolated;
        this.masterNodeSelector = masterNodeSelector;
        this.sequences = sequences;
    }

    /**
     * Example: with groups g1 and g2, where g1 yields null and g2 yields n, selectNum reaches 2, a
     * cross-group warning is logged and n is returned. If all groups yield null, a SLAVE with the
     * flag and a master delegates to the master's next(); otherwise the result is null. Delegation
     * also takes the master's lock while this one is held.
     */
    public synchronized String next() {
        int selectNum = 0;
        for (NodeSequence sequence : sequences) {
            selectNum++;
            String node = sequence.next();
            if (node != null) {
                if (selectNum > 1)
                    LOGGER.warn("IDC across , select node = " + node);

                return node;
            }
        }

        if (this.type == Type.SLAVE && enableMasterReadableWhenAllSlavesIsolated && this.masterNodeSelector != null) {
            return masterNodeSelector.next();
        }

        return null;
    }

    /**
     * Rebuilds only groups holding a key on either host. It returns a new selector whenever any
     * group matched, even if every group returned itself, so BasicRouteMeta sees such a selector
     * as changed. Every key needs a non-null host_port, or equals throws.
     */
    public NodeSelector switch_node(String src_ip_port, int src_weight, String dst_ip_port, int dst_weight) {
        boolean contains_src_ipport = false;
        boolean sequence_contain;

        List<NodeSequence> temp = new ArrayList<>();
        for (NodeSequence sequence : sequences) {
            List<NodeSelectorKey> keylist = sequence.getkeys();
            sequence_contain = false;
            for (NodeSelectorKey key : keylist) {
                if (key.getHost_port().equals(src_ip_port) || key.getHost_port().equals(dst_ip_port)) {
                    contains_src_ipport = true;
                    sequence_contain = true;
                }
            }

            if (sequence_contain) {
                temp.add(sequence.switch_node(src_ip_port, src_weight, dst_ip_port, dst_weight));
            } else {
                temp.add(sequence);
            }
        }

        if (contains_src_ipport) {
            return this.copyWithSequences(temp);
        } else {
            return this;
        }
    }

    /**
     * Uses the same matching as switch_node but delegates to replace_node; a selector with neither
     * host comes back as this.
     */
    public NodeSelector replace(String src_ip_port, String dst_ip_port) {
        boolean contains_src_ipport = false;
        boolean sequence_contain;

        List<NodeSequence> temp = new ArrayList<>();
        for (NodeSequence sequence : sequences) {
            List<NodeSelectorKey> keylist = sequence.getkeys();
            sequence_contain = false;
            for (NodeSelectorKey key : keylist) {
                if (key.getHost_port().equals(src_ip_port) || key.getHost_port().equals(dst_ip_port)) {
                    contains_src_ipport = true;
                    sequence_contain = true;
                }
            }

            if (sequence_contain) {
                temp.add(sequence.replace_node(src_ip_port, dst_ip_port));
            } else {
                temp.add(sequence);
            }
        }

        if (contains_src_ipport) {
            return this.copyWithSequences(temp);
        } else {
            return this;
        }
    }

    /**
     * Unlike switch_node, a copy is made only if some group returns a different instance. A
     * selector whose groups all return themselves stays identical and is left out of the route's
     * change map.
     */
    public NodeSelector renew_weight(String[] ip_port, int[] weight) {
        boolean has_change = false;
        List<NodeSequence> temp = new ArrayList<NodeSequence>();
        for (NodeSequence sequence : sequences) {
            NodeSequence ns = sequence.change_weight(ip_port, weight);
            if (ns != sequence) {
                has_change = true;
                temp.add(ns);
            } else {
                temp.add(sequence);
            }
        }

        if (has_change) {
            return this.copyWithSequences(temp);
        } else {
            return this;
        }
    }

    /**
     * Follows the same identity rule as renew_weight, for the online flag.
     */
    public NodeSelector renew_status(String[] ip_port, boolean is_Online) {
        boolean has_change = false;
        List<NodeSequence> temp = new ArrayList<NodeSequence>();

        for (NodeSequence sequence : sequences) {
            NodeSequence ns = sequence.change_status(ip_port, is_Online);
            if (ns != sequence) {
                has_change = true;
                temp.add(ns);
            } else {
                temp.add(sequence);
            }
        }

        if (has_change) {
            return this.copyWithSequences(temp);
        } else {
            return this;
        }
    }

    /**
     * Builds a new selector with the same type, fallback flag and master reference, holding the
     * given groups.
     */
    private NodeSelector copyWithSequences(List<NodeSequence> sequences) {
        return new NodeSelectorBuilder()
                .copyWithoutGroups(this)
                .groups(sequences)
                .build();
    }

    private enum Type {
        NONE,
        MASTER,
        SLAVE
    }

    /**
     * Type stays NONE unless master() or slave(...) is called, and groups are kept in call order,
     * which becomes next()'s try order.
     */
    public static class NodeSelectorBuilder {
        private Type type = Type.NONE;
        private boolean enableMasterReadableWhenAllSlavesIsolated;
        private NodeSelector masterNodeSelector;
        private List<NodeSequence> sequences = new ArrayList<NodeSequence>();

        public NodeSelectorBuilder master() {
            this.type = Type.MASTER;
            return this;
        }

        public NodeSelectorBuilder slave(boolean enableMasterReadableWhenAllSlavesIsolated, NodeSelector masterNodeSelector) {
            this.type = Type.SLAVE;
            this.enableMasterReadableWhenAllSlavesIsolated = enableMasterReadableWhenAllSlavesIsolated;
            this.masterNodeSelector = masterNodeSelector;
            return this;
        }

        public NodeSelectorBuilder group(NodeSequence sequence) {
            this.sequences.add(sequence);
            return this;
        }

        public NodeSelectorBuilder groups(List<NodeSequence> sequences) {
            this.sequences.addAll(sequences);
            return this;
        }

        /**
         * Package-private; copyWithSequences uses it to carry settings over without the groups.
         */
        NodeSelectorBuilder copyWithoutGroups(NodeSelector nodeSelector) {
            this.type = nodeSelector.type;
            this.enableMasterReadableWhenAllSlavesIsolated = nodeSelector.enableMasterReadableWhenAllSlavesIsolated;
            this.masterNodeSelector = nodeSelector.masterNodeSelector;
            return this;
        }

        /**
         * Hands the builder's own list to the selector, so further group calls on this builder
         * would also change the built selector's groups.
         */
        public NodeSelector build() {
            return new NodeSelector(type, enableMasterReadableWhenAllSlavesIsolated, masterNodeSelector, sequences);
        }
    }
}
