/*
 * Client-side singleton of the abstract DOM helper that routes its error and warning callbacks to
 * a category log; callers reach it through getInstance, as XFCursors does to parse the cursor
 * spec.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.xml.XFDomHelperAbstract;
import com.torberel.wcm.util.logging.LoggingFormatter;

public class XFDomHelperClient extends XFDomHelperAbstract {

	private static Category log=Global.getLog(XFDomHelperClient.class.getName());
	private static XFDomHelperAbstract instance=new XFDomHelperClient();
	
	
	private XFDomHelperClient(){
		
	}
	
	public static XFDomHelperAbstract getInstance() {
		return instance;
	}
	
	protected void error(String str) {
		log.error(str);
	}

	/**
	 * Logs the message with the exception's class and message, and the full call stack only at
	 * debug level.
	 */
	protected void error(String str, Throwable t) {
		log.error(str+": "+t.getClass().getName()+" - "+t.getMessage());
		log.debug(LoggingFormatter.extractCallstack(t));
	}

	protected void warning(String str) {
		log.warn(str);
		}

	protected void warning(String str, Throwable t) {
		log.warn(str+": "+t.getClass().getName()+" - "+t.getMessage());
		log.debug(LoggingFormatter.extractCallstack(t));
	}

}
