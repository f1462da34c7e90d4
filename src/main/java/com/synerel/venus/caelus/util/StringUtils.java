/*
 * Offers a null-or-empty check and datasource names numbered by one counter shared by every caller
 * in the process.
 */
package com.synerel.venus.caelus.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class StringUtils {
  private static final AtomicInteger DATASOURCE_SEQUENCE = new AtomicInteger();

  private StringUtils() {
  }

  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  /**
   * A fresh name on each call, e.g. caelus-1, caelus-2.
   */
  public static String generateDatasourceName() {
    return "caelus-" + DATASOURCE_SEQUENCE.incrementAndGet();
  }
}
