/*
 * Runs an accessibility check over a list of form models, walking each form's item tree and adding
 * errors or warnings to a ConsistencyCheckReport for controls that lack a title, caption, label or
 * link description. The work runs in two passes. The first collects every non-empty linkedControl
 * value from all forms into a set. The second checks form by form, and a control whose id is in
 * that set counts as labelled by another control. Property lookups map the item's simple class
 * name plus a logical key to a real property name through a shared bundle, and registered watchers
 * get start, per-step and finish callbacks.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * currentForm and linkedControls are instance state rewritten on each check call, so an instance
 * holds the results of its last run.
 */
public class Section508Check {
    /**
     * CLASS_ constants are compared with the item's "class" property value, while JAVA_CLASS_
     * constants are compared with the simple Java class name of the FormItem object.
     */
    private static final String CLASS_BROWSERIMAGEBUTTON = "browserimagebutton";
    private static final String CLASS_TSBROWSER = "tsbrowser";
    private static final String CLASS_TSBROWSERIMAGEBUTTON = "tsbrowserimagebutton";
    private static final String JAVA_CLASS_LABEL = "XFLabel";
    private static final String JAVA_CLASS_IMAGE = "XFImage";
    private static final String JAVA_CLASS_IMAGEGROUP = "XFGroupControl";
    private static final String JAVA_CLASS_CHECKBOX = "XFCheckBox";
    private static final String JAVA_CLASS_RADIOBUTTON = "XFRadioButton";
    private static final String JAVA_CLASS_COMBOBOX = "XFComboBox";
    private static final String JAVA_CLASS_TEXTFIELD = "XFTextField";
    private static final String JAVA_CLASS_TEXTAREA = "XFTextArea";
    private static final String JAVA_CLASS_BROWSER = "XFBrowser";
    private static final String JAVA_CLASS_TIMESTAMPEDIT = "XFTimestampEdit";
    private static final String JAVA_CLASS_HTMLEDITOR = "XFHTMLEditor";

    /**
     * Maps "<SimpleClassName>_<key>" and "property_<key>" to real property names; it is loaded
     * once at class initialization, so a missing bundle makes the class itself fail to load.
     */
    static ResourceBundle props = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.propertyKeys");

    /**
     * Localized message texts for the locale given to the constructor; every report entry and
     * watcher message comes from here.
     */
    private ResourceBundle res;
    private FormItem currentForm;
    /**
     * Holds the linkedControl values of all forms, compared against item ids; it is filled only by
     * initLinkedControls.
     */
    private Set linkedControls;
    private List formModels;

    /**
     * Watchers are notified in registration order on every check phase.
     */
    private Vector watchers;

    /**
     * The form model list is kept by reference, so the forms checked are those in the list when
     * check runs.
     */
    public Section508Check(Locale loc, List formModels) {
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.Res", loc);
        this.formModels = formModels;
        linkedControls = new HashSet();
        watchers = new Vector();
    }

    public ConsistencyCheckReport check() {
        ConsistencyCheckReport report = new ConsistencyCheckReport();

        try {
            // init watchers
            int steps = 1 /* initializing */ + formModels.size();
            Iterator it = watchers.iterator();
            while (it.hasNext()) {
                CheckWatcher w = (CheckWatcher)it.next();
                w.checkStarted(res.getString("xmsg_name_508_check"), steps);
            }

            // init linked controls
            initLinkedControls();

            // check form by form
            for (Iterator it1 = formModels.iterator(); it1.hasNext();) {
                FormModel fm = (FormModel)it1.next();
                checkForm(report, fm.getRootGroup());
            }

        } finally {
            // Runs even if a check throws, so the report is finished and watchers get
            // checkFinished; the exception still propagates to the caller.
            report.finish();
            // finish watchers
            Iterator it = watchers.iterator();
            while (it.hasNext()) {
                CheckWatcher w = (CheckWatcher)it.next();
                w.checkFinished();
            }
        }
        return report;
    }

