// Stand-in for the list page of the XML Forms runtime (a host, not part of this code base); see
// FormsRuntimeServlet. Without a stylesheet parameter it shows <project>list-html-show.xsl.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class ListServletProxy extends FormsRuntimeServlet
{
    protected String getDefaultXSLPostfix(HttpServletRequest req)
    {
        return "list-html-show.xsl";
    }
}
