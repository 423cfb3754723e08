package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.ComponentOrientation;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AboutDialogGenerator
{
    private static Category cat = Category.getInstance (AboutDialogGenerator.class.getName ());

    static public void showAbout (EditorManager em)
    {
        // retrieve resources to display
        ResourceBundle res = ResourceBundle.getBundle ("com.torberel.wcm.app.xfbuilder.client.Res",
                                                       em.getUserLocale ());
        // A missing icon resource leaves the icon null, and AboutDialog.showDialog is still called
        // with it, so the dialog is shown without that image.
        Icon banner;
        try
        {
            banner = new ImageIcon (em.localResourceHandler.getResource ("icons/about.gif"));
        }
        catch (XFResourceException ex)
        {
            banner = null;
        }
        Icon sap;
        try
        {
            sap = new ImageIcon (em.localResourceHandler.getResource ("icons/sap-logo.gif"));
        }
        catch (XFResourceException ex)
        {
            sap = null;
        }
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so every
        // key used here must exist in the bundle for the user's locale or in one of its parents.
        String title = res.getString ("xtit_about");
        String copyright = res.getString ("xmsg_copyright");
        String versions = getVersionString (res, em);
        String linkText = res.getString ("xmsg_about_visit");
        String linkDst = "http://www.vendor.example";
        String ok = res.getString ("xbut_ok");
        // The component orientation comes from the same user locale as the bundle, so the texts
        // and the layout direction match.
        AboutDialog.showDialog (em.getXFormsBuilder ().editorFrame, title, copyright, versions,
                                linkText, linkDst, ok, banner, sap,
                                ComponentOrientation.getOrientation (em.getUserLocale ()));
    }

 /*
  * evaluate BUILDNUMBER from buildinfo.xml file
  */
    static private String evaluateBuildXML (EditorManager em)
    {
        byte[] buildXML = null;
        Document buildinfo = null;

        try
        {
            // A missing file ends the lookup quietly with null, while a file that fails to parse
            // is logged first; in both cases getVersionString shows the unknown-version text.
            buildXML =
                em.getLocalResourceHandler ().getResource ("META-INF/buildinfo.xml",
                                                                    true);
            buildinfo = XFDomHelperClient.getInstance ().Resource2Document (buildXML);
        }
        catch (XFResourceException ex)
        {
            return null;
        }
        catch (XFormsException ex)
        {
            cat.error ("could not parse buildinfo.xml");
            return null;
        }
        if (buildinfo != null)
        {
            // Only the first BUILD element is read. If it lacks a BUILDNUMBER attribute, or the
            // parse produced no document, the error below is logged and null is returned.
            NodeList nl = buildinfo.getElementsByTagName ("BUILD");
            if (nl.getLength () > 0)
            {
                Element infoNode = (Element) nl.item (0);
                if (infoNode.hasAttribute ("BUILDNUMBER"))
                {
                    return (infoNode.getAttribute ("BUILDNUMBER"));
                }
            }
        }
        cat.error ("buildinfo.xml has no <BUILD> tag, or <BUILD> tag has no BUILDNUMBER attribute.");
        return null;
    }

    static private String getVersionString (ResourceBundle res, EditorManager em)
    {
        String pattern = res.getString ("ymsg_about_versions");
        String client;
        String server;
        String formItem;
        String build;

        client = em.getVersionManager ().getCurrentXFBuilderVersion ();
        if (client == null)
        {
            client = res.getString ("xmsg_unknown_version");
        }

        server = Global.getProperty ("ServerVersion");
        if (server == null)
        {
            server = res.getString ("xmsg_unknown_version");
        }

        formItem = em.getVersionManager ().getCurrentFormItemsVersion ();
        if (formItem == null)
        {
            formItem = res.getString ("xmsg_unknown_version");
        }

        build = evaluateBuildXML (em);
        if (build == null)
        {
            build = res.getString ("xmsg_unknown_version");
        }

        // MessageFormat puts client, server, form-items and build into placeholders {0} to {3} of
        // the pattern, in that order, so the bundle text must use those indexes.
        return MessageFormat.format (pattern, client, server, formItem, build);
    }

}