    public void addWatcher(CheckWatcher w) {
        watchers.add(w);
    }

    public void removeWatcher(CheckWatcher w) {
        watchers.remove(w);
    }

    /**
     * Forms the first pass and brackets it with a single watcher step.
     */
    private void initLinkedControls() {
        // tell watchers
        for (Iterator it = watchers.iterator(); it.hasNext();) {
            CheckWatcher w = (CheckWatcher)it.next();
            w.stepStarted(res.getString("xmsg_initializing_508_chec"));
        }

        // Cleared so a second call to check does not keep ids from forms that were removed or
        // changed.
        linkedControls.clear();

        for (Iterator it1 = formModels.iterator(); it1.hasNext();) {
            FormModel fm = (FormModel)it1.next();
            findLinkedControls(fm.getRootGroup());
        }

        // tell watchers
        for (Iterator it = watchers.iterator(); it.hasNext();) {
            CheckWatcher w = (CheckWatcher)it.next();
            w.stepFinished();
        }
    }

    /**
     * Find all linked controls in this item and its child items
     * @param item FormItem
     */
    private void findLinkedControls(FormItem item) {
        // Uses the plain class-mapped lookup, without falling back to a parent group.
        Property pLinked = getProperty(item, PROP_LINKED_CONTROL);
        if (pLinked != null) {
            String linked = pLinked.getStringValue();
            // Empty values are skipped so an unset linkedControl never marks anything as labelled.
            if (linked != null && !"".equals(linked)) {
                linkedControls.add(linked);
            }
        }
        if (!item.isLeaf()) {
            for (Iterator it = item.childIterator(0); it.hasNext();) {
                FormItem child = (FormItem)it.next();
                findLinkedControls(child);
            }
        }
    }

    /**
     * Check a form
     * @param report ConsistencyCheckReport
     * @param form FormItem
     */
    private void checkForm(ConsistencyCheckReport report, FormItem form) {
        // tell watchers
        for (Iterator it = watchers.iterator(); it.hasNext();) {
            // The caption is looked up again for each watcher; with no caption the form name is
            // "", and it becomes argument 0 of the message pattern.
            Property pFormName = getProperty(form, PROP_CAPTION);
            String formName = (pFormName != null) ? pFormName.getStringValue() : "";
            String msg = res.getString("xmsg_checking_form");
            msg = MessageFormat.format(msg, formName);

            CheckWatcher w = (CheckWatcher)it.next();
            w.stepStarted(msg);
        }

        // Set before the tree walk so every error and warning records the form it came from.
        currentForm = form;
        checkItem(report, form);

        // tell watchers
        for (Iterator it = watchers.iterator(); it.hasNext();) {
            CheckWatcher w = (CheckWatcher)it.next();
            w.stepFinished();
        }
    }

