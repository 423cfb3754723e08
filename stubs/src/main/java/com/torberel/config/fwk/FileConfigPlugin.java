/*
 * Stand-in for a config plugin of the configuration framework (host runtime not in this commit;
 * see Configuration): the configurables and config classes of one plugin file, its lock and its
 * events.
 */
package com.torberel.config.fwk;

import com.torberel.config.event.ConfigEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FileConfigPlugin implements IConfigPlugin {
  private static final String RESOURCE_ROOT = "wcmconfig";

  private final FileConfigManager manager;
  private final String path;
  private final File file;
  private final Map classes = new LinkedHashMap();
  private final Map configurables = new LinkedHashMap();
  private boolean loaded;
  private long loadedStamp;
  private Thread lockOwner;
  private long lockExpires;

  FileConfigPlugin(FileConfigManager manager, String path) {
    this.manager = manager;
    this.path = path;
    this.file = new File(manager.getFolder(), path.substring(1).replace('/', File.separatorChar) + ".xml");
  }

  public String getPath() {
    return path;
  }

  private URL resource() {
    String name = RESOURCE_ROOT + path + ".xml";
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    URL url = loader == null ? null : loader.getResource(name);
    return url != null ? url : FileConfigPlugin.class.getClassLoader().getResource(name);
  }

  boolean exists() {
    return file.isFile() || resource() != null || new File(manager.getFolder(), path.substring(1)).isDirectory();
  }

  // ---- reading

  private void ensureLoaded() throws CannotAccessConfigException {
    List loadedIds = null;
    synchronized (this) {
      long stamp = file.isFile() ? file.lastModified() : -1;
      if (!loaded || stamp != loadedStamp) {
        classes.clear();
        configurables.clear();
        try {
          InputStream in = null;
          if (stamp >= 0) {
            in = new java.io.FileInputStream(file);
          } else if (resource() != null) {
            in = resource().openStream();
          }
          if (in != null) {
            try {
              parse(in);
            } finally {
              in.close();
            }
          }
        } catch (Exception ex) {
          throw new CannotAccessConfigException("can't read config plugin " + path + ": " + ex, ex);
        }
        loaded = true;
        loadedStamp = stamp;
        loadedIds = new ArrayList(configurables.keySet());
      }
    }
    if (loadedIds != null) {
      for (Iterator it = loadedIds.iterator(); it.hasNext();) {
        fire(ConfigEvent.CONFIGURABLE_LOADED, (String) it.next());
      }
    }
  }

  private void parse(InputStream in) throws Exception {
    Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
    NodeList classNodes = doc.getDocumentElement().getElementsByTagName("class");
    for (int i = 0; i < classNodes.getLength(); i++) {
      Element c = (Element) classNodes.item(i);
      FileConfigClass cls = new FileConfigClass(c.getAttribute("name"), attr(c, "extends"), attr(c, "idattribute"));
      NodeList attributes = c.getElementsByTagName("attribute");
      for (int j = 0; j < attributes.getLength(); j++) {
        Element a = (Element) attributes.item(j);
        String values = attr(a, "values");
        cls.addAttribute(new FileConfigClass.Attribute(a.getAttribute("name"), attr(a, "type"), attr(a, "default"),
            values == null ? null : values.split("\\s*,\\s*")));
      }
      classes.put(cls.getName(), cls);
    }
    for (Iterator it = classes.values().iterator(); it.hasNext();) {
      FileConfigClass cls = (FileConfigClass) it.next();
      if (cls.getBaseName() != null) {
        cls.setBase(classFor(cls.getBaseName()));
      }
    }
    NodeList confNodes = doc.getDocumentElement().getElementsByTagName("configurable");
    for (int i = 0; i < confNodes.getLength(); i++) {
      Element c = (Element) confNodes.item(i);
      Map values = new LinkedHashMap();
      NodeList props = c.getElementsByTagName("property");
      for (int j = 0; j < props.getLength(); j++) {
        Element p = (Element) props.item(j);
        values.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : text(p));
      }
      FileConfigurable conf = new FileConfigurable(this, classFor(c.getAttribute("class")), values);
      if (conf.getIdValue() != null) {
        configurables.put(conf.getIdValue(), conf);
      }
    }
  }

  private static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static String text(Node n) {
    return n.getTextContent();
  }

  /** The class defined here or in a plugin above; an undefined name gives a plain class. */
  private FileConfigClass classFor(String name) throws CannotAccessConfigException {
    FileConfigClass cls = findClass(name);
    return cls != null ? cls : new FileConfigClass(name, null, null);
  }

  FileConfigClass findClass(String name) throws CannotAccessConfigException {
    synchronized (this) {
      if (classes.containsKey(name)) {
        return (FileConfigClass) classes.get(name);
      }
    }
    int slash = path.lastIndexOf('/');
    if (slash <= 0) {
      return null;
    }
    FileConfigPlugin parent = manager.plugin(path.substring(0, slash));
    parent.ensureLoaded();
    return parent.findClass(name);
  }

  // ---- IConfigPlugin

  public IMutableConfigurable getConfigurable(String id) throws CannotAccessConfigException {
    ensureLoaded();
    synchronized (this) {
      FileConfigurable stored = (FileConfigurable) configurables.get(id);
      return stored == null ? null : copy(stored);
    }
  }

  private FileConfigurable copy(FileConfigurable stored) {
    return new FileConfigurable(this, (FileConfigClass) stored.getConfigClass(), stored.values());
  }

  public IMutableConfigurable[] getConfigurables() throws CannotAccessConfigException {
    return getConfigurables(null, true);
  }

  public IMutableConfigurable[] getConfigurables(String configClassName, boolean subclasses) throws CannotAccessConfigException {
    ensureLoaded();
    List result = new ArrayList();
    synchronized (this) {
      for (Iterator it = configurables.values().iterator(); it.hasNext();) {
        FileConfigurable c = (FileConfigurable) it.next();
        IConfigClass cls = c.getConfigClass();
        if (configClassName == null || cls.getName().equals(configClassName) || (subclasses && cls.isA(configClassName))) {
          result.add(copy(c));
        }
      }
    }
    return (IMutableConfigurable[]) result.toArray(new IMutableConfigurable[result.size()]);
  }

  public IConfigClass getConfigClass(String name) throws CannotAccessConfigException {
    ensureLoaded();
    return findClass(name);
  }

  public IMutableConfigurable createConfigurable(String configClassName, IConfigProperty[] properties) throws ConfigException {
    ensureLoaded();
    FileConfigurable c = new FileConfigurable(this, classFor(configClassName), new LinkedHashMap());
    for (int i = 0; properties != null && i < properties.length; i++) {
      c.setPropertyValue(properties[i].getName(), properties[i].getValueAsString());
    }
    return c;
  }

  public IMutableConfigurable createConfigurable(Properties properties, String configClassName) throws ConfigException {
    ensureLoaded();
    FileConfigurable c = new FileConfigurable(this, classFor(configClassName), new LinkedHashMap());
    for (Iterator it = properties.stringPropertyNames().iterator(); it.hasNext();) {
      String name = (String) it.next();
      c.setPropertyValue(name, properties.getProperty(name));
    }
    return c;
  }

  public void addConfigurable(IConfigurable configurable) throws ConfigException {
    store(configurable, false, true);
  }

  public void replaceConfigurable(IConfigurable configurable) throws ConfigException {
    store(configurable, true, false);
  }

  /** Adds (mayAdd) or replaces (mayReplace) the configurable, writes the file and tells listeners. */
  void store(IConfigurable configurable, boolean mayReplace, boolean mayAdd) throws ConfigException {
    ensureLoaded();
    String id = configurable.getIdValue();
    if (id == null || id.length() == 0) {
      throw new InvalidEntryException("configurable without id (" + configurable.getConfigClass().getIdAttributeName() + ")");
    }
    boolean existed;
    synchronized (this) {
      checkLock();
      existed = configurables.containsKey(id);
      if (existed && !mayReplace) {
        throw new ConfigException("configurable " + id + " exists already in plugin " + path);
      }
      if (!existed && !mayAdd) {
        throw new CannotAccessConfigException("configurable " + id + " not found in plugin " + path);
      }
      Map values = new LinkedHashMap();
      IConfigProperty[] props = configurable instanceof FileConfigurable ? null : configurable.getProperties();
      if (props == null) {
        values.putAll(((FileConfigurable) configurable).values());
      } else {
        for (int i = 0; i < props.length; i++) {
          values.put(props[i].getName(), props[i].getValueAsString());
        }
      }
      configurables.put(id, new FileConfigurable(this, classFor(configurable.getConfigClass().getName()), values));
      save();
    }
    fire(existed ? ConfigEvent.CONFIGURABLE_UPDATED : ConfigEvent.CONFIGURABLE_ADDED, id);
  }

  public void removeConfigurable(IConfigurable configurable) throws ConfigException {
    ensureLoaded();
    String id = configurable.getIdValue();
    synchronized (this) {
      checkLock();
      if (configurables.remove(id) == null) {
        throw new CannotAccessConfigException("configurable " + id + " not found in plugin " + path);
      }
      save();
    }
    fire(ConfigEvent.CONFIGURABLE_DELETED, id);
  }

  private void fire(int type, String id) {
    manager.getConfiguration().fire(new com.torberel.config.event.ConfigEvent(manager.getConfiguration(), type,
        new ConfigUri(manager.getName(), path + "/" + id)), path);
  }

  // ---- writing

  private void save() throws CannotAccessConfigException {
    StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n");
    for (Iterator it = classes.values().iterator(); it.hasNext();) {
      FileConfigClass c = (FileConfigClass) it.next();
      xml.append("  <class name=\"").append(esc(c.getName())).append('"');
      if (c.getBaseName() != null) {
        xml.append(" extends=\"").append(esc(c.getBaseName())).append('"');
      }
      if (c.getOwnIdAttributeName() != null) {
        xml.append(" idattribute=\"").append(esc(c.getOwnIdAttributeName())).append('"');
      }
      xml.append(">\n");
      Map own = c.ownAttributes();
      for (Iterator a = own.values().iterator(); a.hasNext();) {
        FileConfigClass.Attribute at = (FileConfigClass.Attribute) a.next();
        xml.append("    <attribute name=\"").append(esc(at.getName())).append("\" type=\"").append(esc(at.getType())).append('"');
        if (at.getDefaultValue() != null) {
          xml.append(" default=\"").append(esc(at.getDefaultValue())).append('"');
        }
        if (at.getValues().length > 0) {
          xml.append(" values=\"").append(esc(String.join(",", at.getValues()))).append('"');
        }
        xml.append("/>\n");
      }
      xml.append("  </class>\n");
    }
    for (Iterator it = configurables.values().iterator(); it.hasNext();) {
      FileConfigurable c = (FileConfigurable) it.next();
      xml.append("  <configurable class=\"").append(esc(c.getConfigClass().getName())).append("\">\n");
      for (Iterator v = c.values().entrySet().iterator(); v.hasNext();) {
        Map.Entry e = (Map.Entry) v.next();
        xml.append("    <property name=\"").append(esc((String) e.getKey())).append("\" value=\"").append(esc((String) e.getValue()))
            .append("\"/>\n");
      }
      xml.append("  </configurable>\n");
    }
    xml.append("</plugin>\n");
    try {
      file.getParentFile().mkdirs();
      File tmp = new File(file.getPath() + ".tmp");
      Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
      try {
        out.write(xml.toString());
      } finally {
        out.close();
      }
      if (!tmp.renameTo(file)) {
        file.delete();
        if (!tmp.renameTo(file)) {
          throw new IOException("can't replace " + file);
        }
      }
      loadedStamp = file.lastModified();
    } catch (IOException ex) {
      throw new CannotAccessConfigException("can't write config plugin " + path + ": " + ex, ex);
    }
  }

  private static String esc(String s) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        default:
          if (c < 0x20) {
            b.append("&#").append((int) c).append(';');
          } else {
            b.append(c);
          }
      }
    }
    return b.toString();
  }

  // ---- locking

  private boolean lockedByOther() {
    if (lockOwner == null || lockOwner == Thread.currentThread()) {
      return false;
    }
    if (lockExpires > 0 && System.currentTimeMillis() >= lockExpires) {
      lockOwner = null;
      return false;
    }
    return true;
  }

  private void checkLock() throws LockConfigException {
    if (lockedByOther()) {
      throw new LockConfigException("config plugin " + path + " is locked by another client");
    }
  }

  synchronized void lock(long lockTimeout, long waitTimeout) throws LockConfigException {
    long deadline = System.currentTimeMillis() + Math.max(0, waitTimeout);
    while (lockedByOther()) {
      long rest = deadline - System.currentTimeMillis();
      if (rest <= 0) {
        throw new AlreadyExistLockConfigException("config plugin " + path + " is locked by another client");
      }
      try {
        wait(lockExpires > 0 ? Math.min(rest, Math.max(1, lockExpires - System.currentTimeMillis())) : rest);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        throw new LockConfigException("interrupted while waiting for the lock of config plugin " + path);
      }
    }
    lockOwner = Thread.currentThread();
    lockExpires = lockTimeout > 0 ? System.currentTimeMillis() + lockTimeout : 0;
  }

  public synchronized boolean isLockedByMe() {
    return lockOwner == Thread.currentThread() && (lockExpires == 0 || System.currentTimeMillis() < lockExpires);
  }

  public synchronized void unlock() throws LockConfigException {
    if (lockedByOther()) {
      throw new LockConfigException("config plugin " + path + " is locked by another client");
    }
    lockOwner = null;
    notifyAll();
  }

  public void unlock(IConfigClientContext context) throws LockConfigException {
    unlock();
  }

  public String toString() {
    return "ConfigPlugin[" + path + "]";
  }
}
