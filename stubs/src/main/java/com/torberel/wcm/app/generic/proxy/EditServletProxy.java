// Stand-in for the edit page of the XML Forms runtime (a host, not part of this code base); see
// FormsRuntimeServlet. Without a stylesheet parameter it shows <project>-html-create.xsl.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class EditServletProxy extends FormsRuntimeServlet
{
    protected String getDefaultXSLPostfix(HttpServletRequest req)
    {
        return "-html-create.xsl";
    }
}
