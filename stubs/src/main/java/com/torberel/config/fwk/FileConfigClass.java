/*
 * Stand-in for a config class of the configuration framework (host runtime not in this commit;
 * see Configuration): name, base class, id attribute and attribute definitions.
 */
package com.torberel.config.fwk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class FileConfigClass implements IConfigClass {
  private final String name;
  private final String baseName;
  private final String idAttribute;
  private final Map attributes = new LinkedHashMap();
  private FileConfigClass base;

  FileConfigClass(String name, String baseName, String idAttribute) {
    this.name = name;
    this.baseName = baseName;
    this.idAttribute = idAttribute;
  }

  String getBaseName() {
    return baseName;
  }

  /** The id attribute named by this class itself, or null. */
  String getOwnIdAttributeName() {
    return idAttribute;
  }

  /** The attributes this class defines itself. */
  Map ownAttributes() {
    return attributes;
  }

  void setBase(FileConfigClass base) {
    this.base = base;
  }

  void addAttribute(Attribute attribute) {
    attributes.put(attribute.getName(), attribute);
  }

  public String getName() {
    return name;
  }

  public String getIdAttributeName() {
    if (idAttribute != null) {
      return idAttribute;
    }
    return base != null ? base.getIdAttributeName() : "name";
  }

  public IConfigAttribute getAttribute(String attributeName) {
    IConfigAttribute a = (IConfigAttribute) attributes.get(attributeName);
    return a != null || base == null ? a : base.getAttribute(attributeName);
  }

  /** Attributes of this class and its bases (this class's first). */
  Map allAttributes() {
    Map all = base == null ? new LinkedHashMap() : base.allAttributes();
    all.putAll(attributes);
    return all;
  }

  public boolean isA(String className) {
    for (FileConfigClass c = this; c != null; c = c.base) {
      if (c.name.equals(className)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    return name;
  }

  static final class Attribute implements IConfigAttributeEnumerate {
    private final String name;
    private final String type;
    private final String defaultValue;
    private final String[] values;

    Attribute(String name, String type, String defaultValue, String[] values) {
      this.name = name;
      this.type = type == null ? "string" : type;
      this.defaultValue = defaultValue;
      this.values = values == null ? new String[0] : values;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public String[] getValues() {
      return values.clone();
    }

    /** The text value in the attribute's type. */
    Object convert(String value) {
      if (value == null) {
        return null;
      }
      if (type.equals("boolean")) {
        return Boolean.valueOf(value.trim());
      }
      if (type.equals("integer")) {
        return Integer.valueOf(value.trim());
      }
      if (type.equals("long")) {
        return Long.valueOf(value.trim());
      }
      return value;
    }

    /** Whether the value fits the attribute's type and value list. */
    boolean accepts(String value) {
      if (value == null) {
        return true;
      }
      if (type.equals("enumerate") && values.length > 0) {
        return Arrays.asList(values).contains(value);
      }
      try {
        convert(value);
        return true;
      } catch (NumberFormatException ex) {
        return false;
      }
    }
  }
}
