/*
 * Stand-in for the component runtime's system object (host runtime not in this commit): holds
 * the root container, finds components by uri and tells listeners of added/removed components.
 * Components implementing IComponentListener are told of the components added after them.
 */
package com.torberel.wcm.crt;

import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.component.ComponentEvent;
import com.torberel.wcm.crt.component.ComponentException;
import com.torberel.wcm.crt.component.IComponent;
import com.torberel.wcm.crt.component.IComponentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CrtSystem {
  private static final CrtSystem INSTANCE = new CrtSystem();

  private final ComponentContainer root = new ComponentContainer("/");
  private final Map components = new HashMap();
  private final List listeners = new ArrayList();

  private CrtSystem() {
  }

  public static CrtSystem getInstance() {
    return INSTANCE;
  }

  /** The container the runtime adds its top-level components to. */
  public ComponentContainer getRootContainer() {
    return root;
  }

  public IComponent lookupComponentByUri(String uri) throws ComponentException {
    synchronized (components) {
      IComponent component = (IComponent) components.get(uri);
      if (component == null) {
        throw new ComponentException("no component " + uri);
      }
      return component;
    }
  }

  public void addComponentListener(IComponentListener listener) {
    synchronized (listeners) {
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public void removeComponentListener(IComponentListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  /** Called by the containers once a component is in place. */
  public void componentAdded(String uri, IComponent component) {
    synchronized (components) {
      components.put(uri, component);
    }
    fire(new ComponentEvent(this, ComponentEvent.Type.COMPONENT_ADDED, uri, component.getClass()));
    if (component instanceof IComponentListener) {
      addComponentListener((IComponentListener) component);
    }
  }

  /** Called by the containers once a component is gone. */
  public void componentRemoved(String uri, IComponent component) {
    synchronized (components) {
      components.remove(uri);
    }
    if (component instanceof IComponentListener) {
      removeComponentListener((IComponentListener) component);
    }
    fire(new ComponentEvent(this, ComponentEvent.Type.COMPONENT_REMOVED, uri, component.getClass()));
  }

  private void fire(ComponentEvent event) {
    IComponentListener[] all;
    synchronized (listeners) {
      all = (IComponentListener[]) listeners.toArray(new IComponentListener[listeners.size()]);
    }
    for (int i = 0; i < all.length; i++) {
      all[i].notify(event);
    }
  }
}
