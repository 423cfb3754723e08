/*
 * Stores form builder projects in a per-user local directory and hands out XFWorker tasks that
 * open, save and delete them. Each project lives in a subdirectory named by its id and holds files
 * named by the id plus a suffix: -Schema.xml, -GUIModel-internal.xml, -Properties.xml,
 * -ProjectSettings.xml and -LocalDetails.xml. Saving writes the four model documents first under
 * the extra .xfb___save_file extension, then copies them onto the regular names and deletes the
 * temporaries; opening reads the temporaries instead when all four of them are present.
 * ProjectDetails wraps the LocalDetails XML, which getDetails and getProjectList read to find
 * display names. Every file operation goes through the one FileResourceHandler that this manager
 * passes to each worker it creates.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.InputDialog;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.project.Project;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectSet;
import com.torberel.wcm.app.xfbuilder.client.util.split.ExpandableSplitPane;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the storage handler and acts as the factory for the three workers; the actual open, save
 * and delete work happens in their run methods.
 */
public class LocalProjectManager {

	/**
	 * Shared by the nested worker classes for load errors and delete warnings.
	 */
	static Category log = Category.getInstance(LocalProjectManager.class.getName());

	/**
	 * Base of local storage; each worker receives this same handler, so all of them work in one
	 * directory tree.
	 */
	private FileResourceHandler resHandler;

	public LocalProjectManager() throws XFResourceException {
		// Projects go into the .xmlforms directory under the user's home directory; an
		// XFResourceException from the handler's constructor is passed on to the caller.
		String dir = System.getProperty("user.home") + "/.xmlforms";
		this.resHandler = new FileResourceHandler(dir);
	}

	/**
	 * Lets a caller supply a handler rooted somewhere else.
	 */
	public LocalProjectManager(FileResourceHandler resHandler) {
		this.resHandler = resHandler;
	}

	/**
	 * Loads the four model documents of one project into the EditorManager's model and reports
	 * progress in the form manager's state view.
	 */
	private static class OpenProjectThread extends XFWorker {

		private ResourceBundle res;

		private EditorManager editorManager;
		private FileResourceHandler resh;

		private String prjName;
		/**
		 * Info pane layout saved at the start of run and handed back in finish, so finish depends
		 * on run having set it.
		 */
		private ExpandableSplitPane.State state;

		OpenProjectThread(FileResourceHandler resh, EditorManager editorManager, String prjName) {
			this.resh = resh;
			this.editorManager = editorManager;
			this.prjName = prjName;
			this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", editorManager.getUserLocale());
		}

		/**
		 * Undoes the setup done by run: run locks the undo manager and may return early on a load
		 * error without unlocking it, so unlocking and re-enabling checks happen here.
		 */
		public void finish() {
			editorManager.getUndoManager().setLocked(false);
			editorManager.setConsistencyChecksEnabled(true);
			editorManager.getEditorModel().getFormManager().resetInfoPaneState(state);
		}

