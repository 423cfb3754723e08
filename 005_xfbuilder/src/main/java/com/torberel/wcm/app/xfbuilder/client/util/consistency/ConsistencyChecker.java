/*
 * Checks a form-builder project for consistency and collects infos, warnings, errors and fatals in
 * a ConsistencyCheckReport. check() runs the steps in a fixed order: it validates defaults in the
 * data schema, then runs project-wide checks, then walks every form's item tree through checkForm
 * and the recursive checkItem, and then asks the server for its own findings. Registered
 * CheckWatchers are told when the whole check starts and ends and when each step starts and ends.
 * checkForm sets the instance fields currentForm, currentFormClass, currentGridStep and foundSave,
 * and checkItem reads and updates them, so a single checker must not run two checks at the same
 * time. Every property lookup goes through getProperty, which turns a logical key into the item's
 * real property name by way of the propertyKeys bundle.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.data.AbstractDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFForm;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFTimestampEdit;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.datatypes.DataTypeChecker;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConsistencyChecker {
	
	private static final boolean CHECK_LIST_IN_LIST_FORM = false; 
	 
	
	/**
	 * Form class codes. checkForm derives one from the form's "class" property and stores it in
	 * currentFormClass.
	 */
	private static final int CLASS_FORM = 1;
	private static final int CLASS_LIST = 2;
	private static final int CLASS_SHOW = 3;
	/**
	 * Simple class names, without the package. checkItem compares them with the simple name of the
	 * item's runtime class, so a class with a different simple name gets none of the type-specific
	 * checks.
	 */
	private static final String JAVA_CLASS_LIST = "XFList";
	private static final String JAVA_CLASS_LABEL = "XFLabel";
	private static final String JAVA_CLASS_BUTTON = "XFButton";
	private static final String JAVA_CLASS_IMAGE = "XFImage";
	private static final String JAVA_CLASS_IMAGEITEM = "XFImageItem";
	private static final String JAVA_CLASS_IMAGEGROUP = "XFGroupControl";
	private static final String JAVA_CLASS_CHECKBOX = "XFCheckBox";
	private static final String JAVA_CLASS_RADIOBUTTON = "XFRadioButton";
	private static final String JAVA_CLASS_COMBOBOX = "XFComboBox";
	private static final String JAVA_CLASS_TEXTFIELD = "XFTextField";
	private static final String JAVA_CLASS_TEXTAREA = "XFTextArea";
	private static final String JAVA_CLASS_BROWSER = "XFBrowser";
	
	/**
	 * Prefix for the class-independent keys in the props bundle. getDefaultProperty looks up
	 * "property_" + logical key when no "<SimpleClassName>_<key>" entry exists.
	 */
	private static final String PROPERTY_PREFIX = "property_";
	/**
	 * Logical property keys. These are not the items' own property names; getProperty maps them
	 * per item class through the props bundle.
	 */
	private static final String PROP_X = "x";
	private static final String PROP_Y = "y";
	private static final String PROP_WIDTH = "width";
	private static final String PROP_HEIGHT = "height";
	private static final String PROP_MINWIDTH = "minwidth";
	private static final String PROP_MINHEIGHT = "minheight";
	private static final String PROP_MAXWIDTH = "maxwidth";
	private static final String PROP_MAXHEIGHT = "maxheight";
	private static final String PROP_SCHEMAREF = "schemaRef";
	private static final String PROP_PROPERTYREF = "propertyRef";
	private static final String PROP_STYLE = "style";
	private static final String PROP_MANDATORY = "mandatory";
	private static final String PROP_ERRORTEXT = "errortext";
	private static final String PROP_VALUE = "value";
	private static final String PROP_DISPLAYNAME = "displayName";
	private static final String PROP_UNCHECKEDVALUE = "uncheckedvalue";
	private static final String PROP_FORM_CLASS = "class";
	private static final String PROP_FORM_CAPTION = "caption";
	private static final String PROP_BUTTON_ACTION = "action";
	private static final String PROP_LABEL_HREF = "href";
	private static final String PROP_LABEL_HTMLOUTPUT = "htmloutput";
	private static final String PROP_IMAGE_HREF = "href";
	private static final String PROP_IMAGE_URL = "url";
	private static final String PROP_FORM_ABSWIDTH = "absWidth";
	private static final String PROP_FORM_ABSHEIGHT = "absHeight";
	private static final String PROP_FORM_TABLEDIM = "tableDim";
	private static final String PROP_FORM_GRIDSTEP = "gridstep";
	private static final String PROP_BROWSER_ACTION = "action";
	private static final String PROP_CAPTION = "caption";
	private static final String PROP_LINKVIS = "link";
	private static final String PROP_HREF = "href";
	
	/**
	 * Accepted values of the form "class" property. Any other value gives
	 * RESKEY_UNKNOWN_FORM_CLASS.
	 */
	private static final String PROP_FORM_CLASS_FORM = "form";
	private static final String PROP_FORM_CLASS_LIST = "list";
	private static final String PROP_FORM_CLASS_SHOW = "showform";
	private static final String PROP_HREF_SCHEMAREF = "schemaRef";
	private static final String PROP_HREF_SAVE = "save";
	private static final String PROP_HREF_PROPERTYREF = "propertyRef";
	private static final String PROP_ACTION_SAVE = "save";
	private static final String PROP_URL_SCHEMAREF = "schemaRef";
	private static final String PROP_URL_PROPERTYREF = "propertyRef";
	
	/**
	 * Compared case-sensitively in the mandatory checks. The label htmloutput check compares
	 * "true" ignoring case.
	 */
	private static final String PROP_VAL_TRUE = "true";
	private static final String PROP_VAL_FALSE = "false";
	private static final String PROP_STYLE_HIDDEN = "hidden";
	
	/**
	 * Values of a browser control's action property, handled by checkBrowserType. Both item
	 * variants share one rule and both thumbnail variants share one rule.
	 */
	private static final String PROP_BROWSER_ACTION_DATE = "date";
	private static final String PROP_BROWSER_ACTION_USER = "user";
	private static final String PROP_BROWSER_ACTION_ITEM = "item";
	private static final String PROP_BROWSER_ACTION_ITEM_ENTRYPOINT = "item_ep";
	private static final String PROP_BROWSER_ACTION_THUMBNAIL = "thumbnail";
	private static final String PROP_BROWSER_ACTION_THUMBNAIL_ENTRYPOINT = "thumbnail_ep";
	
	/**
	 * Message keys in the locale-specific Res bundle. ResourceBundle.getString throws
	 * MissingResourceException for an absent key, which would end check() early, although its
	 * finally block still runs.
	 */
	private static final String RESKEY_UNKNOWN_FORM_CLASS = "xmsg_unknown_form_class";
	private static final String RESKEY_FORM_WITHOUT_CLASS = "xmsg_form_without_class";
	private static final String RESKEY_LISTFORM_WITHOUT_LIST = "xmsg_listform_without_list";
	private static final String RESKEY_LIST_IN_NOLIST = "xmsg_list_in_nolistform";
	private static final String RESKEY_NO_CHILDREN_ALLOWED = "xmsg_no_children_allowed";
	private static final String RESKEY_SCHEMAREF_NOT_FOUND = "xmsg_schemaref_not_found";
	private static final String RESKEY_PROPERTYREF_NOT_FOUND = "xmsg_propertyref_not_found";
	private static final String RESKEY_CONTROL_NOT_MANDATORY = "xmsg_control_not_mandatory";
	private static final String RESKEY_CONTROL_NOT_CONNECTED = "xmsg_control_not_connected";
	private static final String RESKEY_READONLY_CONNECTED = "xmsg_readonly_connected";
	private static final String RESKEY_HREF_IS_SCHEMAREF = "xmsg_href_is_schemaref";
	private static final String RESKEY_HREF_IS_PROPERTYREF = "xmsg_href_is_propertyref";
	private static final String RESKEY_HREF_IS_SCHEMAREF_GROUP = "xmsg_href_is_schemaref_group";
	private static final String RESKEY_HREF_IS_PROPERTYREF_GROUP = "xmsg_href_is_propertyref_group";
	private static final String RESKEY_URL_IS_SCHEMAREF = "xmsg_url_is_schemaref";
	private static final String RESKEY_URL_IS_PROPERTYREF = "xmsg_url_is_propertyref";
	private static final String RESKEY_URL_IS_SCHEMAREF_GROUP = "xmsg_url_is_schemaref_grou";
	private static final String RESKEY_URL_IS_PROPERTYREF_GROUP = "xmsg_url_is_propref_group";
	private static final String RESKEY_CONTROL_WIDTH_MIN = "xmsg_control_width_min";
	private static final String RESKEY_CONTROL_WIDTH_MAX = "xmsg_control_width_max";
	private static final String RESKEY_CONTROL_HEIGHT_MIN = "xmsg_control_height_min";
	private static final String RESKEY_CONTROL_HEIGHT_MAX = "xmsg_control_height_max";
	private static final String RESKEY_TIMESTAMP_CONTROL = "xmsg_timestamp_control";
	private static final String RESKEY_OVERLAPPING_CONTROLS = "xmsg_overlapping_controls";
	private static final String RESKEY_FORM_TOO_SMALL = "xmsg_form_too_small";
	private static final String RESKEY_ITEM_TOO_SMALL = "xmsg_group_too_small";
	private static final String RESKEY_MANDATORY_WO_ERRORTEXT = "xmsg_mandatory_wo_errortext";
	private static final String RESKEY_VALUE_INVALID_FOR_SCHEMA = "xmsg_value_invalid_for_schema";
	private static final String RESKEY_VALUE_INVALID_FOR_PROP = "xmsg_value_invalid_for_prop";
	private static final String RESKEY_UNCHECKED_INVALID_FOR_SCHEMA = "xmsg_unchecked_invalid_for_sche";
	private static final String RESKEY_UNCHECKED_INVALID_FOR_PROP = "xmsg_unchecked_invalid_for_prop";
	private static final String RESKEY_CONNECTED_TO_SCHEMA_AND_PROPERTY = "xmsg_conn_schema_prop";
	private static final String RESKEY_SERVER_CHECK_NOT_AVAILABLE = "xmsg_no_server_check";
	private static final String RESKEY_RUNNING_SERVER_CHECK = "xmsg_running_server_check";
	private static final String RESKEY_RUNNING_GLOBAL_CHECKS = "xmsg_running_global_checks";
	private static final String RESKEY_RUNNING_SCHEMA_CHECK = "xmsg_running_schema_check";
	private static final String RESKEY_ALL_LABELS_ALLOW_HTML = "xmsg_all_labels_allow_html";
	private static final String RESKEY_LABEL_ALLOWS_HTML = "xmsg_label_allows_html";
	private static final String RESKEY_CHECKBOX_EMPTY_VAL = "xmsg_checkbox_empty_val";
	private static final String RESKEY_RADIO_EMPTY_VAL = "xmsg_radio_empty_val";
	private static final String RESKEY_CBITEM_EMPTY_VAL = "xmsg_cbitem_empty_val";
	private static final String RESKEY_CBITEM_EMPTY_DISPLAY = "xmsg_cbitem_empty_display";
	private static final String RESKEY_INVALID_DEFAULT_VALUE = "xmsg_invalid_default_val";
	private static final String RESKEY_VARIABLE_NOT_ALLOWED = "xmsg_var_not_allowed";
	private static final String RESKEY_LINKVIS_TO_UNBOUND = "xmsg_linkvis_to_unbound";
	private static final String RESKEY_IMAGE_DATATYPE_PROP = "xmsg_image_datatype_prop";
	private static final String RESKEY_IMAGE_DATATYPE_SCHEMA = "xmsg_image_datatype_schema";
	private static final String RESKEY_DISPLAYNAME_NOT_USED = "xmsg_displayname_not_used";
	private static final String RESKEY_DATE_BROWSER_SCHEMA_TYPES = "xmsg_date_browser_stypes";
	private static final String RESKEY_USER_BROWSER_SCHEMA_TYPES = "xmsg_user_browser_stypes";
	private static final String RESKEY_ITEM_BROWSER_SCHEMA_TYPES = "xmsg_item_browser_stypes";
	private static final String RESKEY_THUMBNAIL_BROWSER_SCHEMA_TYPES = "xmsg_thumb_browser_stypes";
	private static final String RESKEY_DATE_BROWSER_PROPERTY_TYPES = "xmsg_date_browser_ptypes";
	private static final String RESKEY_USER_BROWSER_PROPERTY_TYPES = "xmsg_user_browser_ptypes";
	private static final String RESKEY_ITEM_BROWSER_PROPERTY_TYPES = "xmsg_item_browser_ptypes";
	private static final String RESKEY_THUMBNAIL_BROWSER_PROPERTY_TYPES = "xmsg_thumb_browser_ptypes";
	private static final String RESKEY_FORM_WITHOUT_SAVE = "xmsg_form_without_save";
	
	/**
	 * Loaded once for the class in the default locale. It maps "<SimpleClassName>_<key>" or
	 * "property_<key>" to the property name an item really uses.
	 */
	static ResourceBundle props = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.propertyKeys");	
	
	/**
	 * Variable names that checkVariables accepts in captions as $name or %name%. Any name
	 * beginning with "ext_" is accepted as well.
	 */
	private static Set allowedVariables = new HashSet();
	static {
		allowedVariables.add("date");
		allowedVariables.add("time");
		allowedVariables.add("fulldate");
		allowedVariables.add("locDate");
		allowedVariables.add("locTime");
		allowedVariables.add("sap_user");
		allowedVariables.add("sap_language");
		allowedVariables.add("clientcountry");
		allowedVariables.add("datapath");
		allowedVariables.add("dataurl");
		allowedVariables.add("querystring");
		allowedVariables.add("projectroot");
		allowedVariables.add("xmlformsroot");
		allowedVariables.add("contentaccess");
	}
	
	/**
	 * Source of the editor model (forms, data schema, project properties), of the user locale and
	 * of the server channel used by runServerCheck.
	 */
	private EditorManager editorManager;
	private ResourceBundle res;
	private DataTypeChecker dataTypeChecker;
	/**
	 * Root group of the form being checked. checkForm sets it before walking the form, and every
	 * report entry raised while that form is checked carries it.
	 */
	private FormItem currentForm;
	/**
	 * Set only when the form class is valid. For a form with an unknown class the value from the
	 * previous form remains.
	 */
	private int currentFormClass;
	/**
	 * Grid step of the current form. 0 means the min/max size limits are used unrounded.
	 */
	private int currentGridStep;
	/**
	 * Nothing in this class sets it to false, so check() always counts and runs the server step.
	 */
	private boolean doRunServerCheck = true;
	private boolean foundList;
	/**
	 * Reset at the start of each valid form. It becomes true when any label in the tree has href
	 * "save" or any button has action "save".
	 */
	private boolean foundSave;
	/**
	 * Spans all forms. It is reset once in check() and set by any editing control bound to the
	 * default:displayname property.
	 */
	private boolean displayNameUsed = false;
	/**
	 * Watchers are notified in the order they were added.
	 */
	private Vector watchers;
	
	public ConsistencyChecker (EditorManager em) {
		super();
		this.editorManager = em;
		// Messages are localized for the user's locale, which the editor manager supplies.
		this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.Res",editorManager.getUserLocale());
		this.dataTypeChecker = new DataTypeChecker();
		this.watchers = new Vector();
	}

	/**
	 * Runs every check and returns the filled report. The step count given to watchers is one per
	 * form, plus the schema and global steps, plus the server step, so 3 forms give 3 + 2 + 1 = 6.
	 * Each of those steps is later matched by one stepStarted/stepFinished pair, with checkForm
	 * issuing the pairs for the forms.
	 */
	public ConsistencyCheckReport check() {
		// collects info, warnings, errors, fatals
		ConsistencyCheckReport result = new ConsistencyCheckReport();
		
		try {
		
			int steps = 0;
			Vector models = editorManager.getEditorModel().getFormManager().getFormModelVector();
			// The 2 counts the schema-default step and the global-check step, which run before the
			// forms.
			steps += models.size() + 2;
			if (doRunServerCheck) steps++;
			
			// notify watchers
			Iterator i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				// checkStarted must come before any stepStarted so that watchers know the total
				// number of steps.
				w.checkStarted(res.getString("xmsg_name_prj_check"),steps);
			}
			i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				w.stepStarted(res.getString(RESKEY_RUNNING_SCHEMA_CHECK));
			}
			// 0. check schema defaults
			checkDataSchema(result, editorManager.getEditorModel().getDataManager().getDataView().getSchemaNode());
			
			// The schema step has ended; the global checks follow as the second counted step.
			i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				w.stepFinished();
			}
			i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				w.stepStarted(res.getString(RESKEY_RUNNING_GLOBAL_CHECKS));
			}
						
			// 0.1 run Global checks
			runGlobalChecks(result);
			
			i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				w.stepFinished();
			}
					
			// 1. for each FormModel: get root group
			this.displayNameUsed = false;
			// An array of the models is used so the loop does not iterate over the shared Vector.
			FormModel[] fm = (FormModel[]) models.toArray(new FormModel[0]);
			for (int i1 = 0; i1 < fm.length; i1++) {
				checkFormModel(result, fm[i1]);
			}
			// The warning is raised only after all forms have been walked, because a binding in
			// any one form counts as use.
			if (!this.displayNameUsed) {
				// The path is fixed. If the project has no such property node, nothing is
				// reported.
				GenericDataObject obj = (GenericDataObject) getDataManager().getPropertyNode("/Properties/default:displayname");
				if (obj != null) {
					result.addWarning(obj,res.getString(RESKEY_DISPLAYNAME_NOT_USED));
				}
			}
			
			// The server check is the last counted step and sends a request through the editor
			// manager.
			if (this.doRunServerCheck) {
				i = watchers.iterator();
				while (i.hasNext()) {
					CheckWatcher w = (CheckWatcher)i.next();
					w.stepStarted(res.getString(RESKEY_RUNNING_SERVER_CHECK));
				}
				
				runServerCheck(result); 
				
				i = watchers.iterator();
				while (i.hasNext()) {
					CheckWatcher w = (CheckWatcher)i.next();
					w.stepFinished();
				}
			}

		}
		finally {
			// Runs even when a step throws: the report is finished and every watcher gets
			// checkFinished, then the exception propagates and nothing is returned.
			result.finish();
			// inform the watchers
			Iterator i = watchers.iterator();
			while (i.hasNext()) {
				CheckWatcher w = (CheckWatcher)i.next();
				w.checkFinished();
			}
		}
		
		return result;
	}
	/**
	 * Backed by a Vector. Adding the same watcher twice makes it receive every notification twice.
	 */
	public void addWatcher(CheckWatcher watcher) {
		this.watchers.add(watcher);
	}
	
	/**
	 * Vector.remove removes only the first occurrence of the watcher.
	 */
	public void removeWatcher(CheckWatcher watcher) {
		this.watchers.remove(watcher);
	}

	private void checkFormModel(ConsistencyCheckReport report, FormModel model) {
		// Each form model is checked from its root group, which becomes currentForm.
		checkForm(report, model.getRootGroup());
		
	}
	
	/**
	 * Checks one form root. A missing class property gives a single error and skips both the
	 * children and the size and overlap checks; an unknown class value still gets the size and
	 * overlap checks. Every path ends with one stepFinished, matching the stepStarted sent at the
	 * top.
	 */
	private void checkForm(ConsistencyCheckReport report, FormItem item) {
		
		// Must be set first, because every report entry raised while this form is checked refers
		// to it.
		this.currentForm = item;
		Property pFormName = getProperty(item, PROP_FORM_CAPTION);
		String formName;
		// A form without a caption is announced with an empty name.
		if (pFormName != null) formName = pFormName.getStringValue();
		else formName = "";
		// inform the watchers
		Iterator i = watchers.iterator();
		while (i.hasNext()) {
			CheckWatcher w = (CheckWatcher)i.next();
			String text = res.getString("xmsg_checking_form");
			// The message text is expected to hold a {0} placeholder for the form name.
			text = MessageFormat.format(text,new Object[] {formName});
			w.stepStarted(text);
		}
		
		boolean validClass = false;
		Property pFormCl = getProperty(item, PROP_FORM_CLASS);
		if (pFormCl != null) {
			String formCl = pFormCl.getStringValue();
			if (PROP_FORM_CLASS_FORM.equals(formCl)) {
				this.currentFormClass = CLASS_FORM;
				validClass = true;
				
			}
			else if (PROP_FORM_CLASS_LIST.equals(formCl)) {
				this.currentFormClass = CLASS_LIST;
				validClass = true;
			}
			else if (PROP_FORM_CLASS_SHOW.equals(formCl)) {
				this.currentFormClass = CLASS_SHOW;
				validClass = true;
			}
			// Read per form. For example, a form with gridstep 10 makes checkItem round the
			// min/max size limits of its items to multiples of 10.
			Property pGridStep = getProperty(item, PROP_FORM_GRIDSTEP);
			if (pGridStep != null) 
				this.currentGridStep = pGridStep.getIntValue();
			else this.currentGridStep = 0;
			// Only a recognised class lets the children be checked; the save flags are reset first
			// so that results from a previous form do not carry over.
			if (validClass) {
				foundList = false;
				foundSave = false;
				// iterate over children
				Enumeration ch = item.children();
				if (ch != null) {
					while (ch.hasMoreElements()) {
						FormItem child = (FormItem) ch.nextElement();
						checkItem(report, child);
					}
				}
				// Only class "form" needs a save trigger. List and show forms are never reported
				// for lacking one.
				if (this.currentFormClass == CLASS_FORM && !foundSave) {
					report.addError(item,this.currentForm,res.getString(RESKEY_FORM_WITHOUT_SAVE));
				}
			}
			else {
				report.addError(item, this.currentForm,res.getString(RESKEY_UNKNOWN_FORM_CLASS));
			}
			// Size and overlap checks look only at geometry and ignore the form class.
			checkAbsoluteSize(report, item);
			checkOverlap(report, item);
		}
		else {
			report.addError(item,this.currentForm,res.getString(RESKEY_FORM_WITHOUT_CLASS));
		}
		
		// inform the watchers
		i = watchers.iterator();
		while (i.hasNext()) {
			CheckWatcher w = (CheckWatcher)i.next();
			w.stepFinished();
		}
	}
	
	/**
	 * Checks one item, then recurses depth first into its children. The type-specific checks are
	 * chosen by simple class name; the checks after them apply to every item, so a label gets both
	 * its own checks and the general reference and size checks.
	 */
	private void checkItem(ConsistencyCheckReport report, FormItem item) {
		String className = item.getClass().getName();
		int idx = className.lastIndexOf('.');
		if (idx >= 0) className = className.substring(idx + 1);
		// An item that forbids children but still has some is a structural fault, so it is
		// reported as fatal rather than as an error.
		if (!item.getAllowsChildren() && !item.isLeaf()) {
			report.addFatal(item,this.currentForm,res.getString(RESKEY_NO_CHILDREN_ALLOWED));
		}
		if (JAVA_CLASS_LIST.equals(className)) {
			foundList = true;
		}
		else if (JAVA_CLASS_LABEL.equals(className)) {
			// Items reached from checkForm are children of another item, so the parent is present
			// here.
			String parentClass = item.getParent().getClass().getName();
			idx = parentClass.lastIndexOf('.');
			if (idx > 0) parentClass = parentClass.substring(idx + 1);
			boolean parentHasSchemaRef = false;
			boolean parentHasPropRef = false;
			// Only an enclosing group control lends its schemaRef or propertyRef to the label; any
			// other parent leaves both flags false.
			if (JAVA_CLASS_IMAGEGROUP.equals(parentClass)) {
				// property dialog for a label within a property group can have a schemaRef or a propertyRef
				FormItem parent = (FormItem) item.getParent();
				parentHasSchemaRef = !isPropertyEmpty(parent,PROP_SCHEMAREF);
				parentHasPropRef = !isPropertyEmpty(parent,PROP_PROPERTYREF);
			}
			Property pHref = getProperty(item, PROP_LABEL_HREF);
			if (pHref != null) {
				String href = pHref.getStringValue();
				if (PROP_HREF_SCHEMAREF.equals(href)) {
					// remove entry if schemaRef is !="" or parent has schemaRef
					Property pSchema = getProperty(item, PROP_SCHEMAREF);
					// href "schemaRef" needs a schemaRef on the label itself or on its group
					// parent. A missing property and an empty value are treated alike.
					if (!parentHasSchemaRef && (pSchema == null || pSchema.getStringValue().equals("")))
						report.addError(item,this.currentForm,res.getString(RESKEY_HREF_IS_SCHEMAREF));
				}
				else if (PROP_HREF_PROPERTYREF.equals(href)) {
					// remove entry if propertyRef is !="" or parent has propertyRef
					Property pProperty = getProperty(item, PROP_PROPERTYREF);
					if (!parentHasPropRef && (pProperty == null || pProperty.getStringValue().equals("")))
						report.addError(item,this.currentForm,res.getString(RESKEY_HREF_IS_PROPERTYREF));
				}
				else if (PROP_HREF_SAVE.equals(href)) {
					// A label linking to "save" counts as the form's save trigger, just as a save
					// button does.
					foundSave = true;
				}
			}
			// Project htmloutput "1" warns for each label that allows HTML. Value "2" is reported
			// once for the project by runGlobalChecks.
			if ("1".equals(editorManager.getEditorModel().getProjectProperty(PROP_LABEL_HTMLOUTPUT))) {
				// remove entry if htmloutput is "true"
				Property htmloutput = getProperty(item, PROP_LABEL_HTMLOUTPUT);
				if (htmloutput != null && PROP_VAL_TRUE.equalsIgnoreCase(htmloutput.getStringValue())) {				
					report.addWarning(item,this.currentForm,res.getString(RESKEY_LABEL_ALLOWS_HTML));
				}
			}			
			// Checked only for labels: a label whose link property names another item needs that
			// item to be bound to data.
			checkLinkedVisibility(report, item);
		}
		else if (JAVA_CLASS_BUTTON.equals(className)) {
			// search for save
			Property pAction = getProperty(item, PROP_BUTTON_ACTION);
			if (pAction != null) {
				String action = pAction.getStringValue();
				if (PROP_ACTION_SAVE.equals(action)) {
					foundSave = true;
				}
			}							
		}
		else if (JAVA_CLASS_IMAGE.equals(className) || JAVA_CLASS_IMAGEITEM.equals(className)) {
			// The data type is checked first. The href and url checks below then test only that
			// the reference they name is present.
			this.checkImageDataType(report,item);
			String parentClass = item.getParent().getClass().getName();
			idx = parentClass.lastIndexOf('.');
			if (idx > 0) parentClass = parentClass.substring(idx + 1);
			boolean parentHasSchemaRef = false;
			boolean parentHasPropRef = false;
			// As for labels, only a group control parent lends its references.
			if (JAVA_CLASS_IMAGEGROUP.equals(parentClass)) {
				// property dialog for an image within a property group can have a schemaRef or a propertyRef
				FormItem parent = (FormItem) item.getParent();
				parentHasSchemaRef = !isPropertyEmpty(parent,PROP_SCHEMAREF);
				parentHasPropRef = !isPropertyEmpty(parent,PROP_PROPERTYREF);
			}
			Property pHref = getProperty(item, PROP_IMAGE_HREF);
			if (pHref != null) {
				String href = pHref.getStringValue();
				if (PROP_HREF_SCHEMAREF.equals(href)) {
					// remove entry if schemaRef is !="" or parent has schemaRef
					if (!parentHasSchemaRef && isPropertyEmpty(item,PROP_SCHEMAREF))
						report.addError(item,this.currentForm,res.getString(RESKEY_HREF_IS_SCHEMAREF));
				}
				else if (PROP_HREF_PROPERTYREF.equals(href)) {
					// remove entry if propertyRef is !="" or parent has propertyRef
					if (!parentHasPropRef && isPropertyEmpty(item,PROP_PROPERTYREF))
						report.addError(item,this.currentForm,res.getString(RESKEY_HREF_IS_PROPERTYREF));
				}
			}
			Property pUrl = getProperty(item, PROP_IMAGE_URL);
			if (pUrl != null) {
				String url = pUrl.getStringValue();
				// The url property follows the same rule but reports its own url messages.
				if (PROP_URL_SCHEMAREF.equals(url)) {
					// remove entry if schemaRef is !="" or parent has schemaRef
					if (!parentHasSchemaRef && isPropertyEmpty(item,PROP_SCHEMAREF))
						report.addError(item,this.currentForm,res.getString(RESKEY_URL_IS_SCHEMAREF));
				}
				else if (PROP_URL_PROPERTYREF.equals(url)) {
					// remove entry if propertyRef is !="" or parent has propertyRef
					if (!parentHasPropRef && isPropertyEmpty(item,PROP_PROPERTYREF))
						report.addError(item,this.currentForm,res.getString(RESKEY_URL_IS_PROPERTYREF));
				}
			}		
		}
		else if (JAVA_CLASS_CHECKBOX.equals(className)) {
			// The checked and unchecked values are validated against the bound data types before
			// the empty-value info is added.
			checkCBDataType(report,item);
			// remove entry if value is ""
			Property pValue = getProperty(item, PROP_VALUE);
			if (pValue != null) {
				String value = pValue.getStringValue();
				// An empty value is only an info, not a warning.
				if ("".equals(value)) {
					report.addInfo(item,this.currentForm,res.getString(RESKEY_CHECKBOX_EMPTY_VAL));
				}
			}
		}
		else if (JAVA_CLASS_RADIOBUTTON.equals(className)) {
			checkRadioDataType(report,item);
			// remove entry if value is ""
			Property pValue = getProperty(item, PROP_VALUE);
			if (pValue != null) {
				String value = pValue.getStringValue();
				if ("".equals(value)) {
					report.addInfo(item,this.currentForm,res.getString(RESKEY_RADIO_EMPTY_VAL));
				}
			}			
		}
		else if (JAVA_CLASS_COMBOBOX.equals(className)) {
			// A combo box's values live in its children, so checkComboDataType walks them.
			checkComboDataType(report, item);
		}
		else if (JAVA_CLASS_TEXTFIELD.equals(className) || JAVA_CLASS_TEXTAREA.equals(className)) {
			// Only text fields and text areas get their captions scanned for variables.
			checkVariables(report,item);
		}
		else if (JAVA_CLASS_BROWSER.equals(className)) {
			// check datatypes of schema and property
			// depending on action
			this.checkBrowserType(report,item);
		}					
		// Runs for every item type. A non-empty schemaRef must resolve to a schema node, and the
		// error message names the reference that did not resolve.
		Property pSchema = getProperty(item, PROP_SCHEMAREF);
		if (pSchema != null) {
			String ref = pSchema.getStringValue();
			if (!ref.equals("")) {
				// get data object with this schemaRef
				AbstractDataObject obj = getDataManager().getSchemaNode(ref);
				if (obj == null) {
					String msg = res.getString(RESKEY_SCHEMAREF_NOT_FOUND);
					msg = MessageFormat.format(msg,new Object[] {ref});
					report.addError(item,this.currentForm,msg);
				}
			}
		}
		Property pProp = getProperty(item, PROP_PROPERTYREF);
		if (pProp != null) {
			String ref = pProp.getStringValue();
			// An empty propertyRef means the item is unbound, so no lookup is made.
			if (!ref.equals("")) {
				// get data object with this propertyRef
				AbstractDataObject obj = getDataManager().getPropertyNode(ref);
				if (obj == null) {
					String msg = res.getString(RESKEY_PROPERTYREF_NOT_FOUND);
					msg = MessageFormat.format(msg,new Object[] {ref});
					report.addError(item,this.currentForm,msg);
				}
				else {
					// An editing control may not write to a read-only property; display-only items
					// may still show one.
					if (obj.isReadOnly() && item.isEditingControl()) {
						String msg = res.getString(RESKEY_READONLY_CONNECTED);
						msg = MessageFormat.format(msg,new Object[] {ref});
						report.addError(item,this.currentForm,msg);						
					}
				}
			}
		}
		// Binding to both a schema node and a property is only a warning; each binding was already
		// checked on its own above.
		if (pSchema != null && pProp != null && !"".equals(pSchema.getStringValue()) &&
			 !"".equals(pProp.getStringValue()))  {
			report.addWarning(item,this.currentForm,res.getString(RESKEY_CONNECTED_TO_SCHEMA_AND_PROPERTY));
		}
		// Only an explicit mandatory "false" counts. For example, a control with mandatory "false"
		// bound to a property whose data object is mandatory gets an error naming the property
		// reference.
		Property pMand = getProperty(item, PROP_MANDATORY);
		if (pMand != null && pProp != null) {
			String mand = pMand.getStringValue();
			if (PROP_VAL_FALSE.equals(mand)) {
				String ref = pProp.getStringValue();
				if (!ref.equals("")) {
					// get data object with this propertyRef
					AbstractDataObject obj = getDataManager().getPropertyNode(ref);
					if (obj != null) {
						if (obj.isMandatory()) {
							String msg = res.getString(RESKEY_CONTROL_NOT_MANDATORY);
							msg = MessageFormat.format(msg,new Object[] {ref});
							report.addError(item,this.currentForm,msg);
						}
					}
				}
			}
		}		
		// Runs for every item. Its own guards restrict it to items whose mandatory flag is "true".
		this.checkMandatoryErrorText(report, item);
			
		// An editing control with neither a non-empty propertyRef nor a non-empty schemaRef gets a
		// warning that it is not connected.
		if (item.isEditingControl()) {
			// datamodel object can be there
			boolean connected = false;
			if (pProp != null) {
				if (!pProp.getStringValue().equals("")) {
					connected = true;
					// get data object from the property and check if it is displayname
					GenericDataObject obj = (GenericDataObject) this.getDataObjectFromProperty(item);
					if (obj != null) {
						// Namespace prefix and node name are joined, so a property "displayname"
						// in namespace "default" yields "default:displayname" and marks the
						// display name as used.
						String objName = obj.getNamespacePrefix() + ":" + obj.toString();
						if ("default:displayname".equals(objName)) this.displayNameUsed = true;
					}
				}
			}
			if (pSchema != null) {
				if (!pSchema.getStringValue().equals("")) {
					connected = true;
				}
			}
			if (!connected) {
				report.addWarning(item, this.currentForm,res.getString(RESKEY_CONTROL_NOT_CONNECTED));
			}
		}
		// A timestamp edit must be bound by propertyRef to a property whose data type is exactly
		// "Timestamp" (case-sensitive). A schemaRef binding does not satisfy this.
		if (item instanceof XFTimestampEdit) {
			// must be connected to timestamp property
			boolean ok = false;
			if (pProp != null) {
				if (!pProp.getStringValue().equals("")) {
					String ref = pProp.getStringValue();
					if (!ref.equals("")) {
						// get data object with this propertyRef
						AbstractDataObject obj = getDataManager().getPropertyNode(ref);
						if (obj != null) {
							if ("Timestamp".equals(obj.getDataType())) ok = true;
						}
					}
				}
			}
			if (!ok) {
				report.addError(item,this.currentForm,res.getString(RESKEY_TIMESTAMP_CONTROL));
			}			
		}
		// Width limits are widened to the grid. The minimum is rounded down and the maximum
		// rounded up to a multiple of the grid step: with gridstep 10, minwidth 25 becomes 20 and
		// maxwidth 95 becomes 100, so widths 20 through 100 pass.
		Property pWidth = getProperty(item,PROP_WIDTH);
		if (pWidth != null) {
			int w = pWidth.getIntValue();
			Property pMinWidth = getProperty(item, PROP_MINWIDTH);
			if (pMinWidth != null) {
				int min = pMinWidth.getIntValue();
				if (currentGridStep > 0) {
					// A step of 0 skips the rounding, which also avoids a remainder by zero.
					int mod = min % currentGridStep;
					if (mod != 0) min = min - mod;
				}
				if (w < min) {
					String msg = res.getString(RESKEY_CONTROL_WIDTH_MIN);
					msg = MessageFormat.format(msg,
						new Object[] {String.valueOf(min)});
					report.addError(item,this.currentForm,msg);					
				}
			}
			Property pMaxWidth = getProperty(item, PROP_MAXWIDTH);
			if (pMaxWidth != null) {
				int max = pMaxWidth.getIntValue();
				if (currentGridStep > 0) {
					int mod = max % currentGridStep;
					if (mod != 0) max = max + (currentGridStep - mod);
				}
				if (w > max) {
					String msg = res.getString(RESKEY_CONTROL_WIDTH_MAX);
					msg = MessageFormat.format(msg,
						new Object[] {String.valueOf(max)});
					report.addError(item,this.currentForm,msg);					
				}
			}
		}
		// Height limits use the same grid rounding as width: minimum rounded down, maximum rounded
		// up.
		Property pHeight = getProperty(item,PROP_HEIGHT);
		if (pHeight != null) {
			int h = pHeight.getIntValue();
			Property pMinHeight = getProperty(item, PROP_MINHEIGHT);
			if (pMinHeight != null) {
				int min = pMinHeight.getIntValue();
				if (currentGridStep > 0) {
					int mod = min % currentGridStep;
					if (mod != 0) min = min - mod;
				}
				if (h < min) {
					String msg = res.getString(RESKEY_CONTROL_HEIGHT_MIN);
					msg = MessageFormat.format(msg,
						new Object[] {String.valueOf(min)});
					report.addError(item,this.currentForm,msg);					
				}
			}
			Property pMaxHeight = getProperty(item, PROP_MAXHEIGHT);
			if (pMaxHeight != null) {
				int max = pMaxHeight.getIntValue();
				if (currentGridStep > 0) {
					int mod = max % currentGridStep;
					if (mod != 0) max = max + (currentGridStep - mod);
				}
				if (h > max) {
					String msg = res.getString(RESKEY_CONTROL_HEIGHT_MAX);
					msg = MessageFormat.format(msg,
						new Object[] {String.valueOf(max)});
					report.addError(item,this.currentForm,msg);					
				}
			}
		}
		// iterate over children
		Enumeration ch = item.children();
		if (ch != null) {
			while (ch.hasMoreElements()) {
				FormItem child = (FormItem) ch.nextElement();
				checkItem(report,child);
			}
		}
	}
	
	/**
	 * Walks the whole data schema tree. For each GenericDataObject whose element has a "default"
	 * attribute, the default is validated against the node's data type with the mandatory flag
	 * false, and an invalid default gives a warning.
	 */
	private void checkDataSchema(ConsistencyCheckReport report, TreeNode node) {
		if (node instanceof GenericDataObject) {
			GenericDataObject obj = (GenericDataObject)node;
			Element element = (Element) obj.getElementNode();
			if (element != null && element.hasAttribute("default")) {
				String def = element.getAttribute("default");
				if (def != null) {
					String type = obj.getDataType();
					if (!dataTypeChecker.validate(type, def, false)) {
						report.addWarning(obj, res.getString(RESKEY_INVALID_DEFAULT_VALUE));
					}
				}
			}
		}
		// Children are visited whether or not this node is a GenericDataObject, so every node in
		// the tree is reached.
		Enumeration en = node.children();
		while (en.hasMoreElements()) {
			TreeNode ch = (TreeNode) en.nextElement();
			checkDataSchema(report, ch);
		}
	}
	/**
	 * First character of a $variable: a letter or an underscore.
	 */
	private boolean isVarStart(char c) {
		if (Character.isLetter(c)) return true;
		if (c == '_') return true;
		return false;
	}
	/**
	 * Later characters of a $variable may also be digits, '-' or '.'.
	 */
	private boolean isVarIdentifier(char c) {
		if (Character.isLetter(c)) return true;
		if (Character.isDigit(c)) return true;
		if (c == '_') return true;
		if (c == '-') return true;
		if (c == '.') return true;
		return false;			
	}
	
	/**
	 * The link property is read by its raw name rather than through getProperty. The linked item
	 * counts as bound when it has a schemaRef or propertyRef, or an href beginning with
	 * "/DataSchema" or "/Properties" (case-sensitive). A link to an id the form manager cannot
	 * find is not reported.
	 */
	private void checkLinkedVisibility(ConsistencyCheckReport report,FormItem item) {
		Property pLinkVis = item.getProperty(PROP_LINKVIS);
		if (pLinkVis != null) {
			String linkedId = pLinkVis.getStringValue();
			FormItem linkedItem = editorManager.getEditorModel().getFormManager().getItemById(linkedId);
			if (linkedItem != null) {
				Property pSchemaRef = getProperty(linkedItem, PROP_SCHEMAREF);
				Property pPropRef = getProperty(linkedItem, PROP_PROPERTYREF);
				Property pHRef = getProperty(linkedItem,PROP_HREF);
				String schemaRef = pSchemaRef != null ? pSchemaRef.getStringValue() : "";
				String propRef = pPropRef != null ? pPropRef.getStringValue() : "";
				String href = pHRef != null ? pHRef.getStringValue() : "";
				if ("".equals(schemaRef) && "".equals(propRef) &&
					!href.startsWith("/DataSchema") && !href.startsWith("/Properties")) {
					report.addError(item,this.currentForm,res.getString(RESKEY_LINKVIS_TO_UNBOUND));
				}
			}
		}
	}
	
	/**
	 * Scans the raw "caption" property in two passes, one for $name and one for %name%, and
	 * reports each name that is neither in allowedVariables nor begins with "ext_". For example,
	 * "Hi $user1!" reports "user1", and "%date% %ext_x%" reports nothing.
	 */
	private void checkVariables(ConsistencyCheckReport report,FormItem item) {
		Property pCaption = item.getProperty(PROP_CAPTION);
		if (pCaption != null) {
			String caption = pCaption.getStringValue(); 
			int idx;
			// Each pass of the loop cuts the caption after the variable just read. endIdx is
			// always past the '$', so every pass removes at least one character and the loop ends.
			while ((idx = caption.indexOf('$')) >= 0) {
				int endIdx = idx+1;
				// the first character must be a variable start, the following ones identifier characters
				while ((endIdx < caption.length()) && (this.isVarStart(caption.charAt(endIdx))
						|| ((endIdx != idx+1) && this.isVarIdentifier(caption.charAt(endIdx))))) {
					endIdx++;
				}
				String var = caption.substring(idx+1, endIdx);
				if (var.length() > 0 && !allowedVariables.contains(var) && !var.startsWith("ext_")) {
					String msg = res.getString(RESKEY_VARIABLE_NOT_ALLOWED);
					msg = MessageFormat.format(msg,
						new Object[] {var});
					report.addError(item,this.currentForm,msg);					
				}
				caption = caption.substring(endIdx);
			}
			// The caption is restored for the %name% pass, because the $ pass consumed it.
			caption = pCaption.getStringValue();
			while ((idx = caption.indexOf('%')) >= 0) {
				// Names run to the next '%'. An unpaired '%' ends the scan, and "%%" gives an
				// empty name, which is skipped.
				int endIdx = caption.indexOf('%',idx+1);
				if (endIdx > 0) {
					String var = caption.substring(idx+1, endIdx);
					if (var.length() > 0 && !allowedVariables.contains(var) && !var.startsWith("ext_")) {
						String msg = res.getString(RESKEY_VARIABLE_NOT_ALLOWED);
						msg = MessageFormat.format(msg,
							new Object[] {var});
						report.addError(item,this.currentForm,msg);					
					}
					caption = caption.substring(endIdx+1);
				}
				else {
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the schema node named by the item's schemaRef, or null when the property is missing
	 * or empty.
	 */
	private AbstractDataObject getDataObjectFromSchema(FormItem item) {
		Property pSchema = getProperty(item, PROP_SCHEMAREF);
		if (pSchema != null) {
			String ref = pSchema.getStringValue();
			return getDataObjectFromSchema(ref);
		}
		return null;
	}
	
	/**
	 * Returns the property node named by the item's propertyRef, or null when the property is
	 * missing or empty.
	 */
	private AbstractDataObject getDataObjectFromProperty(FormItem item) {
		Property pProp = getProperty(item, PROP_PROPERTYREF);
		if (pProp != null) {
			String ref = pProp.getStringValue();
			return getDataObjectFromProperty(ref);
		}
		return null;
	}
	
	/**
	 * An empty ref returns null without asking the data manager.
	 */
	private AbstractDataObject getDataObjectFromSchema(String ref) {		
		if (!ref.equals("")) {
			// get data object with this schemaRef
			AbstractDataObject obj = getDataManager().getSchemaNode(ref);
			return obj;
		}
		return null;
	}
	
	/**
	 * An empty ref returns null without asking the data manager.
	 */
	private AbstractDataObject getDataObjectFromProperty(String ref) {		
		if (!ref.equals("")) {
			// get data object with this propertyRef
			AbstractDataObject obj = getDataManager().getPropertyNode(ref);
			return obj;
		}
		return null;
	}
	
	/**
	 * The checked value and the unchecked value are each validated against the schema-bound object
	 * and against the property-bound object, with a separate message for each of the four cases. A
	 * failed validation is a warning.
	 */
	private void checkCBDataType(ConsistencyCheckReport report,FormItem item) {
		
		// get attributes
		Property pValue = getProperty(item, PROP_VALUE);
		Property pUncheckedValue = getProperty(item, PROP_UNCHECKEDVALUE);
		AbstractDataObject obj = this.getDataObjectFromSchema(item);
		if (pValue != null && obj != null) {
			String val = pValue.getStringValue();
			String msg = res.getString(RESKEY_VALUE_INVALID_FOR_SCHEMA);
			this.checkDataType(report,item,val,obj,msg);
		}
		if (pUncheckedValue != null && obj != null) {
			String val = pUncheckedValue.getStringValue();
			String msg = res.getString(RESKEY_UNCHECKED_INVALID_FOR_SCHEMA);
			this.checkDataType(report,item,val,obj,msg);
		}
		// The property-bound object replaces the schema one, so a box bound both ways is checked
		// against both.
		obj = this.getDataObjectFromProperty(item);
		if (pValue != null && obj != null) {
			String val = pValue.getStringValue();
			String msg = res.getString(RESKEY_VALUE_INVALID_FOR_PROP);
			this.checkDataType(report,item,val,obj,msg);
		}
		if (pUncheckedValue != null && obj != null) {
			String val = pUncheckedValue.getStringValue();
			String msg = res.getString(RESKEY_UNCHECKED_INVALID_FOR_PROP);
			this.checkDataType(report,item,val,obj,msg);
		}				
	}
	
	/**
	 * Like the checkbox check, but a radio button has only one value.
	 */
	private void checkRadioDataType(ConsistencyCheckReport report,FormItem item) {
		
		// get attributes
		Property pValue = getProperty(item, PROP_VALUE);
		AbstractDataObject obj = this.getDataObjectFromSchema(item);
		if (pValue != null && obj != null) {
			String val = pValue.getStringValue();
			String msg = res.getString(RESKEY_VALUE_INVALID_FOR_SCHEMA);
			this.checkDataType(report,item,val,obj,msg);
		}			
		obj = this.getDataObjectFromProperty(item);
		if (pValue != null && obj != null) {
			String val = pValue.getStringValue();
			String msg = res.getString(RESKEY_VALUE_INVALID_FOR_PROP);
			this.checkDataType(report,item,val,obj,msg);
		}				
	}
	
	/**
	 * Each child entry's value is validated against the schema-bound object and then against the
	 * property-bound object. The empty-value info and the empty-display-name warning are raised
	 * only in the property branch and are attached to the combo box, not to the child.
	 */
	private void checkComboDataType(ConsistencyCheckReport report,FormItem item) {
		
		// get attributes
		AbstractDataObject obj = this.getDataObjectFromSchema(item);
		if (obj != null) {
			// iterate item children and get property values
			Iterator it = item.childIterator(0);
			while (it.hasNext()) {
				FormItem ch = (FormItem)it.next();
				Property pValue = getProperty(ch, PROP_VALUE);
				if (pValue != null) {
					String val = pValue.getStringValue();
					String msg = res.getString(RESKEY_VALUE_INVALID_FOR_SCHEMA);
					this.checkDataType(report,ch,val,obj,msg);
				}
				
			}			
		}
		obj = this.getDataObjectFromProperty(item);
		if (obj != null) {
			// iterate item children and get property values
			Iterator it = item.childIterator(0);
			while (it.hasNext()) {
				FormItem ch = (FormItem)it.next();
				Property pValue = getProperty(ch, PROP_VALUE);
				if (pValue != null) {
					String val = pValue.getStringValue();
					String msg = res.getString(RESKEY_VALUE_INVALID_FOR_PROP);
					this.checkDataType(report,ch,val,obj,msg);
					if ("".equals(val)) {
						report.addInfo(item,this.currentForm,res.getString(RESKEY_CBITEM_EMPTY_VAL));
					}
				}
				Property pDisplay = getProperty(ch, PROP_DISPLAYNAME);
				if (pDisplay != null) {
					String disp = pDisplay.getStringValue();
					if ("".equals(disp)) {
						report.addWarning(item,this.currentForm,res.getString(RESKEY_CBITEM_EMPTY_DISPLAY));
					}
				}				
			}
		}
	}
	
	/**
	 * Finds the data object behind an image's url: "schemaRef" or "propertyRef" uses the item's
	 * own reference, and a path beginning with /dataschema or /properties (ignoring case) is
	 * looked up directly. Any other url is fixed and not checked. A found object whose type is not
	 * image, rid or url (ignoring case) gives a warning naming the kind of binding.
	 */
	private void checkImageDataType(ConsistencyCheckReport report,FormItem item) {
		
		// get attributes
		AbstractDataObject obj = null;
		boolean isProperty = false;
		// URL-->schema, schemaRef-->schema, propertyRef-->prop,
		// others-->hardcoded
		Property pUrl = getProperty(item, PROP_IMAGE_URL);
		if (pUrl != null) {
			String url = pUrl.getStringValue();
			if (PROP_URL_SCHEMAREF.equals(url)) {
				obj = this.getDataObjectFromSchema(item);
				isProperty = false;
			}
			else if (PROP_URL_PROPERTYREF.equals(url)) {
				obj = this.getDataObjectFromProperty(item);
				isProperty = true;
			}
			else if (url.toLowerCase(Locale.ENGLISH).startsWith("/dataschema")) {
				obj = this.getDataObjectFromSchema(url);
				isProperty = false;
			}
			else if (url.toLowerCase(Locale.ENGLISH).startsWith("/properties")) {
				obj = this.getDataObjectFromProperty(url);
				isProperty = true;
			}
		}
		if (obj != null) {
			String type = obj.getDataType();
			if (!"image".equalsIgnoreCase(type) && !"rid".equalsIgnoreCase(type) && !"url".equalsIgnoreCase(type)) {
				String msg;
				if (isProperty) msg = res.getString(RESKEY_IMAGE_DATATYPE_PROP);
				else msg = res.getString(RESKEY_IMAGE_DATATYPE_SCHEMA);
				report.addWarning(item,this.currentForm,msg);
			}
		}		
	}	
	/**
	 * Validates one value against the object's data type and passes along the object's mandatory
	 * flag. A failure is reported as a warning with the caller's message.
	 */
	private void checkDataType(ConsistencyCheckReport report, FormItem item, String val,
		AbstractDataObject obj, String errorMsg) {		
		
		String type = obj.getDataType();
		if (!this.dataTypeChecker.validate(type,val,obj.isMandatory())) {
			report.addWarning(item,this.currentForm,errorMsg);
		}		
	}
	/**
	 * Only a style of exactly "hidden" counts. Hidden children are skipped by checkAbsoluteSize.
	 */
	private boolean isHidden(FormItem item) {
		Property p = getProperty(item, PROP_STYLE);
		if (p != null) {
			return PROP_STYLE_HIDDEN.equals(p.getStringValue());
		}
		return false;
	}
	/**
	 * Reports a container whose visible children extend past its size; a child overflows when x +
	 * width > container width or y + height > container height. For example, in a 200-wide group,
	 * a child at x 150 with width 60 reaches 210 and is reported. Each container is reported at
	 * most once (break), and nested containers are checked only when their parent's own size is
	 * known.
	 */
	private void checkAbsoluteSize(ConsistencyCheckReport report, FormItem item) {
		if (!item.isLeaf()) {
			// A form is measured only when its tableDim is "rulers" and both absWidth and
			// absHeight are present; other forms and their nested groups are skipped.
			if (item instanceof XFForm) {
				Property pdim = getProperty(item, PROP_FORM_TABLEDIM);
				if (pdim != null) {
					String dim = pdim.getStringValue();
					if ("rulers".equals(dim)) {
						Property pw = getProperty(item, PROP_FORM_ABSWIDTH);
						Property ph = getProperty(item, PROP_FORM_ABSHEIGHT);
						if (pw != null && ph != null) {
							int w = pw.getIntValue();
							int h = ph.getIntValue();
							Iterator it = item.childIterator(0);
							while (it.hasNext()) {
								FormItem child = (FormItem) it.next();
								if (isHidden(child)) {
									continue;
								}
								Property pcx = getProperty(child, PROP_X);
								Property pcy = getProperty(child, PROP_Y);
								Property pcw = getProperty(child, PROP_WIDTH);
								Property pch = getProperty(child, PROP_HEIGHT);
								// A child without all four geometry properties cannot be measured
								// and is ignored.
								if (pcx != null && pcy != null && pcw != null && pch != null) {
									int cx = pcx.getIntValue();
									int cy = pcy.getIntValue();
									int cw = pcw.getIntValue();
									int ch = pch.getIntValue();
									if (cx + cw > w || cy + ch > h) {
										report.addError(item,this.currentForm,res.getString(RESKEY_FORM_TOO_SMALL));
										break;
									}
								}
							}
							// The recursion is separate from the break above, so nested containers
							// are still checked after an overflow has been reported here.
							Iterator it1 = item.childIterator(0);
							while (it1.hasNext()) {
								FormItem child = (FormItem) it1.next();
								checkAbsoluteSize(report, child);
							}
						}
					}
				}
			}
			else {
				// Non-form containers are measured by their own width and height.
				Property pw = getProperty(item, PROP_WIDTH);
				Property ph = getProperty(item, PROP_HEIGHT);
				if (pw != null && ph != null) {
					int w = pw.getIntValue();
					int h = ph.getIntValue();
					Iterator it = item.childIterator(0);
					while (it.hasNext()) {
						FormItem child = (FormItem) it.next();
						if (isHidden(child)) {
							continue;
						}
						Property pcx = getProperty(child, PROP_X);
						Property pcy = getProperty(child, PROP_Y);
						Property pcw = getProperty(child, PROP_WIDTH);
						Property pch = getProperty(child, PROP_HEIGHT);
						if (pcx != null && pcy != null && pcw != null && pch != null) {
							int cx = pcx.getIntValue();
							int cy = pcy.getIntValue();
							int cw = pcw.getIntValue();
							int ch = pch.getIntValue();
							if (cx + cw > w || cy + ch > h) {
								report.addError(item,this.currentForm,res.getString(RESKEY_ITEM_TOO_SMALL));
								break;
							}
						}
					}
					Iterator it1 = item.childIterator(0);
					while (it1.hasNext()) {
						FormItem child = (FormItem) it1.next();
						checkAbsoluteSize(report, child);
					}
				}
			}
		}
	}
	/**
	 * Tests whether two rectangles intersect. Ranges are half-open, so items whose edges only
	 * touch do not overlap: x1 0 with w1 10 and x2 10 gives 0 + 10 > 10, false. Callers must make
	 * sure hasPosition is true for both items, because every property is read without a null
	 * check.
	 */
	private boolean overlap(FormItem it1, FormItem it2) {
		Property px1 = getProperty(it1, PROP_X);
		Property py1 = getProperty(it1, PROP_Y);
		Property pw1 = getProperty(it1, PROP_WIDTH);
		Property ph1 = getProperty(it1, PROP_HEIGHT);
		Property px2 = getProperty(it2, PROP_X);
		Property py2 = getProperty(it2, PROP_Y);
		Property pw2 = getProperty(it2, PROP_WIDTH);
		Property ph2 = getProperty(it2, PROP_HEIGHT);
		int x1 = px1.getIntValue();
		int y1 = py1.getIntValue();
		int w1 = pw1.getIntValue();
		int h1 = ph1.getIntValue();
		int x2 = px2.getIntValue();
		int y2 = py2.getIntValue();
		int w2 = pw2.getIntValue();
		int h2 = ph2.getIntValue();
		// The two cases cover either item starting first along x. The same test is then applied
		// along y.
		boolean overlapx = (x1 <= x2 && x1 + w1 > x2) || (x2 <= x1 && x2 + w2 > x1);
		if (overlapx) {
			return (y1 <= y2 && y1 + h1 > y2) || (y2 <= y1 && y2 + h2 > y1);
		}
		return false;
	}
	/**
	 * True only when x, y, width and height all resolve for the item.
	 */
	private boolean hasPosition(FormItem it) {
		Property px1 = getProperty(it, PROP_X);
		Property py1 = getProperty(it, PROP_Y);
		Property pw1 = getProperty(it, PROP_WIDTH);
		Property ph1 = getProperty(it, PROP_HEIGHT);
		return px1 != null && py1 != null && pw1 != null && ph1 != null;
	}
	/**
	 * Compares each positioned child with every later sibling, then recurses into that child. The
	 * first overlap reports the container once and sets done, which also stops the outer loop, so
	 * later siblings are neither compared nor recursed into. Children without a position are
	 * skipped together with their subtrees.
	 */
	private void checkOverlap(ConsistencyCheckReport report, FormItem root) {
		Iterator it = root.childIterator(0);
		int idx = 0;
		boolean done = false;
		while(!done && it.hasNext()) {
			// Incremented before any skip, so idx is always the index just past child1 and it2
			// starts at its next sibling.
			idx++;
			FormItem child1 = (FormItem) it.next();
			if (!hasPosition(child1)) continue;
			Iterator it2 = root.childIterator(idx);
			while(!done && it2.hasNext()) {
				FormItem child2 = (FormItem) it2.next();
				if (!hasPosition(child2)) continue;
				if (overlap(child1,child2)) {
					report.addError(root,this.currentForm,res.getString(RESKEY_OVERLAPPING_CONTROLS));
					done = true;
				}
			}
			checkOverlap(report, child1);
		}
	}
	
	/**
	 * Warns only when mandatory is exactly "true" and an errortext property exists but is empty; a
	 * missing errortext property gives no warning.
	 */
	private void checkMandatoryErrorText(ConsistencyCheckReport report, FormItem item) {
		// a mandatory form control should have an error text
		Property pMand = getProperty(item, PROP_MANDATORY);
		if (pMand != null) {
			if (PROP_VAL_TRUE.equals(pMand.getStringValue())) {
				Property pErrorText = getProperty(item, PROP_ERRORTEXT);
				if (pErrorText != null) {
					if ("".equals(pErrorText.getStringValue())) {
						report.addWarning(item,this.currentForm,res.getString(RESKEY_MANDATORY_WO_ERRORTEXT));
					}
				}
			}
		}		
	}	
	
  /**
   * Checks that a browser control's bound data type suits its action. For a schema binding, date
   * accepts date or string, user accepts user or string, and item and thumbnail accept image or
   * rid. For a property binding, date and user also accept xml, html or text. An unknown action or
   * an unbound control is not checked.
   */
  private void checkBrowserType(ConsistencyCheckReport report, FormItem item) {
		Property pBrowserAction = getProperty(item, PROP_BROWSER_ACTION);
		if (pBrowserAction != null) {
			String browserAction = pBrowserAction.getStringValue();
			AbstractDataObject obj = this.getDataObjectFromSchema(item);
			if (obj != null) {
				String type = obj.getDataType();
				if (PROP_BROWSER_ACTION_DATE.equals(browserAction)) {
					if (!"date".equalsIgnoreCase(type) && !"string".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_DATE_BROWSER_SCHEMA_TYPES));
					}
				}
				else if (PROP_BROWSER_ACTION_USER.equals(browserAction)) {
					if (!"user".equalsIgnoreCase(type) && !"string".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_USER_BROWSER_SCHEMA_TYPES));
					}
				}
				else if (PROP_BROWSER_ACTION_ITEM.equals(browserAction) ||
				PROP_BROWSER_ACTION_ITEM_ENTRYPOINT.equals(browserAction)) {
					if (!"image".equalsIgnoreCase(type) && !"rid".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_ITEM_BROWSER_SCHEMA_TYPES));
					}	
				}
				else if (PROP_BROWSER_ACTION_THUMBNAIL.equals(browserAction) ||
				PROP_BROWSER_ACTION_THUMBNAIL_ENTRYPOINT.equals(browserAction)) {
					if (!"image".equalsIgnoreCase(type) && !"rid".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_THUMBNAIL_BROWSER_SCHEMA_TYPES));
					}	
				}
			}
			// The property-bound object is checked independently, so a control bound both ways can
			// get two errors.
			obj = this.getDataObjectFromProperty(item);
			if (obj != null) {
				String type = obj.getDataType();
				if (PROP_BROWSER_ACTION_DATE.equals(browserAction)) {
					if (!"date".equalsIgnoreCase(type) && !"string".equalsIgnoreCase(type) &&
					    !"xml".equalsIgnoreCase(type) && !"html".equalsIgnoreCase(type) && !"text".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_DATE_BROWSER_PROPERTY_TYPES));
					}
				}
				else if (PROP_BROWSER_ACTION_USER.equals(browserAction)) {
					if (!"user".equalsIgnoreCase(type) && !"string".equalsIgnoreCase(type)
					&& !"xml".equalsIgnoreCase(type) && !"html".equalsIgnoreCase(type) && !"text".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_USER_BROWSER_PROPERTY_TYPES));
					}
				}
				else if (PROP_BROWSER_ACTION_ITEM.equals(browserAction) ||
						PROP_BROWSER_ACTION_ITEM_ENTRYPOINT.equals(browserAction)) {
					if (!"image".equalsIgnoreCase(type) && !"rid".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_ITEM_BROWSER_PROPERTY_TYPES));
					}	
				}
				else if (PROP_BROWSER_ACTION_THUMBNAIL.equals(browserAction) ||
						PROP_BROWSER_ACTION_THUMBNAIL_ENTRYPOINT.equals(browserAction)) {
					if (!"image".equalsIgnoreCase(type) && !"rid".equalsIgnoreCase(type)) {
						report.addError(item,this.currentForm,res.getString(RESKEY_THUMBNAIL_BROWSER_PROPERTY_TYPES));
					}	
				}
			}
		}		
  }	
  	
	/**
	 * Runs some checks that must be done only once and not for each form
	 */
	private void runGlobalChecks(ConsistencyCheckReport report) {
		// Project htmloutput "2" is reported once as an info with no item or form attached; value
		// "1" is handled per label in checkItem.
		if ("2".equals(editorManager.getEditorModel().getProjectProperty(PROP_LABEL_HTMLOUTPUT))) {				
			report.addInfo(null,null,res.getString(RESKEY_ALL_LABELS_ALLOW_HTML));
		}		
	}
	
	/**
	 * Sends a CHECKPROJECT request carrying the project name. No reply, or a reply whose body
	 * function is not "SUCCESS", gives a single warning. Otherwise any status other than "ok"
	 * copies the server's entries into the report, all infos first, then warnings, errors and
	 * fatals, each looked up by its id and formid attributes.
	 */
	private void runServerCheck(ConsistencyCheckReport report) {
		// send message to server for checking
		Message msg = new Message("CHECKPROJECT","empty",
			new Object[][] {{"name","String",editorManager.getEditorModel().getProjectName()}});
		Message resMsg = editorManager.send(msg);
		if (resMsg == null) {
			report.addWarning(null,null,res.getString(RESKEY_SERVER_CHECK_NOT_AVAILABLE));
		}
		else if (!"SUCCESS".equals(resMsg.getBodyFunction())) {
			report.addWarning(null,null,res.getString(RESKEY_SERVER_CHECK_NOT_AVAILABLE));
		}
		else {
			// The third element of the returned parameter array is used as the DOM node that holds
			// the value.
			Node statusNode = (Node) resMsg.getParam("status")[2];
			String status = statusNode.getNodeValue();
			if (!"ok".equals(status)) {
				// read infos, warnings, errors and fatals from the server and add them to the report
				Element entriesNode = (Element) resMsg.getParam("entries")[2];
				// getElementsByTagName searches all descendants, so entries nested at any depth
				// under "entries" are found.
				NodeList infos = entriesNode.getElementsByTagName("info");
				for (int i=0; i < infos.getLength(); i++) {
					Element warning = (Element) infos.item(i);
					FormItem item = null;
					FormItem form = null;
					if (warning.getAttribute("id") != null) {
						// An id the form manager cannot resolve leaves the entry without an item,
						// but the message is still added.
						item = getFormManager().getItemById(warning.getAttribute("id"));
					}
					if (warning.getAttribute("formid") != null) {
						form = getFormManager().getItemById(warning.getAttribute("formid"));
					}
					report.addInfo(item,form,warning.getAttribute("msg"));
				}
				NodeList warnings = entriesNode.getElementsByTagName("warning");
				for (int i=0; i < warnings.getLength(); i++) {
					Element warning = (Element) warnings.item(i);
					FormItem item = null;
					FormItem form = null;
					if (warning.getAttribute("id") != null) {
						item = getFormManager().getItemById(warning.getAttribute("id"));
					}
					if (warning.getAttribute("formid") != null) {
						form = getFormManager().getItemById(warning.getAttribute("formid"));
					}
					report.addWarning(item,form,warning.getAttribute("msg"));
				}
				NodeList errors = entriesNode.getElementsByTagName("error");
				for (int i=0; i < errors.getLength(); i++) {
					Element error = (Element) errors.item(i);
					FormItem item = null;
					FormItem form = null;
					if (error.getAttribute("id") != null) {
						item = getFormManager().getItemById(error.getAttribute("id"));
					}
					if (error.getAttribute("formid") != null) {
						form = getFormManager().getItemById(error.getAttribute("formid"));
					}
					report.addError(item,form,error.getAttribute("msg"));
				}				
				NodeList fatals = entriesNode.getElementsByTagName("fatal");
				for (int i=0; i < fatals.getLength(); i++) {
					Element fatal = (Element) fatals.item(i);
					FormItem item = null;
					FormItem form = null;
					if (fatal.getAttribute("id") != null) {
						item = getFormManager().getItemById(fatal.getAttribute("id"));
					}
					if (fatal.getAttribute("formid") != null) {
						form = getFormManager().getItemById(fatal.getAttribute("formid"));
					}
					report.addFatal(item,form,fatal.getAttribute("msg"));
				}				
			}
		}
	}
	
	/** 
	 * Retrieves the property with the given key (the key is different depending on the
	 * current class of item)
	 */
	private Property getProperty(FormItem item, String key) {
		// Resolves a logical key for the item's class. For example, an XFLabel with key "href"
		// looks up "XFLabel_href" in props, falls back to "property_href" only if that entry is
		// absent, and returns null if neither exists. When the class entry exists, its result is
		// returned even if the item has no such property.
		String className = item.getClass().getName();
		int idx = className.lastIndexOf('.');
		if (idx >= 0) className = className.substring(idx + 1);
		try {
			String propKey = props.getString(className + "_" + key);		
			return item.getProperty(propKey);
		}
		catch (MissingResourceException e) {
			return getDefaultProperty(item, key);
		}
	}
	
	/**
	 * Treats a missing property, a null value and an empty value all as empty.
	 */
	private boolean isPropertyEmpty(FormItem item, String key) {
		Property p = getProperty(item, key);
		if (p == null) return true;
		return (p.getStringValue() == null || p.getStringValue().equals(""));
	}
	
	/**
	 * Returns a property whose key is independent of the class of the FormItem
	 * (used for common keys like "schemaRef" or "caption")
	 */
	private Property getDefaultProperty(FormItem item, String key) {
		// Used only when the props bundle has no class-specific entry for the key.
		try {
			String propKey = props.getString(PROPERTY_PREFIX + key);		
			return item.getProperty(propKey);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}
	
	/**
	 * Fetched from the editor model on every call rather than cached.
	 */
	private DataManager getDataManager() {
		return editorManager.getEditorModel().getDataManager();
	}
	
	private FormManager getFormManager() {
		return editorManager.getEditorModel().getFormManager();
	}
}