    /**
     * Check item and its child items (recursively)
     * @param report ConsistencyCheckReport
     * @param item FormItem
     */
    private void checkItem(ConsistencyCheckReport report, FormItem item) {
        // Reduced to the simple name, e.g. "a.b.XFLabel" becomes "XFLabel"; with no dot,
        // lastIndexOf gives -1 and the name stays whole.
        String className = item.getClass().getName();
        int idx = className.lastIndexOf('.');
        if (idx >= 0) {
            className = className.substring(idx + 1);
        }

        String cl = null;
        // cl stays null when there is no class property, and every equals test against it is then
        // false.
        Property pClass = getProperty(item, PROP_CLASS);
        if (pClass != null) {
            cl = pClass.getStringValue();
        }

        // Checks for product-specific control classes

        // controls where value can be entered -> need title or label
        if (JAVA_CLASS_TEXTFIELD.equals(className)
            || JAVA_CLASS_TEXTAREA.equals(className)
            || JAVA_CLASS_HTMLEDITOR.equals(className)
            || JAVA_CLASS_BROWSER.equals(className)
            || JAVA_CLASS_COMBOBOX.equals(className)) {
            checkTitleOrLabel(report, item);
        } else if (JAVA_CLASS_CHECKBOX.equals(className)
                   || JAVA_CLASS_RADIOBUTTON.equals(className)) {
            // Checkboxes and radio buttons pass when their caption alone is set, unlike the input
            // controls above.
            checkTitleOrCaptionOrLabel(report, item);
        } else if (JAVA_CLASS_TIMESTAMPEDIT.equals(className)) {
            // Timestamp controls need date and time titles; a link description is checked only for
            // the two timestamp classes, and only the image-button class makes a missing one an
            // error rather than a warning.
            checkTimestampForTitles(report, item);
            //class browser or imagebutton of class tsbrowser -> check Linkdescription
            if (CLASS_TSBROWSER.equals(cl) || CLASS_TSBROWSERIMAGEBUTTON.equals(cl)) {
                checkTimestampForLinkdesc(report, item, CLASS_TSBROWSERIMAGEBUTTON.equals(cl));
            }
        }

        //Controls which need link-description element

        //The browserimagebutton of classlabel and imagebutton need a link-description.
        if (JAVA_CLASS_LABEL.equals(className)) {
            //if href not empty then warning: Label should have linkdesc-element
            if (!isPropagatedPropertyEmpty(item, PROP_HREF)) {
                // href is read with propagation, so an XFLabel inside an XFGroupControl is checked
                // when the group carries the href.
                checkLinkForDescription(report, item, false,
                                        res.getString(RESKEY_SHOULD_HAVE_LINKDESC));
            }
        } else if (JAVA_CLASS_IMAGE.equals(className)) {
            //if href not empty then error: Image must have linkdesc-element
            if (!isPropagatedPropertyEmpty(item, PROP_HREF)) {
                checkLinkForDescription(report, item, true,
                                        res.getString(RESKEY_MUST_HAVE_LINKDESC));
            }
        } else if (JAVA_CLASS_BROWSER.equals(className)) {
            //if class is browserimagebutton then error: browser must have linkdesc-element
            if (CLASS_BROWSERIMAGEBUTTON.equals(cl)) {
                // Every XFBrowser is checked whether or not it has an href; the browserimagebutton
                // class only raises the result from warning to error.
                checkLinkForDescription(report, item, true,
                                        res.getString(RESKEY_BROWSER_MUST_HAVE_LINKDESC));
            } else {
                checkLinkForDescription(report, item, false,
                                        res.getString(RESKEY_BROWSER_SHOULD_HAVE_LINKDESC));
            }
        }

        // Recursion visits every descendant, so nested groups are checked with the same
        // currentForm.
        if (!item.isLeaf()) {
            for (Iterator it = item.childIterator(0); it.hasNext();) {
                FormItem child = (FormItem)it.next();
                checkItem(report, child);
            }
        }
    }

    /**
     * check if control has a valid title or is labeld by other control
     */
    private void checkTitleOrLabel(ConsistencyCheckReport report, FormItem item) {
        // The id is read by its literal name, without the class-name mapping used for the other
        // keys.
        Property pId = item.getProperty(PROP_ID);
        // A missing id counts as not labelled. An unlabelled control always gets an entry: an
        // error without a title, otherwise a warning suggesting a label.
        if (pId == null || !linkedControls.contains(pId.getStringValue())) {
            // is not labelled by another control
            if (isPropertyEmpty(item, PROP_TITLE)) {
                report.addError(item, currentForm, res.getString(RESKEY_MUST_HAVE_TITLE));
            } else {
                report.addWarning(item, currentForm,
                                  res.getString(RESKEY_SHOULD_HAVE_LABEL));
            }
        }
    }

