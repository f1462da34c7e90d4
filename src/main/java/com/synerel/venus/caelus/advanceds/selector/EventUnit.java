/*
 * Pairs an integer event type with an arbitrary event object.
 */
package com.synerel.venus.caelus.advanceds.selector;

public class EventUnit {
    private int type;
    private Object event;
}