		public void run() {
			// Save the info pane constraints to restore them later.
			state = editorManager.getEditorModel().getFormManager().saveInfoPaneState();
			editorManager.getEditorModel().getFormManager().getStateView().clear();
			editorManager.getUndoManager().setLocked(true);
			// Three base steps for schema, project settings and properties; one step is added per
			// child node of the loaded form model, e.g. a form model with 5 child nodes gives a
			// maximum of 8.
			int statesteps = 3;
			editorManager.getEditorModel().getFormManager().getStateView().setMax(statesteps);
			editorManager.getEditorModel().getFormManager().getStateView().set(res.getString("xmsg_Loading_Project"), 0);

			// The data model is reset before any file is read, so a failed load below still leaves
			// it reset.
			editorManager.getEditorModel().getDataManager().resetDataModel(false);
			Node schema;
			Node formmodel;
			Node prjSettings;
			Node properties;
			// an unfinished save leaves the temporary files to load from; as on the server, they
			// are used only when all four are there, so a mixed set is never loaded
			String ext;
			if (resh.exists(prjName, prjName + "-ProjectSettings.xml.xfb___save_file")
					&& resh.exists(prjName, prjName + "-GUIModel-internal.xml.xfb___save_file")
					&& resh.exists(prjName, prjName + "-Schema.xml.xfb___save_file")
					&& resh.exists(prjName, prjName + "-Properties.xml.xfb___save_file")) {
				ext = ".xfb___save_file";
			} else {
				// With any of the four temporaries missing, the regular files are read and
				// leftover temporaries are ignored.
				ext = "";
			}
			try {
				// Each document is parsed and imported into MainDocument so its nodes belong to
				// the editor's own document; on failure an error dialog is shown and run returns,
				// and nothing from this project reaches the model because every set call comes
				// after all four loads.
				schema = resh.getResourceAsDocument(prjName, prjName + "-Schema.xml" + ext).getDocumentElement();
				schema = editorManager.getEditorModel().MainDocument.importNode(schema, true);
			} catch (XFResourceException e) {
				log.error("Error loading Schema: " + prjName + "/" + prjName + "-Schema.xml" + ext);
				String resMessage = MessageFormat.format(res.getString("xmsg_error_load_schema_file"), e.getLocalizedMessage(editorManager.getUserLocale()));
				XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), resMessage, JOptionPane.ERROR_MESSAGE);
				return;
			}
			try {
				formmodel = resh.getResourceAsDocument(prjName, prjName + "-GUIModel-internal.xml" + ext).getDocumentElement();
				formmodel = editorManager.getEditorModel().MainDocument.importNode(formmodel, true);
			} catch (XFResourceException e) {
				log.error("Error loading FormModels: " + prjName + "/" + prjName + "-GUIModel-internal.xml" + ext);
				String resMessage = MessageFormat.format(res.getString("xmsg_error_load_formmodel_file"), e.getLocalizedMessage(editorManager.getUserLocale()));
				XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), resMessage, JOptionPane.ERROR_MESSAGE);
				return;
			}
			try {
				prjSettings = resh.getResourceAsDocument(prjName, prjName + "-ProjectSettings.xml" + ext).getDocumentElement();
				prjSettings = editorManager.getEditorModel().MainDocument.importNode(prjSettings, true);
			} catch (XFResourceException e) {
				log.error("Error loading Project Settings: " + prjName + "/" + prjName + "-ProjectSettings.xml" + ext);
				String resMessage = MessageFormat.format(res.getString("xmsg_error_load_prjsettings_fil"), e.getLocalizedMessage(editorManager.getUserLocale()));
				XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), resMessage, JOptionPane.ERROR_MESSAGE);
				return;
			}
			try {
				properties = resh.getResourceAsDocument(prjName, prjName + "-Properties.xml" + ext).getDocumentElement();
				properties = editorManager.getEditorModel().MainDocument.importNode(properties, true);
			} catch (XFResourceException e) {
				log.error("Error loading Properties: " + prjName + "/" + prjName + "-Properties.xml" + ext);
				String resMessage = MessageFormat.format(res.getString("xmsg_error_load_props_file"), e.getLocalizedMessage(editorManager.getUserLocale()));
				XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), resMessage, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// getChildNodes counts every child node, including text between elements, so the step
			// count can be higher than the number of form elements.
			NodeList nl = formmodel.getChildNodes();
			if (nl != null && nl.getLength() > 0) {
				statesteps += nl.getLength();
				editorManager.getEditorModel().getFormManager().getStateView().setMax(statesteps);
			}

			editorManager.getEditorModel().getDataManager().setDataModel(schema);
			editorManager.getEditorModel().getFormManager().getStateView().setNext("Schema loaded");
			// project properties are set before the form models are loaded
			editorManager.getEditorModel().setProjectProperties(prjSettings);
			editorManager.getEditorView().setTitle(editorManager.getEditorModel().getProjectTitle(true));
			editorManager.getEditorModel().getFormManager().getStateView().setNext("Project settings loaded");
			// properties are set before the form models are loaded
			editorManager.getEditorModel().getDataManager().setProperties(properties);
			editorManager.getEditorModel().getFormManager().getStateView().setNext("Properties loaded");

			// Consistency checks are off only while the form models are built from formmodel, and
			// are switched on again right after.
			editorManager.setConsistencyChecksEnabled(false);
			editorManager.getEditorModel().getFormManager().load(formmodel);
			editorManager.setConsistencyChecksEnabled(true);
			// Jumps the progress to its maximum however many steps the form model load itself
			// reported.
			editorManager.getEditorModel().getFormManager().getStateView().set(res.getString("xmsg_Project_loaded"), statesteps);
			// The opened project starts as unchanged for the user, while the temp snapshot is
			// marked all-changed and the temp-saved flag is cleared.
			editorManager.setUnchanged();

			editorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
			editorManager.setSavedTemp(false);
			ChangeSnapShot.newProject(editorManager, false);

			editorManager.getEditorModel().getDataManager().getDataView().expandSchemaNode();
			editorManager.getEditorView().getProjectBrowser().updateTree();
			editorManager.getEditorView().getProjectDetail().setData();
			editorManager.getEditorView().getProjectDetail().callActions();
			// Cleared after all loading so that no step of the load itself can be undone.
			editorManager.getUndoManager().clear();

			editorManager.migrateAutoButtons();

			editorManager.getSecurityManager().setSaveAsEnabled(false);
		}

	}

	/**
	 * Asks for a project id when there is none, writes the details file, then saves the four model
	 * documents through temporary files; a failure while writing the temporaries leaves the
	 * regular files as they were.
	 */
	private static class SaveProjectThread extends XFWorker {

		private ResourceBundle res;

		private EditorManager editorManager;
		private FileResourceHandler resh;

		SaveProjectThread(FileResourceHandler resh, EditorManager editorManager) {
			this.resh = resh;
			this.editorManager = editorManager;
			this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", editorManager.getUserLocale());
		}

		/**
		 * Takes names, data, statusMsg and errorMsg as parallel arrays indexed together; each data
		 * entry is either a DOM Node or a String parsed into a document. Stops at the first
		 * failure and returns its formatted error message, or null when all were written;
		 * savedFiles counts the writes, e.g. a failure on the third file leaves it at 2 when it
		 * started at 0.
		 */
		private String saveFiles(String prjName, String[] names, Object[] data, String[] statusMsg, String[] errorMsg, String ext) {
			if (ext == null) {
				ext = "";
			}
			int i = 0;
			while (i < names.length) {
				editorManager.getEditorModel().getFormManager().getStateView().setNext(statusMsg[i]);
				Node nData;
				// A non-Node entry is cast to String, so any other type would throw
				// ClassCastException.
				if (data[i] instanceof Node) {
					nData = (Node) data[i];
				} else {
					Document doc;
					try {
						doc = XFDomHelperClient.getInstance().UnicodeResource2Document((String) data[i]);
					} catch (XFormsException e) {
						String error = errorMsg[i];
						error = MessageFormat.format(error, e.getMessage());
						return error;
					}
					nData = doc.getDocumentElement();
				}
				try {
					// i advances only after a successful write; a failure returns before it, so
					// savedFiles never counts the failed file.
					resh.createResource(nData, prjName, prjName + names[i] + ".xml" + ext);
					savedFiles++;
					i++;
				} catch (XFResourceException e) {
					String error = errorMsg[i];
					error = MessageFormat.format(error, e.getLocalizedMessage(editorManager.getUserLocale()));
					return error;
				}
			}
			return null;
		}

		/**
		 * Copies each temporary onto its regular name, e.g. demo-Schema.xml.xfb___save_file onto
		 * demo-Schema.xml for project demo. Stops at the first failure and returns its message,
		 * leaving earlier copies in place; temporaries are not deleted here, the caller does that
		 * with removeFiles.
		 */
		private String copyAndRemoveExtension(String project, String[] docs, String ext) {
			int i = 0;
			while (i < docs.length) {
				String dst = project + docs[i] + ".xml";
				String src = dst + ext;
				try {
					resh.copyResource(project, src, dst);
					i++;
				} catch (XFResourceException e) {
					return e.getLocalizedMessage(editorManager.getUserLocale());
				}
			}
			return null;
		}

		/**
		 * Deletes the first len entries of docs with ext appended, keeps going past failures and
		 * returns every failure message joined by newlines, or null when all deletes succeeded;
		 * len lets the caller remove only the files saveFiles actually wrote.
		 */
		private String removeFiles(String project, String[] docs, String ext, int len) {
			String ret = null;
			for (int i = 0; i < len; i++) {
				String fname = project + docs[i] + ".xml" + ext;
				try {
					resh.deleteResource(project, fname);
				} catch (XFResourceException e) {
					if (ret == null) {
						ret = e.getLocalizedMessage(editorManager.getUserLocale());
					} else {
						ret = ret + "\n" + e.getLocalizedMessage(editorManager.getUserLocale());
					}
				}
			}
			return ret;
		}

		/**
		 * Number of files written by the last saveFiles call; run resets it to 0 before saving and
		 * hands it to removeFiles.
		 */
		private int savedFiles;

		public void finish() {
		}

		public void run() {
			String prjName = editorManager.getEditorModel().getProjectName();
			String displayName = editorManager.getEditorModel().getProjectTitle(false); // name for new title
			boolean validName = false;
			boolean cancel = false;

			editorManager.getEditorModel().getFormManager().getStateView().clear();
			// Loops until a valid id is given or the dialog is cancelled; an invalid id is reset
			// to an empty string so the next pass opens the dialog again.
			while (!validName && !cancel) {
				if (prjName == null || prjName == "") {
					InputDialog dlg = XFDialog.createInputDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_Save_Project"));
					dlg.addInputField("id", res.getString("xfld_Project_id"), prjName);
					dlg.addInputField("name", res.getString("xfld_Project_Name"), displayName);
					dlg.show();
					// Cancelling sets prjName to null, which ends the loop at the next check.
					if (dlg.getResult() != XFDialog.OK) {
						prjName = null;
						displayName = null;
					} else {
						prjName = dlg.getInputValue("id");
						displayName = dlg.getInputValue("name");
					}
				}
				if (prjName == null) {
					cancel = true;
				} else if (!CheckName.checkName(prjName)) {
					XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_Save_Project"), MessageFormat.format(res.getString("xmsg_invalid_project_name"), prjName), JOptionPane.ERROR_MESSAGE);
					prjName = "";
				} else {
					validName = true;
				}
			}

			if (!cancel) {
				// now we have a valid name and save it
				boolean success = true;
				editorManager.getEditorModel().setProjectName(prjName);
				// The title shows the display name from the dialog or the model, or stays empty
				// when that is null.
				editorManager.getEditorView().setTitle(displayName != null ? displayName : "");

				// check if item dictionary version has been changed
				String currentFormItemsVersion = editorManager.getVersionManager().getCurrentFormItemsVersion();
				if (currentFormItemsVersion == null) {
					currentFormItemsVersion = "";
				}
				if (!currentFormItemsVersion.equals(editorManager.getEditorModel().getProjectFormItemVersion())) {
					editorManager.getEditorModel().setProjectFormItemVersion(currentFormItemsVersion);
					// form item version changed: reset history to force save
					editorManager.lastChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
					editorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
				}
				// The modification stamp uses the operating system user name and the current time
				// in the short date-time style of the user's locale, or of the default locale when
				// none is set.
				String user = System.getProperty("user.name");
				String date;
				if (editorManager.getUserLocale() != null) {
					DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, editorManager.getUserLocale());
					date = format.format(Calendar.getInstance(editorManager.getUserLocale()).getTime());
				} else {
					DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
					date = format.format(Calendar.getInstance().getTime());
				}
				editorManager.getEditorModel().setModified(user, date);

				// Details are built fresh on every save, so the created date written is the time
				// of this save.
				ProjectDetails details = new ProjectDetails(editorManager.getEditorModel().getProjectTitle(false), prjName, user);

				// Four parallel vectors with one entry per document; index i of each belongs
				// together, and the order here is the order in which saveFiles writes them.
				Vector files = new Vector();
				Vector errorMsg = new Vector();
				Vector statusMsg = new Vector();
				Vector data = new Vector();
				savedFiles = 0;
				files.add("-Schema");
				// The schema is saved from a clone of the data model, not from the live node.
				data.add(XFDomHelperClient.getInstance().cloneNode(editorManager.getEditorModel().getDataManager().getDataModel()));
				statusMsg.add(res.getString("xmsg_Saving_Schema"));
				errorMsg.add(res.getString("ymsg_error_save_schema"));
				files.add("-GUIModel-internal");
				data.add(editorManager.getEditorModel().getFormManager().getInternalFormModel());
				statusMsg.add(res.getString("xmsg_Save_GUIInt"));
				errorMsg.add(res.getString("ymsg_error_save_formmodel"));
				files.add("-Properties");
				data.add(editorManager.getEditorModel().getDataManager().getProperties());
				statusMsg.add(res.getString("xmsg_Saving_Properties"));
				errorMsg.add(res.getString("ymsg_error_save_properties"));
				files.add("-ProjectSettings");
				data.add(editorManager.getEditorModel().getProjectProperties());
				statusMsg.add(res.getString("xmsg_Saving_prj_setting"));
				errorMsg.add(res.getString("ymsg_error_save_prj_settings"));
				String[] arrFiles = (String[]) files.toArray(new String[0]);
				Object[] arrData = data.toArray();
				String[] arrStatusMsg = (String[]) statusMsg.toArray(new String[0]);
				String[] arrErrorMsg = (String[]) errorMsg.toArray(new String[0]);

				// step 1 - detail and number of documents to save (+4)
				int steps = arrFiles.length + 4;
				// With four documents steps is 8: one for the details, four for the documents,
				// then copy, delete and the final message on the success path.
				editorManager.getEditorModel().getFormManager().getStateView().setMax(steps);

				// step 2: get details and save details
				editorManager.getEditorModel().getFormManager().getStateView().set("", 0);
				editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_Saving_Local_Details"));
				try {
					// The details file is written directly under its final name; on failure the
					// save stops before any model document is touched.
					resh.createResource(details.getXMLNode(), prjName, prjName + "-LocalDetails.xml");
				} catch (XFResourceException e) {
					success = false;
					String resMessage = MessageFormat.format(res.getString("ymsg_error_save_local_details"), e.getLocalizedMessage(editorManager.getUserLocale()));
					XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), resMessage, JOptionPane.ERROR_MESSAGE);
					return;
				}

				// step 3: start save of all documents
				String result = saveFiles(prjName, arrFiles, arrData, arrStatusMsg, arrErrorMsg, ".xfb___save_file");
				// A failed write skips the copy, so the regular files keep their previous content,
				// and only the savedFiles temporaries already written are deleted.
				if (result != null) {
					editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_skip_copy_tmp"));
					XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_error"), result, JOptionPane.ERROR_MESSAGE);
					editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
					result = removeFiles(prjName, arrFiles, ".xfb___save_file", savedFiles);
					if (result != null) {
						String warning = res.getString("ymsg_error_delete_tmp");
						warning = MessageFormat.format(warning, result);
						XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_warning"), warning, JOptionPane.ERROR_MESSAGE);
					}
					this.success = false;
				} else {
					// step 4: copy all documents
					editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_copy_tmp_files"));
					result = copyAndRemoveExtension(prjName, arrFiles, ".xfb___save_file");
					// A failed copy leaves all four temporaries in place, so the next open of this
					// project loads from them.
					if (result != null) {
						editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_leaving_tmp_files"));
						String warning = res.getString("ymsg_error_copy_tmp");
						warning = MessageFormat.format(warning, result);
						XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_warning"), warning, JOptionPane.ERROR_MESSAGE);
						this.success = false;
					} else {
						editorManager.getEditorModel().getFormManager().getStateView().setNext(res.getString("xmsg_delete_tmp_files"));
						// All four temporaries were written here, so savedFiles is 4 and every one
						// of them is removed.
						result = removeFiles(prjName, arrFiles, ".xfb___save_file", savedFiles);
						if (result != null) {
							String warning = res.getString("ymsg_error_delete_tmp");
							warning = MessageFormat.format(warning, result);
							XFDialog.showMessageDialog(editorManager.getXFormsBuilder().editorFrame, res.getString("xtit_warning"), warning, JOptionPane.ERROR_MESSAGE);
						}
						this.success = true;
					}
				}
				// Only when writing and copying both succeeded are the snapshots updated and Save
				// As disabled.
				if (this.success) {
					editorManager.lastChangeSnapShot.setUnchanged();
					editorManager.tempChangeSnapShot.setChanged(ChangeSnapShot.ALL_CHANGED);
					editorManager.getSecurityManager().setSaveAsEnabled(false);
				}
				// steps is passed as the single format argument of the finish message.
				editorManager.getEditorModel().getFormManager().getStateView().setNext(MessageFormat.format(res.getString("xmsg_Saving_finished"), new String[] { String.valueOf(steps) }));
			}
		}

	}

	/**
	 * Deletes the five known files of a project and then its directory if nothing else remains in
	 * it; problems are only logged, never shown to the user.
	 */
	private static class DeleteProjectThread extends XFWorker {

		private FileResourceHandler resh;
		private EditorManager editorManager;
		private String prjName;

		DeleteProjectThread(FileResourceHandler resh, EditorManager editorManager, String prjName) {
			this.resh = resh;
			this.editorManager = editorManager;
			this.prjName = prjName;
		}

		public void finish() {
		}

		public void run() {
			String subdir = prjName;
			// A missing directory ends the task with a warning and nothing deleted.
			if (!resh.exists(subdir)) {
				log.warn("Project Directory for " + prjName + " does not exist. Project cannot be deleted.");
				return;
			}
			String schema = prjName + "-Schema.xml";
			String formmodel = prjName + "-GUIModel-internal.xml";
			String settings = prjName + "-ProjectSettings.xml";
			String properties = prjName + "-Properties.xml";
			String details = prjName + "-LocalDetails.xml";
			// Collects every failure message joined by newlines, so each delete is tried even when
			// earlier ones failed; leftover .xfb___save_file temporaries are not in this list, so
			// they keep the directory from being removed.
			String error = null;
			try {
				resh.deleteResource(subdir, schema);
			} catch (XFResourceException e) {
				if (error == null) {
					error = e.getMessage();
				} else {
					error = error + "\n" + e.getMessage();
				}
			}
			try {
				resh.deleteResource(subdir, formmodel);
			} catch (XFResourceException e) {
				if (error == null) {
					error = e.getMessage();
				} else {
					error = error + "\n" + e.getMessage();
				}
			}
			try {
				resh.deleteResource(subdir, settings);
			} catch (XFResourceException e) {
				if (error == null) {
					error = e.getMessage();
				} else {
					error = error + "\n" + e.getMessage();
				}
			}
			try {
				resh.deleteResource(subdir, properties);
			} catch (XFResourceException e) {
				if (error == null) {
					error = e.getMessage();
				} else {
					error = error + "\n" + e.getMessage();
				}
			}
			try {
				resh.deleteResource(subdir, details);
			} catch (XFResourceException e) {
				if (error == null) {
					error = e.getMessage();
				} else {
					error = error + "\n" + e.getMessage();
				}
			}
			// The directory is removed only when empty, so other files in it are kept; otherwise a
			// note is added to the logged messages.
			if (resh.isEmptyDir(subdir)) {
				try {
					resh.deleteResource(subdir);
				} catch (XFResourceException e) {
					if (error == null) {
						error = e.getMessage();
					} else {
						error = error + "\n" + e.getMessage();
					}
				}
			} else {
				if (error == null) {
					error = "Project directory for " + prjName + " is not empty. The directory will remain.";
				} else {
					error = error + "\n" + "Project directory for " + prjName + " is not empty. The directory will remain.";
				}
			}
			if (error != null) {
				log.warn(error);
			}
		}

	}

	/**
	 * Name, id, creator and creation date of a project, kept both as fields and as a details
	 * element with projectname, projectid, creator and created children.
	 */
	public static class ProjectDetails {

		/**
		 * The same fixed pattern is used for writing and reading, independent of the user locale,
		 * so a written date parses back to the second.
		 */
		private static DateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		private Element root;
		private String name;
		private String id;
		private String creator;
		private Date created;

		/**
		 * Reads each field from the first child node of the first matching element anywhere under
		 * root; a missing or empty element leaves that field null.
		 */
		ProjectDetails(Element root) {
			this.root = root;
			NodeList nl = root.getElementsByTagName("projectname");
			if (nl != null && nl.getLength() > 0) {
				Node val = nl.item(0).getFirstChild();
				if (val != null) {
					name = val.getNodeValue();
				}
			}
			nl = root.getElementsByTagName("projectid");
			if (nl != null && nl.getLength() > 0) {
				Node val = nl.item(0).getFirstChild();
				if (val != null) {
					id = val.getNodeValue();
				}
			}
			nl = root.getElementsByTagName("creator");
			if (nl != null && nl.getLength() > 0) {
				Node val = nl.item(0).getFirstChild();
				if (val != null) {
					creator = val.getNodeValue();
				}
			}
			nl = root.getElementsByTagName("created");
			if (nl != null && nl.getLength() > 0) {
				Node val = nl.item(0).getFirstChild();
				if (val != null) {
					String str = val.getNodeValue();
					try {
						created = xmlDateFormat.parse(str);
					} catch (ParseException e) {
						// an unparsable date leaves the creation date unset
					}
				}
			}
		}

		/**
		 * Sets created to now and builds a new details element, adding a child element only for
		 * each non-null value, so a null name produces no projectname element.
		 */
		ProjectDetails(String name, String id, String creator) {
			this.name = name;
			this.id = id;
			this.creator = creator;
			created = Calendar.getInstance().getTime();
			Document doc = XFDomHelperClient.getInstance().getNewDocument();
			root = doc.createElement("details");
			if (name != null) {
				Node n = doc.createElement("projectname");
				Node t = doc.createTextNode(name);
				root.appendChild(n);
				n.appendChild(t);
			}
			if (id != null) {
				Node n = doc.createElement("projectid");
				Node t = doc.createTextNode(id);
				root.appendChild(n);
				n.appendChild(t);
			}
			if (creator != null) {
				Node n = doc.createElement("creator");
				Node t = doc.createTextNode(creator);
				root.appendChild(n);
				n.appendChild(t);
			}
			if (created != null) {
				Node n = doc.createElement("created");
				Node t = doc.createTextNode(xmlDateFormat.format(created));
				root.appendChild(n);
				n.appendChild(t);
			}
		}

		public String getName() {
			return name;
		}

		public String getID() {
			return id;
		}

		public String getCreator() {
			return creator;
		}

		public Date getCreated() {
			return created;
		}

		/**
		 * Root element that SaveProjectThread writes as the LocalDetails file.
		 */
		Node getXMLNode() {
			return root;
		}

	}

	/**
	 * Gives an XFWorker to open a locally stored project.
	 */
	public XFWorker getOpenProjectThread(EditorManager editorManager, String prjName) {
		return new OpenProjectThread(resHandler, editorManager, prjName);
	}

	/**
	 * Gives an XFWorker to save the current project.
	 */
	public XFWorker getSaveProjectThread(EditorManager editorManager) {
		return new SaveProjectThread(resHandler, editorManager);
	}

	/**
	 * Gives an XFWorker to delete the project
	 */
	public XFWorker getDeleteProjectThread(EditorManager editorManager, String prjName) {
		return new DeleteProjectThread(resHandler, editorManager, prjName);
	}

	/**
	 * Returns null when the project does not exist, has no LocalDetails file, or that file cannot
	 * be read; read errors are not logged.
	 */
	public ProjectDetails getDetails(String prjName) {
		if (!existsProject(prjName))
			return null;

		if (!resHandler.exists(prjName, prjName + "-LocalDetails.xml"))
			return null;

		Document doc;
		try {
			doc = resHandler.getResourceAsDocument(prjName, prjName + "-LocalDetails.xml");
		} catch (XFResourceException e) {
			return null;
		}

		return new ProjectDetails(doc.getDocumentElement());
	}

	/**
	 * A project counts as existing only when its directory holds the regular ProjectSettings file;
	 * a directory with only temporaries or other files does not count.
	 */
	public boolean existsProject(String prjName) {
		if (!resHandler.exists(prjName))
			return false;
		return resHandler.exists(prjName, prjName + "-ProjectSettings.xml");
	}

	/**
	 * Builds a Project for each id the handler lists; the display name comes from the LocalDetails
	 * file and stays null when getDetails returns null or the file has no projectname.
	 */
	public ProjectSet getProjectList() {
		LinkedList ids = resHandler.getProjectList();
		ProjectSet ret = new ProjectSet();
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			String name = null;
			ProjectDetails det = getDetails(id);
			if (det != null && det.getName() != null) {
				name = det.getName();
			}
			Project p = new Project(id, name, "rwd", true);
			ret.add(p);
		}
		return ret;
	}

}
