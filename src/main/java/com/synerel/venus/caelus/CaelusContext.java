package com.synerel.venus.caelus;

/**
 * The sharding key of the current thread, read by CaelusDatasource.getConnection() in sharding
 * mode.
 */
public final class CaelusContext {
  private static final ThreadLocal<ShardingKey> SHARDING_KEY = new ThreadLocal<>();

  private CaelusContext() {
  }

  public static ShardingKey getShardingKey() {
    return SHARDING_KEY.get();
  }

  public static void setShardingKey(ShardingKey shardingKey) {
    SHARDING_KEY.set(shardingKey);
  }

  /**
   * Call this when the thread's work ends. A pooled thread otherwise carries the key into its next
   * task.
   */
  public static void clear() {
    SHARDING_KEY.remove();
  }
}
