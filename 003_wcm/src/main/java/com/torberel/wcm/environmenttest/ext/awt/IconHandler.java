package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.test.TestResult;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Helper class for icon collection used in the GUI.
 */
class IconHandler {
	/**
	 * Icon that indicates the test hasn't been started,
	 * or has been started but not completed.
	 */
	public static final int ICON_NOT_STARTED = 0;

	/**
	 * Icon that indicates the test has finished successfully.
	 */
	public static final int ICON_OK = 1;

	/**
	 * Icon that indicates the test has finished with errors.
	 */
	public static final int ICON_ERROR = 2;

	private static String packageUrl;

	static {
		initPackageUrl();
	}
	
	/**
	 * Returns the icon for the specified test result. 
	 * @param res The test result.
	 * @return Image to be used for the test object.
	 */
	public static Image getResultIcon(TestResult res) {
		Image ret = null;
		// Only OK shows green. NOT_STARTED and RUNNING share the off icon, and every other value,
		// null included, shows red.
		if(TestResult.OK.equals(res)) {
			// The path is relative to the class loader root, with no leading slash. A missing
			// image resource leaves the icon null.
			URL url = IconHandler.class.getClassLoader().getResource(packageUrl+"/s_colgre.gif");
			if(url != null) ret = Toolkit.getDefaultToolkit().getImage(url);
		} else if(TestResult.NOT_STARTED.equals(res) || TestResult.RUNNING.equals(res)) {
			URL url = IconHandler.class.getClassLoader().getResource(packageUrl+"/s_off.gif");
			if(url != null) ret = Toolkit.getDefaultToolkit().getImage(url);
		} else {
			URL url = IconHandler.class.getClassLoader().getResource(packageUrl+"/s_colred.gif");
			if(url != null) ret = Toolkit.getDefaultToolkit().getImage(url);
		}
		return ret;
	}

	
	private static void initPackageUrl() {
	   packageUrl = "com/torberel/wcm/environmenttest/ext/awt/icons";
	}
			
}
