/*
 * Declares the pool-wide settings that a configuration source exposes as getter and setter pairs:
 * thread factory, scheduled executor, metrics tracker factory, name, MBean registration and
 * domain, pool suspension, auto-commit, fail-fast start, internal query isolation, read-only and
 * extra pool size.
 */
package com.synerel.venus.caelus;

import com.synerel.venus.caelus.metrics.MetricsTrackerFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public interface IConfiguration {
    ThreadFactory getThreadFactory();

    void setThreadFactory(ThreadFactory threadFactory);

    /**
     * The type is the concrete ScheduledThreadPoolExecutor rather than an executor interface, so
     * any implementation must hold that exact class.
     */
    ScheduledThreadPoolExecutor getScheduledExecutor();

    void setScheduledExecutor(ScheduledThreadPoolExecutor scheduledExecutor);

    MetricsTrackerFactory getMetricsTrackerFactory();

    void setMetricsTrackerFactory(MetricsTrackerFactory metricsTrackerFactory);

    String getName();

    void setName(String name);

    boolean isRegisterMbeans();

    void setRegisterMbeans(boolean registerMbeans);

    String getMbeanDomain();

    void setMbeanDomain(String mbeanDomain);

    boolean isAllowPoolSuspension();

    void setAllowPoolSuspension(boolean allowPoolSuspension);

    boolean isAutoCommit();

    void setAutoCommit(boolean autoCommit);

    boolean isInitializationFailFast();

    void setInitializationFailFast(boolean failFast);

    boolean isIsolateInternalQueries();

    void setIsolateInternalQueries(boolean isolate);

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    int getAddConnectionPoolSize();

    void setAddConnectionPoolSize(int addConnectionPoolSize);
}
