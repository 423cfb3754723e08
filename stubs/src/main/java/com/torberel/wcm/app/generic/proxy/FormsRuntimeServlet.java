// Stand-in for the XML Forms runtime of the portal (a host, not part of this code base) behind
// the preview, list and edit URLs of the XML Forms Builder: renders a project's generated XSL
// with its data XML. Request parameters:
//   XMLFormID   the project (a folder below the XML Forms root, see XMLFormsLocator)
//   tmpdir      a subfolder of the project holding a temporary copy of it (optional)
//   ShowXSL / FormXSL / ListXSL   the stylesheet in the project folder (default: see subclasses)
//   show/test   the data XML in the project folder (default <project>-testdata.xml, else
//               <project>-template.xml)
// The request parameters go to the stylesheet as its parameters, together with projectname,
// xmlformsroot, contentaccess (the URL generator's content access path) and editmode ("create" with createmode=true, else "show").
// Files the stylesheet reads with document() are read from the same folder. Compiled stylesheets
// are kept in the XML Forms service ("XMLFormsService"), which drops those of a project when the
// builder generates it anew.
package com.torberel.wcm.app.generic.proxy;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.security.WCMLogon;
import com.torberel.wcm.service.urlgenerator.IURLGeneratorService;
import com.torberel.wcm.service.urlgenerator.PathKey;
import com.torberel.wcm.service.xmlforms.XFService;
import com.torberel.wcm.service.xmlforms.XMLFormsLocator;
import com.torberel.wcm.util.uri.RID;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public abstract class FormsRuntimeServlet extends HttpServlet
{
    private final WCMLogon logon = new WCMLogon("browser");

    /** The default stylesheet name after the project name. */
    protected abstract String getDefaultXSLPostfix(HttpServletRequest req);

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        try
        {
            final IResourceContext ctx = logon.authenticate(req, res);
            if (ctx == null) return;
            String project = req.getParameter("XMLFormID");
            if (project == null || project.length() == 0)
            {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "XMLFormID missing");
                return;
            }
            String folder = new XMLFormsLocator().getXMLFormsURL() + "/" + project;
            String tmp = req.getParameter("tmpdir");
            if (tmp != null && tmp.length() > 0) folder += "/" + tmp;
            final String base = folder;
            String prefix = tmp != null && tmp.length() > 0 ? tmp + "/" : "";

            String xsl = req.getParameter("ShowXSL");
            if (xsl == null) xsl = req.getParameter("FormXSL");
            if (xsl == null) xsl = req.getParameter("ListXSL");
            if (xsl == null || xsl.length() == 0) xsl = project + getDefaultXSLPostfix(req);
            String data = req.getParameter("show/test");
            if (data == null || data.length() == 0)
            {
                data = project + "-testdata.xml";
                if (!ResourceFactory.getInstance().checkExistence(RID.getRID(base + "/" + data), ctx)) data = project + "-template.xml";
            }
            InputStream dataIn = open(base + "/" + data, ctx);
            if (dataIn == null)
            {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, data + " not found in " + base);
                return;
            }
            URIResolver resolver = new URIResolver()
            {
                public Source resolve(String href, String baseUri) throws TransformerException
                {
                    try
                    {
                        InputStream in = open(href.startsWith("/") ? href : base + "/" + href, ctx);
                        if (in == null) throw new TransformerException(href + " not found");
                        return new StreamSource(in, "xmlforms:" + href);
                    }
                    catch (Exception x)
                    {
                        throw new TransformerException(x);
                    }
                }
            };
            try
            {
                Object service = ResourceFactory.getInstance().getServiceFactory().getService("XMLFormsService");
                XFService cache = service instanceof XFService ? (XFService) service : null;
                Templates templates = cache == null ? null : (Templates) cache.getCached(project, prefix + xsl);
                if (templates == null)
                {
                    InputStream xslIn = open(base + "/" + xsl, ctx);
                    if (xslIn == null)
                    {
                        res.sendError(HttpServletResponse.SC_NOT_FOUND, xsl + " not found in " + base);
                        return;
                    }
                    try
                    {
                        TransformerFactory tf = TransformerFactory.newInstance();
                        tf.setURIResolver(resolver);
                        templates = tf.newTemplates(new StreamSource(xslIn, "xmlforms:" + xsl));
                    }
                    finally
                    {
                        xslIn.close();
                    }
                    if (cache != null) cache.putCached(project, prefix + xsl, templates);
                }
                Transformer t = templates.newTransformer();
                t.setURIResolver(resolver);
                for (java.util.Enumeration e = req.getParameterNames(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    if (name.matches("[A-Za-z_][A-Za-z0-9_.-]*")) t.setParameter(name, req.getParameter(name));
                }
                t.setParameter("projectname", project);
                t.setParameter("xmlformsroot", new XMLFormsLocator().getXMLFormsURL());
                IURLGeneratorService urls = (IURLGeneratorService) ResourceFactory.getInstance().getServiceFactory().getService("URLGeneratorService");
                if (urls != null) t.setParameter("contentaccess", urls.getRelativeUri(PathKey.CONTENT_ACCESS_PATH).toExternalForm());
                t.setParameter("editmode", "true".equals(req.getParameter("createmode")) ? "create" : "show");
                res.setContentType("text/html; charset=UTF-8");
                t.transform(new StreamSource(dataIn, "xmlforms:" + data), new StreamResult(res.getOutputStream()));
            }
            finally
            {
                dataIn.close();
            }
        }
        catch (IOException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new ServletException(x);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doGet(req, res);
    }

    private static InputStream open(String rid, IResourceContext ctx) throws Exception
    {
        IResource r = ResourceFactory.getInstance().getResource(RID.getRID(rid), ctx);
        return r == null ? null : r.getContent().getInputStream();
    }
}
