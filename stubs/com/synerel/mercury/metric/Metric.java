/*
 * Stand-in for the Mercury metrics client, which no public registry serves: an in-memory registry
 * that really counts, times and reads gauges. It is compiled for the tests and the example only and
 * left out of the library's jar; a user's own Mercury client takes its place at run time.
 */
package com.synerel.mercury.metric;

import com.vipshop.mercury.metrics.calculate.Gauge;
import com.vipshop.mercury.metrics.registry.MetricsRegistry;

import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records into a registry: a gauge is read when asked, a counter is an AtomicLong and a timer a
 * LongSummaryStatistics of the recorded values.
 */
public final class Metric {
    private static final MetricsRegistry REGISTRY = new MetricsRegistry();

    private Metric() {
    }

    public static MetricsRegistry getRegistry() {
        return REGISTRY;
    }

    /**
     * The tag form that keys every metric in the registry.
     */
    public static SortedMap<String, String> prepareTags(Map<String, String> tags) {
        return new TreeMap<>(tags);
    }

    public static void gauge(String namespace, String name, Map<String, String> tags, Gauge gauge, MetricsRegistry registry) {
        registry.register(namespace, name, prepareTags(tags), gauge);
    }

    /**
     * The flag is accepted as the callers pass it and not interpreted here.
     */
    public static void counter(String namespace, String name, Map<String, String> tags, boolean flag, MetricsRegistry registry, long delta) {
        registry.getOrRegister(namespace, name, prepareTags(tags), new AtomicLong()).addAndGet(delta);
    }

    public static void timer(String namespace, String name, Map<String, String> tags, MetricsRegistry registry, long value) {
        LongSummaryStatistics timer = registry.getOrRegister(namespace, name, prepareTags(tags), new LongSummaryStatistics());
        synchronized (timer) {
            timer.accept(value);
        }
    }
}
