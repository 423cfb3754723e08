// Stand-in for the list page of the XML Forms runtime (a host, not part of this code base); see
// FormsRuntimeServlet. Without a stylesheet parameter it shows the list's XSL the project's .pref
// names.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class ListServletProxy extends FormsRuntimeServlet
{
    protected String getPrefXSLPath(HttpServletRequest req)
    {
        return "/XMLForms/form/list/xsl";
    }
}
