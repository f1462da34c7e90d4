/*
 * Event kinds: node failure and recovery, for FAILOVER and WRR.
 */
package com.synerel.venus.caelus.advanceds.selector;

public enum EventType {
    FAILOVER_NODE_FAIL, FAILOVER_NODE_RECOVER, WRR_NODE_FAIL, WRR_NODE_RECOVER;
}
