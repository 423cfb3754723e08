// Stand-in for the preview page of the XML Forms runtime (a host, not part of this code base);
// see FormsRuntimeServlet. Without a stylesheet parameter it shows <project>-html-show.xsl, or
// <project>-html-create.xsl when createmode=true.
package com.torberel.wcm.app.generic.proxy;

import javax.servlet.http.HttpServletRequest;

public class PreviewServletProxy extends FormsRuntimeServlet
{
    protected String getDefaultXSLPostfix(HttpServletRequest req)
    {
        return "true".equals(req.getParameter("createmode")) ? "-html-create.xsl" : "-html-show.xsl";
    }
}
