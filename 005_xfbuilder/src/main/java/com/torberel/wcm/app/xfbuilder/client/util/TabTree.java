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
	 * A tree with an empty root whose nodes are leaves by their child count, so a new root set
	 * without children stays collapsed until expandRow opens it; tabLeaves tells whether Tab and
	 * Shift+Tab leave the tree.
	 */
	public TabTree(boolean tabLeaves) {
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		if (tabLeaves) init();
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
