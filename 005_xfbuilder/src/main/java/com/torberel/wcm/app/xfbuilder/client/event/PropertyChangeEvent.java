package com.torberel.wcm.app.xfbuilder.client.event;

import java.util.EventObject;

/**
 * Tells listeners that a setting (e.g. "gridsVisible", "gridstep") of its source changed to a new
 * value.
 */
public class PropertyChangeEvent extends EventObject {

	private String key;

	private String value;

	public PropertyChangeEvent(Object source, String key, String value) {
		super(source);
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
