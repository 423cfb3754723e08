package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.util.xml.XFDomHelperAbstract;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * Implementation of XFDomHelperAbstract for Server use.
 */
public class XFDomHelperServer extends XFDomHelperAbstract {

	/**
	 * Logging location for this class.
	 */
	private static Location log = Location.getLocation(XFDomHelperServer.class.getName());


    
	/*
	 * all access to this class should be done over getInstance().
	 */
	private static XFDomHelperAbstract instance = new XFDomHelperServer();
	
	/**
	 * The instance is created once at class initialization, so this getter needs no
	 * synchronization.
	 */
	public static XFDomHelperAbstract getInstance(){
		return instance;
	}

	/*
	 * private constructor for singleton pattern.
	 */
	private XFDomHelperServer(){
	}
	
	protected void error(String str){
		log.errorT(str);
	}

	/**
	 * Errors and warnings with a throwable log its class and message at their own level. The full
	 * call stack is logged only at debug level.
	 */
	protected void error(String str, Throwable t){
		log.errorT(str + ": " + t.getClass().getName() + " - " + t.getMessage());
		log.debugT(LoggingFormatter.extractCallstack(t));
	}
	
	protected void warning(String str){
		log.warningT(str);
	}
	
	protected void warning(String str, Throwable t){
		log.warningT(str + ": " + t.getClass().getName() + " - " + t.getMessage());
		log.debugT(LoggingFormatter.extractCallstack(t));
	}
}
