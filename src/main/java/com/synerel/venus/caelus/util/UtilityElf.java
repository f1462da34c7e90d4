/*
 * Builds fixed-size thread pools over an unbounded queue where even core threads time out when
 * idle, and a thread factory that gives every thread the same name and daemon flag.
 */
package com.synerel.venus.caelus.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UtilityElf {

  private UtilityElf() {
  }

  public static ThreadPoolExecutor createThreadPoolExecutor(int size, String threadName, ThreadFactory threadFactory) {
    // The default policy is AbortPolicy, which throws RejectedExecutionException for a refused
    // task.
    return createThreadPoolExecutor(size, threadName, threadFactory, new ThreadPoolExecutor.AbortPolicy());
  }

  /**
   * Up to size threads, which end after 5 s without work, over an unbounded queue: while the
   * executor is open no task is rejected. A null factory gives daemon threads named threadName.
   */
  public static ThreadPoolExecutor createThreadPoolExecutor(int size, String threadName, ThreadFactory threadFactory,
                                                            RejectedExecutionHandler policy) {
    if (threadFactory == null) {
      threadFactory = new DefaultThreadFactory(threadName, true);
    }
    ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 5, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>(), threadFactory, policy);
    // Core and maximum size are equal, so without this the 5 s keep-alive would never apply; with
    // it an idle executor holds no threads at all.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  public static final class DefaultThreadFactory implements ThreadFactory {
    private final String threadName;
    private final boolean daemon;

    public DefaultThreadFactory(String threadName, boolean daemon) {
      this.threadName = threadName;
      this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
      // Every thread from one factory gets the same name, with no counter appended.
      Thread thread = new Thread(r, threadName);
      thread.setDaemon(daemon);
      return thread;
    }
  }
}
