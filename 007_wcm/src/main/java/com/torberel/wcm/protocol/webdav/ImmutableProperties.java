/*
 * Copies a Properties object into a subclass whose put, remove and clear throw
 * UnsupportedOperationException, so changes through those calls fail.
 */
package com.torberel.wcm.protocol.webdav;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A copy of a Properties object that can no longer be changed; shared constants hand it out.
 */
public final class ImmutableProperties extends Properties {

	public static Properties getInstance(Properties props) {
		return new ImmutableProperties(props);
	}

	private ImmutableProperties(Properties props) {
		for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			super.put(e.getKey(), e.getValue());
		}
		// stringPropertyNames also yields names found only in the source's defaults, so this pass
		// copies those too; super.put bypasses the throwing override.
		for (String name : props.stringPropertyNames()) {
			super.put(name, props.getProperty(name));
		}
	}

	public synchronized Object put(Object key, Object value) {
		throw new UnsupportedOperationException("immutable");
	}

	public synchronized Object remove(Object key) {
		throw new UnsupportedOperationException("immutable");
	}

	public synchronized void clear() {
		throw new UnsupportedOperationException("immutable");
	}
}
