package com.cyritix.besthdmotorcyclesounds;

/** Holds the task that toggles a view on each blink. */
public class BlinkTimer {
  private final Runnable task;

  public BlinkTimer(Runnable task) {
    this.task = task;
  }
}
