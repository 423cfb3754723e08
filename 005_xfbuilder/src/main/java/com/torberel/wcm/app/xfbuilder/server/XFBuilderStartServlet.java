/*
 * Authenticates each request and then answers with one of two things: a Java Web Start descriptor
 * or an HTML page. The HTML page's script opens a popup window and writes into it an OBJECT/EMBED
 * tag that starts the builder client. initParameters gathers request parameters, URL-generator
 * paths and configuration values into a fresh Parameters holder. doGet then chooses the output
 * from that holder's mode. service must run before doGet, because it stores the resource context
 * as a request attribute that getResourceString later reads for the locale. The logon and config
 * manager are set once in init and shared by every request.
 */
package com.torberel.wcm.app.xfbuilder.server;

import com.sap.tc.logging.Location;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.GridLayout;
import com.torberel.htmlb.TextView;
import com.torberel.htmlb.enums.TextViewDesign;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.wcm.app.xfbuilder.server.util.ConfigManager;
import com.torberel.wcm.app.xfbuilder.util.ClassLister;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.security.WCMLogon;
import com.torberel.wcm.service.urlgenerator.IURLGeneratorService;
import com.torberel.wcm.service.urlgenerator.PathKey;
import com.torberel.wcm.service.xmlforms.XMLFormsLocator;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.naming.AuthenticationException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XFBuilderStartServlet extends HttpServlet {

  private final static Location log = Location.getLocation(XFBuilderStartServlet.class.getName());
  /**
   * Holds the localized header, hint and "starting" texts, which getResourceString looks up by the
   * key constants below.
   */
  private static ResourceBundles resbund = ResourceBundles.getBundle("com.torberel.wcm.app.xfbuilder.server.Res");
  /**
   * Window width and height given to the applet-desc element of the Web Start descriptor.
   */
  private static final String WIDTH_WEBSTART = "1024";
  private static final String HEIGHT_WEBSTART = "800";
  private static final String ALIGN = "baseline";
  private static final String CODEBASE = ".";
  private static final String CODEBASE_VALUE = ".";
  /**
   * Main client jar. initParameters appends extra jars to it as a comma-separated list to form
   * m_ArchiveValue.
   */
  private static final String ARCHIVE_VALUE = "km.appl.xmlforms.xfbuilder_core.jar";
  private static final String TYPE = "application/x-java-applet";
  /**
   * Default relative paths, used when the URL generator returns a blank path for the matching
   * page.
   */
  private static final String SERVLET = "servlet/com.torberel.wcm.app.generic.proxy.XFBuilderServletProxy";
  /**
   * Used only when the server URL computed from the request is empty.
   */
  private static final String SERVER = "http://www.server.de:8080/";
  private static final String CODE = "com.torberel.wcm.app.xfbuilder.client.XFormsBuilder";
  private static final String LISTPREVIEW = "servlet/com.torberel.wcm.app.generic.proxy.ListServletProxy";
  private static final String PREVIEW = "servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy";
  private static final String EDITSERVLET = "servlet/com.torberel.wcm.app.generic.proxy.EditServletProxy";
  /**
   * Resource keys for the popup header and hint, shown only when OwnFrame is true.
   */
  private static final String XFBUILDER_HEADER = "txtXFBuilder_header";
  private static final String XFBUILDER_HINT = "txtXFBuilder_hint";
  private static final String WEBSTART_MIMETYPE = "application/x-java-jnlp-file";
  private static final String XFBUILDER_IS_STARTING_MSG = "txtXFBuilderIsStarting";

  /**
   * Cell padding of the grid that holds the starting message.
   */
  private static final int PADDING = 5;

  /**
   * Both are set once in initialize and then read by every request, so they must not hold
   * per-request data.
   */
  private ConfigManager configManager = null;
  private transient WCMLogon logon = null;

  /***********************************************************************
   * Servlet methods
   **********************************************************************/

  public void init(ServletConfig config) throws ServletException {
    // super.init has to store the config first; otherwise getServletConfig and the related lookups
    // return null.
    super.init(config);
    initialize();
  }

  private void initialize() throws ServletException {
    logon = new WCMLogon("browser");
    configManager = ConfigManager.getInstance();
  }

  /**
   * Every request is authenticated here before HttpServlet dispatches it to doGet or doPost. A
   * null context ends the request without this method writing a response.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      IResourceContext resourceContext = logon.authenticate(request, response);
      if (resourceContext == null) return;
      // buildAppletPage reads the context back under this key to pick the locale for its texts.
      request.setAttribute("http://torberel.com/xmlns/cm/resourcecontext", resourceContext);
      resourceContext.setObjectValue("http://torberel.com/xmlns/cm/httpservletrequest", request);
      super.service(request, response);
    }
    catch (AuthenticationException ex) {
      // A failed authentication becomes 403 Forbidden instead of an exception.
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
    catch (ResourceException ex) { throw new ServletException(ex); }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // POST is served exactly like GET.
    doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    // Mode 1 gives an applet descriptor, mode 2 an application descriptor, and any other mode an
    // HTML page. Only the two descriptor cases leave page non-null; the HTML page is rendered
    // directly through the page context.
    Parameters p = initParameters(request);
    String page = null;
    switch (p.m_Mode) {
      case 1:
        page = buildJnlpFile(p, true);
        response.setContentType(WEBSTART_MIMETYPE);
        break;
      case 2:
        page = buildJnlpFile(p, false);
        response.setContentType(WEBSTART_MIMETYPE);
        break;
      default:
        buildAppletPage(p, request, response);
    }

    if (page != null) {
      PrintWriter pw = response.getWriter();
      pw.println(page);
    }
  }

  /**
   * Builds a new Parameters for each request. URL-generator failures are logged and fall back to
   * defaults, so request parsing does not stop on them.
   */
  private Parameters initParameters(HttpServletRequest request) {
    Parameters ret = new Parameters();
    String mode = request.getParameter("Mode");
    ret.m_Mode = 0;
    // Only Mode=WSApplication, in any letter case, selects the application descriptor. A missing
    // or different value keeps mode 0.
    if (mode != null && "WSApplication".equalsIgnoreCase(mode)) {
      ret.m_Mode = 2;
    }

    String domainAndPort = "://" + request.getServerName() + ":" + request.getServerPort() + "/";
    ret.m_Server = request.getScheme().toLowerCase(Locale.ENGLISH) + domainAndPort;
    if (ret.m_Server == null || ret.m_Server.length() <= 0) {
      ret.m_Server = SERVER;
    }

    try {
      // An exception anywhere in this block, including a missing service, jumps to the catch
      // below.
      IURLGeneratorService urlGen = (IURLGeneratorService)ResourceFactory.getInstance().getServiceFactory().getService("URLGeneratorService");

      IHierarchicalUri fullURL = urlGen.getAbsoluteUri(PathKey.XML_FORMS_XFBUILDER_PAGE);
      if (fullURL != null) {
        ret.m_Server = fullURL.getScheme() + domainAndPort;
      }

      // A blank path falls back to the default. One leading slash or backslash is then removed, so
      // "/a/b" is stored as "a/b".
      ret.m_Servlet = urlGen.getRelativeUri(PathKey.XML_FORMS_XFBUILDER_PAGE).toExternalForm();
      if (ret.m_Servlet == null || ret.m_Servlet.trim().equals("")) {
        ret.m_Servlet = SERVLET;
      }
      if (ret.m_Servlet.charAt(0) == '/' || ret.m_Servlet.charAt(0) == '\\') {
        ret.m_Servlet = ret.m_Servlet.substring(1);
      }

      // Same fallback and separator stripping as the builder servlet path above.
      ret.m_ListPreview = urlGen.getRelativeUri(PathKey.XML_FORMS_LIST_PAGE).toExternalForm();
      if (ret.m_ListPreview == null || ret.m_ListPreview.trim().equals("")) {
        ret.m_ListPreview = LISTPREVIEW;
      }
      if (ret.m_ListPreview.charAt(0) == '/' || ret.m_ListPreview.charAt(0) == '\\') {
        ret.m_ListPreview = ret.m_ListPreview.substring(1);
      }

      // Same fallback and separator stripping, here for the preview page.
      ret.m_Preview = urlGen.getRelativeUri(PathKey.XML_FORMS_PREVIEW_PAGE).toExternalForm();
      if (ret.m_Preview == null || ret.m_Preview.trim().equals("")) {
        ret.m_Preview = PREVIEW;
      }
      if (ret.m_Preview.charAt(0) == '/' || ret.m_Preview.charAt(0) == '\\') {
        ret.m_Preview = ret.m_Preview.substring(1);
      }

      // Same fallback and separator stripping, here for the edit page.
      ret.m_EditServlet = urlGen.getRelativeUri(PathKey.XML_FORMS_EDIT_PAGE).toExternalForm();
      if (ret.m_EditServlet == null || ret.m_EditServlet.trim().equals("")) {
        ret.m_EditServlet = EDITSERVLET;
      }
      if (ret.m_EditServlet.charAt(0) == '/' || ret.m_EditServlet.charAt(0) == '\\') {
        ret.m_EditServlet = ret.m_EditServlet.substring(1);
      }

      // These two paths have no default and keep any leading slash.
      ret.m_browserServlet = urlGen.getRelativeUri(PathKey.XMLFORMS_BROWSER_PAGE).toExternalForm();
      ret.m_contentAccess = urlGen.getRelativeUri(PathKey.CONTENT_ACCESS_PATH).toExternalForm();
    }
    catch (Exception e) {
      // Only the builder servlet path is reset here. Fields assigned before the failing call keep
      // their values, and the rest stay null.
      log.errorT("Cannot retrieve URLs from URLGenerator, trying with defaults");
      log.debugT(LoggingFormatter.extractCallstack(e));
      ret.m_Servlet = SERVLET;
    }

    // These configuration values may be null; buildAppletPage turns null into an empty string.
    ret.m_HelpURL = configManager.getHelpLink();
    ret.m_XMLFormsPath = configManager.getXMLFormsPath();
    try {
      // If the locator throws, the error is logged and m_XMLFormsUrl stays null.
      XMLFormsLocator locator = new XMLFormsLocator();
      ret.m_XMLFormsUrl = locator.getXMLFormsURL();
    }
    catch (Exception e) {
      log.errorT("XML Forms Root URL not found in config");
      log.debugT(LoggingFormatter.extractCallstack(e));
    }
    ret.m_TestDataURL = configManager.getTestDataLink();

    String ownFrameStr = request.getParameter("OwnFrame");
    // True only for "true" in any letter case; it decides whether the popup shows the header and
    // hint.
    ret.m_OwnFrame = "true".equalsIgnoreCase(ownFrameStr);

    ret.m_Align = ALIGN;
    ret.m_Codebase = CODEBASE;
    ret.m_CodebaseValue = CODEBASE_VALUE;

    // A caller-supplied download URL is escaped first and accepted only if it begins with the
    // computed server URL. In that case it also becomes the descriptor codebase. Otherwise the
    // download URL is the content-access path followed by the forms URL, and the codebase is the
    // server URL.
    String explicitURL = escapeMarkup(request.getParameter("downloadurl"));
    if (explicitURL != null && explicitURL.length() > 0 && explicitURL.startsWith(ret.m_Server)) {
      ret.m_DownloadURL = explicitURL;
      ret.m_jnlpcodebase = ret.m_DownloadURL;
    }
    else {
      ret.m_DownloadURL = ret.m_contentAccess + ret.m_XMLFormsUrl;
      ret.m_jnlpcodebase = ret.m_Server;
    }

    ret.m_lafClass = escapeMarkup(request.getParameter("lafClass"));
    String usefrog = request.getParameter("usePortalLaf");
    // An exact, case-sensitive "true" replaces any lafClass value and starts the extra jar list.
    if ("true".equals(usefrog)) {
      ret.m_lafClass = "com.sap.plaf.frog.FrogLookAndFeel";
      ret.m_additionalJars = ",frog.jar";
    }

    ret.m_frogTheme = escapeMarkup(request.getParameter("lafTheme"));
    // Each extra jar entry starts with a comma. With usePortalLaf=true and additionalJars=x.jar
    // the list is ",frog.jar,x.jar", and the archive becomes the core jar name followed by
    // ",frog.jar,x.jar".
    String additionalJars = escapeMarkup(request.getParameter("additionalJars"));
    if (additionalJars != null) {
      ret.m_additionalJars = ret.m_additionalJars != null ? ret.m_additionalJars + "," + additionalJars : "," + additionalJars;
    }

    ret.m_systemLaf = "true".equals(request.getParameter("useSystemLaf"));

    ret.m_ArchiveValue = ARCHIVE_VALUE;
    if (ret.m_additionalJars != null) {
      ret.m_ArchiveValue += ret.m_additionalJars;
    }
    // Overwrites the constants assigned a few lines above, so both codebase fields end up as the
    // download URL.
    ret.m_Codebase = ret.m_DownloadURL;
    ret.m_CodebaseValue = ret.m_DownloadURL;
    ret.m_Type = TYPE;
    ret.m_Code = CODE;
    ret.m_loadingImageURL = null;
    return ret;
  }

  /**
   * Escapes a request value so it can be embedded in the generated markup and script strings.
   */
  private static String escapeMarkup(String value) {
    // Null passes through unchanged. "&" is replaced first so the "&" inside the entities added
    // afterwards is not escaped a second time; for example a"b becomes a&quot;b.
    if (value == null) return null;
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;");
  }

  private String getXmlLib() {
    return "sap.com~tc~sapxmltoolkit~sapxmltoolkit.jar";
  }

  /**
   * With asApplet, values are written as param elements of applet-desc; otherwise they become
   * name=value argument elements of application-desc. Both forms list the core jar constant, not
   * m_ArchiveValue, plus one more jar under the download URL.
   */
  private String buildJnlpFile(Parameters p, boolean asApplet) {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // The codebase is either the accepted downloadurl or the server URL, as chosen in
    // initParameters.
    sb.append("<jnlp spec=\"1.0+\" codebase =\"" + p.m_jnlpcodebase + "\" >\n");
    sb.append("  <information>\n");
    sb.append("    <title>XML Forms Builder</title>\n");
    sb.append("    <vendor>SAP AG</vendor>\n");
    sb.append("    <description>XFBuilder</description>\n");
    sb.append("  </information>\n");
    sb.append("  <security>\n");
    sb.append("    <all-permissions />\n");
    sb.append("  </security>\n");
    sb.append("  <resources>\n");
    sb.append("    <j2se version=\"1.3+\" href=\"http://java.sun.com/products/autodl/j2se\"/>\n");
    sb.append("    <jar href=\"" + p.m_DownloadURL + "/" + ARCHIVE_VALUE + "\" />\n");
    sb.append("    <jar href=\"" + p.m_DownloadURL + "/inqmyxml.jar\" />\n");
    sb.append("  </resources>");

    if (asApplet) {
      sb.append("  <applet-desc main-class=\"" + CODE + "\" name=\"xfbuilder\"  width=\"" + WIDTH_WEBSTART + "\" height=\"" + HEIGHT_WEBSTART + "\" >\n");
      sb.append("    <param name=\"SERVLET\" value=\"" + p.m_Servlet + "\" />\n");
      sb.append("    <param name=\"SERVER\" value=\"" + p.m_Server + "\" />\n");
      sb.append("    <param name=\"RootPath\" value=\"" + p.m_DownloadURL + "\" />\n");
      // Applet params put back a leading "/" on the stripped paths; the application arguments
      // below leave it off. $projectname and $testdata are written literally.
      sb.append("    <param name=\"listpreview\" value=\"/" + p.m_ListPreview + "?XMLFormID=$projectname" + "\" />\n");
      // "&amp;" is needed because the value sits inside an XML attribute.
      sb.append("    <param name=\"preview\" value=\"/" + p.m_Preview + "?XMLFormID=$projectname&amp;show/test=$testdata" + "\" />\n");

      // Class names from the package named by the PluginPackage property are joined with "|". For
      // example, {A, B} gives "A|B", and an empty array gives an empty value.
      String pluginPackageName = Global.getProperty("PluginPackage");

      String[] pluginStrings = ClassLister.getClassNames(pluginPackageName);

      String plugins = "<param name=\"plugins\" VALUE=\"";

      for (int i = 0; i < pluginStrings.length; i++) {
        plugins = plugins + pluginStrings[i];
        if (i < pluginStrings.length - 1) {
          plugins = plugins + "|";
        }
      }
      plugins = plugins + "\">\n";
      sb.append(plugins);

      sb.append("  </applet-desc>");
    }
    else {
      sb.append("  <application-desc main-class=\"" + CODE + "\">\n");
      sb.append("    <argument>SERVLET=" + p.m_Servlet + "</argument>\n");
      sb.append("    <argument>SERVER=" + p.m_Server + "</argument>\n");
      sb.append("    <argument>RootPath=" + p.m_DownloadURL + "</argument>\n");
      sb.append("    <argument>listpreview=" + p.m_ListPreview + "?XMLFormID=$projectname" + "</argument>\n");
      sb.append("    <argument>preview=" + p.m_Preview + "?XMLFormID=$projectname&amp;show/test=$testdata" + "</argument>\n");

      String pluginPackageName = Global.getProperty("PluginPackage");

      String[] pluginStrings = ClassLister.getClassNames(pluginPackageName);

      String plugins = "<argument>plugins=";

      for (int i = 0; i < pluginStrings.length; i++) {
        plugins = plugins + pluginStrings[i];
        if (i < pluginStrings.length - 1) {
          plugins = plugins + "|";
        }
      }
      plugins = plugins + "</argument>\n";
      sb.append(plugins);

      sb.append("  </application-desc>\n");
    }
    sb.append("</jnlp>");
    return sb.toString();
  }

  /**
   * Writes a script that opens a blank popup and then fills it by document.write with a page that
   * embeds the client. The popup page is built in the script variable str from single-quoted
   * literals, so inner quotes are backslash-escaped and closing tags are written as "<\/" to keep
   * the outer script block from ending early.
   */
  private void buildAppletPage(Parameters p, HttpServletRequest request, HttpServletResponse response) {
    IPageContext pc = PageContextFactory.createPageContext(request, response);
    Document doc = pc.createDocument("XML Forms Builder");

    StringBuffer sb = new StringBuffer();
    // The popup first loads this blank page; its content is then replaced by writing str into it.
    String emptyHover = pc.getJavascriptPath() + "emptyhover.html";

    sb.append("<script language=\"JavaScript\">\n");
    sb.append("function startXFBuilder() {\n");
    sb.append("win = window.open('");
    sb.append(emptyHover);
    sb.append("', '_blank', 'location=no,resizable=yes," +
              "hotkeys=no,menubar=no,scrollbars=no,status=no," +
              "toolbar=no,width=960,height=720');\n");
    // If a popup blocker returns null, the script shows an alert and stops before str is built.
    sb.append("if(win==null){\n");
    sb.append("alert('Cannot open XML Forms Builder window. If you are using a popup blocker, please check your settings.');\n");
    sb.append("return;");
    sb.append("}\n");
    sb.append("var doc;\n");
    sb.append("str='';\n");
    sb.append("str += '<html>';\n");
    sb.append("str += '<head><title>XML Forms Builder<\\/title><\\/head>';\n");
    sb.append("str += '<body TOPMARGIN=0 LEFTMARGIN=0 MARGINHEIGHT=0 MARGINWIDTH=0 onFocus=\"javascript:focusBrowserControl()\" onBeforeUnload=\"document.xfbuilder.appletWindowClosed()\">';\n");
    if (p.m_OwnFrame) {
      sb.append("str += '<p>" +
                getResourceString(XFBUILDER_HEADER, (IResourceContext)request.getAttribute("http://torberel.com/xmlns/cm/resourcecontext")) + "<\\/br>';\n");
      sb.append("str += '" +
                getResourceString(XFBUILDER_HINT, (IResourceContext)request.getAttribute("http://torberel.com/xmlns/cm/resourcecontext")) + "<\\/p>';\n");
    }

    sb.append("str += '<SCRIPT language=\"JavaScript\">';\n");
    // relax document.domain to the parent domain of the current host
    sb.append("str += 'var x=location.hostname.indexOf(\\'.\\')+1;';");
    // For host "a.b.c", x is 2 and the domain becomes "b.c". A host without a dot gives x of 0, so
    // the domain stays unchanged.
    sb.append("str += 'if (x>0) document.domain=location.hostname.substring(x);';");
    // Keeps the browse popup so that focusBrowserControl can bring it forward whenever the builder
    // window gets focus.
    sb.append("str += 'var browserChildWin = null;';");
    sb.append("str += 'function focusBrowserControl() {';\n");
    sb.append("str += 'if (browserChildWin != null && !browserChildWin.closed) browserChildWin.focus();';\n");
    sb.append("str += '}';\n");
    sb.append("str += 'function openBrowserControl(params) {';\n");
    // The fixed window name "xfbrowser" makes repeated calls reuse the same window; params are
    // appended straight after the browser servlet path.
    sb.append("str += 'browserChildWin = window.open(\"" + p.m_browserServlet + "\" + params, \"xfbrowser\", \"width=500,height=460,resizable=yes,dependent=yes\");';\n");
    sb.append("str += 'browserChildWin.focus();';\n");
    sb.append("str += 'if (browserChildWin.opener == null) browserChildWin.opener = self;';\n");
    sb.append("str += '}';\n");
    // Calls the applet by its OBJECT name and then by its EMBED name. Each call's error is
    // ignored, so whichever tag is present receives the value.
    sb.append("str += 'function writeToParent(val) {';\n");
    sb.append("str += 'try {';\n");
    sb.append("str += 'document.xfbuilder.updateBrowserProperty(\"%contentaccess%\" + val);';\n");
    sb.append("str += '}';\n");
    sb.append("str += 'catch (e) {}';\n");
    sb.append("str += 'try {';\n");
    sb.append("str += 'document.xfbuilder_ns.updateBrowserProperty(\"%contentaccess%\" + val);';\n");
    sb.append("str += '}';\n");
    sb.append("str += 'catch (e) {}';\n");
    sb.append("str += '}';\n");
    sb.append("str += '<\\/script>';\n");
    sb.append("str += '<OBJECT onFocus=\"focusBrowserControl()\"';\n");
    sb.append("str += ' name=\"xfbuilder\" width=\"100%\" height=\"100%\"';\n");
    sb.append("str += ' align=\"" + p.m_Align + "\"'; \n");

    // A flat list of alternating names and values. Both param-section builders read it in pairs,
    // so every add of a name must be followed by an add of its value.
    List appletParams = new LinkedList();
    appletParams.add("SERVLET");
    appletParams.add(p.m_Servlet);
    appletParams.add("SERVER");
    appletParams.add(p.m_Server);
    appletParams.add("RootPath");
    appletParams.add(p.m_DownloadURL);
    appletParams.add("OWNFRAME");
    appletParams.add(p.m_OwnFrame ? "true" : "false");
    appletParams.add("listpreview");
    appletParams.add(p.m_ListPreview + "?XMLFormID=$projectname");
    appletParams.add("preview");
    // Unlike in the descriptor, "&" is left unescaped here.
    appletParams.add(p.m_Preview + "?XMLFormID=$projectname&show/test=$testdata");
    appletParams.add("editservlet");
    appletParams.add(p.m_EditServlet + "?XMLFormID=$projectname&show/test=$testdata");
    appletParams.add("helpLink");
    appletParams.add(p.m_HelpURL != null ? p.m_HelpURL : "");
    appletParams.add("xmlformspath");
    appletParams.add(p.m_XMLFormsPath != null ? p.m_XMLFormsPath : "");
    appletParams.add("testDataLink");
    appletParams.add(p.m_TestDataURL != null ? p.m_TestDataURL : "");

    // lafClass and lafTheme are sent only when given; the other values send "" in place of null.
    if (p.m_lafClass != null) {
      appletParams.add("lafClass");
      appletParams.add(p.m_lafClass);
    }

    if (p.m_frogTheme != null) {
      appletParams.add("lafTheme");
      appletParams.add(p.m_frogTheme);
    }
    appletParams.add("useSystemLaf");
    appletParams.add(p.m_systemLaf ? "true" : "false");

    sb.append("str += ' classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codetype=\"application/java\" >';");
    sb.append("str += '<PARAM NAME=\"java_archive\" VALUE=\"" + p.m_ArchiveValue + "\" />';");
    sb.append("str += '<PARAM NAME=\"java_codebase\" VALUE=\"" + p.m_Codebase + "\" />';");
    sb.append("str += '<PARAM NAME=\"java_code\" VALUE=\"" + p.m_Code + "\" />';");
    sb.append("str += '<PARAM NAME=\"java_type\" VALUE=\"application/x-java-applet;version=1.3\" />';");
    sb.append("str += '<PARAM NAME=\"type\" VALUE=\"" + p.m_Type + "\" >';\n");
    sb.append("str += '<PARAM NAME=\"CODEBASE\" VALUE=\"" + p.m_CodebaseValue + "\">';\n");
    sb.append("str += '<PARAM NAME=\"code\" VALUE=\"" + p.m_Code + "\" >';\n");

    if (p.m_loadingImageURL != null) {
      sb.append("str += '<PARAM name=\"image\" value=\"" + p.m_loadingImageURL + "\" \\/>';\n");
      sb.append("str += '<PARAM name=\"boxbgcolor\" value=\"#FFFFFF\" \\/>';\n");
    }
    // Passing a backslash makes each PARAM end in "\/>" inside the JavaScript string.
    sb.append("str += '" + getParamSectionForObject(appletParams, "\\") + "';\n");

    sb.append("str += '<COMMENT>';\n");
    sb.append("str += '<EMBED mayscript name=\"xfbuilder_ns\" type=\"application/x-java-applet;version=1.3\"';");
    sb.append("str += ' code=\"" + p.m_Code + "\" codebase=\"" + p.m_Codebase + "\" width=\"100%\" height=\"100%\" archive=\"" + p.m_ArchiveValue + "\" ';\n");
    sb.append("str += '" + getParamSectionForEmbed(appletParams) + "';\n");

    if (p.m_loadingImageURL != null) {
      sb.append("str += ' image=\"" + p.m_loadingImageURL + "\" boxbgcolor=\"#FFFFFF\"';\n");
    }
    sb.append("str += '<\\/EMBED>';\n");
    sb.append("str += '<\\/COMMENT>';\n");
    sb.append("str += '<\\/OBJECT>';\n");
    sb.append("str += '<\\/body><\\/html>';\n");

    // Writing into the new window can fail while it is still loading, so openXFBuilderWindow
    // retries.
    sb.append("openXFBuilderWindow(0);\n");

    sb.append("}\n"); //end of function

    // Starting from 0, each failure raises c by one and retries after one second. The write is
    // therefore attempted for c = 0 through 10, eleven times, and the call with c = 11 shows the
    // alert.
    sb.append("function openXFBuilderWindow(c){\n");
    sb.append("if(c>10){\n");
    sb.append("alert('Cannot open XML Forms Builder in new window');\n");
    sb.append("return;\n");
    sb.append("}\n");
    sb.append("try{\n");
    sb.append("doc=win.document;\n");
    sb.append("doc.write(str);\n");
    sb.append("doc.close();\n");
    sb.append("ready=true;\n");
    sb.append("}\n");
    sb.append("catch(ex){\n");
    sb.append("c++;\n");
    sb.append("setTimeout(\"openXFBuilderWindow(\"+c+\")\",1000);\n");
    sb.append("}\n");
    sb.append("}\n");

    // Runs as soon as the page is parsed, with no user action needed.
    sb.append("startXFBuilder();\n");
    sb.append("</script>\n");

    // The raw script comes before the localized starting message, which is laid out as a header in
    // a one-cell grid; render then writes the whole page to the response.
    doc.addRawText(sb.toString());

    TextView tvText1 = new TextView(getResourceString(XFBUILDER_IS_STARTING_MSG,
                                                      (IResourceContext)request.getAttribute("http://torberel.com/xmlns/cm/resourcecontext")));
    tvText1.setDesignExt(TextViewDesign.HEADER3);
    GridLayout grid = new GridLayout();
    grid.addComponent(1, 1, tvText1);
    grid.setCellPadding(PADDING);

    doc.addComponent(grid);
    pc.render();
  }

  /**
   * Consumes the list two items at a time. A list of odd length makes the second next() throw
   * NoSuchElementException. For example, ["a","1"] with a backslash gives <PARAM NAME="a"
   * VALUE="1" \/>.
   */
  private String getParamSectionForObject(List params, String escapeSlash) {
    StringBuffer sb = new StringBuffer();
    Iterator it = params.iterator();
    String name;
    String value;

    while (it.hasNext()) {

      name = (String)it.next();
      value = (String)it.next();
      sb.append("<PARAM NAME=\"" + name +
                "\" VALUE=\"" + value +
                "\" " + escapeSlash + "/>");
    }
    return sb.toString();
  }

  /**
   * Turns each pair into an attribute, so ["a","1"] gives ` a="1"`. Like the OBJECT variant, it
   * needs an even-length list.
   */
  private String getParamSectionForEmbed(List params) {
    StringBuffer sb = new StringBuffer();
    Iterator it = params.iterator();
    String name;
    String value;

    while (it.hasNext()) {
      name = (String)it.next();
      value = (String)it.next();
      sb.append(" " + name + "=\"" + value + "\"");
    }
    return sb.toString();
  }

  /**
   * Uses the context's locale when there is one. A null context or a null locale falls back to the
   * bundle's plain lookup.
   */
  private String getResourceString(String key, IResourceContext context) {
    Locale loc = null;
    if (context != null) loc = context.getLocale();
    if (loc == null) {
      return resbund.getString(key);
    }
    else {
      return resbund.getString(key, loc);
    }
  }

  /**
   * =========================================================================
   * internal class
   */
  private static class Parameters {
    String m_Align = null;
    String m_Codebase = null;
    String m_CodebaseValue = null;
    String m_ArchiveValue = null;
    String m_Type = null;
    String m_Servlet = null;
    String m_Server = null;
    String m_Code = null;
    String m_ListPreview = null;
    String m_Preview = null;
    String m_EditServlet = null;
    /**
     * Defaults to false; it is true only when OwnFrame is "true".
     */
    boolean m_OwnFrame;
    String m_DownloadURL = null;
    /**
     * Codebase of the Web Start descriptor; this can differ from m_DownloadURL when no downloadurl
     * is accepted.
     */
    String m_jnlpcodebase = null;
    String m_HelpURL = null;
    String m_XMLFormsPath = null;
    String m_XMLFormsUrl = null;
    String m_TestDataURL = null;
    String m_loadingImageURL = null;
    String m_contentAccess = null;
    String m_frogTheme = null;
    String m_browserServlet = null;
    /**
     * Null, or a list of jar names each preceded by a comma, ready to append to the archive value.
     */
    String m_additionalJars = null;
    String m_lafClass = null;
    boolean m_systemLaf = false;
    /**
     * 0 selects the HTML page, 1 the applet descriptor, 2 the application descriptor.
     */
    int m_Mode = 0;
  }
}
