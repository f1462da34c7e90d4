/*
 * Stand-in for the Mercury metrics client's gauge (see com.synerel.mercury.metric.Metric): a value
 * read from its subclass each time it is asked for.
 */
package com.vipshop.mercury.metrics.calculate;

public abstract class Gauge {
    protected abstract Long loadValue();

    public Long getValue() {
        return loadValue();
    }
}
