package com.synerel.venus.caelus.util;

import java.util.concurrent.TimeUnit;

/**
 * A monotonic clock in milliseconds, for measuring elapsed time rather than telling the date.
 */
public final class ClockSource {
  public static final ClockSource INSTANCE = new ClockSource();

  private ClockSource() {
  }

  public long currentTime() {
    // nanoTime has no fixed origin, so only the difference between two readings means anything.
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
  }

  public long elapsedMillis(long startTime) {
    return currentTime() - startTime;
  }
}
