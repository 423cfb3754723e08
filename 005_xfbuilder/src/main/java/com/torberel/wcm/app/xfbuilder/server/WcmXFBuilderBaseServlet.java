/*
 * Authenticates each request before a subclass's handler runs. service creates one shared WCMLogon
 * per servlet instance on first use and asks it for an IResourceContext. It stores that context as
 * a request attribute before dispatching through HttpServlet.service to doGet and the like.
 */
package com.torberel.wcm.app.xfbuilder.server;

import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.security.WCMLogon;

import java.io.IOException;

import javax.naming.AuthenticationException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Use this servlet, if you need the IResourceContext of the WCM 
 * or want to enforce a authentication check
 * The retrieved IResourceContext will be set as attribute for the ServletRequest
 * 
 */
public abstract class WcmXFBuilderBaseServlet extends HttpServlet {

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

	}
	
	protected transient WCMLogon logon = null;
	
	private volatile boolean initialized = false;
	
	/**
	 * Double-checked locking: the volatile flag lets later calls return without taking the lock,
	 * and the second check inside the lock stops two concurrent first requests from each creating
	 * a logon.
	 */
	private void initialize() throws ServletException {
		if (initialized) {
			return;
		}
		synchronized(this) {
			if (initialized) {
				return;
			}
			logon = new WCMLogon("webdav");
			initialized = true;
		}
		
	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
			
		initialize();
		try {
			
			IResourceContext resourceContext = logon.authenticate((HttpServletRequest)req, (HttpServletResponse)res);
			
			// A null context ends the request here without dispatching; this method writes nothing
			// to the response in that case.
			if (resourceContext == null) {
				return;
			}	
			
			req.setAttribute("http://torberel.com/xmlns/cm/resourcecontext", resourceContext);
			resourceContext.setObjectValue("http://torberel.com/xmlns/cm/httpservletrequest", (HttpServletRequest)req);
			
			// Dispatch happens only after the context is stored on the request and the request on
			// the context, so handlers can rely on both being present.
			super.service(req, res);
		} catch (AuthenticationException ex) {
			((HttpServletResponse)res).sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (ResourceException ex) {
			throw new ServletException(ex);
		}
		
	}

}
