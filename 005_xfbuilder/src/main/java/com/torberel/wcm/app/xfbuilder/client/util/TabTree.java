package com.torberel.wcm.app.xfbuilder.client.util;

import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree that Tab and Shift+Tab leave instead of being swallowed as tree keys, so the keyboard can
 * move on to the next component.
 */
public class TabTree extends JTree {

	public TabTree() {
		super();
		init();
	}

	public TabTree(DefaultTreeModel model) {
		super(model);
		init();
	}

	/**
	 * A tree with an empty root; asksAllowsChildren tells the model to show a node as a leaf by
	 * its allowsChildren flag rather than by its child count.
	 */
	public TabTree(boolean asksAllowsChildren) {
		super(new DefaultTreeModel(new DefaultMutableTreeNode(), asksAllowsChildren));
		init();
	}

	private void init() {
		HashSet forward = new HashSet();
		forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
		HashSet backward = new HashSet();
		backward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK));
		setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);
	}
}
