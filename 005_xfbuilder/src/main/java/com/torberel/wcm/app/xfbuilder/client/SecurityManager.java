package com.torberel.wcm.app.xfbuilder.client;

/**
 * This class will realise the decision if the project
 * details are editable in the window.
 *
 */
public class SecurityManager {
	private EditorManager editorManager;
	
	/**
	 * All three flags start true.
	 */
	private boolean saveEnabled              = true;
	private boolean saveAsEnabled            = true;
	private boolean isHtmlOutputEditable     = true;
	
	public SecurityManager(EditorManager editorManager) {
		this.editorManager = editorManager;
	}
	
	/**
	 * @param on if enabled or not
	 */
	public void setSaveEnabled(boolean on) {
		saveEnabled = on;
    editorManager.getEditorView().saveAction.setEnabled( on );
    editorManager.getEditorView().saveMenuItem.setEnabled( on );
    // Save-as is enabled only while both save and save-as are on. setSaveAsEnabled applies the
    // same rule, so the two setters may be called in any order. Make follows the save flag alone.
    editorManager.getEditorView().saveAsAction.setEnabled(on && saveAsEnabled);
    editorManager.getEditorView().saveAsMenuItem.setEnabled(on && saveAsEnabled);
    editorManager.getEditorView().makeAction.setEnabled(on);
    editorManager.getEditorView().makeMenuItem.setEnabled(on);
	}
	
	/**
	 * @param on if enabled or not
	 */
	public void setSaveAsEnabled(boolean on) {
		saveAsEnabled = on;
		editorManager.getEditorView().saveAsAction.setEnabled( on && saveEnabled );
		editorManager.getEditorView().saveAsMenuItem.setEnabled( on && saveEnabled);
		editorManager.getEditorView().ProjectDetail.setNameReadOnly( on );
	}
	
	/**
	 * @param on if editable or not
	 */
	public void setHtmlOutputEditable(boolean on) {
		isHtmlOutputEditable = on;
		// The flag is stored here and also pushed to the project detail view.
		editorManager.getEditorView().ProjectDetail.setOptionEditable("htmloutput",on);
	}
	
	/**
	 * @return boolean is editable or not
	 */
	public boolean isHtmlOutputEditable() {
		return isHtmlOutputEditable;
	}
	
	public boolean isSaveAsEnabled() {
		return saveAsEnabled;
	}
	public boolean isSaveEnabled() {
		return saveEnabled;
	}
	
}
