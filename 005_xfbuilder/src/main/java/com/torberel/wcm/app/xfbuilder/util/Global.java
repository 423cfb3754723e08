/*
 * Holds application-wide settings in one static Properties object filled with defaults when the
 * class loads, plus the root log category and the prefix put in front of every log category name.
 * Other classes read settings such as RootPackage and LocalPropertyPath through getProperty.
 * Constructing a Global sets logPrefix; getLog called before that builds names starting with
 * "(null)".
 */
package com.torberel.wcm.app.xfbuilder.util;

import java.util.Properties;

/**
 * Class _Global_:
 * <p>Defines all the variables and services to be globally accessed.</p>
 * 
 */

public class Global {
	private static final String WCM_PATH = "/etc/xmlforms";
	public static Properties globalProperties = new Properties();
	public static Category rootCat;
	private static String logPrefix;
	/*
	 * Sets up default values
	 */
	static {
		// A mask of 1 lets every level except DEBUG (0) through.
		Category.setDefaultLogMask(1);
		// Gives "webapproot/etc/xmlforms".
		setProperty("WebFilePath", "webapproot" + WCM_PATH);
		setProperty("WCMPath", WCM_PATH);
		setProperty("LocalPropertyPath","com/torberel/wcm/app/xfbuilder/client/");
		setProperty("FormItemPackageName","com.torberel.wcm.app.xfbuilder.client.form.item");
		setProperty("FormItemSpec","formitems.xml");
		setProperty("Versioning", "versioning.xml");
		setProperty("BrowserControls", "browserControls.xml");
		setProperty("IconPath", "icons");
		setProperty("XMLPath", "config");
		setProperty("PluginPackage", "client.plugin.plugins");
		// ClassLister turns this into "com/torberel/wcm/app/xfbuilder" to locate classes.
		setProperty("RootPackage","com.torberel.wcm.app.xfbuilder");
		setProperty("ExitOnVersionCheck", "true");
		setProperty("ConfigDir","XFBuilderConfig");
		setProperty("DataTypeDir","DataTypes");
		setProperty("CursorSpec","cursors.xml");
	}

	/**
	 * Both fields are static, so the most recent construction decides the prefix and root category
	 * for everyone.
	 */
	public Global(String name) {
		logPrefix = name;
		rootCat = Category.getInstance("(" + name
				+ ") com.torberel.wcm.app.xfbuilder");
	}

	public static Properties getGlobalProperties() {
		return globalProperties;
	}

	public static void setProperty(String key, String value) {
		globalProperties.setProperty(key, value);

	}

	public static String getProperty(String key) {
		return globalProperties.getProperty(key);
	}

	public static Category getRootCat() {
		return rootCat;
	}

	/**
	 * Uses the runtime class of obj, so a subclass instance is logged under the subclass name.
	 */
	public static synchronized Category getLog(Object obj) {
		return Category.getInstance("(" + logPrefix + ") "
				+ obj.getClass().getName());
	}

	public static synchronized Category getLog(Class cl) {
		return Category.getInstance("(" + logPrefix + ") " + cl.getName());
	}

	public static synchronized Category getLog(String name) {
		return Category.getInstance("(" + logPrefix + ") " + name);
	}
}
