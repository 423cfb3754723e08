package com.torberel.wcm.app.xfbuilder.client.event;

import java.util.EventListener;

/**
 * Listener Interface of an object which is already connected to a form tree node.
 * This interface provides methods to handle linking and unlinking of objects and handle
 * the selection state.
 * Example for selection:
 * Selecting a plotchart in the form modeler and re-selecting this node afterwards in the form model tree.
 */
public interface IXFObjectConnectionListener extends EventListener
{
	/**
	 * Provide methods for further initialized of the object which is connecting (e.g. reading XFProperty).
	 * The object can retrieve informations about it's corresponding formtreenode:<br>
	 * <pre>
	 * 	formTreeNode = ((ConnectedXFObject)conn.getSource()).getConnectedNode()
	 * </pre>
	 * @param conn Provides the object which is connected and readdy to receive further messages.
	 */ 
	public abstract void connected(XFObjectConnectionEvent conn);
	
	/**
	 * Provides methods of object cleanup before a formTreeNode is deselected in the form model tree,
	 * removed from the form tree model of frows away because of a new xf namespace or a new tab for another modeler.
	 * The Source of the event is the the object which just got disconnected.
	 * @param conn
	 */
	public abstract void disconnected(XFObjectConnectionEvent conn);
	
	/**
	 * Provides methods to notify an connected object on it's linked form tree node on selection in the form model tree.
	 * The Source of the event is the the object which was selected.
	 * @param conn Provides the event captured by a called because of a selection of it's corresponding form tree node.
	 */
	public abstract void selected(XFObjectConnectionEvent conn);
	
	/**
	 * Notifies an object about selection by a linked form tree node in the form model.
	 * Provides methods for cleanup if needed or objects which should not be highlighted if de-selected again.
	 * The Source of the event is the the object which was deSelected.
	 * @param conn Provides the event captured by a called because of a unselection of it's corresponding form tree node.
	 */
	public abstract void deSelected(XFObjectConnectionEvent conn);

	/**
	 * Provides methods to notify an connected object on it's linked form tree node on property changes by it's linked
	 * properties context menu dialog.
	 * The Source of the event is the the object which was changed.
	 * @param conn Provides the event captured by a called because of a change of it's corresponding form tree properties in the left part of the window.
	 */
	public abstract void changed(XFObjectConnectionEvent conn);
	
	/**
	 * Notifies an object about deletion by a linked form tree node in the form model.
	 * Provides methods for cleanup if needed or looking inside connected objects for further disconnects.
	 * The Source of the event is the the object which was deleted.
	 * @param conn Provides the event captured by a called because of a deletion of it's corresponding form tree node.
	 */
	public abstract void deleted(XFObjectConnectionEvent conn);
}
