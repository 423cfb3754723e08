/*
 * Computes the combined read, write and delete rights on an XML Forms project by ANDing the rights
 * of the project home and of each file the project consists of. A right survives only if every one
 * of them grants it. File names come either from the home's listing through the resource handler
 * or from given form ids, and the five-argument getProjectAcl checks them all. A file for which
 * the handler returns no ACL counts as full access.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ProjectAcl
{
    /**
     * Bit flags: 1 read, 2 write, 4 delete; 7 means all three.
     */
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;
    public static final int ACCESS_DELETE = 4;

    public static ProjectAcl getProjectAcl(WCMResourceHandler resh, String prjHome, String prjId) throws XFResourceException
    {
      int acl = getAcl(resh, prjHome);
      // Without read access on the home, the file listing is not fetched and only the home's own
      // bits are returned.
      if ((acl & ACCESS_READ) !=  ACCESS_READ)
      {
        ProjectAcl ret = new ProjectAcl();
        ret.acl = acl;
        return ret;
      }

      List l = resh.getProjectDetails(prjHome);
      Set guimodelIds = new HashSet();
      Set xslIds = new HashSet();
      for (Iterator it = l.iterator(); it.hasNext();)
      {
        String id = (String)it.next();
        // Example with prjId "P1": "P1-GUIModelA.xml" is added, and
        // "P1-GUIModelA.xml.xfb___save_file" adds the same "P1-GUIModelA.xml". The set keeps a
        // single entry, and the internal model is skipped because it is checked separately.
        if (id.startsWith(prjId + "-GUIModel"))
        {
          // a save file counts for the GUI model it belongs to

          if (id.endsWith(".xml") && !id.equals(prjId + "-GUIModel-internal.xml"))
          {
            guimodelIds.add(id);
          }
          else if (id.endsWith(".xml.xfb___save_file") && !id.equals(prjId + "-GUIModel-internal.xml.xfb___save_file"))
          {
            guimodelIds.add(id.substring(0, id.length() - ".xfb___save_file".length()));
          }
        }
        else if (id.startsWith(prjId) && id.endsWith(".xsl") && !id.equals(prjId + "Post.xsl"))
        {
          xslIds.add(id);
        }
      }

      ProjectAcl ret = getProjectAcl(resh,
                                     prjHome,
                                     prjId,
                                     (String[])guimodelIds.toArray(new String[guimodelIds.size()]),
                                     (String[])xslIds.toArray(new String[xslIds.size()]));
      return ret;
    }

    public static ProjectAcl getProjectAcl(WCMResourceHandler resh, String prjHome, String prjId, String[] formIds) throws XFResourceException
    {
      String[] guimodelIds = new String[formIds.length];
      String[] xslIds = new String[formIds.length];
      for (int i = 0; i < formIds.length; i++)
      {
        // Builds the names from the form ids; form "A" of project "P1" gives "P1-GUIModelA.xml"
        // and "P1A.xsl".
        guimodelIds[i] = prjId + "-GUIModel" + formIds[i] + ".xml";
        xslIds[i] = prjId + formIds[i] + ".xsl";
      }
      return getProjectAcl(resh, prjHome, prjId, guimodelIds, xslIds);
    }

    public static ProjectAcl getProjectAcl(WCMResourceHandler resh, String prjHome, String prjId, String[] guimodelIds, String[] xslIds) throws XFResourceException
    {
      ProjectAcl ret = new ProjectAcl();
      int acl = getAcl(resh, prjHome);
      // "/home" and "/home/" both become "/home/", so ids are joined with exactly one slash.
      String prefix = prjHome + (prjHome.endsWith("/") ? "" : "/");
      // Fixed project files and their save copies are checked whether or not they exist, because a
      // missing ACL counts as full access.
      acl &= getAcl(resh, prefix + prjId + "-GUIModel-internal.xml");
      acl &= getAcl(resh, prefix + prjId + "-Schema.xml");
      acl &= getAcl(resh, prefix + prjId + "-Properties.xml");
      acl &= getAcl(resh, prefix + prjId + "-ProjectSettings.xml");
      acl &= getAcl(resh, prefix + prjId + "-GUIModel-internal.xml.xfb___save_file");
      acl &= getAcl(resh, prefix + prjId + "-Schema.xml.xfb___save_file");
      acl &= getAcl(resh, prefix + prjId + "-Properties.xml.xfb___save_file");
      acl &= getAcl(resh, prefix + prjId + "-ProjectSettings.xml.xfb___save_file");
      acl &= getAcl(resh, prefix + prjId + ".xml");
      acl &= getAcl(resh, prefix + prjId + ".pref");
      for (int i = 0; i < guimodelIds.length; i++)
      {
        acl &= getAcl(resh, prefix + guimodelIds[i]);
        // A save copy is checked for each GUI model, so the listed form ids need no separate
        // entries for save files.
        acl &= getAcl(resh, prefix + guimodelIds[i] + ".xfb___save_file");
      }
      for (int i = 0; i < xslIds.length; i++)
      {
        acl &= getAcl(resh, prefix + xslIds[i]);
      }
      acl &= getAcl(resh, prefix + prjId + "Post.xsl");

      ret.acl = acl;
      return ret;
    }

    private static int getAcl(WCMResourceHandler resh, String resId) throws XFResourceException
    {
      // A null result means no ACL is known for the resource, and all three rights are then
      // granted.
      Integer i = resh.getAcl(resId);
      if (i != null)
      {
        return i.intValue();
      }
      return ACCESS_READ | ACCESS_WRITE | ACCESS_DELETE;
    }

    private int acl;

    private ProjectAcl()
    {
    }

    public int getAcl()
    {
      return acl;
    }

    public String toString()
    {
      StringBuffer ret = new StringBuffer();
      // Letters follow the order r, w, d; for example, 5 gives "rd" and 0 gives an empty string.
      if ((acl & ACCESS_READ) == ACCESS_READ)
        ret.append('r');
      if ((acl & ACCESS_WRITE) == ACCESS_WRITE)
        ret.append('w');
      if ((acl & ACCESS_DELETE) == ACCESS_DELETE)
        ret.append('d');
      return ret.toString();
    }
}
