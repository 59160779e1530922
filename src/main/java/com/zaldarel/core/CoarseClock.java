package com.zaldarel.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CoarseClock {

  // Current time in milliseconds, refreshed once per second by a background task
  private static final AtomicLong cachedTime = new AtomicLong(System.currentTimeMillis());

  static {
    // The first refresh comes one second after class load, so reads may lag the real time by up to
    // about a second.
    // A daemon thread, so the clock keeps no program from ending.
    ScheduledExecutorService exec = Executors.newScheduledThreadPool(1, task -> {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      return thread;
    });
    exec.scheduleAtFixedRate(new TickTask(), 1000, 1000, TimeUnit.MILLISECONDS);
  }

  /**
   * Cheap read of a time that can be up to about one second stale.
   */
  public static long getCachedTime() {
    return cachedTime.get();
  }

  static class TickTask implements Runnable {
    @Override
    public void run() {
      cachedTime.set(System.currentTimeMillis());
    }
  }
}
