// Stand-in for the XML Forms runtime of the portal (a host, not part of this code base) behind
// the preview, list and edit URLs of the XML Forms Builder: renders a project's generated XSL
// with its data XML. Request parameters:
//   XMLFormID   the project (a folder below the XML Forms root, see XMLFormsLocator)
//   tmpdir      a subfolder of the project holding a temporary copy of it (optional)
//   ShowXSL / FormXSL / ListXSL   the stylesheet in the project folder (default: the one the
//               project's .pref names, see subclasses)
//   show/test   the test data name (default: the project name): <name>-testdata.xml in the
//               project folder, else <project>-template.xml
// The request parameters go to the stylesheet as its parameters, together with projectname,
// xmlformsroot, contentaccess (the URL generator's content access path) and editmode ("create" with createmode=true, else "show"),
// and, unless the request gives them, editservlet and previewservlet (the URLs of EditServletProxy and PreviewServletProxy).
// A posted form goes through the project's post stylesheet (the .pref's post/xsl) as
// <parameters><parameter><name/><value/></parameter>...</parameters>; the result is stored in the
// folder post/path names (the request's, else the .pref's) and shown.
// Files the stylesheet reads with document() are read from the same folder. Compiled stylesheets
// are kept in the XML Forms service ("XMLFormsService"), which drops those of a project when the
// builder generates it anew.
package com.torberel.wcm.app.generic.proxy;

import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.security.WCMLogon;
import com.torberel.wcm.service.urlgenerator.IURLGeneratorService;
import com.torberel.wcm.service.urlgenerator.PathKey;
import com.torberel.wcm.service.xmlforms.XFService;
import com.torberel.wcm.service.xmlforms.XMLFormsLocator;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class FormsRuntimeServlet extends HttpServlet
{
    private final WCMLogon logon = new WCMLogon("browser");

    /** Where the project's .pref names the stylesheet shown when the request names none. */
    protected abstract String getPrefXSLPath(HttpServletRequest req);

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
            final String base = folder(req, project);
            String tmp = req.getParameter("tmpdir");
            String prefix = tmp != null && tmp.length() > 0 ? tmp + "/" : "";

            String xsl = req.getParameter("ShowXSL");
            if (xsl == null) xsl = req.getParameter("FormXSL");
            if (xsl == null) xsl = req.getParameter("ListXSL");
            if (xsl == null || xsl.length() == 0)
            {
                Document pref = pref(base, project, ctx, res);
                if (pref == null) return;
                xsl = XPathFactory.newInstance().newXPath().evaluate(getPrefXSLPath(req), pref);
            }
            String data = req.getParameter("show/test");
            if (data == null || data.length() == 0) data = project;
            data += "-testdata.xml";
            if (!ResourceFactory.getInstance().checkExistence(RID.getRID(base + "/" + data), ctx)) data = project + "-template.xml";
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
                if (req.getParameter("editservlet") == null) t.setParameter("editservlet", req.getContextPath() + "/servlet/" + EditServletProxy.class.getName());
                if (req.getParameter("previewservlet") == null) t.setParameter("previewservlet", req.getContextPath() + "/servlet/" + PreviewServletProxy.class.getName());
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
        try
        {
            IResourceContext ctx = logon.authenticate(req, res);
            if (ctx == null) return;
            String project = req.getParameter("XMLFormID");
            String base = folder(req, project);
            Document pref = pref(base, project, ctx, res);
            if (pref == null) return;
            XPath xp = XPathFactory.newInstance().newXPath();
            String path = req.getParameter("post/path");
            if (path == null || path.length() == 0) path = xp.evaluate("/XMLForms/form/post/path", pref);
            String ext = xp.evaluate("/XMLForms/form/post/ext", pref);
            String type = xp.evaluate("/XMLForms/form/post/mimetyp", pref);
            if (path.length() == 0)
            {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "no post path for " + project);
                return;
            }

            Document fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) fields.appendChild(fields.createElement("parameters"));
            for (java.util.Enumeration e = req.getParameterNames(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                String[] values = req.getParameterValues(name);
                for (int i = 0; i < values.length; i++)
                {
                    Element p = (Element) root.appendChild(fields.createElement("parameter"));
                    p.appendChild(fields.createElement("name")).appendChild(fields.createTextNode(name));
                    p.appendChild(fields.createElement("value")).appendChild(fields.createTextNode(values[i]));
                }
            }
            String xsl = xp.evaluate("/XMLForms/form/post/xsl", pref);
            InputStream xslIn = open(base + "/" + xsl, ctx);
            if (xslIn == null)
            {
                res.sendError(HttpServletResponse.SC_NOT_FOUND, xsl + " not found in " + base);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslIn, "xmlforms:" + xsl));
                t.transform(new DOMSource(fields), new StreamResult(out));
            }
            finally
            {
                xslIn.close();
            }
            byte[] doc = out.toByteArray();
            String name = project + "_" + System.currentTimeMillis() + "." + (ext.length() > 0 ? ext : "xml");
            if (type.length() == 0) type = "text/xml";
            collection(RID.getRID(path), ctx).createResource(name, null, new Content(new ByteArrayInputStream(doc), type, doc.length));
            res.setContentType(type + "; charset=UTF-8");
            res.setHeader("Content-Location", path + "/" + name);
            res.getOutputStream().write(doc);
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

    /** The project folder, or its temporary copy named by tmpdir. */
    private static String folder(HttpServletRequest req, String project) throws Exception
    {
        String folder = new XMLFormsLocator().getXMLFormsURL() + "/" + project;
        String tmp = req.getParameter("tmpdir");
        return tmp != null && tmp.length() > 0 ? folder + "/" + tmp : folder;
    }

    /** The project's .pref, or null when it answered that there is none. */
    private static Document pref(String base, String project, IResourceContext ctx, HttpServletResponse res) throws Exception
    {
        InputStream prefIn = project == null ? null : open(base + "/" + project + ".pref", ctx);
        if (prefIn == null)
        {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, project + ".pref not found in " + base);
            return null;
        }
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(prefIn);
        }
        finally
        {
            prefIn.close();
        }
    }

    /** The collection at rid, made with its missing parents. */
    private static ICollection collection(RID rid, IResourceContext ctx) throws Exception
    {
        IResource r = ResourceFactory.getInstance().getResource(rid, ctx);
        return r != null ? (ICollection) r : collection(rid.parent(), ctx).createCollection(rid.name().toString(), null);
    }

    private static InputStream open(String rid, IResourceContext ctx) throws Exception
    {
        IResource r = ResourceFactory.getInstance().getResource(RID.getRID(rid), ctx);
        return r == null ? null : r.getContent().getInputStream();
    }
}