    /**
     * check if control has a valid title or caption or is labeld by other control
     */
    private void checkTitleOrCaptionOrLabel(ConsistencyCheckReport report, FormItem item) {
        Property pId = item.getProperty(PROP_ID);
        if (pId == null || !linkedControls.contains(pId.getStringValue())) {
            // is not labelled by another control
            if (isPropertyEmpty(item, PROP_CAPTION)) {
                if (isPropertyEmpty(item, PROP_TITLE)) {
                    report.addError(item, currentForm, res.getString(RESKEY_MUST_HAVE_TITLE_OR_CAPTION));
                } else {
                    report.addWarning(item, currentForm,
                                      res.getString(RESKEY_SHOULD_HAVE_LABEL_OR_CAPTION));
                }
            }
        }
    }

    /**
     * check if timestamp has a valid title_date and title_time
     */
    private void checkTimestampForTitles(ConsistencyCheckReport report, FormItem item) {
        Property pId = item.getProperty(PROP_ID);
        if (pId == null || !linkedControls.contains(pId.getStringValue())) {
            // is not labelled by another control
            if (isPropertyEmpty(item, PROP_TITLE_DATE)) {
                report.addError(item, currentForm, res.getString(RESKEY_MUST_HAVE_TITLE_DATE));
            } else {
                report.addWarning(item, currentForm,
                                  res.getString(RESKEY_SHOULD_HAVE_LABEL));
            }
        }
        // The time title is required even when the control is labelled by another control.
        if (isPropertyEmpty(item, PROP_TITLE_TIME)) {
            report.addError(item, currentForm, res.getString(RESKEY_MUST_HAVE_TITLE_TIME));
        }
    }

    /**
     * check if timestamp has a valid Linkdesc
     */
    private void checkTimestampForLinkdesc(ConsistencyCheckReport report, FormItem item, boolean bLink) {
        // Reads linkdesc on the item only, without looking at a parent group.
        if (isPropertyEmpty(item, PROP_LINKDESC)) {
            if (bLink) {
                report.addError(item, currentForm,
                                res.getString(RESKEY_TIMESTAMP_MUST_HAVE_LINKDESC));
            } else {
                report.addWarning(item, currentForm,
                                  res.getString(RESKEY_TIMESTAMP_SHOULD_HAVE_LINKDESC));
            }
        }
    }

    /**
     * check if control has linkdesc for its link
     */
    private void checkLinkForDescription(ConsistencyCheckReport report, FormItem item, boolean bMustHave, String message) {
        // Reads linkdesc with propagation, so a description on an enclosing XFGroupControl
        // satisfies the check.
        if (isPropagatedPropertyEmpty(item, PROP_LINKDESC)) {
            if (bMustHave) {
                report.addError(item, currentForm, message);
            } else {
                report.addWarning(item, currentForm, message);
            }
        }
    }

    /**
     * Get a property using our propagation mechanism for 508 techniques
     */
    private Property getPropagatedProperty(FormItem item, String key) {
        // Looks up the item's class mapping first, then the "property_" default. Only when both
        // give null does it fall back to a parent whose simple class name is XFGroupControl, and
        // then by one level only.
        String className = item.getClass().getName();
        int idx = className.lastIndexOf('.');
        if (idx >= 0) {
            className = className.substring(idx + 1);
        }

        // look for key in item
        Property ret = null;
        try {
            String propKey = props.getString(className + "_" + key);
            ret = item.getProperty(propKey);
        } catch (MissingResourceException e) {
            ret = getDefaultProperty(item, key);
        }

        // if no value then look in parent with special classes
        if (ret == null) {
            FormItem parent = (FormItem)item.getParent();
            if (parent != null) {
                String pClass = parent.getClass().getName();
                int pidx = pClass.lastIndexOf('.');
                if (pidx >= 0) {
                    pClass = pClass.substring(pidx + 1);
                }
                if (JAVA_CLASS_IMAGEGROUP.equals(pClass)) {
                    // The parent is read with the non-propagated lookup, so nothing climbs past
                    // the first group.
                    return getProperty(parent, key);
                }
            }
        }
        return ret;
    }

