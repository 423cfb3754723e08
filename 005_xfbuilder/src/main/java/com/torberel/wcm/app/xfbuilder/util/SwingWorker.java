package com.torberel.wcm.app.xfbuilder.util;

/**
 * Runs construct() on a thread of its own, away from the event dispatch thread. Subclasses put
 * the work into construct(); start() begins it.
 */
public abstract class SwingWorker {

  private final Thread thread;

  public SwingWorker() {
    thread = new Thread(new Runnable() {
      public void run() {
        construct();
      }
    });
  }

  /**
   * Does the work; runs on the worker thread and returns its result.
   */
  public abstract Object construct();

  /**
   * Starts the worker thread.
   */
  public void start() {
    thread.start();
  }
}
