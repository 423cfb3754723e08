// Stand-in for the edit page of the XML Forms runtime (a host, not part of this code base); see
// FormsRuntimeServlet. Without a stylesheet parameter it shows the create form's XSL the project's
// .pref names.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class EditServletProxy extends FormsRuntimeServlet
{
    protected String getPrefXSLPath(HttpServletRequest req)
    {
        return "/XMLForms/form/create/xsl";
    }
}