    /**
     * Get a property of the item itself, mapped by its class name
     */
    private Property getProperty(FormItem item, String key) {
        // For an XFLabel and key "href" the bundle key is "XFLabel_href"; if that key is missing,
        // the lookup becomes "property_href".
        String className = item.getClass().getName();
        int idx = className.lastIndexOf('.');
        if (idx >= 0) {
            className = className.substring(idx + 1);
        }

        // look for key in item
        try {
            String propKey = props.getString(className + "_" + key);
            return item.getProperty(propKey);
        } catch (MissingResourceException e) {
            return getDefaultProperty(item, key);
        }
    }

    /**
     * check if property on item is empty
     */
    private boolean isPropertyEmpty(FormItem item, String key) {
        Property p = getProperty(item, key);
        if (p == null) {
            // no property -> empty
            return true;
        }
        // Null and "" both count as empty; a value of only spaces does not.
        return (p.getStringValue() == null || p.getStringValue().equals("")) ? true : false;
    }

    /**
     * check if property on item is empty. use our propagation mechanism.
     */
    private boolean isPropagatedPropertyEmpty(FormItem item, String key) {
        // Applies the same emptiness rule as isPropertyEmpty, but to the value found through the
        // parent-group fallback.
        Property p = getPropagatedProperty(item, key);
        if (p == null) {
            // no property -> empty
            return true;
        }
        return (p.getStringValue() == null || p.getStringValue().equals("")) ? true : false;
    }

    /**
     * Get default property for class
     */
    private Property getDefaultProperty(FormItem item, String key) {
        try {
            // Returns null when the bundle has no default mapping for the key, which callers treat
            // as an empty property.
            String propKey = props.getString(PROPERTY_PREFIX + key);
            return item.getProperty(propKey);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Keys into the localized res bundle; their values are used as report and watcher texts.
     */
    private static final String RESKEY_SHOULD_HAVE_LABEL = "xmsg_should_have_label";
    private static final String RESKEY_SHOULD_HAVE_LABEL_OR_CAPTION = "xmsg_should_label_or_capti";
    private static final String RESKEY_SHOULD_HAVE_LINKDESC = "xmsg_should_have_linkdesc";
    private static final String RESKEY_MUST_HAVE_TITLE = "xmsg_must_have_title";
    private static final String RESKEY_MUST_HAVE_TITLE_DATE = "xmsg_must_have_title_date";
    private static final String RESKEY_MUST_HAVE_TITLE_TIME = "xmsg_must_have_title_time";
    private static final String RESKEY_MUST_HAVE_TITLE_OR_CAPTION = "xmsg_must_title_or_caption";
    private static final String RESKEY_MUST_HAVE_LINKDESC = "xmsg_must_have_linkdesc";
    private static final String RESKEY_TIMESTAMP_MUST_HAVE_LINKDESC = "xmsg_ts_must_have_linkdesc";
    private static final String RESKEY_TIMESTAMP_SHOULD_HAVE_LINKDESC = "xmsg_ts_should_have_linkde";
    private static final String RESKEY_BROWSER_MUST_HAVE_LINKDESC = "xmsg_brw_must_have_linkdes";
    private static final String RESKEY_BROWSER_SHOULD_HAVE_LINKDESC = "xmsg_brw_should_have_linkd";

    /**
     * Prefix for the class-independent default mapping in props.
     */
    static private final String PROPERTY_PREFIX = "property_";

    /**
     * Logical keys; all except PROP_ID are translated to real property names through props before
     * being read.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_TITLE = "title";
    private static final String PROP_TITLE_DATE = "title_date";
    private static final String PROP_TITLE_TIME = "title_time";
    private static final String PROP_CAPTION = "caption";
    private static final String PROP_LINKED_CONTROL = "linkedControl";
    private static final String PROP_LINKDESC = "linkdesc";
    private static final String PROP_HREF = "href";
    private static final String PROP_CLASS = "class";
}
