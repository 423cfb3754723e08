// Stand-in for the preview page of the XML Forms runtime (a host, not part of this code base);
// see FormsRuntimeServlet. Without a stylesheet parameter it shows the show form's XSL the
// project's .pref names, or the create form's when createmode=true.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class PreviewServletProxy extends FormsRuntimeServlet
{
    protected String getPrefXSLPath(HttpServletRequest req)
    {
        return "true".equals(req.getParameter("createmode")) ? "/XMLForms/form/create/xsl" : "/XMLForms/form/show/xsl";
    }
}
