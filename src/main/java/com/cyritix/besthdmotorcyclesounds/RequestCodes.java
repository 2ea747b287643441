/*
 * Issues increasing request codes for the whole process; the atomic counter gives concurrent
 * callers distinct values, starting at 1001.
 */
package com.cyritix.besthdmotorcyclesounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes. */
public final class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return last.incrementAndGet();
  }
}
