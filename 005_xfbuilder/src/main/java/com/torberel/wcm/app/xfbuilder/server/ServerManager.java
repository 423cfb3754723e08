/*
 * Serves a form-builder client over XML request messages. processRequest parses each request into
 * a Message, checks the client's Version header and dispatches on the body function name, mostly
 * to one handler method per command. Each handler gets a fresh WCMResourceHandler from
 * getDocumentResourceHandler, reads or writes project resources named like
 * <project>/<project>-<suffix>, and answers with a Message whose status is SUCCESS, WARNING or
 * ERROR. Failure texts are localized through getResourceString, with a stack trace appended only
 * when debugLevel is at least DEBUG_FULL. debugLevel is the only per-instance state; the bundle,
 * loggers and version constants are static and set once at class load.
 */
package com.torberel.wcm.app.xfbuilder.server;

import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.generator.DocumentGenerator;
import com.torberel.wcm.app.xfbuilder.server.generator.GeneratorException;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.ResourceXMLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xmldocs.ResourceXMLDocumentCreator;
import com.torberel.wcm.app.xfbuilder.server.util.LogWrapper;
import com.torberel.wcm.app.xfbuilder.server.util.ProjectAcl;
import com.torberel.wcm.app.xfbuilder.server.util.ResMetaDataConfigManager;
import com.torberel.wcm.app.xfbuilder.server.util.WCMResourceHandler;
import com.torberel.wcm.app.xfbuilder.server.util.XFDomHelperServer;
import com.torberel.wcm.app.xfbuilder.server.util.check.CheckReport;
import com.torberel.wcm.app.xfbuilder.server.util.check.ProjectChecker;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.UserUtil;
import com.torberel.wcm.app.xfbuilder.util.XBase64;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;
import com.torberel.wcm.repository.ILockInfo;
import com.torberel.wcm.repository.ILockInfoIterator;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.regex.Pattern;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Managess all server interaction, uses the Dom wrapper for manipulation of
 * xforms
 */
@SuppressWarnings("unchecked")
public class ServerManager {

  /**
   * Loaded once in the static initializer below and read by getResourceString for every
   * user-facing message, so it must be set before any handler runs.
   */
  private static ResourceBundles resourceBundles;
  /**
   * debugLevel starts at DEBUG_NONE; handlers append stack traces to their error texts only when
   * debugLevel >= DEBUG_FULL, so any value of 5 or more turns traces on and anything lower turns
   * them off.
   */
  private static final int DEBUG_NONE = 0;
  private static final int DEBUG_FULL = 5;

  /**
   * Reported by getServerVersion and written to the log when checkClientVersion rejects a client.
   */
  private static final String SERVER_VERSION = "6.4.1";
  private static final String MIN_CLIENT_VERSION = "6.4.1";
  /**
   * checkClientVersion accepts only exact string matches against this array, so with its single
   * entry "6.4.1" passes while "6.4.2" or "6.4" are rejected; add entries here to accept more
   * client versions.
   */
  private static final String[] ALLOWED_CLIENT_VERSIONS = new String[] {MIN_CLIENT_VERSION};

  static {
    // The instance is not kept; this call runs once per class load, before the bundle is loaded
    // and before any Global.getProperty lookup made by the methods below.
    new Global("Server");
    resourceBundles = ResourceBundles.getBundle("com.torberel.wcm.app.xfbuilder.server.Res");
  }

  /**
   * General logger for errors, warnings and debug output; getServerLog reads the text buffered by
   * its wrapped log and returns it to the client.
   */
  private static  LogWrapper cat=new LogWrapper(ServerManager.class.getName());
  /**
   * Used only by make to record full call stacks of build failures, separately from the short
   * messages sent to cat.
   */
  private static Location mLog = Location.getLocation(ServerManager.class.getName());

  /**
   * Per-instance switch consulted in every error branch; it changes only the text returned to the
   * client, not what is logged.
   */
  private int debugLevel = DEBUG_NONE;

  /**
   * Saves a XForms document to the server under name + ext extension
   * 
   * @param data The data to be stored
   * @param name The name of the xform document
   * @param ext A string containing the Extension, e.g. .xform.xml
   */
  public Message saveNode(Node data, String name, String ext, IResourceContext resContext) {
    // A null extension becomes empty so the stored name is just name; for example name
    // "Shop/Shop-Schema" with ext ".xml" is stored as "Shop/Shop-Schema.xml".
    if (ext == null) {
      ext = "";
    }
    WCMResourceHandler docResHandler;
    try {
      // A failure to create the handler is reported with the same save-error text but, unlike the
      // write failures below, is not logged.
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_saving_Doc_exc", resContext), new Object[] { name,
          e.getLocalizedMessage(resContext.getLocale())});
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
      
