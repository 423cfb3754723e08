/*
 * A tabbed view with the client log, the server log, a project consistency check, a Section 508
 * check, the global settings pane and, when enabled, a translation panel. Five ButtonAction
 * objects (update, select all, copy, previous, next) are exposed through getters so other code can
 * place their buttons, and testButtons sets their enabled state from whichever tab is selected.
 * Switching tabs refreshes the selected tab on the calling thread through testUpdate, then runs
 * testButtons and deselectAll. The update action does the same refresh on a new worker thread,
 * which then re-runs testButtons. Selected log lines can be copied to the system clipboard with
 * the copy action or Ctrl+C.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyCheckReport;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyErrorPane;
import com.torberel.wcm.app.xfbuilder.client.util.translation.TranslationPanel;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XBase64;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;

public class LogAndProjectCheckView extends TraversableTabber implements ClipboardOwner {

	/**
	 * Resource keys for the tab titles, looked up in the bundle the constructor loads for the
	 * user's locale.
	 */
	private static final String RESKEY_CLIENT_LOG = "xtbs_client_log";
	private static final String RESKEY_SERVER_LOG = "xtbs_server_log";
	private static final String RESKEY_PROJECT_CHECK = "xtbs_project_check";
	private static final String RESKEY_508_CHECK = "xtbs_section_508_check";

	private static final String RESKEY_UPDATE_BUTTON = "xbut_update";
	private static final String RESKEY_COPY_BUTTON = "xbut_copy_to_clipboard";
	private static final String RESKEY_SELECT_ALL_BUTTON = "xbut_select_all";
	private static final String RESKEY_PREV_BUTTON = "xbut_prev";
	private static final String RESKEY_NEXT_BUTTON = "xbut_next";
	private static final String RESKEY_GLOBAL_SETTINGS = "xtbs_Global_Settings";
	private static final String RESKEY_TRANSLATION = "xtbs_translation";

	private static Category log = Global.getLog(LogAndProjectCheckView.class.getName());

	private ResourceBundle res;

	private EditorManager editorManager;

	/**
	 * cllist holds client log lines and selist holds server log lines; each is wrapped in a
	 * JScrollPane stored in clPane or sePane, and every tab check compares against those pane
	 * references, not the lists.
	 */
	private JList cllist, selist;
	/**
	 * When false, translationPane is never created and stays null; every use of it is guarded by
	 * this flag or by an identity comparison with the selected tab.
	 */
	private boolean showTranslationPane;

	private JComponent clPane;
	private JComponent sePane;
	private ConsistencyErrorPane checkPane;
	private ConsistencyErrorPane section508Pane;
	private JComponent optionsPane;
	private TranslationPanel translationPane;

	/**
	 * Created in buildUI; their enabled flags are driven only by testButtons and by the initial
	 * disabling of next and previous.
	 */
	private ButtonAction updateAction;
	private ButtonAction selectAllAction;
	private ButtonAction copyToClipboardAction;
	private ButtonAction prevAction;
	private ButtonAction nextAction;

	public LogAndProjectCheckView(EditorManager em) {

		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", em.getUserLocale());
		editorManager = em;

		// The system property wins; the global property is read only when that property is not
		// "true" and user settings exist.
		showTranslationPane = "true".equals(System.getProperty("showtranslation"));
		if (!showTranslationPane) {
			if (em.getEditorModel().getUserSettings() != null) {
				String val = em.getEditorModel().getGlobalProperty("showtranslation");
				if ("true".equals(val))
					showTranslationPane = true;
			}
		}

		// The lists must exist before buildUI wraps them in scroll panes.
		cllist = new JList();
		selist = new JList();

		buildUI();
		registerKeys();

		// Tab changes refresh content and button states, and hiding the view clears every
		// selection.
		addChangeListener(new TabChangeListener());
		addComponentListener(new HidePaneListener());
	}

	/**
	 * Creates the actions and panes, names each pane, and adds the tabs in a fixed order; the
	 * translation tab comes last and only when showTranslationPane is set.
	 */
	private void buildUI() {

		updateAction = new UpdateAction();
		selectAllAction = new SelectAllAction();
		copyToClipboardAction = new CopyAction();
		nextAction = new NextAction();
		prevAction = new PrevAction();

		/* Init Panes */

		clPane = new JScrollPane(cllist);
		sePane = new JScrollPane(selist);
		checkPane = new ConsistencyErrorPane(editorManager);
		section508Pane = new ConsistencyErrorPane(editorManager);
		// Wraps the general pane from the editor view's project detail; testButtons disables all
		// five actions while this tab is selected.
		optionsPane = new JScrollPane(editorManager.getEditorView().ProjectDetail.getGeneralPane());
		if (showTranslationPane) {
			translationPane = new TranslationPanel(editorManager);
			translationPane.setName("panel_translation");
		}

		clPane.setName("panel_client_log");
		sePane.setName("panel_server_log");
		checkPane.setName("panel_project_check");
		section508Pane.setName("panel_accessibility_check");
		optionsPane.setName("panel_global_settings");
		optionsPane.setEnabled(false);

		/* Init buttons */

		nextAction.setEnabled(false);
		prevAction.setEnabled(false);

		/* Add views */
		add(res.getString(RESKEY_CLIENT_LOG), clPane);
		add(res.getString(RESKEY_SERVER_LOG), sePane);
		add(res.getString(RESKEY_PROJECT_CHECK), checkPane);
		add(res.getString(RESKEY_508_CHECK), section508Pane);
		add(res.getString(RESKEY_GLOBAL_SETTINGS), optionsPane);
		if (showTranslationPane) {
			add(res.getString(RESKEY_TRANSLATION), translationPane);
			// init runs only after the panel has been added as a tab.
			translationPane.init();
		}
	}

	private void registerKeys() {
		// Bound with WHEN_IN_FOCUSED_WINDOW, so Ctrl+C reaches CopyKeyAction while any component
		// in the window has focus; it copies only when a log tab is selected.
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, "copy");
		getActionMap().put("copy", new CopyKeyAction());
	}

	/**
	 * @see com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable#nextFocusTraversable()
	 */
	public XFFocusTraversable nextFocusTraversable() {
		return editorManager.getEditorModel().getFormManager().getPropertyPanel();
	}

	/**
	 * @see com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable#previousFocusTraversable()
	 */
	public XFFocusTraversable previousFocusTraversable() {
		return editorManager.getEditorModel().getFormManager().getModelTree();
	}

	/**
	 * @see com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable#requestXFFocus()
	 */
	public boolean requestXFFocus() {
		// Returns false without asking for focus while the form manager reports the info pane as
		// hidden.
		if (!editorManager.getEditorModel().getFormManager().isInfoPaneVisible())
			return false;
		requestFocus();
		return true;
	}

	public void showClientLog() {
		setSelectedComponent(clPane);
	}

	public void showServerLog() {
		setSelectedComponent(sePane);
	}

	public void showProjectCheck() {
		setSelectedComponent(checkPane);
	}

	public void showSection508Check() {
		setSelectedComponent(section508Pane);
	}

	public void updateClientLog() {
		// Progress is shown as two steps, a start message and a done message; the list is replaced
		// by the current array from Category.buffer2Array.
		StateView state = editorManager.getEditorModel().getFormManager().getStateView();
		state.clear();
		state.setMax(2);
		state.setNext(res.getString("xmsg_updating_client_log"));
		Object[] listData = Category.buffer2Array();
		cllist.setListData(listData);
		state.setNext(res.getString("xmsg_updated_client_log"));
	}

	/**
	 * Clears both check reports and the translation panel; the log lists keep their contents.
	 */
	public void newProject() {
		clearProjectCheck();
		clearSection508Check();
		if (showTranslationPane) {
			translationPane.clear();
		}
	}

	public void clearProjectCheck() {
		checkPane.clear();
		testButtons();
	}

	public void clearSection508Check() {
		section508Pane.clear();
		testButtons();
	}

	public void updateServerLog() {
		StateView state = editorManager.getEditorModel().getFormManager().getStateView();
		state.clear();
		state.setMax(2);
		state.setNext(res.getString("xmsg_updating_server_log"));
		Vector msgVec;
		// Sends a "getServerLog" request through the editor manager; a null reply shows the error
		// message and leaves the list unchanged.
		Message m = new Message("getServerLog", "empty", "empty");
        Message resMessage = editorManager.send(m);
        try
        {
            if(resMessage!=null)
            {
				// Any body function other than "SUCCESS" logs an error and shows the error
				// message; the previous server log stays in the list.
				if(!resMessage.getBodyFunction().equals("SUCCESS"))
                {
					log.error("Could not load server log");
					state.setNext(res.getString("xmsg_updated_server_log_er"));
                }
                else
                {
                    Object[] o = resMessage.getParam("ServerLog");
                    // This local shadows the static logger for the rest of the block.
                    String log = null;
                    // The log text is the value of the DOM node at index 2 of the "ServerLog"
                    // parameter, so the parameter needs at least three elements; otherwise, or
                    // when the value is empty, the list becomes empty.
                    if (o != null && o.length > 2 && (o[2] != null)) {
                        log = ((Node)o[2]).getNodeValue();
                        if (log != null && !"".equals(log)) {
                            log = new String(XBase64.decode(log));
                        }
                    }
                    if (log == null)
                        log = "";

                    // StringTokenizer drops empty tokens, so blank lines vanish: "a\n\nb" gives
                    // the two entries "a" and "b".
                    StringTokenizer tokens = new StringTokenizer(log, "\n");
                    msgVec =  new Vector(tokens.countTokens());
                    while (tokens.hasMoreElements())
                        msgVec.add(tokens.nextToken());
                    selist.setListData(msgVec);
                    state.setNext(res.getString("xmsg_updated_server_log"));
                }
            }
            else
                state.setNext(res.getString("xmsg_updated_server_log_er"));
		} finally {
			// Runs on every path, including success and a thrown exception.
			editorManager.showCouldNotConnect();
		}
	}

	/**
	 * Joins the selected rows in ascending index order, each followed by "\n": with rows 1 and 3
	 * of [a, b, c, d] selected, the clipboard gets "b\nd\n". With nothing selected it gets an
	 * empty string. This view registers as owner, and its lostOwnership does nothing.
	 */
	private void copyToClipboard(JList list) {
		String res = "";
		int[] sellist = list.getSelectedIndices();

		for (int i = 0; i < sellist.length; i++) {
			res += list.getModel().getElementAt(sellist[i]).toString() + "\n";
		}

		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection contents = new StringSelection(res);
		clip.setContents(contents, this);
	}

	public void setCheckReport(ConsistencyCheckReport report) {
		checkPane.setReport(report);
		testButtons();
	}

	public void set508CheckReport(ConsistencyCheckReport report) {
		section508Pane.setReport(report);
		testButtons();
	}

	public void deselectAll() {
		checkPane.deselectAll();
		section508Pane.deselectAll();
		cllist.clearSelection();
		selist.clearSelection();
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/**
	 * Sets the five actions for the selected tab. On a check tab, previous and next are enabled
	 * only when a report exists and it is either not ok or has infos. The options tab disables
	 * everything, including update. If the selected component matches no pane, nothing changes.
	 */
	private void testButtons() {
		Component sel = getSelectedComponent();
		if (sel == clPane) {
			nextAction.setEnabled(false);
			prevAction.setEnabled(false);
			selectAllAction.setEnabled(true);
			copyToClipboardAction.setEnabled(true);
			updateAction.setEnabled(true);
		} else if (sel == sePane) {
			nextAction.setEnabled(false);
			prevAction.setEnabled(false);
			selectAllAction.setEnabled(true);
			copyToClipboardAction.setEnabled(true);
			updateAction.setEnabled(true);
		} else if (sel == checkPane) {
			ConsistencyCheckReport report = checkPane.getReport();
			boolean enabled = report != null && (!report.ok() || report.infosFound());
			nextAction.setEnabled(enabled);
			prevAction.setEnabled(enabled);
			selectAllAction.setEnabled(false);
			copyToClipboardAction.setEnabled(false);
			updateAction.setEnabled(true);
		} else if (sel == section508Pane) {
			ConsistencyCheckReport report = section508Pane.getReport();
			boolean enabled = report != null && (!report.ok() || report.infosFound());
			nextAction.setEnabled(enabled);
			prevAction.setEnabled(enabled);
			selectAllAction.setEnabled(false);
			copyToClipboardAction.setEnabled(false);
			updateAction.setEnabled(true);
		} else if (sel == optionsPane) {
			nextAction.setEnabled(false);
			prevAction.setEnabled(false);
			selectAllAction.setEnabled(false);
			copyToClipboardAction.setEnabled(false);
			updateAction.setEnabled(false);
		} else if (sel == translationPane) {
			nextAction.setEnabled(false);
			prevAction.setEnabled(false);
			selectAllAction.setEnabled(false);
			copyToClipboardAction.setEnabled(false);
			updateAction.setEnabled(true);
		}
	}

	/**
	 * Refreshes the selected tab synchronously on the calling thread during a tab change. Unlike
	 * ProjectCheckUpdater, the project check branch here does not call showCouldNotConnect. The
	 * options tab triggers nothing.
	 */
	private void testUpdate() {
		Component sel = getSelectedComponent();

		if (sel == clPane) {
			updateClientLog();
		} else if (sel == sePane) {
			updateServerLog();
		} else if (sel == checkPane) {
			ConsistencyCheckReport report = editorManager.checkConsistency();
			checkPane.setReport(report);
		} else if (sel == section508Pane) {
			ConsistencyCheckReport report = editorManager.check508Compliance();
			section508Pane.setReport(report);
		} else if (sel == translationPane) {
			translationPane.update();
		}
	}

	private class UpdateAction extends ButtonAction {
		/**
		 * Starts one worker thread for the selected tab so the action returns at once; on the
		 * options tab no thread is started.
		 */
		public void actionPerformed(ActionEvent e) {
			Component sel = getSelectedComponent();
			if (sel == clPane) {
				Thread p = new ClientLogUpdater();
				p.start();
			} else if (sel == sePane) {
				Thread p = new ServerLogUpdater();
				p.start();
			} else if (sel == checkPane) {
				Thread p = new ProjectCheckUpdater();
				p.start();
			} else if (sel == section508Pane) {
				Thread p = new Section508CheckUpdater();
				p.start();
			} else if (sel == translationPane) {
				Thread p = new TranslationPanelUpdater();
				p.start();
			}
		}
	}

	/**
	 * Threaded Updater for the ClientLog
	 * 
	 */
	private class ClientLogUpdater extends Thread {
		public void run() {
			// Refreshes first so that testButtons sees the new state.
			updateClientLog();
			testButtons();
		}
	}

	/**
	 * Threaded Updater for the ServerLog
	 * 
	 */
	private class ServerLogUpdater extends Thread {
		public void run() {
			updateServerLog();
			testButtons();
		}
	}

	/**
	 * Selects the complete List in the focused component
	 * 
	 */
	private class SelectAllAction extends ButtonAction {
		/**
		 * Selects every row from 0 to size minus one in the list of the selected log tab; on any
		 * other tab it does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			Component sel = getSelectedComponent();
			if (sel == clPane) {
				cllist.setSelectionInterval(0, cllist.getModel().getSize() - 1);
			} else if (sel == sePane) {
				selist.setSelectionInterval(0, selist.getModel().getSize() - 1);
			}
		}
	}

	/**
	 * Copies the selected Lines of the focused List to Clipboard
	 * 
	 */
	private class CopyKeyAction extends AbstractAction {
		/**
		 * Registered in the action map, not as a ButtonAction, so Ctrl+C works whatever enabled
		 * state testButtons gives copyToClipboardAction.
		 */
		public void actionPerformed(ActionEvent e) {
			JList list = null;
			if (getSelectedComponent() == clPane) {
				list = cllist;
			} else if (getSelectedComponent() == sePane) {
				list = selist;
			}
			if (list != null) {
				copyToClipboard(list);
			}
		}
	}

	/**
	 * Copies the selected Lines of the focused List to Clipboard
	 * 
	 */
	private class CopyAction extends ButtonAction {
		public void actionPerformed(ActionEvent e) {
			JList list = null;
			Component sel = getSelectedComponent();
			if (sel == clPane) {
				list = cllist;
			} else if (sel == sePane) {
				list = selist;
			}
			if (list != null) {
				copyToClipboard(list);
			}
		}
	}

	private class PrevAction extends ButtonAction {
		/**
		 * Moves the selection to the previous entry of the selected check pane; other tabs are
		 * ignored.
		 */
		public void actionPerformed(ActionEvent e) {
			ConsistencyErrorPane pane = null;
			Component sel = getSelectedComponent();
			if (sel == checkPane) {
				pane = checkPane;
			} else if (sel == section508Pane) {
				pane = section508Pane;
			}
			if (pane != null) {
				pane.selectPrevious();
			}
		}
	}

	private class NextAction extends ButtonAction {
		/**
		 * Moves the selection to the next entry of the selected check pane; other tabs are
		 * ignored.
		 */
		public void actionPerformed(ActionEvent e) {
			ConsistencyErrorPane pane = null;
			Component sel = getSelectedComponent();
			if (sel == checkPane) {
				pane = checkPane;
			} else if (sel == section508Pane) {
				pane = section508Pane;
			}
			if (pane != null) {
				pane.selectNext();
			}
		}
	}

	private class ProjectCheckUpdater extends Thread {
		public void run() {
			// showCouldNotConnect runs even if the check throws, but testButtons then does not run
			// because the exception leaves run first.
			try {
				ConsistencyCheckReport report = editorManager.checkConsistency();
				checkPane.setReport(report);
			} finally {
				editorManager.showCouldNotConnect();
			}
			testButtons();
		}
	}

	private class Section508CheckUpdater extends Thread {
		public void run() {
			// Unlike the project check updater, this path does not call showCouldNotConnect.
			ConsistencyCheckReport report = editorManager.check508Compliance();
			section508Pane.setReport(report);
			testButtons();
		}
	}

	private class TranslationPanelUpdater extends Thread {
		public void run() {
			translationPane.update();
			testButtons();
		}
	}

	/**
	 * Listener for TabChange
	 * 
	 */
	private class TabChangeListener implements ChangeListener {
		/**
		 * Refreshes the new tab first so testButtons judges the fresh report, then clears the
		 * selections left in every pane.
		 */
		public void stateChanged(ChangeEvent e) {
			testUpdate();
			testButtons();
			deselectAll();
		}
	}

	/**
	 * Listener for Hide
	 * 
	 */
	private class HidePaneListener implements ComponentListener {
		/**
		 * Clears all selections when the view is hidden; the other component events are ignored.
		 */
		public void componentHidden(ComponentEvent e) {
			deselectAll();
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentResized(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
		}
	}

	/**
	 * A Simple Wrapper for Buttons
	 * 
	 */
	public static abstract class ButtonAction extends AbstractAction {
		/**
		 * The button is created lazily on the first getButton call, with zero margins. An enabled
		 * state set before then is kept in the enabled field and applied when the button is
		 * created.
		 */
		private JButton button = null;
		private boolean enabled = true;

		public JButton getButton() {
			if (button == null) {
				button = new JButton(this);
				button.setMargin(new Insets(0, 0, 0, 0));
				button.setEnabled(enabled);
			}
			return button;
		}

		/**
		 * Does not call AbstractAction's setEnabled, so no enabled property change is fired; the
		 * state lives in this class's own field and is pushed straight to the button if it exists.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (button != null)
				button.setEnabled(enabled);
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * These getters return the same instances that testButtons enables and disables, so buttons
	 * obtained through them follow the tab selection.
	 */
	public ButtonAction getCopyToClipboardAction() {
		return copyToClipboardAction;
	}

	public ButtonAction getNextAction() {
		return nextAction;
	}

	public ButtonAction getPrevAction() {
		return prevAction;
	}

	public ButtonAction getSelectAllAction() {
		return selectAllAction;
	}

	public ButtonAction getUpdateAction() {
		return updateAction;
	}
}
