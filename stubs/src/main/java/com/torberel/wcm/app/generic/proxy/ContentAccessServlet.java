// Stand-in for the content access of the portal runtime (a host, not part of this code base): the
// URL generator's content access path (/docs) followed by a resource's RID gives that resource's
// content, read through the repository (ResourceFactory) for the user of the request's basic
// credentials, or for the anonymous user when it has none (javaws fetches the XML Forms Builder's
// client jars, which its JNLP names this way, /docs/etc/xmlforms/..., without a login).
package com.torberel.wcm.app.generic.proxy;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.security.WCMLogon;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentAccessServlet extends HttpServlet
{
    private final WCMLogon logon = new WCMLogon("browser");

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        try
        {
            IResourceContext ctx = req.getHeader("Authorization") != null ? logon.authenticate(req, res)
                    : ResourceContext.getInstance(UMFactory.getAnonymousUserFactory().getAnonymousUser(), req.getLocale());
            if (ctx == null) return;
            String path = req.getPathInfo();
            IResource r = path == null ? null : ResourceFactory.getInstance().getResource(RID.getRID(path), ctx);
            if (r == null || r.isCollection())
            {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, path);
                return;
            }
            IContent content = r.getContent();
            res.setContentType(content.getContentType());
            if (content.getContentLength() >= 0) res.setContentLengthLong(content.getContentLength());
            InputStream in = content.getInputStream();
            try
            {
                OutputStream out = res.getOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) >= 0;) out.write(buf, 0, n);
            }
            finally
            {
                in.close();
            }
        }
        catch (AuthenticationException x)
        {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        catch (UMException x)
        {
            throw new ServletException(x);
        }
        catch (WcmException x)
        {
            throw new ServletException(x);
        }
    }
}
