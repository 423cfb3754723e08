/*
 * Stand-in for the logon toolkit's credentials description (outside code not in this commit):
 * names the logon fields a back-end system needs ("<field>.Type", "<field>.Prompt").
 */
package com.sap.security.toolkit.login;

import java.util.Enumeration;
import java.util.Properties;

public class Credentials {
  private final String name;
  private final Properties fields;
  private final String description;

  public Credentials(String name, Properties fields, String description) {
    this.name = name;
    this.fields = fields == null ? new Properties() : fields;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /** The field names (the part before ".Type"). */
  public String[] getFieldNames() {
    java.util.List names = new java.util.ArrayList();
    for (Enumeration e = fields.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.endsWith(".Type")) {
        names.add(key.substring(0, key.length() - 5));
      }
    }
    return (String[]) names.toArray(new String[names.size()]);
  }

  public String getFieldType(String field) {
    return fields.getProperty(field + ".Type");
  }

  public String getFieldPrompt(String field) {
    return fields.getProperty(field + ".Prompt");
  }
}
