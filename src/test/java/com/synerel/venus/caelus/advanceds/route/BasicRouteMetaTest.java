/*
 * Tests the route metadata, which maps keys to node selectors and hosts to the selectors that use
 * them. It also tests the selectors and sequences underneath. Small helpers build weighted
 * round-robin sequences, master selectors and pick strings. The tests cover swapping, replacing
 * and removing hosts, adds from many threads at once, and status and weight changes. They also
 * cover a slave selector falling back to its master, and failover order.
 */
package com.synerel.venus.caelus.advanceds.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.synerel.venus.caelus.advanceds.selector.NodeSelector;
import com.synerel.venus.caelus.advanceds.selector.NodeSelectorKey;
import com.synerel.venus.caelus.advanceds.selector.NodeSequence;
import com.synerel.venus.caelus.advanceds.selector.algorithm.FailOverSequence;
import com.synerel.venus.caelus.advanceds.selector.algorithm.SmoothWrrSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BasicRouteMetaTest {

    /**
     * Arguments alternate host and weight. For example, wrr("h1", 1, "h2", 1) gives two keys, and
     * each host string fills both of the first two NodeSelectorKey fields. An odd count or a
     * misplaced type throws while building the keys.
     */
    private static NodeSequence wrr(Object... hostAndWeight) {
        List<NodeSelectorKey> keys = new ArrayList<>();
        for (int i = 0; i < hostAndWeight.length; i += 2) {
            keys.add(new NodeSelectorKey((String) hostAndWeight[i], (String) hostAndWeight[i], (Integer) hostAndWeight[i + 1]));
        }
        return SmoothWrrSequence.create(keys);
    }

    /**
     * Puts the sequences into a master-mode selector as its groups, in the order given.
     */
    private static NodeSelector master(NodeSequence... sequences) {
        return new NodeSelector.NodeSelectorBuilder().master().groups(Arrays.asList(sequences)).build();
    }

    /**
     * Calls next() n times and joins the results with single spaces. For example, two picks of h2
     * give "h2 h2".
     */
    private static String picks(NodeSelector selector, int n) {
        StringBuilder picks = new StringBuilder();
        for (int i = 0; i < n; i++) {
            picks.append(selector.next()).append(' ');
        }
        return picks.toString().trim();
    }

    @Test
    public void switchNodeSwapsTheHostsAndTheirKeys() {
        BasicRouteMeta meta = new BasicRouteMeta();
        meta.add("k1", master(wrr("h1", 1)), "h1");
        meta.add("k2", master(wrr("h2", 1)), "h2");
        // After the swap, k1's selector yields h2 and k2's yields h1. The host index flips too: h1
        // now lists k2's selector and h2 lists k1's.
        meta.switch_node("h1", -1, "h2", -1);
        assertEquals("h2", meta.getNodeSelector("k1").next());
        assertEquals("h1", meta.getNodeSelector("k2").next());
        assertEquals(Arrays.asList(meta.getNodeSelector("k2")), meta.getNodeSelectByHostIP("h1"));
        assertEquals(Arrays.asList(meta.getNodeSelector("k1")), meta.getNodeSelectByHostIP("h2"));

        meta.switch_node("h1", -1, "h9", -1);
        assertEquals("unknown hosts change nothing", "h1", meta.getNodeSelector("k2").next());
    }

    @Test
    public void replaceAndRemoveNodes() {
        BasicRouteMeta meta = new BasicRouteMeta();
        NodeSelector selector = master(wrr("h1", 1));
        // The keys k1 and k2 and the group g1 all map to the one selector. The host list gives h1
        // once for each key.
        meta.add_node(new String[]{"k1", "k2"}, new String[]{"g1"}, new String[]{"h1", "h1"}, selector);
        assertSame(selector, meta.getNodeSelector("g1"));

        // After the replacement, k1 and g1 still share a single selector instance, now yielding
        // h3, and h1 no longer counts as an existing node.
        meta.replace_node("h1", "h3");
        assertEquals("h3", meta.getNodeSelector("k1").next());
        assertSame(meta.getNodeSelector("k1"), meta.getNodeSelector("g1"));
        assertTrue(meta.nodeExist("h3"));
        assertFalse(meta.nodeExist("h1"));

        NodeSelector group = master(wrr("h4", 1));
        // The keys are dropped. g1 is left holding the selector passed in, and h3 still counts as
        // an existing node.
        meta.remove_node(new String[]{"k1", "k2"}, new String[]{"g1"}, new String[]{"h3", "h3"}, group);
        assertNull(meta.getNodeSelector("k1"));
        assertSame("group nodes are kept on the given selector", group, meta.getNodeSelector("g1"));
        assertTrue(meta.nodeExist("h3"));

        meta.add("k5", group, "h5");
        meta.add("k5", group, "h5");
        // k5 was added twice for h5 and removed once. The weight and status calls that follow
        // therefore run on a host with no selectors left.
        meta.remove_node(new String[]{"k5"}, new String[0], new String[]{"h5"}, group);
        meta.change_weight(new String[]{"h5"}, new int[]{2});
        meta.change_status(new String[]{"h5"}, false);
        assertTrue("a key listed twice and removed once leaves no selector", meta.getNodeSelectByHostIP("h5").isEmpty());
    }

    @Test
    public void concurrentAddsForOneHostKeepEveryKey() throws Exception {
        BasicRouteMeta meta = new BasicRouteMeta();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Each of the four threads adds its own 5000 keys, starting at t * 5000. If no add is
            // lost, h1 lists 4 × 5000 = 20000 selectors.
            int first = t * 5000;
            threads[t] = new Thread(() -> {
                for (int i = first; i < first + 5000; i++) {
                    meta.add("k" + i, master(wrr("h1", 1)), "h1");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(20000, meta.getNodeSelectByHostIP("h1").size());
    }

    @Test
    public void weightAndStatusReachEverySelectorOfAHostOnce() {
        BasicRouteMeta meta = new BasicRouteMeta();
        // The shared selector is listed under h1 twice (by k1 and k3) and under h2 once. The test
        // name says each selector of a host is updated once per change.
        NodeSelector shared = master(wrr("h1", 1, "h2", 1));
        meta.add("k1", shared, "h1");
        meta.add("k1", shared, "h2");
        meta.add("k3", shared, "h1");
        meta.add("k2", master(wrr("h1", 1)), "h1");

        // With h1 offline, the shared selector can only pick h2. k2 has no other host, so its
        // next() is null.
        meta.change_status(new String[]{"h1"}, false);
        assertEquals("h2 h2", picks(meta.getNodeSelector("k1"), 2));
        // The status change hands back a selector for each key, and k1 and k3 still point to the
        // same instance afterwards.
        assertSame(meta.getNodeSelector("k1"), meta.getNodeSelector("k3"));
        assertNull(meta.getNodeSelector("k2").next());

        meta.change_status(new String[]{"h1"}, true);
        meta.change_weight(new String[]{"h1", "h2"}, new int[]{3, 1});
        // The expected order fits a smooth weighted round-robin over weights 3 and 1 (total 4),
        // starting from zero. The picks go h1 (3 vs 1), then h1 on the 2 vs 2 tie, then h2 (1 vs
        // 3), then h1 (4 vs 0).
        assertEquals("h1 h1 h2 h1", picks(meta.getNodeSelector("k3"), 4));
        assertEquals("h1", meta.getNodeSelector("k2").next());
    }

    @Test
    public void selectorFallsBackToLaterGroupsThenToTheMaster() {
        NodeSelector master = master(wrr("m", 1));
        // slave(true, master) allows a fallback to the master selector once every slave group is
        // offline. Groups are tried in the order they are added.
        NodeSelector slave = new NodeSelector.NodeSelectorBuilder().slave(true, master)
            .group(wrr("s1", 1)).group(wrr("s2", 1)).build();
        assertEquals("s1", slave.next());
        // renew_status returns a selector, and the test keeps using that return value.
        slave = slave.renew_status(new String[]{"s1"}, false);
        assertEquals("s2", slave.next());
        assertEquals("m", slave.renew_status(new String[]{"s2"}, false).next());

        // With slave(false, ...) nothing falls back, so taking the only host offline leaves next()
        // returning null.
        NodeSelector alone = new NodeSelector.NodeSelectorBuilder().slave(false, master).group(wrr("s1", 1)).build();
        assertNull(alone.renew_status(new String[]{"s1"}, false).next());
        assertSame("no change keeps the instance", alone, alone.renew_weight(new String[]{"s1"}, new int[]{1}));
    }

    @Test
    public void failoverKeepsItsOrderThroughStatusAndWeightChanges() {
        // In the failover sequence the lowest weight leads, so b (weight 1) comes before a (weight
        // 2).
        NodeSequence sequence = FailOverSequence.create(Arrays.asList(
            new NodeSelectorKey("a", "a", 2), new NodeSelectorKey("b", "b", 1)));
        assertEquals("the lowest weight leads first", "b", sequence.next());
        // Later lines still use sequence with b online, so change_status leaves the original
        // sequence as it is and returns the changed one.
        NodeSequence offline = sequence.change_status(new String[]{"b"}, false);
        assertEquals("a", offline.next());
        assertEquals("b", offline.change_status(new String[]{"b"}, true).next());
        assertEquals("a", sequence.change_weight(new String[]{"b"}, new int[]{0}).next());
        // Setting a status the node already has returns the very same instance.
        assertSame(sequence, sequence.change_status(new String[]{"b"}, true));
        assertEquals("a", sequence.switch_node("b", 0, "a", 1).next());

        NodeSequence aDropped = sequence.change_weight(new String[]{"a"}, new int[]{0});
        assertEquals("b", aDropped.next());
        // Once a is set to weight 0, b leads. Taking b offline then leaves nothing, because a
        // weight-0 node is not taken as a follower.
        assertNull("a follower set to weight 0 is not taken", aDropped.change_status(new String[]{"b"}, false).next());
        assertEquals("a weight change keeps a node offline", "a", offline.change_weight(new String[]{"b"}, new int[]{3}).next());
        // In offline, b is already down. Taking a down as well means no node is left, whatever b's
        // weight.
        NodeSequence none = offline.change_status(new String[]{"a"}, false);
        assertNull(none.change_weight(new String[]{"b"}, new int[]{0}).next());
    }
}
