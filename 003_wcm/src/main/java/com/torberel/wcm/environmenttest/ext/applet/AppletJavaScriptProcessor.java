package com.torberel.wcm.environmenttest.ext.applet;

import com.torberel.wcm.environmenttest.base.env.CommandProcessorException;
import com.torberel.wcm.environmenttest.base.env.ICommandProcessor;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The command processor that implements Javascript access for applets
 * running in a Java plug-in. It accesses
 * <CODE>netscape.javascript.JSObject</CODE> by reflection, so that class
 * has to be available at runtime.
 */
class AppletJavaScriptProcessor implements ICommandProcessor {
	
	private Applet applet;
	
	/**
	 * Constructs a new <CODE>AppletJavaScriptProcessor</CODE>.
	 * @param applet The current applet.
	 */
	AppletJavaScriptProcessor(Applet applet) {
		this.applet = applet;
	}
		
	/* (non-Javadoc)
	 * @see com.torberel.wcm.environmenttest.base.env.ICommandProcessor#evaluate(java.lang.String)
	 */
	public Object evaluate(String cmd) throws CommandProcessorException {
		Method getw = null, eval = null;
		Object jswin = null;
		Class c;
		try {
			// The class is looked up by name on every call, so this code has no compile-time
			// dependency on the plug-in classes. A missing class is reported as
			// CommandProcessorException.
			c = Class.forName("netscape.javascript.JSObject");
		} catch (ClassNotFoundException e) {
			throw new CommandProcessorException(e);
		} 
		Method[] ms = c.getMethods();
		// Methods are matched by name alone. If several overloads share a name, the last one in
		// getMethods order is kept.
		for(int i = 0; i < ms.length; i++) {
			if(ms[i].getName().compareTo("getWindow") == 0) {
				getw = ms[i];
			} else if(ms[i].getName().compareTo("eval") == 0) {
				eval = ms[i];
			}
		}
		Object[] args = new Object[1];
		args[0] = applet;
		try {
			// getWindow is static, so the receiver argument is ignored. The applet is its single
			// argument.
			jswin = getw.invoke(c, args);
		} catch (IllegalArgumentException e1) {
			throw new CommandProcessorException(e1);
		} catch (IllegalAccessException e1) {
			throw new CommandProcessorException(e1);
		} catch (InvocationTargetException e1) {
			// Unwraps the reflection wrapper so callers see the exception thrown by the JavaScript
			// call itself.
			throw new CommandProcessorException(e1.getTargetException());
		}
		// The argument array is reused, and its single slot now carries the script for eval.
		args[0] = cmd;
		try {
			return eval.invoke(jswin, args);
		} catch (IllegalArgumentException e2) {
			throw new CommandProcessorException(e2);
		} catch (IllegalAccessException e2) {
			throw new CommandProcessorException(e2);
		} catch (InvocationTargetException e2) {
			throw new CommandProcessorException(e2.getTargetException());
		}
	}

}
