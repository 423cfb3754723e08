package com.torberel.wcm.environmenttest.ext.applet;

import com.torberel.wcm.environmenttest.base.env.AbstractTestEnvironment;
import com.torberel.wcm.environmenttest.base.env.ICommandProcessor;

import java.applet.Applet;

/**
 * Test environment for Java applets with the AWT graphics system.
 */
public class AppletEnvironment extends AbstractTestEnvironment {
	
	/** Internal name of the Javascript command processor. */
	public static final String JAVASCRIPT_PROCESSOR = "JavaScript";
	
	private ICommandProcessor jsProcessor;
	private Applet applet;
	

	
	/**
	 * Constructs a new <CODE>AppletEnvironment</CODE>.
	 * @param applet The current applet.
	 */
	public AppletEnvironment(Applet applet) {
		this.applet = applet;
		jsProcessor = new AppletJavaScriptProcessor(applet);		
	}
	
	/**
	 * Returns the command processor to be used with Javascript tests.
	 * @param name The name of the requested command processor.
	 *        Currently there is only support for one processor
	 *        called {@link AppletEnvironment#JAVASCRIPT_PROCESSOR}.
	 */
	public ICommandProcessor getCommandProcessor(String name) {
		// Only an exact match of JAVASCRIPT_PROCESSOR returns the processor. Any other name,
		// including null, gets null.
		if(JAVASCRIPT_PROCESSOR.equals(name)) {
			return jsProcessor;
		} else {
			return null;
		}
	}

	/**
	 * Obtains a user input parameter to a test or test suite, falling back
	 * to the applet parameters.
	 */
	public String getUserInput(String name) {
		// A value from the base environment takes precedence. The applet parameter is read only
		// when the base returns null.
		String val = super.getUserInput(name);
		if(val != null) return val;
		return applet.getParameter(name);
	}
	

}
