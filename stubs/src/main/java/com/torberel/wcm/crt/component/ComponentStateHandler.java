/*
 * Stand-in for the component runtime's ComponentStateHandler (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import com.torberel.wcm.crt.configuration.ConfigurationException;

import java.util.Date;

public class ComponentStateHandler {
  private final Object component;
  private final Date creationDate = new Date();
  private ComponentState state = ComponentState.NOT_INIT;
  private StartupException startupException;
  private ConfigurationException lastConfigurationException;
  private Date lastReconfigurationDate;
  private Date nextAutoRestartDate;
  private long configureBegin;
  private long configurationTime;
  private long startBegin;
  private long startTime;
  private int activeCalls;
  private boolean configured;

  public ComponentStateHandler(Object component) {
    this.component = component;
  }

  public synchronized void preContextualize() {
  }

  public synchronized void postContextualize() {
  }

  public synchronized void preConfigure() {
    configureBegin = System.currentTimeMillis();
  }

  /** The configuration was taken; a second one is a reconfiguration. */
  public synchronized void postConfigure() {
    configurationTime = System.currentTimeMillis() - configureBegin;
    lastConfigurationException = null;
    if (configured) {
      lastReconfigurationDate = new Date();
    }
    configured = true;
  }

  /** Records a failed configuration (a failed first one as the startup failure) and hands it back. */
  public synchronized ConfigurationException postConfigure(ConfigurationException x) {
    configurationTime = System.currentTimeMillis() - configureBegin;
    lastConfigurationException = x;
    if (!configured) {
      state = ComponentState.INIT_ERROR;
      startupException = new StartupException(x.getMessage(), x);
    }
    return x;
  }

  public synchronized void preStart() {
    startBegin = System.currentTimeMillis();
    startupException = null;
  }

  public synchronized void postStart() {
    startTime = System.currentTimeMillis() - startBegin;
    state = ComponentState.RUNNING;
  }

  /** Records a failed start and returns it as StartupException for throwing. */
  public synchronized StartupException postStart(Throwable x) {
    startTime = System.currentTimeMillis() - startBegin;
    state = ComponentState.INIT_ERROR;
    startupException = x instanceof StartupException ? (StartupException) x : new StartupException(x.getMessage(), x);
    return startupException;
  }

  public synchronized void preStop() {
  }

  public synchronized void postStop() {
    state = ComponentState.STOPPED;
  }

  /** True (and the call is counted) only while the component runs. */
  public synchronized boolean preService() {
    if (state != ComponentState.RUNNING) {
      return false;
    }
    activeCalls++;
    return true;
  }

  public synchronized void postService() {
    if (activeCalls > 0) {
      activeCalls--;
    }
  }

  public synchronized ComponentState getState() {
    return state;
  }

  public synchronized StartupException getStartupException() {
    return startupException;
  }

  public synchronized ConfigurationException getLastConfigurationException() {
    return lastConfigurationException;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public synchronized Date getLastReconfigurationDate() {
    return lastReconfigurationDate;
  }

  /** This runtime restarts no failed component by itself, so no restart is ever planned. */
  public synchronized Date getNextAutoRestartDate() {
    return nextAutoRestartDate;
  }

  /** Milliseconds the last configure took. */
  public synchronized long getConfigurationTime() {
    return configurationTime;
  }

  /** Milliseconds the last start took. */
  public synchronized long getStartTime() {
    return startTime;
  }

  public String toString() {
    return "ComponentStateHandler[" + component.getClass().getName() + ", " + state + "]";
  }
}
