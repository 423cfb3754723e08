package com.torberel.wcm.app.xfbuilder.server;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.util.XBase65;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;
import com.torberel.wcm.repository.IResourceContext;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the XML Forms Builder client posts its messages to (default URL
 * servlet/com.torberel.wcm.app.generic.proxy.XFBuilderServletProxy): the form field XMLFORMSDATA
 * holds the XBase65-encoded XML message; the ServerManager processes it in the user's resource
 * context and the reply goes back XBase65-encoded as the response body.
 */
public class XFBuilderServlet extends WcmXFBuilderBaseServlet {

	private static final Location log = Location.getLocation(XFBuilderServlet.class.getName());

	private final ServerManager serverManager = new ServerManager();

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String data = req.getParameter("XMLFORMSDATA");
		if (data == null) {
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "XMLFORMSDATA missing");
			return;
		}
		IResourceContext resContext = (IResourceContext) req.getAttribute("http://torberel.com/xmlns/cm/resourcecontext");
		Message reply = serverManager.processRequest(XBase65.decode(data), resContext);
		byte[] bytes;
		try {
			bytes = reply.getXMLBytes();
		} catch (XFormsException e) {
			log.errorT("Cannot serialize reply: " + e.getMessage());
			throw new ServletException(e);
		}
		res.setContentType("text/plain; charset=US-ASCII");
		Writer out = res.getWriter();
		XBase65.encode(bytes, out);
		out.flush();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}
}
