/*
 * Stand-in for a configurable of the configuration framework (host runtime not in this commit;
 * see Configuration): a working copy of the properties of one configurable of a plugin.
 */
package com.torberel.config.fwk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FileConfigurable implements IMutableConfigurable {
  private final FileConfigPlugin plugin;
  private final FileConfigClass configClass;
  private final Map values;

  FileConfigurable(FileConfigPlugin plugin, FileConfigClass configClass, Map values) {
    this.plugin = plugin;
    this.configClass = configClass;
    this.values = new LinkedHashMap(values);
  }

  Map values() {
    return values;
  }

  FileConfigPlugin plugin() {
    return plugin;
  }

  public IConfigClass getConfigClass() {
    return configClass;
  }

  public IConfigProperty getId() {
    return getProperty(configClass.getIdAttributeName());
  }

  public String getIdValue() {
    return (String) values.get(configClass.getIdAttributeName());
  }

  public IConfigProperty[] getProperties() {
    List result = new ArrayList();
    Map all = configClass.allAttributes();
    for (Iterator it = values.keySet().iterator(); it.hasNext();) {
      result.add(getProperty((String) it.next()));
    }
    for (Iterator it = all.keySet().iterator(); it.hasNext();) {
      String name = (String) it.next();
      if (!values.containsKey(name) && ((FileConfigClass.Attribute) all.get(name)).getDefaultValue() != null) {
        result.add(getProperty(name));
      }
    }
    return (IConfigProperty[]) result.toArray(new IConfigProperty[result.size()]);
  }

  public IConfigProperty getProperty(String name) {
    final String value = getPropertyValue(name);
    if (value == null) {
      return null;
    }
    final String n = name;
    final FileConfigClass.Attribute attribute = (FileConfigClass.Attribute) configClass.getAttribute(name);
    return new IConfigProperty() {
      public String getName() {
        return n;
      }

      public String getValueAsString() {
        return value;
      }

      public Object getValueAsObject() {
        return attribute == null ? value : attribute.convert(value);
      }

      public String toString() {
        return n + "=" + value;
      }
    };
  }

  public String getPropertyValue(String name) {
    String value = (String) values.get(name);
    if (value == null) {
      IConfigAttribute attribute = configClass.getAttribute(name);
      value = attribute == null ? null : attribute.getDefaultValue();
    }
    return value;
  }

  public Map getProperties(boolean withDefaults) {
    Map result = new LinkedHashMap();
    if (withDefaults) {
      for (Iterator it = configClass.allAttributes().values().iterator(); it.hasNext();) {
        IConfigAttribute a = (IConfigAttribute) it.next();
        if (a.getDefaultValue() != null) {
          result.put(a.getName(), a.getDefaultValue());
        }
      }
    }
    result.putAll(values);
    return result;
  }

  public void setId(String id) throws ConfigException {
    setPropertyValue(configClass.getIdAttributeName(), id);
  }

  public void setPropertyValue(String name, String value) throws ConfigException {
    FileConfigClass.Attribute attribute = (FileConfigClass.Attribute) configClass.getAttribute(name);
    if (attribute != null && !attribute.accepts(value)) {
      throw new InvalidEntryException("value " + value + " does not fit attribute " + name + " of class " + configClass.getName());
    }
    if (value == null) {
      values.remove(name);
    } else {
      values.put(name, value);
    }
  }

  public IMutableConfigurable doClone(String newId) throws ConfigException {
    FileConfigurable copy = new FileConfigurable(plugin, configClass, values);
    copy.setId(newId);
    return copy;
  }

  public void commit() throws ConfigException {
    plugin.store(this, true, true);
  }

  public String toString() {
    return configClass.getName() + ":" + getIdValue() + values;
  }
}
