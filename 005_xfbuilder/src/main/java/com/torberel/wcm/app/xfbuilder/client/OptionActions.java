/*
 * Passes property change events to the editor model unchanged and defines actions that parse a
 * property's string value and apply it either to the form manager's grid settings or to the
 * default log mask.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeEvent;
import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeListener;
import com.torberel.wcm.app.xfbuilder.util.Category;

public class OptionActions implements PropertyChangeListener {

	private EditorModel editorModel;

	OptionActions(EditorModel editorModel) {
		this.editorModel = editorModel;
	}

	/**
	 * @see com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeListener#propertyChanged(PropertyChangeEvent)
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		// Hands the key and value to EditorModel.setProperty as they are.
		editorModel.setProperty(e.getKey(), e.getValue());
	}

	/**
	 * Abstract action that applies a property value.
	 */
	public abstract static class SetPropertyAction {
		private String key;

		public SetPropertyAction(String key) {
			this.key = key;
		}

		public abstract void setValue(String val);
	}

	/**
	 * Action to set the gridstep
	 */
	public class SetGridStepAction extends SetPropertyAction {
		public SetGridStepAction(String key) {
			super(key);
		}

		public void setValue(String val) {
			// Integer.parseInt throws NumberFormatException for values such as "" or "10px", and
			// the grid step is then left as it was.
			int step = Integer.parseInt(val);
			editorModel.getFormManager().setGridStep(step);
		}
	}

	/**
	 * Action to set if the grid is visible.
	 */
	public class SetGridVisibleAction extends SetPropertyAction {
		public SetGridVisibleAction(String key) {
			super(key);
		}

		public void setValue(String val) {
			// Any value other than a case-insensitive "true", null included, hides the grids.
			boolean visible = "true".equalsIgnoreCase(val);
			editorModel.getFormManager().setGridsVisible(visible);
		}
	}

	/**
	 * Action to set whether widgets attach to the grid.
	 */
	public class AttachToGridAction extends SetPropertyAction {
		public AttachToGridAction(String key) {
			super(key);
		}

		public void setValue(String val) {
			// Any value other than a case-insensitive "true", null included, turns attaching off.
			boolean attach = "true".equalsIgnoreCase(val);
			editorModel.getFormManager().setAttachToGrid(attach);
		}
	}

	/**
	 * Action to control the loglevel.
	 */
	public class SetErrorLevelAction extends SetPropertyAction {
		public SetErrorLevelAction(String key) {
			super(key);
		}

		public void setValue(String val) {
			// Names match case-insensitively: Debug sets mask 0, Info 10, Warn 20 and Error 30.
			// Any other name leaves the mask unchanged, and a null value throws
			// NullPointerException.
			if (val.equalsIgnoreCase("Debug")) {
				Category.setDefaultLogMask(0);
			} else if (val.equalsIgnoreCase("Warn")) {
				Category.setDefaultLogMask(20);
			} else if (val.equalsIgnoreCase("Error")) {
				Category.setDefaultLogMask(30);
			} else if (val.equalsIgnoreCase("Info")) {
				Category.setDefaultLogMask(10);
			}
		}
	}
}