    try {
      // Serializes the node and writes it under name + ext in one call chain; both exception kinds
      // are caught below and each yields an ERROR message, with the exception text inserted into
      // the localized save-error pattern.
      docResHandler.createaResource(XFDomHelperServer.getInstance().SerializeToOutputStreamX(data),
          name + ext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_saving_Doc_exc", resContext), new Object[] { name

      , e.getLocalizedMessage(resContext.getLocale())

      });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not serialize document: " + e.getMessage());
      return new Message("ERROR", "empty", msg);
    } catch (XFormsException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_saving_Doc_exc", resContext), new Object[] { name, e
          .getMessage()

      });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not serialize document: " + e.getMessage());
      return new Message("ERROR", "empty", msg);

    }

    // The success text is the localized prefix followed directly by name, without the extension.
    return new Message("SUCCESS", "empty", getResourceString("xmsg_Document_saved", resContext) + name);
  }

  /**
   * Makez the Project, i.e. generates the view layer. All Information is read from the document storage.
   * @param projectName
   * @param updateResFiles if true the language dependent resource files are updated.
   */
  public Message make(String projectName, boolean updateResFiles, IResourceContext resContext) {
    // Holds error text only; it stays empty unless one of the catches below runs, and that
    // emptiness decides between ERROR and the other outcomes at the end.
    String ReturnMessage = "";
    // Collects non-fatal texts from updating language resource files; null means nothing to
    // report.
    String warnings = null;
    try {
      // Creating the generator inside the outer try means constructor failures are reported the
      // same way as build failures.
      DocumentGenerator db = new DocumentGenerator(projectName, resContext);
      try {
      // Configuration must be set before buildAll, which does the actual generation.
      db.setBuildResourceXML(true);
      // Passes null when no pattern file is configured or it cannot be read, as
      // getSkipTranslationPatternsAsArray returns null in those cases.
      db.setSkipTranslationPatterns(getSkipTranslationPatternsAsArray(resContext));
      db.buildAll();
      
      if (updateResFiles) {
        String msg = null;
        try {
          // A non-null return is added to the warnings; a storage failure here is turned into a
          // localized warning too, so it never makes the whole make fail.
          msg = db.updateLangDepResourceFiles(resContext.getLocale());
        } catch (XFResourceException e) {
          cat.warningT("Cannot update language dependent resource files: " + e.getMessage());
          String m = getResourceString("ymsg_cant_update_langdepres", resContext);
          m = MessageFormat.format(m, new Object[] {e.getLocalizedMessage(resContext.getLocale())});
          msg = m;
        }
        if (msg != null) {
          // Several warning texts are joined with newlines in the order they arise.
          if (warnings != null) {
            warnings += "\n" + msg;
          } else {
            warnings = msg;
          }
        }
      }
      } finally {
        // destroy runs in finally so the generator is released whether the build succeeds or
        // throws; the outer catches run only after this.
        db.destroy();
      }
    } catch (GeneratorException e) {
      // The three catches differ only in how the exception text is obtained: localized for
      // generator and resource exceptions, the plain message for anything else.
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e.getMessage(resContext
          .getLocale()) });
      cat.errorT("Exception while making project: " + e.toString());
      mLog.errorT(LoggingFormatter.extractCallstack(e));
    } catch (XFResourceException e) {
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      cat.errorT("Exception while making project: " + e.toString());
      mLog.errorT(LoggingFormatter.extractCallstack(e));
    } catch (Exception e) {
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e
          .getMessage() });
      cat.errorT("Exception while making project: " + e.toString());
      mLog.errorT(LoggingFormatter.extractCallstack(e));
    }

    Message res = null;
    // ERROR if any exception was caught; otherwise WARNING carrying the warning texts if there are
    // any, else SUCCESS with an empty text.
    if (ReturnMessage.equals("")) {
      if (warnings == null) {
        res = new Message("SUCCESS", null, ReturnMessage);
      } else {
        res = new Message("WARNING", null, warnings);
      }
    } else {
      res = new Message("ERROR", null, ReturnMessage);
    }
    return res;
  }

  /**
   * makes the project into a specified directory
   */
  public Message makeTemp(String projectName, String subdir, IResourceContext resContext) {
    String ReturnMessage = "";
    try {
      // The third argument selects the output subdirectory; unlike make, this path never updates
      // language resource files, so it has no warning outcome and does not log call stacks.
      DocumentGenerator db = new DocumentGenerator(projectName, resContext, subdir);
      try {
        db.setBuildResourceXML(true);
        db.setSkipTranslationPatterns(getSkipTranslationPatternsAsArray(resContext));
        db.buildAll();
      } finally {
        db.destroy();
      }
    } catch (GeneratorException e) {
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e.getMessage(resContext
          .getLocale()) });
      cat.errorT("Exception while making project: " + e.toString());
    } catch (XFResourceException e) {
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      cat.errorT("Exception while making project: " + e.toString());
    } catch (Exception e) {
      ReturnMessage += MessageFormat.format(getResourceString("xmsg_Build_Exception_", resContext), new Object[] { e
          .getMessage() });
      cat.errorT("Exception while making project: " + e.toString());
    }

    Message res = null;
    // SUCCESS with empty text unless one of the catches filled ReturnMessage.
    if (ReturnMessage.equals("")) {
      res = new Message("SUCCESS", null, ReturnMessage);
    } else {
      res = new Message("ERROR", null, ReturnMessage);
    }

    return res;
  }

  /**
   * Deleting a project is not implemented, always returns an error message
   */
  public Message delete(String projectName, IResourceContext resContext) {
    // Returns ERROR for every call without touching storage; the project name only appears inside
    // the localized text.
    String msg = MessageFormat.format(getResourceString("xmsg_delete_not_impl", resContext), new Object[] { projectName });
    return new Message("ERROR", null, msg);
  }

  /**
   * deletez a form
   */
  public Message deleteForm(String projectName, String fname, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_form", resContext), new Object[] { fname,
          projectName,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // The GUI model name has no separator before the form name: project "Shop" and form "Order"
    // give "Shop/Shop-GUIModelOrder.xml".
    String fpath = projectName + "/" + projectName + "-GUIModel" + fname + ".xml";
    try {
      // If this delete fails the method returns at once, so the stylesheet below is left in place.
      docResHandler.deleteResource(fpath);
    } catch (XFResourceException ex) {
      cat.errorT("could not delete form: " + fpath);
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_form", resContext), new Object[] { fname,
          projectName,
          ex.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(ex);
      }
      return new Message("ERROR", "empty", msg);
    }

    // For the same example this is "Shop/ShopOrder.xsl".
    fpath = projectName + "/" + projectName + fname + ".xsl";
    try {
      docResHandler.deleteResource(fpath);
    } catch (XFResourceException e) {
      // Only error code 7 from this second delete is reported; any other code falls through and
      // the method still answers SUCCESS.
      if (e.getCode() == 7) {
        cat.errorT("could not delete form: " + fpath);
        String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_form", resContext), new Object[] { fname,
            projectName,
            e.getLocalizedMessage(resContext.getLocale()) });
        if (debugLevel >= DEBUG_FULL) {
          msg += "\n" + getStackTraceAsString(e);
        }
        return new Message("ERROR", "empty", msg);
      }
    }

    // This success text is not localized and names only the stylesheet path.
    return new Message("SUCCESS", "empty", "Form deleted: " + fpath);
  }

  /**
   * delete the temp dir structure within the project
   */
  public Message deleteTmp(String projectName, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_Temp_exc", resContext), new Object[] { projectName,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    try {
      // Deletes the whole "<project>/tmp" folder and everything below it in one recursive call.
      docResHandler.recursiveDeleteResource(projectName + "/tmp");
      return new Message("SUCCESS", "empty", getResourceString("xmsg_Temp_deleted", resContext) + projectName + "/tmp");
    } catch (XFResourceException e) {
      cat.errorT("could not delete tmp: " + projectName + "/tmp");
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_Temp_exc", resContext), new Object[] { projectName,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
  }

  /**
   * delete any resource in the document management
   * 
   * @param path a path under the cmf root directory, may be null
   * @param file a file (or folder) name
   */
  public Message deleteResource(String path, String file, IResourceContext resContext) {
    // Normalizes the folder so exactly one slash joins it to file: null or "" with "f" gives "f";
    // "a" gives "a/f"; "a/" also gives "a/f". processRequest passes null, so there resPath is just
    // the client's file name.
    if (path == null) {
      path = "";
    }
    if (!path.equals("") && !path.endsWith("/")) {
      path += "/";
    }

    String resPath = path + file;
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_file_exc", resContext), new Object[] { resPath,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }

    try {
      // Any failure is logged with the path and returned as a localized ERROR; the success text
      // repeats the deleted path.
      docResHandler.deleteResource(resPath);
      String msg = MessageFormat.format(getResourceString("xmsg_deleted_file", resContext), new Object[] { resPath });
      return new Message("SUCCESS", "empty", msg);
    } catch (XFResourceException e) {
      cat.errorT("could not delete file: " + resPath);
      String msg = MessageFormat.format(getResourceString("xmsg_Error_deleting_file_exc", resContext), new Object[] { resPath,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }

  }

  /**
   * Loads the Global Settings
   */
  public Message loadGlobalSettings(IResourceContext resContext) {
    Node settings = null;

    String resultMessage = "";
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      resultMessage += MessageFormat.format(getResourceString("xmsg_GlobalSettings_could", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load global setting. Exception: " + e.getMessage());
      return new Message("ERROR", "empty", resultMessage);
    }
    try {
      // Reads ConfigDir/Global-Settings.xml; a null stream leaves settings null, which the check
      // below turns into an ERROR.
      InputStream in = docResHandler.getResourceStream(Global.getProperty("ConfigDir") + "/Global-Settings.xml");
      if (in != null) {
        try {
          // The stream is closed in finally so a parse failure does not leave it open.
          settings = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      }
      if (settings == null) {
        resultMessage += getResourceString("xmsg_GlobalSettings_could", resContext);
        cat.errorT("Could not load global setting: null");
        return new Message("ERROR", "empty", resultMessage);
      }
    } catch (XFResourceException e) {
      resultMessage += MessageFormat.format(getResourceString("xmsg_GlobalSettings_could", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load global setting. Exception: " + e.getMessage());
      return new Message("ERROR", "empty", resultMessage);
    } catch (XFormsException e) {
      resultMessage += MessageFormat.format(getResourceString("xmsg_GlobalSettings_could", resContext), new Object[] { e
          .getMessage() });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load global setting. Exception: " + e.getMessage());
      return new Message("ERROR", "empty", resultMessage);
    }
    // Result rows are name, type, value triples, the same shape every handler here uses for
    // structured results.
    return new Message("SUCCESS", null, new Object[][] { {
        "GLOBALSETTINGS", "XML", settings}});
  }

  /**
   * Loads the Properties2
   */
  public Message loadProperties2(IResourceContext resContext) {
    Node settings = null;
    String resultMessage = "";
    try {
      // The config manager may be absent, which leaves settings null and gives an ERROR; any
      // exception from reading the configuration is caught by the broad catch below and reported
      // with its message.
      ResMetaDataConfigManager cm = ResMetaDataConfigManager.getInstance();
      if (cm != null) {
        settings = cm.getPropertyConfig(resContext.getLocale()).getDocumentElement();
      }
      if (settings == null) {
        resultMessage += getResourceString("xmsg_Could_not_load_Resource_P", resContext);
        cat.errorT("Could not load Properties2: null");
        return new Message("ERROR", "empty", resultMessage);
      }
    } catch (Exception e) {
      resultMessage += MessageFormat.format(getResourceString("xmsg_Could_not_load_R_Prop_exc", resContext), new Object[] { e
          .getMessage() });
      cat.errorT("Could not load Properties2. Exception: " + e.getMessage());
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", resultMessage);
    }

    // The parameter is named Properties2 with the root element of the locale-specific property
    // configuration as its value.
    return new Message("SUCCESS", null, new Object[][] { {
        "Properties2", "XML", settings}});
  }

  /**
   * Loads the project Details i.e. a list of all files in the project
   */
  public Message loadProjectDetails(String projectName, IResourceContext resContext) {
    Message ret = null;

    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_prj_details", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // Elements are created with the document Message supplies, so they can go straight into the
    // reply.
    Document docout = Message.getDocument();

    try {
      // Each entry of the listing is wrapped in its own PROJECT element under DETAILS, in list
      // order; an empty listing gives an empty DETAILS element.
      LinkedList forms = docResHandler.getProjectDetails(projectName);

      Element details = docout.createElement("DETAILS");
      for (int i = 0; i < forms.size(); ++i) {
        Element form = docout.createElement("PROJECT");
        form.appendChild(docout.createTextNode((String) forms.get(i)));
        details.appendChild(form);

      }
      ret = new Message("SUCCESS", null, new Object[][] { {
          "PROJECTDETAILS", "XML", details}});
    } catch (XFResourceException e) {
      cat.errorT("Could not load project list. Exception: " + e.toString());
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_prj_details", resContext),
          new Object[] { e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }

      ret = new Message("ERROR", "empty", msg);
    }
    return ret;
  }

  /**
   * Returns the text of the first child of the first title element in
   * <project>/<project>-ProjectSettings.xml, or null when the file is missing, has no title
   * element, or the title has no children; the stream is closed in finally and the caller handles
   * the two exception kinds differently.
   */
  private String getDisplayName(String prjName, WCMResourceHandler resHandler) throws XFormsException {
    InputStream in = resHandler.getResourceStream(prjName + "/" + prjName + "-ProjectSettings.xml");
    if (in != null) {
      try {
        Element projectsettings = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        NodeList nl = projectsettings.getElementsByTagName("title");
        if ((nl != null) && (nl.getLength() > 0)) {
          Element title = (Element) nl.item(0);
          if (title.hasChildNodes()) {
            return title.getFirstChild().getNodeValue();
          }
        }
      } finally {
        closeStream(in);
      }
    }
    return null;
  }

  /**
   * Loads the Project list, ie. all projects on the server
   */
  public Message loadProjectList(IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_prjlist", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }

    Document docout = Message.getDocument();
    try {
      // Builds one PROJECT element per project name; display name and ACL are optional attributes
      // added when they can be read.
      LinkedList projects = docResHandler.getProjectList();

      Element list = docout.createElement("PROJECTS");
      for (int i = 0; i < projects.size(); ++i) {
        String pName = (String) projects.get(i);
        Element project = docout.createElement("PROJECT");
        project.appendChild(docout.createTextNode(pName));
        try {
          // Display-name problems are logged and skipped, so one unreadable settings file does not
          // fail the whole list.
          String displayName = getDisplayName(pName, docResHandler);
          if (displayName != null) {
            project.setAttribute("displayName", displayName);
          }
        } catch (XFResourceException e) {
          cat.infoT("Cannot get display name for project " + pName + " from project settings: " + e.getMessage());
        } catch (XFormsException e) {
          cat.warningT("Cannot get display name for project " + pName + " from project settings, file may be corrupted");
        }
        // retrieve the access control list
        try {
          // The project name is passed as both project arguments; an ACL failure is only logged
          // and the project is listed without an acl attribute.
          String acl = ProjectAcl.getProjectAcl(docResHandler, pName, pName).toString();
          if (acl != null) {
            project.setAttribute("acl", acl);
          }
        } catch (XFResourceException e) {
          cat.infoT("Cannot get ACL: " + e.getMessage());
        }
        list.appendChild(project);
      }
      // The reply carries the PROJECTS element even when no project exists.
      return new Message("SUCCESS", null, new Object[][] { {
          "PROJECTLIST", "XML", list}});
    } catch (XFResourceException e) {
      cat.errorT("Could not load project list. Exception: " + e.toString());
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_prjlist", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
  }

  /**
   * Reads a properties-style UTF-8 stream line by line and appends one child element per key under
   * parent, with the value as text. Lines are taken literally: no continuation lines, no trimming
   * and no unescaping are done.
   */
  private void appendResourceNodes(Document doc, Element parent, InputStream in) {
    try {
      String line = null;
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      
      BufferedReader br = new BufferedReader(reader);
      while ((line = br.readLine()) != null) {
        // Only lines whose first character is '#' count as comments here.
        if (line.startsWith("#")) {
          //ignore comments
          continue;
        }
        //Get the separator, skip escaped separators
        int idx = line.indexOf('=');
        // Skips '=' characters preceded by a backslash: for "a\=b=c" the first '=' is at 2 after a
        // '\', the next is at 4, giving key "a\=b" and value "c".
        while ((idx > 0) && (line.charAt(idx - 1) == '\\')) {
          idx = line.indexOf('=', idx + 1);
        }
        // idx is -1 for lines with no '=' (including blank lines) and 0 for lines starting with
        // '='; both are dropped.
        if (idx > 0) {
          String key = line.substring(0, idx);
          String value = line.substring(idx + 1);
          // getElementsByTagName searches all descendants, so the first definition of a key wins
          // and later duplicates are ignored.
          NodeList existing = parent.getElementsByTagName(key);
          if ((existing == null) || (existing.getLength() == 0)) {
            Node keyNode = doc.createElement(key);
            Node valNode = doc.createTextNode(value);
            parent.appendChild(keyNode);
            keyNode.appendChild(valNode);
            
          }
        }
      }
      // Close failures are ignored; callers also close the underlying stream in their own finally
      // blocks.
      try {
        br.close();
      } catch (IOException e) {

      }
      try {
        reader.close();
      } catch (IOException e) {

      }

    } catch (UnsupportedEncodingException e) {
      // Read errors are only logged; elements appended before the error stay in the tree.
      cat.errorT("Unsupported Encoding");
    } catch (IOException e) {
      cat.errorT("Could not read from Resource Stream");
    }
  }

  /**
   * loads all ResourceBundles for the given resourcename and int the order of
   * Default, Language, Country, Variant Does not set-extract Language, Country
   * and Variant form a Locale yet: this is up to the server api.
   */
  public Message getResourceBundle(String resource, String language, String country, String variant, IResourceContext resContext) {
    Message res = null;
    String suffix = ".properties";
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_load_resbundle", resContext), new Object[] { resource });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    try {
      Document doc = XFDomHelperServer.getInstance().getNewDocument();
      // One row for the default file plus one per locale part, each counted only if the part
      // before it is present: language "de", country "CH", variant null gives le = 3.
      int le = 1;
      if (language != null) {
        le++;
        if (country != null) {
          le++;
          if (variant != null) {
            le++;
          }
        }
      }
      // Rows are filled in the order Default, Language, Country, Variant; row 0 is set only after
      // its stream lookup returns, while the other rows are set before their lookup, so a missing
      // level still yields an empty resources element.
      Object[][] objects = new Object[le][3];
      // Becomes true once any level's file was read; one file at any level is enough for SUCCESS.
      boolean found = false;
      try {
        // Each level's exceptions are swallowed in its own catch, so a failing level does not stop
        // the later ones.
        InputStream in = docResHandler.getResourceStream(resource + suffix);
        Element root = doc.createElement("resources");
        objects[0][0] = "Default";
        objects[0][1] = "XML";
        objects[0][2] = root;
        if (in != null) {
          try {
            appendResourceNodes(doc, root, in);
          } finally {
            closeStream(in);
          }
          found = true;
        }
      } catch (Exception e) {

      }
      // When the parts come from a Locale they are empty strings rather than null, so every level
      // is tried; for "de" with no country the lookups are res_de.properties, res_de_.properties
      // and res_de__.properties.
      if (language != null) {
        try {
          Element root = doc.createElement("resources");
          objects[1][0] = "Language";
          objects[1][1] = "XML";
          objects[1][2] = root;
          InputStream in = docResHandler.getResourceStream(resource + "_" + language + suffix);
          if (in != null) {
            try {
              appendResourceNodes(doc, root, in);
            } finally {
              closeStream(in);
            }
            found = true;
          }
        } catch (Exception e) {

        }
        if (country != null) {

          try {
            Element root = doc.createElement("resources");
            objects[2][0] = "Country";
            objects[2][1] = "XML";
            objects[2][2] = root;
            InputStream in = docResHandler.getResourceStream(resource + "_" + language + "_" + country
                + suffix);
            if (in != null) {
              try {
                appendResourceNodes(doc, root, in);
              } finally {
                closeStream(in);
              }
              found = true;
            }
          } catch (Exception e) {

          }
          if (variant != null) {
            try {
              Element root = doc.createElement("resources");
              objects[3][0] = "Variant";
              objects[3][1] = "XML";
              objects[3][2] = root;
              InputStream in = docResHandler.getResourceStream(resource + "_" + language + "_" + country + "_"
                  + variant + suffix);
              if (in != null) {
                try {
                  appendResourceNodes(doc, root, in);
                } finally {
                  closeStream(in);
                }
                found = true;
              }
            } catch (Exception e) {

            }
          }
        }
      }
      
      // SUCCESS returns all rows, including empty ones for missing levels; if no level was found
      // the result is an ERROR naming the resource.
      if (found) {
        res = new Message("SUCCESS", null, objects);
        return res;
      }
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_load_resbundle", resContext), new Object[] { resource });
      cat.errorT("Could not load Resource Bundle: " + resource
          + ".");
      return new Message("ERROR", "empty", msg);
    } catch (Exception e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_load_resbundle", resContext), new Object[] { resource });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load File: " + resource + ". Exception: " + e.toString());
      return new Message("ERROR", "empty", msg);
    }
  }

  /**
   * Loads the active DataTypeDefinitions
   */
  public Message loadDataTypes(IResourceContext resContext) {
    Message res = null;
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_datatypes_exc", resContext),
          new Object[] { e.getLocalizedMessage(resContext.getLocale())
        
          });      
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    try {
      // The index lives at ConfigDir/DataTypeDir/DataTypes.xml; without it there is nothing to
      // enumerate, so the method returns an ERROR.
      InputStream in = docResHandler.getResourceStream(Global.getProperty("ConfigDir") + "/"
          + Global.getProperty("DataTypeDir") + "/DataTypes.xml");
      if (in == null) {
        String msg = getResourceString("xmsg_Error_loading_datatypes", resContext);
        return new Message("ERROR", "empty", msg);
      }

      try {
        // The index root is cleaned before its children are read, and each child's node name is
        // used below as a file name.
        Node dataTypes = XFDomHelperServer.getInstance().cleanDom(XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement());
        NodeList nl1 = dataTypes.getChildNodes();
        // Row 0 carries the index itself and row i+1 the data type for child i, so an index with
        // three children gives four rows.
        Object[][] objects = new Object[nl1.getLength() + 1][3];

        objects[0][0] = "DataTypes";
        objects[0][1] = "XML";
        objects[0][2] = dataTypes;

        for (int i = 0; i < nl1.getLength(); ++i) {
          // Child <date> maps to ConfigDir/DataTypeDir/date.xml, for example.
          InputStream in_datatype = docResHandler.getResourceStream(Global.getProperty("ConfigDir")
              + "/" + Global.getProperty("DataTypeDir") + "/" + nl1.item(i).getNodeName() + ".xml");
          Node dataType = null;
          if (in_datatype != null) {
            try {
              dataType = XFDomHelperServer.getInstance().Resource2Document(in_datatype).getDocumentElement();
            } finally {
              closeStream(in_datatype);
            }
          }
          // A missing type file is only logged; its row is still added with a null value so row
          // positions keep matching the index.
          if (dataType == null) {
            cat.errorT("could not load datatype file for " + nl1.item(i).getNodeName());
          }
          objects[i + 1][0] = nl1.item(i).getNodeName();
          objects[i + 1][1] = "XML";
          objects[i + 1][2] = dataType;
        }

        res = new Message("SUCCESS", null, objects);
      } finally {
        // The index stream stays open until every type file has been processed and is closed in
        // finally.
        closeStream(in);
      }
      return res;
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_datatypes_exc", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load File: l Exception: " + e.toString());

      return new Message("ERROR", "empty", msg);
    } catch (Exception e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_datatypes_exc", resContext), new Object[] { e
          .getMessage()

      });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load File: l Exception: " + e.toString());

      return new Message("ERROR", "empty", msg);

    }
  }

  /**
   * Loads the loadVersioning
   */
  public Message loadVersioning(IResourceContext resContext) {
    Node items = null;
    String resultMessage = "";
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {      
      resultMessage += MessageFormat.format(getResourceString("xmsg_Versioning_could_exc", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", resultMessage);
    }
    try {
      // The file name comes from the Versioning property and is resolved under ConfigDir.
      InputStream in = docResHandler.getResourceStream(Global.getProperty("ConfigDir") + "/"
          + Global.getProperty("Versioning"));
      if (in != null) {
        try {
          items = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      }      
      if (items == null) {
        resultMessage += getResourceString("xmsg_Versioning_could", resContext);

        return new Message("ERROR", "empty", resultMessage);
      }
    } catch (XFResourceException e) {      
      resultMessage += MessageFormat.format(getResourceString("xmsg_Versioning_could_exc", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", resultMessage);
    } catch (XFormsException e) {      
      resultMessage += MessageFormat.format(getResourceString("xmsg_Versioning_could_exc", resContext), new Object[] { e
          .getMessage() });
      if (debugLevel >= DEBUG_FULL) {
        resultMessage += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", resultMessage);
    }

    cat.infoT("Found versioning file");
    // cleanDom runs only on the success path, after the stream is closed.
    items = XFDomHelperServer.getInstance().cleanDom(items);
    return new Message("SUCCESS", null, new Object[][] { {
        "VERSIONING", "XML", items}});
  }

  /**
   * Loads the FormItemSpec for the active version
   */
  public Message loadFormItems(String version, IResourceContext resContext) {
    Node items = null;
    String resultMessage = "";
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_FormItems_could_exc", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // A null version is treated as no version, which leaves the FormItemSpec name unchanged.
    if (version == null) {
      version = "";
    }

    // The version is inserted before the last '.' of the configured name: "FormItems.xml" with
    // version "2" gives "FormItems2.xml"; a name without a dot gets the version appended at its
    // end.
    String formItemSpec = Global.getProperty("FormItemSpec");
    int idx = formItemSpec.lastIndexOf('.');
    if (idx < 0) {
      idx = formItemSpec.length();
    }
    formItemSpec = formItemSpec.substring(0, idx) + version + formItemSpec.substring(idx);
    try {
      InputStream in = docResHandler.getResourceStream(Global.getProperty("ConfigDir") + "/"
          + formItemSpec);
      if (in != null) {
        try {
          items = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }  
      }
      // A missing file is only a warning in the log but an ERROR for the client.
      if (items == null) {
        resultMessage += getResourceString("xmsg_FormItems_could", resContext);
        cat.warningT("Could not load formitems file");
        return new Message("ERROR", "empty", resultMessage);
      }
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_FormItems_could_exc", resContext), new Object[] { e
          .getLocalizedMessage(resContext.getLocale())
          
          });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load formitems file: " + e.getMessage());
      return new Message("ERROR", "empty", msg);
    } catch (XFormsException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_FormItems_could_exc", resContext), new Object[] { e
          .getMessage() });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not load formitems file: " + e.getMessage());
      return new Message("ERROR", "empty", msg);
    }

    // cleanDom runs only on the success path, after the stream is closed.
    items = XFDomHelperServer.getInstance().cleanDom(items);
    return new Message("SUCCESS", null, new Object[][] { {
        "FORMITEMS", "XML", items}});
  }

  /**
   * Load a project for a given project name and filename
   */
  public Message load(String projectName, String projectFile, IResourceContext resContext) {
    String resultMessage = "";
    Node prjFile = null;
    Message res = null;
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_file_exc", resContext), new Object[] { projectFile
          
          , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      resultMessage += msg;
      cat.errorT("Could not load File: " + projectFile + " Exception: " + e.toString());
      return new Message("ERROR", "empty", resultMessage);
    }
    try {

      InputStream in = docResHandler.getResourceStream(projectName + "/" + projectName + "-"
          + projectFile + ".xml");
      if (in != null) {
        try {
          prjFile = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      }
      if (prjFile != null) {
        // The result parameter is named after the requested file, so the client gets back the name
        // it asked for.
        res = new Message("SUCCESS", null, new Object[][] { {
            projectFile, "XML", prjFile}});
      } else {
        String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_File", resContext), new Object[] { projectFile });        
        resultMessage += msg;
        res = new Message("ERROR", "empty", resultMessage);
      }
      return res;
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_file_exc", resContext), new Object[] { projectFile
          
          , e
          .getLocalizedMessage(resContext.getLocale()) });
      resultMessage += msg;
      cat.errorT("Could not load File: " + projectFile + " Exception: " + e.toString());
      return new Message("ERROR", "empty", resultMessage);
    } catch (XFormsException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_Error_loading_File_exc", resContext), new Object[] { projectFile, 
          e.getMessage() });
      resultMessage += msg;
      cat.errorT("Could not load File: " + projectFile + " Exception: " + e.toString());
      return new Message("ERROR", "empty", resultMessage);
    }
  }

  /**
   * loads a given project
   */
  public Message openProject(String projectName, IResourceContext resContext) {
    cat.debugT("Loading project \"" + projectName + "\"");
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_open_prj", resContext), new Object[] { projectName

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // Collects newline-separated problems from each step; staying empty through the four loads is
    // what makes the load count as successful.
    StringBuffer resultMessage = new StringBuffer();

    /** the root element of the Schema */
    Node schema = null;
    /** the root element of the FormModel */
    Node guimodel = null;

    /** the root element of the ProjectSettings */
    Node projectsettings = null;

    /** the root element of the Properties */
    Node properties = null;

    String ext = null;
    try {
      // The ".xfb___save_file" variants are used only if all four exist; otherwise the plain files
      // are read, so a partial set of save files is never mixed with plain files.
      if (docResHandler.existResource(projectName + "/" + projectName + "-ProjectSettings.xml"
          + ".xfb___save_file")
          && docResHandler.existResource(projectName + "/" + projectName + "-GUIModel-internal.xml"
              + ".xfb___save_file")
          && docResHandler.existResource(projectName + "/" + projectName + "-Schema.xml" + ".xfb___save_file")
          && docResHandler.existResource(projectName + "/" + projectName + "-Properties.xml"
          + ".xfb___save_file")) {
        cat.debugT("All .new files exist. Using .new project files.");
        ext = ".xfb___save_file";
      } else {
        cat.debugT("Not all .new exist.");
        ext = "";
      }
    } catch (XFResourceException e) {
      // A storage failure during the existence checks aborts at once with only a RESULTMESSAGE row
      // and ERROR status.
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(getResourceString("xmsg_error_loading", resContext));

      return new Message("ERROR", null, new Object[][] { {
          "RESULTMESSAGE", "String", resultMessage.toString()}});
    }
    try {
      // Each of the four loads is independent: a failure adds text and continues, so the client
      // still receives whatever loaded, with null values for the rest.
      String file = projectName + "/" + projectName + "-Schema.xml" + ext;
      cat.debugT("Loading Schema: " + file);
      InputStream in = docResHandler.getResourceStream(file);
      if (in != null) {
        try {
          schema = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      } else {
        if (resultMessage.length() > 0) {
          resultMessage.append("\n");
        }
        resultMessage.append(getResourceString("xmsg_Schema_could_not_be1", resContext));
      }
    } catch (XFResourceException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(e.getLocalizedMessage(resContext.getLocale()));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    } catch (XFormsException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }

      resultMessage.append(MessageFormat.format(getResourceString("xmsg_Schema_could_exc", resContext), new Object[] { e
          .getMessage() }));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    }

    try {
      // Loads the internal form model, returned to the client as FORMMODEL.
      String file = projectName + "/" + projectName + "-GUIModel-internal.xml" + ext;
      cat.debugT("Loading internal GUIModel: " + file);
      InputStream in = docResHandler.getResourceStream(file);
      if (in != null) {
        try {
          guimodel = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      } else {
        if (resultMessage.length() > 0) {
          resultMessage.append("\n");
        }
        resultMessage.append(getResourceString("xmsg_GUIModel_could_not_be1", resContext));
      }
    } catch (XFResourceException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(e.getLocalizedMessage(resContext.getLocale()));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    } catch (XFormsException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }

      resultMessage.append(MessageFormat.format(getResourceString("xmsg_GUIModel_could_not_exc", resContext), new Object[] { e
          .getMessage() }));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    }
    try {
      String file = projectName + "/" + projectName + "-ProjectSettings.xml" + ext;
      cat.debugT("Loading ProjectSettings: " + file);
      InputStream in = docResHandler.getResourceStream(file);
      if (in != null) {
        try {
          projectsettings = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      } else {
        if (resultMessage.length() > 0) {
          resultMessage.append("\n");
        }
        resultMessage.append(getResourceString("xmsg_ProjectSettings_could1", resContext));
      }
    } catch (XFResourceException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(e.getLocalizedMessage(resContext.getLocale()));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    } catch (XFormsException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }

      resultMessage.append(MessageFormat.format(getResourceString("xmsg_ProjectS_could_exc", resContext), new Object[] { e
          .getMessage() }));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    }
    try {
      String file = projectName + "/" + projectName + "-Properties.xml" + ext;
      cat.debugT("loading Properties: " + file);
      InputStream in = docResHandler.getResourceStream(file);
      if (in != null) {
        try {
          properties = XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement();
        } finally {
          closeStream(in);
        }
      } else {
        if (resultMessage.length() > 0) {
          resultMessage.append("\n");
        }
        resultMessage.append(getResourceString("xmsg_ProjectProperties1", resContext));
      }
    } catch (XFResourceException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(e.getLocalizedMessage(resContext.getLocale()));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    } catch (XFormsException e) {
      if (resultMessage.length() > 0) {
        resultMessage.append("\n");
      }
      resultMessage.append(MessageFormat.format(getResourceString("xmsg_ProjectProp_exc", resContext), new Object[] { e
          .getMessage() }));
      if (debugLevel >= DEBUG_FULL) {
        resultMessage.append("\n").append(getStackTraceAsString(e));
      }
    }
    // success is true only when none of the four loads reported a problem.
    boolean success = false;
    if (resultMessage.length() == 0) {
      cat.debugT("Successfully loaded all project files.");
      success = true;
    }

    if (success) {
      // Merging runs only after all four files loaded; a merge problem is added to the text but
      // leaves success true, so the status stays SUCCESS with that text in RESULTMESSAGE.
      String mergeResult = mergeXMLResourceFiles(resContext, projectName);
      if (mergeResult != null) {
        if (resultMessage.length() > 0) {
          resultMessage.append("\n");
        }
        resultMessage.append(mergeResult);
      }
    }

    if (resultMessage.length() == 0) {
      success = true;
      // "ok" is sent as the result text when there is nothing else to report.
      resultMessage.append("ok");
    }

    // appending the result message at the end:
    Vector params = new Vector();
    // Row order is SCHEMA, FORMMODEL, PROJECTSETTINGS, PROPERTIES, RESULTMESSAGE, then an optional
    // QUESTION.
    params.add(new Object[] { "SCHEMA", "XML", schema});
    params.add(new Object[] { "FORMMODEL", "XML", guimodel});
    params.add(new Object[] { "PROJECTSETTINGS", "XML", projectsettings});
    params.add(new Object[] { "PROPERTIES", "XML", properties});
    params.add(new Object[] { "RESULTMESSAGE", "String", resultMessage.toString()});
    // check if there are unconverted resource files
    // if so, add question
    Document docout = Message.getDocument();
    try {
      // If unconverted property files exist, the reply gets a YES_NO question whose yes branch
      // names the CONVERTPROPERTIES function with a project parameter, which processRequest
      // dispatches to convertPropertiesFiles.
      String[] propFiles = findPropertyFiles(resContext, projectName);
      if (propFiles.length > 0) {
        Element question = docout.createElement("question");
        question.setAttribute("type", "YES_NO");

        Element e = docout.createElement("title");
        Text t = docout.createTextNode(getResourceString("xtit_create_resfiles", resContext));
        e.appendChild(t);
        question.appendChild(e);

        e = docout.createElement("msg");
        t = docout.createTextNode(getResourceString("xmsg_create_resfiles", resContext));
        e.appendChild(t);
        question.appendChild(e);

        Element functions = docout.createElement("functions");
        question.appendChild(functions);

        e = docout.createElement("yes");
        functions.appendChild(e);

        Element e2 = docout.createElement("function");
        e.appendChild(e2);
        t = docout.createTextNode("CONVERTPROPERTIES");
        e2.appendChild(t);

        e2 = docout.createElement("parameter");
        e2.setAttribute("name", "project");
        t = docout.createTextNode(projectName);
        e2.appendChild(t);
        e.appendChild(e2);

        params.add(new Object[] { "QUESTION", "XML", question});
      }
    } catch (XFResourceException e) {
      // A failed search is only logged; it does not change the status or the other rows.
      cat.warningT("Error looking for properties files: " + e.getMessage());
    }

    // Typed toArray turns the Vector of rows into the Object[][] the Message constructor takes.
    return new Message(success ? "SUCCESS" : "ERROR", null, 
        (Object[][]) params.toArray(new Object[0][]));
  }

  /**
   * Turns each unconverted <project>_<lang>.properties file into a .xml resource file beside it,
   * with <project>.xml as the parent document. Per-file failures are collected and the method
   * returns ERROR with all texts if any occurred, else SUCCESS.
   */
  private Message convertPropertiesFiles(IResourceContext resContext, String projectName) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_convert_res", resContext), new Object[] { projectName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    String[] files;
    try {
      files = findPropertyFiles(resContext, projectName);
    } catch (XFResourceException e) {
      cat.errorT("Error looking for properties files: " + e.getMessage());
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_convert_res", resContext), new Object[] { projectName
          
          

      , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    
    ResourceXMLDocument fallback = null;
    // The fallback is read only when there is something to convert; parse or read failures are
    // logged, and conversion proceeds with a null parent.
    if (files.length > 0) {
      String fallbackXmlName = projectName + "/" + projectName + ".xml";
      try {
        InputStream fallbackStream = docResHandler.getResourceStream(fallbackXmlName);
        if (fallbackStream != null) {
          try {
            ResourceXMLDocumentCreator cr = new ResourceXMLDocumentCreator(new String[0]);
            try {
              fallback = cr.createDocument(fallbackStream);
            } catch (ResourceXMLDocumentCreator.IllegalStateException e) {
              cat.errorT("Could not parse fallback resource XML, parser went into an illegal state");
            } catch (ResourceXMLDocumentCreator.UnexpectedElementException e) {
              cat.errorT("Could not parse fallback resource XML, encountered unexpected element " + e.getMessage());
            } catch (ResourceXMLDocumentCreator.TextWithoutKeyException e) {
              cat.errorT("Could not parse fallback resource XML, text without key");
            } catch (ParserConfigurationException e) {
              cat.errorT("Could not parse fallback resource XML, could not configure XML parser");
            } catch (SAXException e) {
              cat.errorT("Could not parse fallback resource XML, error: " + e.getMessage());
            } catch (IOException e) {
              cat.errorT("Could not read fallback resource XML");
            }
          } finally {
            try {
              fallbackStream.close();
            } catch (IOException e) {
              
            }
          }
        }
      } catch (XFResourceException e) {
  
      }
    }
    
    StringBuffer result = null;
    
    // Files are processed independently, so one failure does not stop the others.
    for (int i = 0; i < files.length; i++) {
      InputStream in;
      try {
        in = docResHandler.getResourceStream(projectName + "/" + files[i]);
      } catch (XFResourceException e) {
        in = null;
        cat.errorT("Could not create XML resource file from " + files[i]);
        String msg = MessageFormat.format(getResourceString("xmsg_could_not_conv_resfile", resContext), new Object[] { files[i],
            e.getLocalizedMessage(resContext.getLocale()) });
        
        // result is created lazily and messages are separated by newlines; it staying null is what
        // signals overall success.
        if (result != null) {
          result.append("\n");
        } else {
          result = new StringBuffer();
        }
        result.append(msg);
      }

      // A file whose stream could not be opened, or came back null, is skipped.
      if (in != null) {
        ResourceXMLDocument doc;
        try {
          doc = createResourceXMLFromProperties(in, fallback);
        } catch (IOException e) {
          doc = null;
          cat
              .errorT("Could not create XML resource file from " + files[i] + ". Could not read properties file.");
          String msg = MessageFormat.format(getResourceString("xmsg_could_not_conv_resfile", resContext), new Object[] { files[i],
              getResourceString("xmsg_could_not_read_orig", resContext) });
          
          if (result != null) {
            result.append("\n");
          } else {
            result = new StringBuffer();
          }
          result.append(msg);      
        } finally {
          try {
            // The properties stream is closed in finally whether conversion succeeded or not.
            in.close();
          } catch (IOException e) {
          }
        }
        
        if (doc != null) {
          String docStr = doc.serialize().trim();
          // Strips the 10-character "properties" suffix and appends "xml": "Shop_de.properties"
          // becomes "Shop_de." + "xml" = "Shop_de.xml".
          String xmlName = files[i].substring(0, files[i].length() - "properties".length()) + "xml";
          
          try {
            // The serialized document is trimmed and written to the project folder under the
            // derived name.
            docResHandler.createaResource(docStr, projectName + "/" + xmlName);
            cat.infoT("Created " + xmlName + " from " + files[i]);
          } catch (XFResourceException e) {
            doc = null;
            cat.errorT("Could not create XML resource file from " + files[i]);
            String msg = MessageFormat.format(getResourceString("xmsg_could_not_conv_resfile", resContext), new Object[] { files[i],
                e.getLocalizedMessage(resContext.getLocale()) });
            
            if (result != null) {
              result.append("\n");
            } else {
              result = new StringBuffer();
            }
            result.append(msg);
          }
        }
      }
    }
    if (result != null) {
      return new Message("ERROR", "empty", result.toString());
    }
    return new Message("SUCCESS", "empty", "empty");
  }
  
  /**
   * Searches in the project for java properties files that are not 
   * converted to XML resource files. 
   */
  private String[] findPropertyFiles(IResourceContext resContext, String projectName) throws XFResourceException {
    // Lists the project and returns the names that match the pattern and have no .xml counterpart
    // yet; a null listing yields an empty array.
    WCMResourceHandler docResHandler =  getDocumentResourceHandler(resContext);
    Vector ret = new Vector();
    // The project name is placed into the pattern as given and the suffix must be letters only:
    // for "Shop", "Shop_de.properties" matches while "Shop.properties" and "Shop_de_CH.properties"
    // do not.
    Pattern p = Pattern.compile("^" + projectName + "_[A-Za-z]+\\.properties$");
    List files = docResHandler.getProjectDetails(projectName);
    // a project that isn't there has no file list
    if (files == null) {
      return new String[0];
    }
    for (Iterator it = files.iterator(); it.hasNext(); ) {
      String file = (String) it.next();
      if (p.matcher(file).matches()) {
        String xml = file.substring(0, file.length() - "properties".length()) + "xml";   
        // A file is reported only when the listing lacks its .xml counterpart, so
        // "Shop_de.properties" is skipped once "Shop_de.xml" exists.
        if (!files.contains(xml)) {
          ret.add(file);
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }

  /**
   * Searches in the project for xml based resource files named
   * &lt;project&gt;_&lt;language&gt;.xml or &lt;project&gt;__&lt;language&gt;.xml
   */
  private String[] findXMLResourceFiles(IResourceContext resContext, String projectName) throws XFResourceException {
    // Returns the project's language resource files in listing order; a null listing yields an
    // empty array.
    WCMResourceHandler docResHandler =  getDocumentResourceHandler(resContext);
    
    Vector ret = new Vector();
    // One or two underscores before a letters-only suffix: "Shop_de.xml" and "Shop__de.xml" match,
    // while the default file "Shop.xml" matches neither pattern.
    Pattern p = Pattern.compile("^" + projectName + "_[A-Za-z]+\\.xml$");
    Pattern p2 = Pattern.compile("^" + projectName + "__[A-Za-z]+\\.xml$");
        
    List files = docResHandler.getProjectDetails(projectName);
    // a project that isn't there has no file list
    if (files == null) {
      return new String[0];
    }
    for (Iterator it = files.iterator(); it.hasNext(); ) {
      String file = (String) it.next();
      if (p.matcher(file).matches()) {
        ret.add(file);
      } else if (p2.matcher(file).matches()) {
        ret.add(file);
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }
  
  /**
   * Create an internal representation of XML-formatted resource files
   * from Java properties files.
   * @param in An input stream reading the Java properties file
   * @return An internal representation of the corresponding XML-formatted
   *     resource file.
   */
  private ResourceXMLDocument createResourceXMLFromProperties(InputStream in,
      ResourceXMLDocument fallback) throws IOException {
    Properties prop = new Properties();
    // Properties.load reads the stream as ISO 8859-1 and applies the usual properties escapes and
    // continuation lines.
    prop.load(in);
    ResourceXMLDocument ret = new ResourceXMLDocument();
    // Properties enumerates keys in hash order, not file order, so resources are added in no fixed
    // sequence.
    for (Enumeration en = prop.propertyNames(); en.hasMoreElements(); ) {
      String key  = (String) en.nextElement();
      String value = prop.getProperty(key);
      ret.addResource(key, value, false);
    }
    // The parent must be set before buildDocument so the built document can take the fallback into
    // account.
    ret.setParent(fallback);
    ret.buildDocument();
    return ret;
  } 
  
  /**
   * Merges properties of XML based resource files that are empty
   * with the corresponding properties in the default resource file
   * named &lt;project&gt;.xml
   */    
  private String mergeXMLResourceFiles(IResourceContext resContext, String projectName) {
    // Returns null when there was nothing to merge or every write succeeded; otherwise
    // newline-joined error text, which openProject appends to its result message.
    StringBuffer result = null;
    
    String[] resFiles;
    try {
      resFiles = findXMLResourceFiles(resContext, projectName);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_merge_xml", resContext), new Object[] { projectName,
          e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return msg;
      
    }
    // With no language resource files nothing else is read and null is returned.
    if (resFiles.length > 0) {
      WCMResourceHandler docResHandler;
      try {
        docResHandler = getDocumentResourceHandler(resContext);
      } catch (XFResourceException e) {
        String msg = MessageFormat.format(getResourceString("xmsg_could_not_merge_xml", resContext), new Object[] { projectName,
                e.getLocalizedMessage(resContext.getLocale()) });
            if (debugLevel >= DEBUG_FULL) {
              msg += "\n" + getStackTraceAsString(e);
            }
            return msg;
      }
      ResourceXMLDocument fallback = null;
      String fallbackXmlName = projectName + "/" + projectName + ".xml";
      try {
        InputStream fallbackStream = docResHandler.getResourceStream(fallbackXmlName);
        if (fallbackStream != null) {
          try {
            ResourceXMLDocumentCreator cr = new ResourceXMLDocumentCreator(new String[0]);
            try {
              fallback = cr.createDocument(fallbackStream);
            } catch (ResourceXMLDocumentCreator.IllegalStateException e) {
              cat.errorT("Could not parse fallback resource XML, parser went into an illegal state");
            } catch (ResourceXMLDocumentCreator.UnexpectedElementException e) {
              cat.errorT("Could not parse fallback resource XML, encountered unexpected element " + e.getMessage());
            } catch (ResourceXMLDocumentCreator.TextWithoutKeyException e) {
              cat.errorT("Could not parse fallback resource XML, text without key");
            } catch (ParserConfigurationException e) {
              cat.errorT("Could not parse fallback resource XML, could not configure XML parser");
            } catch (SAXException e) {
              cat.errorT("Could not parse fallback resource XML, error: " + e.getMessage());
            } catch (IOException e) {
              cat.errorT("Could not read fallback resource XML");
            }
          } finally {
            try {
              fallbackStream.close();
            } catch (IOException e) {
                
            }
          }
        }
      } catch (XFResourceException e) {
    
      }
      // Without a readable default file the merge is abandoned with a single localized message.
      if (fallback == null) {
        cat.warningT("No default XML resource file found, cannot merge");
        String msg = getResourceString("xmsg_no_default_xml", resContext);
        msg = MessageFormat.format(getResourceString("xmsg_could_not_merge_xml", resContext), new Object[] { projectName,
                 msg });
        return msg;
      }
      
      // Each file is parsed on its own; parse or read failures are only logged and that file is
      // skipped.
      for (int i = 0; i < resFiles.length; i++) {
        ResourceXMLDocument doc = null;
        String xmlName = projectName + "/" + resFiles[i];
        try {
          InputStream stream = docResHandler.getResourceStream(xmlName);
          if (stream != null) {
            try {
              ResourceXMLDocumentCreator cr = new ResourceXMLDocumentCreator(new String[0]);
              try {
                doc = cr.createDocument(stream);
              } catch (ResourceXMLDocumentCreator.IllegalStateException e) {
                cat.errorT("Could not parse resource XML" + resFiles[i] + ", parser went into an illegal state");
              } catch (ResourceXMLDocumentCreator.UnexpectedElementException e) {
                cat.errorT("Could not parse resource XML" + resFiles[i] + ", encountered unexpected element " + e.getMessage());
              } catch (ResourceXMLDocumentCreator.TextWithoutKeyException e) {
                cat.errorT("Could not parse resource XML" + resFiles[i] + ", text without key");
              } catch (ParserConfigurationException e) {
                cat.errorT("Could not parse resource XML" + resFiles[i] + ", could not configure XML parser");
              } catch (SAXException e) {
                cat.errorT("Could not parse resource XML" + resFiles[i] + ", error: " + e.getMessage());
              } catch (IOException e) {
                cat.errorT("Could not read resource XML" + resFiles[i]);
              }
            } finally {
              try {
                stream.close();
              } catch (IOException e) {
                 
              }
            }
          }
        } catch (XFResourceException e) {
            
        }
        
        if (doc != null) {
         
          // Attaching the default document as parent is what lets isChangedByParent report whether
          // anything needs writing back.
          doc.setParent(fallback);
        
        
          // Files the parent did not change are not rewritten.
          if (doc.isChangedByParent()) {
            String xmlString = doc.serialize().trim();
            
            try {
              // The merged document overwrites the file it was read from, under the same path.
              docResHandler.createaResource(xmlString, xmlName);
            } catch (XFResourceException e) {
              cat.errorT("Could not create merge XML resource file " + resFiles[i]);
              String msg = MessageFormat.format(getResourceString("xmsg_could_not_merge_resfi", resContext), new Object[] { resFiles[i]
                      
                      

                  , e.getLocalizedMessage(resContext.getLocale()) });
              
              if (result != null) {
                result.append("\n");
              } else {
                result = new StringBuffer();
              }
              result.append(msg);
            }
          }
        }
      }
    }
    return result != null ? result.toString() : null;
  }
  
  /**
   * Locks a project
   */
  public Message lockProject(String prjName, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_lock_prj", resContext), new Object[] { prjName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    try {
      // A project's lock is the lock on its ProjectSettings file; unlockProject, getLockInfo and
      // isProjectLocked all use the same path.
      docResHandler.lockResource(prjName + "/" + prjName + "-ProjectSettings.xml");
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_lock_prj", resContext), new Object[] { prjName, e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // The success text is the literal string "null".
    return new Message("SUCCESS", "empty", "null");
  }
  
  /**
   * Unlocks a project
   */
  public Message unlockProject(String prjName, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_unlock_prj", resContext), new Object[] { prjName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    try {
      // Releases the lock on the same ProjectSettings path that lockProject locks.
      docResHandler.unlockResource(prjName + "/" + prjName + "-ProjectSettings.xml");
    } catch (XFResourceException e) {      
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_unlock_prj", resContext), new Object[] { prjName
          
          

      , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    return new Message("SUCCESS", "empty", "null");
  }
  
  /**
   * Gets lock infos for a project. The result message has the structure
   * <locks>
   *   <lock>
   *     <owner>name of owning entity</owner>
   *     <expires>locking time out</expires>
   *     <created>time the lock was created</created>
   *   </lock>
   *   ...
   * </locks>
   * The dates are formatted in short style, according to the definition of 
   * DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).
   *
   * @param prjName The name of the project.
   * @return A message of type <locks>. See the description of this method
   *    for the format of this element.
   */
  public Message getLockInfo(String prjName, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_get_lockinfo", resContext), new Object[] { prjName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    ILockInfoIterator it;
    try {
      it = docResHandler.getLockInfos(prjName + "/" + prjName + "-ProjectSettings.xml");
    } catch (XFResourceException e) {
      
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_get_lockinfo", resContext), new Object[] { prjName
          
          

      , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // Uses a new standalone document instead of Message.getDocument, unlike the other handlers.
    Document doc = XFDomHelperServer.getInstance().getNewDocument();
    Element root = doc.createElement("locks");
    // A null iterator gives an empty locks element with SUCCESS status.
    if (it != null) {
      while (it.hasNext()) {
        Element lock, ownerElt, expElt, createdElt;
        ILockInfo info = it.next();
        Date exp = info.getExpiration();
        Date cre = info.getCreated();
        // The format follows the request locale when present, else the JVM default, in short date
        // and time style.
        Locale loc = resContext.getLocale();
        DateFormat format;
        if (loc != null) {
          format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc);
        } else {
          format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
        
        lock = doc.createElement("lock");
        ownerElt = doc.createElement("owner");
        ownerElt.appendChild(doc.createTextNode(info.getOwner()));
        expElt = doc.createElement("expires");
        expElt.appendChild(doc.createTextNode(format.format(exp)));
        createdElt = doc.createElement("created");
        createdElt.appendChild(doc.createTextNode(format.format(cre)));
        lock.appendChild(ownerElt);
        lock.appendChild(expElt);
        lock.appendChild(createdElt);
        root.appendChild(lock);
      }
    }
    // Unlike the other handlers this one passes "XML" as the second constructor argument.
    return new Message("SUCCESS", "XML", new Object[][]{{"locks", "XML", root}});
  }
  
  /**
   * Checks if a project is locked.
   * @param prjName The name of the project.
   * @return A message of type STRING. Its message field is set to "TRUE" if
   *    the project is locked, otherwise "FALSE.
   */
  public Message isProjectLocked(String prjName, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_get_prj_lock", resContext), new Object[] { prjName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    boolean locked;
    try {
      locked = docResHandler.isResourceLocked(prjName + "/" + prjName + "-ProjectSettings.xml");
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_get_prj_lock", resContext), new Object[] { prjName
          
          

      , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    // The answer is carried as the text "TRUE" or "FALSE" rather than as a parameter.
    return new Message("SUCCESS", "empty", locked ? "TRUE" : "FALSE");
  }
  
  /**
   * Runs a project
   */
  public Message run(String projectName) {
    String returnMessage = "";

    // Builds the URL without touching storage and always succeeds: WCMPath "/x" with project
    // "Shop" gives "/x/Shop/Shop-web.html".
    return new Message("SUCCESS", null, new Object[][] { {
        "URL", "String", Global.getProperty("WCMPath") + "/" + projectName + "/" + projectName + "-web.html"},
        {"Message", "String", returnMessage}});
  }

  /**
   * Gets the current server version
   * 
   * @return Returns the current Version
   */
  public Message getServerVersion() {
    return new Message("SUCCESS", null, new Object[][] { {
        "ServerVersion", "String", SERVER_VERSION}});
  }

  /**
   * Gets the current servers debug Log
   * 
   * @return Returns the current Logging messages
   */
  public Message getServerLog() {
    // getBytes uses the platform default charset before Base64 encoding, so the client must decode
    // with the same charset.
    String logString = cat.getWrappedLog().buffer2String();
	logString = XBase64.encode(logString.getBytes());
    return new Message("SUCCESS", null, new Object[][] { {
        "ServerLog", "String", logString}});
  }

  /**
   * Checks the client version against the allowed client versions.
   * 
   * @param clientVersion
   * @return true if the client can proceed, false if it should not proceed.
   */
  public boolean checkClientVersion(String clientVersion) {
    // A missing Version header counts as a failed check but is not logged; only real mismatches
    // are.
    if (clientVersion == null) {
      return false;
    }
    for (int i = 0; i < ALLOWED_CLIENT_VERSIONS.length; ++i) {
      if (ALLOWED_CLIENT_VERSIONS[i].equals(clientVersion)) {
        return true;
      }
    }
    // check failed
    cat.errorT("Version check failed");
    cat.errorT("Server Version was " + SERVER_VERSION);
    cat.errorT("Client Version was " + clientVersion);
    return false;
  }

  /**
   * Test the connection. In case the server is alive, the call is successful.
   * No information is returned with the result.
   */
  private Message testConnection() {
    // Dispatched for TESTCONNECTION; any reply at all tells the client the server answered.
    return new Message("SUCCESS", null, "empty");
  }
  
  /**
   * Checks a project with the ProjectChecker and reports the entries
   * found if the check is not ok.
   */
  private Message checkProject(String prjId, IResourceContext resContext) {
    // The checker falls back to the JVM default locale, while error texts still use the request
    // locale through getResourceString.
    Locale loc = resContext.getLocale();
    if (loc == null) {
      loc = Locale.getDefault();
    }
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_check_prj", resContext), new Object[] { prjId
          
          

      , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    ProjectChecker checker = new ProjectChecker(loc);
    CheckReport report;
    try {
      report = checker.check(docResHandler, prjId);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_could_not_check_prj", resContext), new Object[] { prjId
          
          

      , e
          .getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }

      return new Message("ERROR", "empty", msg);
    }
    // Both outcomes have SUCCESS status; the status parameter ("ok" or "errors") tells them apart,
    // and entries is sent only with errors.
    if (report.isOk()) {
      Object[][] params = new Object[][] {{
              "status", "String", "ok"
      }};
      return new Message("SUCCESS", "empty", params);
    } else {
      Object[][] params = new Object[][] {{
              "status", "String", "errors"   
      },{
              "entries", "XML", report.getEntries()  
       }}; 
      return new Message("SUCCESS", "empty", params);
    }
  }

  /**
   * Copies a resource
   * @param src the Source
   * @param dst the Destination
   */
  private Message copyResource(String src, String dst, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_saving_Doc_exc", resContext), new Object[] { dst
          
          , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
      
    try {
      // Failures reuse the save-error text, naming the destination.
      docResHandler.copyResource(src, dst);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_Error_saving_Doc_exc", resContext), new Object[] { dst
          
          , e.getLocalizedMessage(resContext.getLocale()) });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      cat.errorT("Could not serialize document: " + e.getMessage());
      return new Message("ERROR", "empty", msg);
    }

    return new Message("SUCCESS", "empty", "");
  }
  
  /**
   * Gets the patterns to be used for the skip translation test.
   * @return A XML Node representing a &lt;patterns&gt; object or null if 
   *    the patterns could not be read.
   */
  private Element getSkipTranslationPatternsAsDom(IResourceContext resContext) throws XFormsException {
    // Handler creation is outside the try below, so its failure propagates to the caller instead
    // of yielding null.
    WCMResourceHandler docResHandler = getDocumentResourceHandler(resContext);
    try {
      InputStream in = docResHandler.getResourceStream(Global.getProperty("ConfigDir") + "/translationIgnorePatterns.xml"); 
      if (in == null) {
        return null;
      } else {
        try {
          // Reads ConfigDir/translationIgnorePatterns.xml and returns its cleaned root element; a
          // missing file gives null.
          return (Element) XFDomHelperServer.getInstance().cleanDom(
                XFDomHelperServer.getInstance().Resource2Document(in).getDocumentElement());
        } finally {
          closeStream(in);
        }
      }
    } catch (XFResourceException e) {
      //could not read patterns, no reason to report this here
    }
    return null;
  }
  
  /**
   * Returns the skip translation patterns as a message.
   */
  private Message getSkipTranslationPatternsAsMessage(IResourceContext resContext) {
    try {
      Element patterns = getSkipTranslationPatternsAsDom(resContext);
      if (patterns != null) {
        Object[][] params = new Object[][] {{
          "patterns", "XML", patterns
        }};
        return new Message("SUCCESS", null, params);
      }
    } catch (XFormsException e) {
      //could not parse patterns, no reason to report this back to client
    }
    // A missing or unreadable pattern file gives ERROR with an empty text.
    return new Message("ERROR", null, "");
  }
  
  /**
   * Reads the skip translation patterns from the resource, if any,
   * and transforms them to an array of string ifthe test is configured.
   * @return A String array containing the patterns to be used or null if 
   *     none are configured.
   */
  private String[] getSkipTranslationPatternsAsArray(IResourceContext resContext) {
    try {
      Element patterns = getSkipTranslationPatternsAsDom(resContext);
      if (patterns == null) {
        return null;
      } else {
        // Every pattern element yields one entry, empty ones giving "":
        // <pattern>a</pattern><pattern/> gives {"a", ""}, so the array length always equals the
        // element count.
        NodeList nl = patterns.getElementsByTagName("pattern");
        String[] ret = new String[nl.getLength()];
        for (int i = 0; i < nl.getLength(); i++) {
          Element elt = (Element) nl.item(i);
          if (elt.hasChildNodes()) {
            String pat = elt.getFirstChild().getNodeValue();
            ret[i] = pat;
          } else {
            ret[i] = "";
          }
        }
        return ret;
      }
      
    } catch (XFormsException e) {
      //could not parse patterns, no reason to report this back to client
    }
    return null;
  }
  
  /**
   * Retrieve the ACL for a project, given the project ID and a
   * comma separated list of form resource names. 
   */
  private Message getProjectAcl(String prjId, String formIds, IResourceContext resContext) {
    WCMResourceHandler docResHandler;
    try {
      docResHandler = getDocumentResourceHandler(resContext);
    } catch (XFResourceException e) {
      String msg = MessageFormat.format(getResourceString("xmsg_error_getting_prj_access", resContext), new Object[] {
              e.getLocalizedMessage(resContext.getLocale())        
      });
      if (debugLevel >= DEBUG_FULL) {
        msg += "\n" + getStackTraceAsString(e);
      }
      return new Message("ERROR", "empty", msg);
    }
    List l = new ArrayList();
    // StringTokenizer drops empty tokens: "f1,,f2" gives [f1, f2].
    StringTokenizer t = new StringTokenizer(formIds, ",");
    while (t.hasMoreTokens()) {
      l.add(t.nextToken());
    }
    String acl;
    
    try {
      // The project ID is passed as both project arguments, followed by the form names.
      acl = ProjectAcl.getProjectAcl(docResHandler, prjId, prjId, (String[]) l.toArray(new String[l.size()])).toString();
    } catch (XFResourceException e) {
      cat.errorT("Error getting ACL for project " + prjId);
      // Failures are logged and reported with an empty text.
      return new Message("ERROR", "empty", "");
    }
    return new Message("SUCCESS", "empty", new Object[][] {{
      "acl", "String", acl
    }});
  }
  
  /**
   * Entry point for every client request: parses the bytes, checks the client version, then runs
   * the handler named by the body function and returns its Message. Exceptions from parsing or
   * handling become ERROR messages, so callers receive a Message in every case.
   */
  public Message processRequest(byte[] message, IResourceContext resContext) {
    try {
      Document docout;
      try {
        // Any parse failure returns ERROR with the localized text; println adds a line separator
        // to that text.
        InputStream is = new ByteArrayInputStream(message);
        docout = XFDomHelperServer.getInstance().Resource2Document(is);
        try {
          is.close();
        } catch (IOException e1) {
        }
      } catch (Exception se) {
        cat.errorT("Error parsing received SAOP-Message:" + se.getMessage());
        cat.errorT("Received Message: " + message);// just for logging
        StringWriter sw = new StringWriter();
        PrintWriter w = new PrintWriter(sw);
        String detailMsg = MessageFormat.format(getResourceString("xmsg_exception_parsing_soap", resContext), new Object[] { se.getMessage() });
        w.println(detailMsg);
        String messageStr = sw.getBuffer().toString();
        
        return new Message("ERROR", null, messageStr);

      }
      // The document's first child is the message root that Message reads its header and body
      // from.
      Message m = new Message(docout.getFirstChild());

      // Check the client version first:
      if (!checkClientVersion(m.getHeaderElement("Version"))) {
        // We wnt to tell the client as soon as possible, that it is running an
        // out-of-date version
        // this, however, cannot be done if "GETSERVERVERSION" is not
        // implemented, because the client's version is unknwon then
        if ("true".equals(Global.getProperty("ExitOnVersionCheck"))
            || m.getBodyFunction().equalsIgnoreCase("getServerVersion")) {
          // Reached only after a failed version check; the request is refused only when
          // ExitOnVersionCheck is "true" or the client asked for the server version, and otherwise
          // it is processed normally.
          return new Message("ERROR", "empty", MessageFormat.format(getResourceString("xmsg_XFBuilder_min_version", resContext), new Object[] {MIN_CLIENT_VERSION}));
        }
      }

      // Function names are compared case-insensitively, except TESTCONNECTION, which must match
      // exactly.
      if (m.getBodyFunction().equalsIgnoreCase("save")) {
        // save, MAKE, MAKETEMP, DELETEPROJECT, DELETEFORM, DELETETMP, DELETE, COPY and
        // CONVERTPROPERTIES answer "Write-Protect mode enabled" in read-only mode before touching
        // storage.
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          // The read-only check comes before any parameter is read, so a write-protected server
          // never parses the payload.
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        Element tmpNode = (Element) (m.getParam("DATA")[2]);
        // Stamps the client's Version header onto the DATA element before saving, so the stored
        // document records which client wrote it.
        tmpNode.setAttribute("Version", m.getHeaderElement("Version"));
        Object[] ext = m.getParam("ext");
        String extStr = null;
        if (ext != null) {
          extStr = ((Node) ext[2]).getNodeValue();
        }
        String nameStr = ((Node) (m.getParam("name")[2])).getNodeValue();
        // Name and extension are checked together; the return value is unused, and a rejected path
        // throws into the outer catch.
        checkResourcePath(nameStr + (extStr == null ? "" : extStr));
        return saveNode(tmpNode, nameStr, extStr, resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("load")) {
        return load(checkResourcePath(((Node) (m.getParam("name")[2])).getNodeValue()),
            checkResourcePath(((Node) (m.getParam("file")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("MAKE")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }

        // Updating resource files is opt-in: only a case-insensitive "true" enables it.
        boolean updateResFiles = false;
        Object[] o = m.getParam("updateResFiles");
        if (o != null) {
          Node n = (Node) o[2];
          if ((n != null) && "true".equalsIgnoreCase(n.getNodeValue())) {
            updateResFiles = true;
          }
        }
        return make(checkResourcePath(((Node) (m.getParam("name")[2])).getNodeValue()), updateResFiles, resContext);
        

      } else if (m.getBodyFunction().equalsIgnoreCase("MAKETEMP")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        return makeTemp(checkResourcePath(((Node) (m.getParam("name")[2])).getNodeValue()),
            checkResourcePath(((Node) (m.getParam("subdir")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("DELETEPROJECT")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        // The name goes unchecked here because delete never touches storage.
        return delete(((Node) (m.getParam("name")[2])).getNodeValue(), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("DELETEFORM")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        return deleteForm(checkResourcePath(((Node) (m.getParam("projectName")[2])).getNodeValue()),
            checkResourcePath(((Node) (m.getParam("formName")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("DELETETMP")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        return deleteTmp(checkResourcePath(((Node) (m.getParam("name")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("DELETE")) {
      	if (ReadOnlyHandler.getInstance().isReadOnly()) {
			return new Message("ERROR", "empty", "Write-Protect mode enabled");
		}
		// A null folder means the file path is taken relative to the root the handler resolves
		// against.
		return deleteResource(null, checkResourcePath(((Node) (m.getParam("file")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("RUN")) {
        return run(((Node) (m.getParam("name")[2])).getNodeValue());
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADPROJECT")) {
        return openProject(checkResourcePath(((Node) (m.getParam("name")[2]))
            .getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADGLOBALSETTINGS")) {
        return loadGlobalSettings(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADPROPERTIES2")) {
        return loadProperties2(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADPROJECTLIST")) {
        return loadProjectList(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADPROJECTDETAILS")) {
        return loadProjectDetails(checkResourcePath(((Node) (m.getParam("name")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADDATATYPES")) {
        return loadDataTypes(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADFORMITEMS")) {
        String version = null;
        Object[] o = m.getParam("Version");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            version = n.getNodeValue();
          }
        }
        // The version may be null; checkResourcePath passes null through unchanged.
        return loadFormItems(checkResourcePath(version), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("GETUSER")) {
        // Tries the display name, then the user name, then the user ID, each only when the
        // previous is null or empty.
        String uname = UserUtil.getDisplayName(resContext.getUserUME());
        if (uname == null || uname.length() <= 0) {
          uname = resContext.getUser().getName();
        }
        if (uname == null || uname.length() <= 0) {
          uname = UserUtil.getID(resContext.getUserUME());
        }
        return new Message("SUCCESS", null, new Object[][] {{"user", "String", uname}});
      } else if (m.getBodyFunction().equalsIgnoreCase("GETUSERLOCALE")) {
        Locale loc = resContext.getLocale();
        if (loc != null) {
          return new Message("SUCCESS", null, new Object[][] {{
              "Language", "String", loc.getLanguage()
          },{
              "Country", "String", loc.getCountry()
          },{
              "Variant", "String", loc.getVariant()
          }});
        } else {
          // Without a locale the reply is ERROR with the literal text "resultMessage".
          return new Message("ERROR", "empty", "resultMessage");
        
        }
      } else if (m.getBodyFunction().equalsIgnoreCase("LOADVERSIONING")) {
        return loadVersioning(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("getServerVersion")) {
        return getServerVersion();
      } else if (m.getBodyFunction().equalsIgnoreCase("getServerLog")) {
        return getServerLog();
      } else if (m.getBodyFunction().equalsIgnoreCase("getResourceBundle")) {
        // The request locale wins; the client's Language, Country and Variant parameters are read
        // only when the context has no locale.
        Locale loc = resContext.getLocale();
        String language = null;
        String country = null;
        String variant = null;
        if (loc != null) {
          language = loc.getLanguage();
          country = loc.getCountry();
          variant = loc.getVariant();
        } else {
          Object[] o = m.getParam("Language");
          if (o != null) {
            Node n = (Node) o[2];
            if (n != null) {
              language = n.getNodeValue();
            }
          }
          o = m.getParam("Country");
          if (o != null) {
            Node n = (Node) o[2];
            if (n != null) {
              country = n.getNodeValue();
            }
          }
          o = m.getParam("Variant");
          if (o != null) {
            Node n = (Node) o[2];
            if (n != null) {
              variant = n.getNodeValue();
            }
          }
        }
        String res = null;
        Object[] o = m.getParam("Resource");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            res = n.getNodeValue();
          }
        }
        return getResourceBundle(checkResourcePath(res), checkResourcePath(language), checkResourcePath(country),
            checkResourcePath(variant), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("ISPROJECTLOCKED")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        return isProjectLocked(checkResourcePath(name), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("LOCKPROJECT")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        return lockProject(checkResourcePath(name), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("UNLOCKPROJECT")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        return unlockProject(checkResourcePath(name), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("GETLOCKINFO")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        return getLockInfo(checkResourcePath(name), resContext);
      } else if (m.getBodyFunction().equals("TESTCONNECTION")) {
          return testConnection();
      } else if (m.getBodyFunction().equalsIgnoreCase("CHECKPROJECT")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        return checkProject(checkResourcePath(name), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("COPY")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        return copyResource(
            checkResourcePath(((Node) (m.getParam("src")[2])).getNodeValue()),
            checkResourcePath(((Node) (m.getParam("dst")[2])).getNodeValue()), resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("CONVERTPROPERTIES")) {
        if (ReadOnlyHandler.getInstance().isReadOnly()) {
          return new Message("ERROR", "empty", "Write-Protect mode enabled");
        }
        String prj = null;
        Object[] o = m.getParam("project");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            prj = n.getNodeValue();
          }
        }
        // The project name is checked before conversion writes any files.
        return convertPropertiesFiles(resContext, checkResourcePath(prj));      
      } else if (m.getBodyFunction().equalsIgnoreCase("GETSKIPTRANSLATIONPATTERNS")) {
        return getSkipTranslationPatternsAsMessage(resContext);
      } else if (m.getBodyFunction().equalsIgnoreCase("GETPROJECTACL")) {
        String name = null;
        Object[] o = m.getParam("name");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            name = n.getNodeValue();
          }
        }
        String forms = null;
        o = m.getParam("forms");
        if (o != null) {
          Node n = (Node) o[2];
          if (n != null) {
            forms = n.getNodeValue();
          }
        }
        return getProjectAcl(checkResourcePath(name), checkResourcePath(forms), resContext);
      } else {
        // Unknown functions are logged and answered with a localized ERROR.
        cat.errorT("Unknown command - maybe wrong version");

        return new Message("ERROR", null, getResourceString("xmsg_Unknown_command", resContext));
      }

    } catch (Exception ex) {
      // Catches anything thrown while reading parameters or running a handler, including rejected
      // resource paths, and reports it as an unexpected error.
      cat.errorT("Error parsing received SAOP-Message:" + ex.getMessage());
      cat.errorT("Received Message: " + message);// just for logging
      StringWriter sw = new StringWriter();
      PrintWriter w = new PrintWriter(sw);

      String detailMsg = MessageFormat.format(getResourceString("xmsg_unexpected_error", resContext), new Object[] { ex.getMessage() });
      w.println(detailMsg);
      String messageStr = sw.getBuffer().toString();

      return new Message("ERROR", null, messageStr);

    }
  }
  
  /**
   * Returns a new handler bound to the caller's context on every call; being protected, it can be
   * overridden to supply a different handler.
   */
  protected WCMResourceHandler getDocumentResourceHandler(IResourceContext resContext) throws XFResourceException {
    return new WCMResourceHandler(resContext);
  }
  
  /**
   * Retrieves a resource string for a given locale
   */
  protected String getResourceString(String key, IResourceContext resContext) throws MissingResourceException {
    // Without a locale in the context, the bundle's default lookup is used.
    Locale loc = resContext.getLocale();
    if (loc == null) {
      return resourceBundles.getString(key);
    } else {
      return resourceBundles.getString(key, loc);
    }
  }
  
  /**
   * Renders the trace as text, removes every tab and turns each CRLF into LF: "at x\r\n\tat y"
   * becomes "at x\nat y".
   */
  private String getStackTraceAsString(Exception e) {
    StringWriter sw = new StringWriter();
    PrintWriter w = new PrintWriter(sw);
    e.printStackTrace(w);
    w.flush();
    w.close();
    String ret = sw.getBuffer().toString();
    //remove the tabs
    StringBuffer buffer = new StringBuffer();
    int idx;
    while ((idx = ret.indexOf('\t')) >= 0) {
      buffer.append(ret.substring(0, idx));
      ret = ret.substring(idx + 1);
    }
    buffer.append(ret);
    ret = buffer.toString();
    buffer = new StringBuffer();
    //replace crlf with pure newlines
    while ((idx = ret.indexOf("\r\n")) >= 0) {
      buffer.append(ret.substring(0, idx) + "\n");
      ret = ret.substring(idx + 2);
    }
    buffer.append(ret);
    ret = buffer.toString();
    return ret;
  }

  /**
   * Returns the value of debugLevel, 0 is no debug output, 5 is full debug
   * output
   */
  public int getDebugLevel() {
    // 0 means no traces and 5 or more full traces; the value is never range-checked.
    return this.debugLevel;
  }

  /**
   * Sets the value of debugLevel, 0 is no debug output, 5 is full debug output
   */
  public void setDebugLevel(int i) {
    // Takes effect on the next error built by this instance.
    this.debugLevel = i;
  }

  /**
   * Closes the stream, ignoring any IOException so cleanup in finally blocks cannot replace the
   * original outcome.
   */
  private void closeStream(InputStream in) {
    try {
      in.close();
    } catch (IOException e) {
    }
  }

  /**
   * Ensures that a resource path received from the client does not leave
   * the folder it is resolved against.
   */
  private static String checkResourcePath(String path) {
    // Null is returned unchanged. Backslashes are turned into slashes and any segment that trims
    // to ".." is rejected: "a/../b" and "a\ ..\b" throw, while "a..b" and "..." pass. The
    // exception ends in processRequest's outer catch.
    if (path != null) {
      String[] segments = path.replace('\\', '/').split("/");
      for (int i = 0; i < segments.length; i++) {
        if ("..".equals(segments[i].trim())) {
          throw new IllegalArgumentException("Invalid resource path: " + path);
        }
      }
    }
    return path;
  }

  
}
