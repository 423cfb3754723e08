/*
 * Stand-in for the repository framework's access context factory (outside code not in this
 * commit): the context belongs to the current thread; the host sets it for a request
 * (setContext) and removes it afterwards.
 */
package com.sap.netweaver.bc.rf.common.context;

import com.sap.netweaver.bc.rf.util.context.ContextUnavailableException;

public final class AccessContextFactory {
  private static final AccessContextFactory INSTANCE = new AccessContextFactory();

  private final ThreadLocal current = new ThreadLocal();

  private AccessContextFactory() {
  }

  public static AccessContextFactory getInstance() {
    return INSTANCE;
  }

  public IAccessContext getContext() throws ContextUnavailableException {
    IAccessContext context = (IAccessContext) current.get();
    if (context == null) {
      throw new ContextUnavailableException("no access context for thread " + Thread.currentThread().getName());
    }
    return context;
  }

  public IAccessContext getContextOrNullIfUnavailable() {
    return (IAccessContext) current.get();
  }

  public void setContext(IAccessContext context) {
    current.set(context);
  }

  public void removeContext() {
    current.remove();
  }
}
