/*
 * Event object whose source is the ConfigurationManager that raised it.
 */
package com.torberel.wcm.util.config;

import java.util.EventObject;

public class ConfigEvent extends EventObject
{
    public ConfigEvent(ConfigurationManager cm)
    {
	super(cm);
    }
}
