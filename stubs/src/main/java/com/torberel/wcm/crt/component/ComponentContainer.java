/*
 * Stand-in for the component runtime's ComponentContainer (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.crt.CrtSystem;
import com.torberel.wcm.crt.configuration.IConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentContainer implements IContainerManager {
  private static final Location LOG = Location.getLocation(ComponentContainer.class);

  private final String uri;
  private final Map children = new LinkedHashMap();

  public ComponentContainer(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  /** The uri of the child under key. */
  public String childUri(String key) {
    return uri.endsWith("/") ? uri + key : uri + "/" + key;
  }

  public void addChild(String key, String className, IConfiguration configuration, ClassLoader classLoader, Object parameters)
      throws ComponentException {
    Object instance;
    try {
      Class cls = classLoader == null ? CrtClassLoaderRegistry.forName(className) : Class.forName(className, true, classLoader);
      instance = cls.getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new ComponentException("can't create component " + key + " of class " + className + ": " + ex, ex);
    }
    if (!(instance instanceof IComponent)) {
      throw new ComponentException("class " + className + " is no component");
    }
    addChild(key, (IComponent) instance, configuration, parameters);
  }

  /**
   * Takes an existing component under key: contextualize, configure, start (each step when the
   * component takes part in it), then tells the listeners.
   */
  public void addChild(String key, IComponent component, IConfiguration configuration, Object parameters)
      throws ComponentException {
    synchronized (this) {
      if (children.containsKey(key)) {
        throw new ComponentException("component " + childUri(key) + " exists already");
      }
    }
    try {
      if (component instanceof IContextualizable) {
        final ComponentContainer own = new ComponentContainer(childUri(key));
        final Object params = parameters;
        ((IContextualizable) component).contextualize(new IContext() {
          public IContainerManager getContainerManager() {
            return own;
          }

          public Object getParameters() {
            return params;
          }
        });
      }
      if (component instanceof IConfigurable && configuration != null) {
        ((IConfigurable) component).configure(configuration);
      }
      if (component instanceof IStartable) {
        ((IStartable) component).start();
      }
    } catch (Exception ex) {
      // the component stays registered with its failure state, as the runtime shows it
      LOG.errorT("component " + childUri(key) + " failed to start: " + ex);
    }
    synchronized (this) {
      children.put(key, component);
    }
    CrtSystem.getInstance().componentAdded(childUri(key), component);
  }

  public synchronized boolean hasComponent(String key) {
    return children.containsKey(key);
  }

  public void removeChild(String key) {
    IComponent component;
    synchronized (this) {
      component = (IComponent) children.remove(key);
    }
    if (component == null) {
      return;
    }
    if (component instanceof IStartable) {
      ((IStartable) component).stop();
    }
    CrtSystem.getInstance().componentRemoved(childUri(key), component);
  }

  public synchronized String[] listComponentKeys() {
    return (String[]) children.keySet().toArray(new String[children.size()]);
  }

  public synchronized IComponent lookupComponent(String key) throws ComponentException {
    IComponent component = (IComponent) children.get(key);
    if (component == null) {
      throw new ComponentException("no component " + childUri(key));
    }
    return component;
  }

  public void releaseComponent(IComponent component) {
    // components are shared (thread safe); nothing to give back
  }
}
