package com.torberel.wcm.app.xfbuilder.client.event;

import java.util.EventObject;

/**
 * Events which are fired from connected objects to their corresponding form tree node and vice versa.
 * (Parent object or model. Mostly a subclass of DefaultMutableTreeNode)
 * 
 * @see com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionListener
 */
public class XFObjectConnectionEvent extends EventObject {
	/**
	 * The Property name of the ConnectedXFObject needed if importend informations are retrieved via the XPRtyProxy. 
	 */
	protected String propertyName = null;
	
	/**
	 * Constructor of an unspecified ConnectionEvent.
	 * @param src Which object fired or caused the event.
	 */
	public XFObjectConnectionEvent (Object src) {
		// Property name stays null for events built with this constructor.
		super(src);
	}
	
	/**
	 * Constructor for changed or disconnected objects.
	 * @param src Which object fired or caused the event.
	 * @param name The PropertyName of the object which just got changed.
	 */
	public XFObjectConnectionEvent (Object src, String name) {
		// The name may itself be null; nothing here checks it.
		super(src);
		propertyName = name;
	}
	
	/**
	 * Null unless the two-argument constructor set a name, so callers must handle null.
	 */
	public String getPropertyName(){
		return propertyName;
	}
}
