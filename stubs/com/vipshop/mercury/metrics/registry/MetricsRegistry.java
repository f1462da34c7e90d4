/*
 * Stand-in for the Mercury metrics client's registry (see com.synerel.mercury.metric.Metric): an
 * in-memory map of metrics keyed by namespace, name and tags.
 */
package com.vipshop.mercury.metrics.registry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MetricsRegistry {
    private final ConcurrentMap<List<Object>, Object> metrics = new ConcurrentHashMap<>();

    public void register(String namespace, String name, SortedMap<String, String> tags, Object metric) {
        metrics.put(Arrays.asList(namespace, name, tags), metric);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrRegister(String namespace, String name, SortedMap<String, String> tags, T metric) {
        Object old = metrics.putIfAbsent(Arrays.asList(namespace, name, tags), metric);
        return old == null ? metric : (T) old;
    }

    /**
     * The first metric of that namespace and name whose tags include all the given ones, or null.
     */
    public Object find(String namespace, String name, Map<String, String> tags) {
        for (Map.Entry<List<Object>, Object> entry : metrics.entrySet()) {
            List<Object> key = entry.getKey();
            if (key.get(0).equals(namespace) && key.get(1).equals(name)
                    && ((Map<?, ?>) key.get(2)).entrySet().containsAll(tags.entrySet())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void remove(String namespace, String name, SortedMap<String, String> tags) {
        metrics.remove(Arrays.asList(namespace, name, tags));
    }
}
