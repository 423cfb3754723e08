/*
 * Defines the browser form item, an editing control whose value and mandatory properties are bound
 * to the view methods setValue and setMandatory. Turning mandatory off is refused when consistency
 * checking finds that the bound data property is mandatory. In that case a warning dialog is shown
 * and the property is forced back to true. Choosing a data property through setPropertyRef first
 * resets multiValued to false, then sets it to true only when the data object reports multiple
 * values.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

/* ==================================================================
 * Browser form item
 * ================================================================== */
public class XFBrowser extends FormItem {
	// ---------------------------------------------------
	// CLASS Variables

	static final String defTagName = "xfbrowser";

	static final String defHRName = "XFBrowser";

	static final String defCaption = "Browser";

	// ---------------------------------------------------
	// Constructors and init

	public XFBrowser( EditorManager editorManager, FormItemFactory formItemFactory) {
		super(editorManager, formItemFactory);
		init();
	}

	// Connect properties listeners
	protected void bindViewMethods() {
		super.bindViewMethods();
		connectMethod(getProperty("value"), "setValue", new String[] { "java.lang.String" });
		connectMethod(getProperty("mandatory"), "setMandatory", new String[] { "java.lang.String" });
	}

	// ---------------------------------------------------
	// PUBLIC methods

	public void classChanged( String cl) {
		super.classChanged(cl);
		if (getJCView() != null)
			getJCView().repaint();
	}

	public boolean isEditingControl() {
		return true;
	}

	public void setMandatory( String value) {
		if (getDataManager() != null && getDataManager().isConsistencyChecking()) {
			String property = getProperty("propertyRef").getStringValue();
			GenericDataObject obj = (GenericDataObject) getDataManager().getPropertyNode(property);
			// Any value other than "true", compared case-insensitively, counts as switching the
			// flag off.
			if (obj != null && obj.isMandatory() && !value.equalsIgnoreCase("true")) {
				XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame,res.getString("xtit_mandatory_warning"),res.getString("xmsg_reset_mandatory_field"),0);
				// If setProperty notifies the bound view method, the call comes back here with
				// "true", which does not raise the warning again.
				setProperty("mandatory", "true", true);
			}
		}
	}

	public String getDisplayProperty() {
		Property cprop = getProperty("value");
		if (cprop != null) {
			// For example, a value of "abc" yields ":(abc)". With no value property the label is
			// empty.
			return ":(" + cprop.getStringValue() + ")";
		}
		else
			return "";
	}

	/** reset multivalued property depending on data property */
	public void setPropertyRef( String s) {
		super.setPropertyRef(s);
		// Resetting first means that a data property that is not multivalued, or one unknown to
		// the data manager, leaves multiValued at false.
		setProperty("multiValued", "false", false);

		GenericDataObject dataObj = this.getDataManager() != null ? (GenericDataObject)this.getDataManager().getPropertyNode(s) : null;
		if (dataObj != null) {
			if (dataObj.isMultiValued()) {
				setProperty("multiValued", "true", false);
			}
		}
	}
}
