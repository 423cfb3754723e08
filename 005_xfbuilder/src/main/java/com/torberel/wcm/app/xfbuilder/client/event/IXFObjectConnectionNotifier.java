package com.torberel.wcm.app.xfbuilder.client.event;

/**
 * Initial method declarations to connect object with a tree node.
 * to a form tree node.
 *
 * @see com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionListener
 * @see com.torberel.wcm.app.xfbuilder.client.event.XFObjectConnectionEvent 
 */
public interface IXFObjectConnectionNotifier {
	/**
	 * Registers a listener for connect, disconnect, select, deselect, change and delete
	 * notifications.
	 */
	public abstract void addXFObjectConnectionListener(IXFObjectConnectionListener listener);
	public abstract void removeXFObjectConnectionListener(IXFObjectConnectionListener listener);
}
