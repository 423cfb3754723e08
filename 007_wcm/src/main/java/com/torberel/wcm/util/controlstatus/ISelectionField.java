/*
 * Field whose value is chosen from a Properties list and selected through a current ID.
 */
package com.torberel.wcm.util.controlstatus;

import java.util.Properties;

public interface ISelectionField extends IField {
    public Properties getValueList();

    public String getCurrentID();

    public void setCurrentID(String id);

}
