/*
 * Publishes one connection pool's statistics to a Mercury metrics registry under one tag set made
 * of service, target host and a process-wide sequence number. Construction builds the tags and
 * registers four gauges that read PoolStats whenever the registry loads them. The record methods
 * then add timer samples or counter increments under the same tags. close turns the tags into
 * their prepared form through reflection and removes the registered names from the registry, so it
 * belongs after the pool stops reporting.
 */
package com.synerel.venus.caelus.metrics.mercury;

import com.synerel.mercury.metric.Metric;
import com.synerel.venus.caelus.metrics.MetricsTracker;
import com.synerel.venus.caelus.metrics.PoolStats;
import com.vipshop.mercury.metrics.calculate.Gauge;
import com.vipshop.mercury.metrics.registry.MetricsRegistry;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MercuryMetricsTracker implements MetricsTracker {
    private static final Logger logger = LoggerFactory.getLogger(MercuryMetricsTracker.class);
    /**
     * Both properties are read once at class load, so changing them later has no effect; with the
     * defaults the total gauge is named caelus_TotalConnections in namespace app.
     */
    private static final String METRICS_NAME_PREFIX = System.getProperty("caelus.metrics.prefix", "caelus_");
    private static final String NAMESPACE = System.getProperty("asgard.metrics.namespace", "app");
    public static final String NAME_TOTAL_CONN = METRICS_NAME_PREFIX + "TotalConnections";
    public static final String NAME_IDLE_CONN = METRICS_NAME_PREFIX + "IdleConnections";
    public static final String NAME_ACTIVE_CONN = METRICS_NAME_PREFIX + "ActiveConnections";
    public static final String NAME_PENDING_CONN = METRICS_NAME_PREFIX + "WaitCount";
    public static final String NAME_GET_CONN_NORMAL_TIME = METRICS_NAME_PREFIX + "poolMeanBorrowWaitTimeMillis";
    public static final String NAME_GET_CONN_TIME = METRICS_NAME_PREFIX + "getConnectionCost";
    public static final String NAME_CONN_USED_TIME = METRICS_NAME_PREFIX + "Usage";
    public static final String NAME_GET_CONN_TIMEOUT_COUNT = METRICS_NAME_PREFIX + "connectionTimeout";
    public static final String NAME_GET_CONN_EXCEPTION_COUNT = METRICS_NAME_PREFIX + "connectionExceptionCount";
    public static final String NAME_GET_CONN_NORMAL_COUNT = METRICS_NAME_PREFIX + "createdConnectionCount";
    public static final String NAME_CLOSE_CONN_COUNT = METRICS_NAME_PREFIX + "lostConnectionCount";
    public static final String NAME_CREATE_CONN_NORMAL_TIME = METRICS_NAME_PREFIX + "createConnectionNormalDuration";
    public static final String NAME_CLOSE_COUNT_BY_EXCEPTION_COUNT = METRICS_NAME_PREFIX + "closeConnectionByExceptionCount";
    /**
     * Shared by every tracker loaded with this class, so each instance takes the next number: the
     * first gets "0", the second "1", giving pools with the same service and host distinct tag
     * sets.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);
    private final MetricsRegistry registry;
    private final String targetHost;
    private final String nodeSequence;
    private final String serviceName;
    /**
     * Sorted by key, so tag order is fixed whatever the insertion order; the same map object is
     * handed to every metric call through getTagMap.
     */
    private TreeMap<String, String> tags = new TreeMap<>();
    private final PoolStats poolStats;

    public MercuryMetricsTracker(String name, String nodeName, PoolStats poolStats, MetricsRegistry registry) {
        this.registry = registry;
        this.targetHost = nodeName;
        this.nodeSequence = sequence.getAndIncrement() + "";
        this.serviceName = name;
        this.poolStats = poolStats;
        // init runs last because it reads the tag fields and, through the gauges, poolStats, which
        // must already be assigned.
        this.init();
    }

    private void init() {
        // A null or blank service name or host is left out of the tags rather than stored as an
        // empty value; the sequence is a decimal number string, so that tag is always present.
        if (StringUtils.isNotBlank(this.serviceName)) {
            this.tags.put("service", this.serviceName);
        }

        if (StringUtils.isNotBlank(this.targetHost)) {
            this.tags.put("targetHost", this.targetHost);
        }

        if (StringUtils.isNotBlank(this.nodeSequence)) {
            this.tags.put("sequence", this.nodeSequence);
        }

        // Each gauge is an anonymous Gauge whose loadValue calls back into this tracker, so the
        // registry gets the current PoolStats value each time it loads, not a value captured here.
        Metric.gauge(NAMESPACE, NAME_TOTAL_CONN, this.getTagMap(), new Gauge() {
            protected Long loadValue() {
                return (long)MercuryMetricsTracker.this.getTotalConnections();
            }
        }, this.registry);
        Metric.gauge(NAMESPACE, NAME_IDLE_CONN, this.getTagMap(), new Gauge() {
            protected Long loadValue() {
                return (long)MercuryMetricsTracker.this.getIdleConnections();
            }
        }, this.registry);
        Metric.gauge(NAMESPACE, NAME_ACTIVE_CONN, this.getTagMap(), new Gauge() {
            protected Long loadValue() {
                return (long)MercuryMetricsTracker.this.getActiveConnections();
            }
        }, this.registry);
        Metric.gauge(NAMESPACE, NAME_PENDING_CONN, this.getTagMap(), new Gauge() {
            protected Long loadValue() {
                return (long)MercuryMetricsTracker.this.getPendingThreads();
            }
        }, this.registry);
    }

    public int getTotalConnections() {
        return this.poolStats.getTotalConnections();
    }

    public int getIdleConnections() {
        return this.poolStats.getIdleConnections();
    }

    public int getActiveConnections() {
        return this.poolStats.getActiveConnections();
    }

    public int getPendingThreads() {
        return this.poolStats.getPendingThreads();
    }

    /**
     * Timer methods pass the caller's value straight through as one sample; this class does no
     * unit conversion or range check.
     */
    public void recordConnectionUsageMillis(long elapsedBorrowedMillis) {
        Metric.timer(NAMESPACE, NAME_CONN_USED_TIME, this.getTagMap(), this.registry, elapsedBorrowedMillis);
    }

    public void recordConnectionTimeout() {
        Metric.counter(NAMESPACE, NAME_GET_CONN_TIMEOUT_COUNT, this.getTagMap(), true, this.registry, 1L);
    }

    public void recordGetConnectionWaitTimes(long times) {
        Metric.timer(NAMESPACE, NAME_GET_CONN_NORMAL_TIME, this.getTagMap(), this.registry, times);
    }

    /**
     * The throwable is not inspected; every call adds exactly 1 to the exception counter.
     */
    public void recordException(Throwable ex) {
        Metric.counter(NAMESPACE, NAME_GET_CONN_EXCEPTION_COUNT, this.getTagMap(), false, this.registry, 1L);
    }

    public void recordGetConnectionCost(long cost) {
        Metric.timer(NAMESPACE, NAME_GET_CONN_TIME, this.getTagMap(), this.registry, cost);
    }

    public void recordGetNormalConnection() {
        Metric.counter(NAMESPACE, NAME_GET_CONN_NORMAL_COUNT, this.getTagMap(), false, this.registry, 1L);
    }

    public void recordConnectionClosed() {
        Metric.counter(NAMESPACE, NAME_CLOSE_CONN_COUNT, this.getTagMap(), false, this.registry, 1L);
    }

    public void recordCreateConnectionNormalCost(long cost) {
        Metric.timer(NAMESPACE, NAME_CREATE_CONN_NORMAL_TIME, this.getTagMap(), this.registry, cost);
    }

    public void recordConnectionCloseByException(String sqlState) {
        // copy so the sqlState tag does not leak into the shared tags of other metrics
        TreeMap<String, String> tags = new TreeMap<>(this.getTagMap());
        tags.put("sqlState", sqlState);
        Metric.counter(NAMESPACE, NAME_CLOSE_COUNT_BY_EXCEPTION_COUNT, tags, false, this.registry, 1L);
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the result changes the tags
     * of all later metrics.
     */
    private TreeMap<String, String> getTagMap() {
        return this.tags;
    }

    public void close() {
        SortedMap allTags = null;

        try {
            // The prepared form of this tracker's tags becomes the key for every remove below; the
            // null receiver in invoke calls prepareTags as a static method.
            Method prepareTags = Metric.class.getMethod("prepareTags", Map.class);
            allTags = (SortedMap)prepareTags.invoke(null, this.tags);
        } catch (Exception e) {
            // If the lookup or the call fails, the error is logged with the service name and close
            // returns without removing anything, so every metric stays registered.
            logger.error("{} - exception throws during invoke Metric.prepareTags", this.serviceName, e);
            return;
        }

        // Each remove targets one metric name in NAMESPACE under the same prepared tags, covering
        // the gauges first and then the timers and counters.
        this.registry.remove(NAMESPACE, NAME_TOTAL_CONN, allTags);
        this.registry.remove(NAMESPACE, NAME_IDLE_CONN, allTags);
        this.registry.remove(NAMESPACE, NAME_ACTIVE_CONN, allTags);
        this.registry.remove(NAMESPACE, NAME_PENDING_CONN, allTags);
        this.registry.remove(NAMESPACE, NAME_GET_CONN_NORMAL_TIME, allTags);
        this.registry.remove(NAMESPACE, NAME_GET_CONN_TIME, allTags);
        this.registry.remove(NAMESPACE, NAME_CONN_USED_TIME, allTags);
        this.registry.remove(NAMESPACE, NAME_GET_CONN_TIMEOUT_COUNT, allTags);
        this.registry.remove(NAMESPACE, NAME_GET_CONN_EXCEPTION_COUNT, allTags);
        this.registry.remove(NAMESPACE, NAME_GET_CONN_NORMAL_COUNT, allTags);
        this.registry.remove(NAMESPACE, NAME_CLOSE_CONN_COUNT, allTags);
        this.registry.remove(NAMESPACE, NAME_CREATE_CONN_NORMAL_TIME, allTags);
    }
}
