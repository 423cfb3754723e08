/*
 * Starts the web application from src/main/webapp on an embedded Jetty bound to a free local port,
 * once for the whole class, with its repository and configuration roots in a fresh temporary
 * folder. Each test talks to the servlet the way the client does: send encodes a Message with
 * XBase65 into the XMLFORMSDATA field of an authenticated POST and parses the decoded reply into a
 * Message. Projects are written file by file with save, built with MAKE, and their output is
 * fetched through the preview, list and document URLs. All tests share one server and one
 * repository, and each test works on its own project name.
 */
package com.torberel.wcm.app.xfbuilder.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XBase65;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML Forms Builder server side, through the servlets of the shipped web.xml on Jetty
 * (127.0.0.1), with the messages the client sends (its Message and XBase65 encoding, posted as
 * its HttpClient posts them).
 */
public class XFBuilderServerTest {

  /**
   * The servlet that takes every Message posted in these tests.
   */
  private static final String SERVLET = "/servlet/com.torberel.wcm.app.generic.proxy.XFBuilderServletProxy";
  /**
   * Basic header sent by open when auth is true; the wrong-password test builds its own header
   * instead.
   */
  private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("administrator:admin".getBytes(StandardCharsets.UTF_8));

  private static Server server;
  public static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    // The root properties are set before Jetty starts, so they are in place when the webapp comes
    // up.
    File tmp = Files.createTempDirectory("xfbserver").toFile();
    System.setProperty("wcm.repository.root", new File(tmp, "repository").getPath());
    System.setProperty("cm.config.root", new File(tmp, "config").getPath());
    // the header version the client takes from its ClientSettings.xml
    Global.setProperty("Version", "6.4.1");

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system choose; the real port is read back after start through getLocalPort.
    connector.setPort(0);
    server.addConnector(connector);
    // The webapp folder is found under the root system property, or under the current directory
    // when it is unset.
    WebAppContext webapp = new WebAppContext(System.getProperty("root", ".") + "/005_xfbuilder/src/main/webapp", "/");
    // Parent-first loading makes the webapp use the test classpath's classes, so the Global and
    // ReadOnlyHandler the tests change are the ones the servlets read.
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    base = "http://127.0.0.1:" + connector.getLocalPort();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * Opens a connection to base plus path, adding the Basic header only when auth is true; nothing
   * is sent until the caller writes or asks for the response.
   */
  public static HttpURLConnection open(String path, boolean auth) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
    if (auth) con.setRequestProperty("Authorization", AUTH);
    return con;
  }

  /**
   * Reads the stream to its end into a byte array and closes it; a read of 0 or -1 bytes ends the
   * loop.
   */
  public static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
    in.close();
    return out.toByteArray();
  }

  /**
   * Posts m as one form field and expects HTTP 200; the reply body is read as US-ASCII, decoded
   * with XBase65 and parsed into a Message, so server-side failures show up as an ERROR body
   * function rather than as an HTTP status.
   */
  private static Message send(Message m) throws Exception {
    HttpURLConnection con = open(SERVLET, true);
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    Writer w = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
    // The field name is written by hand and the encoded value streamed straight after it, so the
    // body holds this one field.
    w.write("XMLFORMSDATA=");
    XBase65.encode(m.getXMLBytes(), w);
    w.close();
    assertEquals(200, con.getResponseCode());
    byte[] reply = XBase65.decode(new String(read(con.getInputStream()), StandardCharsets.US_ASCII));
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    return new Message(f.newDocumentBuilder().parse(new ByteArrayInputStream(reply)));
  }

  /**
   * Parses text into a DOM and returns its root element, the form the XML parameters of a Message
   * take here.
   */
  private static Element xml(String text) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  /**
   * Stores xml under name, a path relative to the forms folder such as demo/demo-Schema.xml, and
   * fails with the server's text message unless the body function is SUCCESS.
   */
  private static void save(String name, String xml) throws Exception {
    Message r = send(new Message("save", "empty", new Object[][] {{"name", "String", name}, {"DATA", "XML", xml(xml)}}));
    assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
  }

  /**
   * Parameters are arrays of name, type and value, as in {"name", "String", name}, so p[2] is the
   * value node whose text is returned.
   */
  private static String param(Message m, String name) {
    Object[] p = m.getParam(name);
    assertNotNull(name, p);
    return ((Node) p[2]).getNodeValue();
  }

  /**
   * Saves the six files a minimal project p has here: a schema with Title and Body under an
   * element named p, empty properties, settings with a title, a show form with a text box bound to
   * DataSchema/p/Title, an empty internal GUI model, and test data whose Title is Hello form,
   * which the preview tests look for.
   */
  private static void saveProject(String p) throws Exception {
    save(p + "/" + p + "-Schema.xml",
        "<schema><element name='" + p + "'><element name='Title' type='String'/><element name='Body' type='String'/></element></schema>");
    save(p + "/" + p + "-Properties.xml", "<schema/>");
    save(p + "/" + p + "-ProjectSettings.xml", "<Properties><title>Demo project</title></Properties>");
    save(p + "/" + p + "-GUIModelShow.xml",
        "<form name='show' class='showform' caption='Show'>"
      + "<textbox><schemaRef>DataSchema/" + p + "/Title</schemaRef><name>Title</name></textbox>"
      + "</form>");
    save(p + "/" + p + "-GUIModel-internal.xml", "<forms/>");
    save(p + "/" + p + "-testdata.xml", "<" + p + "><Title>Hello form</Title><Body>text</Body></" + p + ">");
  }

  /** The client's start: version check and user, only for a logged-on user of this version. */
  @Test
  public void versionCheckAndLogin() throws Exception {
    // Without the Authorization header the servlet answers 401.
    assertEquals(401, open(SERVLET, false).getResponseCode());

    Message r = send(new Message("getServerVersion", "empty", (String) null));
    assertEquals("SUCCESS", r.getBodyFunction());
    assertEquals("6.4.1", param(r, "ServerVersion"));
    r = send(new Message("GETUSER", "empty", (String) null));
    assertEquals("SUCCESS", r.getBodyFunction());

    // The messages built while Version is 6.3 carry that older version in their header, so the
    // check fails; finally puts 6.4.1 back for the other tests.
    Global.setProperty("Version", "6.3");
    try {
      assertEquals("ERROR", send(new Message("getServerVersion", "empty", (String) null)).getBodyFunction());
    } finally {
      Global.setProperty("Version", "6.4.1");
    }
  }

  /** A name that leaves the XML Forms folder is refused, and nothing is written. */
  @Test
  public void saveOutsideTheFormsFolderIsRefused() throws Exception {
    // With the forms folder at etc/xmlforms in the repository, as the /docs/etc/xmlforms URLs
    // show, xmlforms/p/../../escaped.xml would resolve to etc/escaped.xml, which is where the
    // check looks.
    Message r = send(new Message("save", "empty", new Object[][] {{"name", "String", "p/../../escaped.xml"}, {"DATA", "XML", xml("<x/>")}}));
    assertEquals("ERROR", r.getBodyFunction());
    assertFalse(new File(System.getProperty("wcm.repository.root"), "etc/escaped.xml").exists());
  }

  /** In write-protect mode a copy is refused, and nothing is written. */
  @Test
  public void copyIsRefusedInWriteProtectMode() throws Exception {
    save("guarded/guarded-Schema.xml", "<schema/>");
    // ReadOnlyHandler is a single instance shared with the servlets, so finally must clear the
    // flag or every later save would be refused.
    ReadOnlyHandler.getInstance().setReadOnly(true);
    try {
      Message r = send(new Message("COPY", "empty", new Object[][] {{"src", "String", "guarded/guarded-Schema.xml"}, {"dst", "String", "guarded/copy.xml"}}));
      assertEquals("ERROR", r.getBodyFunction());
    } finally {
      ReadOnlyHandler.getInstance().setReadOnly(false);
    }
    // 404 from the document URL shows the copy was never written.
    assertEquals(404, open("/docs/etc/xmlforms/guarded/copy.xml", true).getResponseCode());
  }

  /** A project file saved to the server loads back unchanged. */
  @Test
  public void saveAndLoad() throws Exception {
    save("saved/saved-Schema.xml", "<schema><element name='saved'><element name='A'/></element></schema>");
    // load takes the project name and the file kind, and returns the file as a parameter named
    // after the kind.
    Message r = send(new Message("load", "empty", new Object[][] {{"name", "String", "saved"}, {"file", "String", "Schema"}}));
    assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
    Element schema = (Element) r.getParam("Schema")[2];
    // item(1) is the second element in document order, the nested one named A; item(0) is the
    // outer element named saved.
    assertEquals("A", ((Element) schema.getElementsByTagName("element").item(1)).getAttribute("name"));
  }

  /** Generating a project writes its XSL, which the forms runtime renders with the test data. */
  @Test
  public void generateAndPreview() throws Exception {
    saveProject("demo");
    // Only ERROR counts as failure here, so MAKE may answer with another body function.
    Message r = send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "demo"}}));
    assertFalse(r.getTextMessage(), "ERROR".equals(r.getBodyFunction()));

    // MAKE names a stylesheet project plus form name plus .xsl, demoShow.xsl here; the page
    // renders the test data, whose Title is Hello form.
    HttpURLConnection con = open("/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=demo&ShowXSL=demoShow.xsl", true);
    assertEquals(200, con.getResponseCode());
    String html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("value=\"Hello form\""));
  }

  /** The edit servlet the start page hands on shows the create form the project's .pref names. */
  @Test
  public void startPageEditServletShowsTheCreateForm() throws Exception {
    saveProject("started");
    // Replaces the settings saveProject wrote, so editxsl Edit is their only entry.
    save("started/started-ProjectSettings.xml", "<Properties><editxsl>Edit</editxsl></Properties>");
    save("started/started-GUIModelEdit.xml", "<form name='Edit' class='form' caption='Edit'>"
        + "<textbox><schemaRef>DataSchema/started/Title</schemaRef><name>Title</name></textbox></form>");
    send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "started"}}));

    // The start page carries the edit servlet URL with $projectname and $testdata placeholders;
    // both become the project name before the URL is opened.
    String page = new String(read(open("/xfbuilder", true).getInputStream()), StandardCharsets.UTF_8);
    // The group captures the attribute value up to the next quote.
    Matcher edit = Pattern.compile("editservlet\" VALUE=\"([^\"]*)").matcher(page);
    assertTrue(page, edit.find());
    HttpURLConnection con = open("/" + edit.group(1).replace("$projectname", "started").replace("$testdata", "started"), true);
    assertEquals(200, con.getResponseCode());
    assertTrue(new String(read(con.getInputStream()), StandardCharsets.UTF_8).contains("value=\"Hello form\""));
  }

  /**
   * Wraps a control in a column groupbox with the fixed size and span attributes the client writes
   * for each cell.
   */
  private static String cell(String control) {
    return "<groupbox class='col' width='50%' pixwidth='100' pixheight='20' colspan='1' rowspan='1'>" + control + "</groupbox>";
  }

  /**
   * Make with the layout the client writes (rows and columns of groupboxes, a group, a list box in
   * the list form, an HTML editor): a label stands in the row of its field, the group is the one
   * fieldset, the editor is the HTML editor, the list shows every item of the list data, and the
   * .pref names the stylesheets Make wrote (the client's default settings editxsl and listxsl).
   */
  @Test
  public void makeLaysOutRowsColumnsListsAndEditors() throws Exception {
    String p = "layout";
    save(p + "/" + p + "-Schema.xml", "<schema><element name='" + p + "'><element name='Title'/><element name='Body'/></element></schema>");
    save(p + "/" + p + "-Properties.xml", "<schema/>");
    save(p + "/" + p + "-ProjectSettings.xml", "<Properties><editxsl>Edit</editxsl><listxsl>List</listxsl></Properties>");
    // The title text box and the check box both bind Title; the form named Options is the only one
    // of class group, which the single fieldset check relies on.
    String title = "<textbox class='textfield' schemaRef='DataSchema/" + p + "/Title' id='2'/>";
    save(p + "/" + p + "-GUIModelEdit.xml", "<form name='Edit' class='form' caption='Edit' positioning='absolute' id='1'><groupbox class='form'>"
        + "<groupbox class='row'>" + cell("<output class='label' caption='Title:' id='3'/>") + cell(title) + "</groupbox>"
        + "<groupbox class='row'>" + cell("<textbox class='htmleditor' schemaRef='DataSchema/" + p + "/Body' height='90' id='4'/>")
        + cell("<form name='Options' class='group' caption='Options' id='5'><groupbox class='group'><groupbox class='row'>"
        + cell("<checkbox schemaRef='DataSchema/" + p + "/Title' id='6'/>") + "</groupbox></groupbox></form>") + "</groupbox>"
        + "</groupbox></form>");
    save(p + "/" + p + "-GUIModelList.xml", "<form name='List' class='list' caption='List' id='7'><groupbox class='list'>"
        + "<groupbox class='row'>" + cell("<form name='' class='list' id='8'><groupbox class='list'><groupbox class='row'>"
        + cell("<output class='label' schemaRef='DataSchema/" + p + "/Title' id='9'/>") + "</groupbox></groupbox></form>") + "</groupbox>"
        + "</groupbox></form>");
    save(p + "/" + p + "-GUIModel-internal.xml", "<forms/>");
    save(p + "/" + p + "-testdata.xml", "<" + p + "><Title>Hello form</Title><Body>text</Body></" + p + ">");
    save(p + "/items-testdata.xml", "<xf:" + p + "_list xmlns:xf='http://www.torberel.com/wcm/app/xmlforms'><" + p + "><Title>First item</Title></" + p
        + "><" + p + "><Title>Second item</Title></" + p + "></xf:" + p + "_list>");
    Message r = send(new Message("MAKE", "empty", new Object[][] {{"name", "String", p}}));
    assertFalse(r.getTextMessage(), "ERROR".equals(r.getBodyFunction()));

    String proxy = "/servlet/com.torberel.wcm.app.generic.proxy.";
    HttpURLConnection con = open(proxy + "PreviewServletProxy?XMLFormID=" + p + "&FormXSL=" + p + "Edit.xsl", true);
    assertEquals(200, con.getResponseCode());
    String html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    // The label text Title: must sit in a td of the same tr, right before the td whose input has
    // the value Hello form.
    assertTrue(html, html.matches("(?s).*<tr>\\s*<td[^>]*>[^<]*<span[^>]*>Title:</span></td>\\s*<td[^>]*><input[^>]*value=\"Hello form\".*"));
    // split with limit -1 keeps trailing empty strings, so pieces minus one is the number of
    // <fieldset> tags, e.g. a<fieldset>b gives 2 pieces and one tag.
    assertEquals(html, 1, html.split("<fieldset>", -1).length - 1);
    assertTrue(html, html.contains("id=\"Bodyhtmlbeditor\"") && html.contains("contenteditable"));

    // show/test=items picks the items test data saved above, whose list holds two entries.
    con = open(proxy + "ListServletProxy?XMLFormID=" + p + "&ListXSL=" + p + "List.xsl&show/test=items", true);
    assertEquals(200, con.getResponseCode());
    html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("First item") && html.contains("Second item"));

    con = open("/docs/etc/xmlforms/" + p + "/" + p + ".pref", true);
    assertEquals(200, con.getResponseCode());
    String pref = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    // editxsl Edit and listxsl List lead MAKE to write layoutEdit.xsl and layoutList.xsl, and the
    // .pref must name both.
    assertTrue(pref, pref.contains("<xsl>" + p + "Edit.xsl</xsl>") && pref.contains("<xsl>" + p + "List.xsl</xsl>"));
  }

  /** In create mode an HTML editor with a default text keeps the given text in its default input, in both editors. */
  @Test
  public void htmlEditorDefaultInputHoldsTheStoredText() throws Exception {
    saveProject("deftext");
    save("deftext/deftext-GUIModelEdit.xml", "<form name='Edit' class='form' caption='Edit'>"
        + "<textbox class='htmleditor' schemaRef='DataSchema/deftext/Body' default='Write here' id='2'/></form>");
    Message r = send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "deftext"}}));
    assertFalse(r.getTextMessage(), "ERROR".equals(r.getBodyFunction()));
    // Create mode alone and create mode with accessibility mode must both give the same default
    // input.
    String[] modes = {"&createmode=true", "&createmode=true&accessibilitymode=true"};
    for (int i = 0; i < modes.length; i++) {
      HttpURLConnection con = open("/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=deftext&FormXSL=deftextEdit.xsl" + modes[i], true);
      String html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
      // The input's id is the field name plus default, and its value must be text, the Body of the
      // saved test data.
      assertTrue(html, html.matches("(?s).*<input [^>]*id=\"Bodydefault\"[^>]*value=\"text\".*"));
    }
  }

  /** The project list shows a saved project; deleting its files takes it off the list. */
  @Test
  public void projectListAndDelete() throws Exception {
    saveProject("listed");
    Message r = send(new Message("LOADPROJECTLIST", "empty", (String) null));
    assertEquals("SUCCESS", r.getBodyFunction());
    // serialize gives the whole reply as XML text, so the project name can be found anywhere in
    // it.
    assertTrue(serialize(r).contains("listed"));

    // All six files saveProject wrote are deleted one by one before the list is read again.
    String[] files = {"Schema", "Properties", "ProjectSettings", "GUIModelShow", "GUIModel-internal", "testdata"};
    for (int i = 0; i < files.length; i++) {
      r = send(new Message("DELETE", "empty", new Object[][] {{"file", "String", "listed/listed-" + files[i] + ".xml"}}));
      assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
    }
    r = send(new Message("LOADPROJECTLIST", "empty", (String) null));
    assertFalse(serialize(r).contains("listed"));
  }

  /** The server-side check reports a file that does not belong to the project. */
  @Test
  public void checkProject() throws Exception {
    saveProject("checked");
    // stray.xml matches none of the project's file names, so the check must report errors naming
    // it.
    save("checked/stray.xml", "<stray/>");
    Message r = send(new Message("CHECKPROJECT", "empty", new Object[][] {{"name", "String", "checked"}}));
    assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
    assertEquals("errors", param(r, "status"));
    assertTrue(serialize(r).contains("stray.xml"));
  }

  /** A wrong password gets the login challenge, as a missing one does. */
  @Test
  public void wrongPasswordIsChallenged() throws Exception {
    // Built by hand instead of through open, so a wrong password can be sent.
    HttpURLConnection con = (HttpURLConnection) new URL(base + SERVLET).openConnection();
    con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:wrong".getBytes(StandardCharsets.UTF_8)));
    assertEquals(401, con.getResponseCode());
    assertNotNull(con.getHeaderField("WWW-Authenticate"));
  }

  /** Opening a project that isn't there says which of its files were not found. */
  @Test
  public void openMissingProject() throws Exception {
    // The result message names each missing file; the schema file is the one checked here.
    Message r = send(new Message("LOADPROJECT", "empty", new Object[][] {{"name", "String", "absent"}}));
    assertEquals("ERROR", r.getBodyFunction());
    assertTrue(serialize(r), param(r, "RESULTMESSAGE").contains("absent-Schema.xml was not found"));
  }

  /**
   * Make updates the language files (a missing key is added, a translation stays), and the check
   * after Make knows every file Make wrote.
   */
  @Test
  public void makeWithLanguageFilesAndCheck() throws Exception {
    saveProject("lang");
    save("lang/lang-GUIModelShow.xml", "<form name='show' class='showform' caption='Show'><output class='label' caption='Title:' id='3'/></form>");
    Message r = send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "lang"}}));
    assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
    // The German file is saved after the first MAKE with one translated key; the second MAKE with
    // updateResFiles must add msg_3 for the label with id 3 and keep that translation.
    save("lang/lang_de.xml", "<ROOT CONV_VERSION='1.1'><RESOURCES><TEXT AKEY='tit_global_displayName'>Demoprojekt</TEXT></RESOURCES></ROOT>");
    r = send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "lang"}, {"updateResFiles", "String", "true"}}));
    assertEquals(r.getTextMessage(), "SUCCESS", r.getBodyFunction());
    String de = new String(read(open("/docs/etc/xmlforms/lang/lang_de.xml", true).getInputStream()), StandardCharsets.UTF_8);
    assertTrue(de, de.contains("AKEY=\"msg_3\">Title:<") && de.contains("AKEY=\"tit_global_displayName\">Demoprojekt<"));

    r = send(new Message("CHECKPROJECT", "empty", new Object[][] {{"name", "String", "lang"}}));
    // After MAKE, the language files and stylesheets it wrote must not be reported as foreign
    // files.
    assertFalse(serialize(r), serialize(r).contains("does not belong"));
  }

  /** An image shows its picture inside its link; a line (an image of class line, as the palette writes it) is drawn. */
  @Test
  public void makeWritesImagesAndLines() throws Exception {
    saveProject("pics");
    // $projectname in the url becomes pics; linkdesc becomes the link title, title becomes both
    // alt and title of the image, and the line of height 3 becomes a 3px bottom border.
    save("pics/pics-GUIModelShow.xml", "<form name='show' class='showform' caption='Show'><image class='image' url='/img/$projectname.png'"
        + " href='http://127.0.0.1/home' linkdesc='Go home' title='Logo' id='3'/><image class='line' height='3' id='4'/></form>");
    send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "pics"}}));
    HttpURLConnection con = open("/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=pics&ShowXSL=picsShow.xsl", true);
    String html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(html, html.matches("(?s).*<a [^>]*href=\"http://127.0.0.1/home\" title=\"Go home\"><img [^>]*src=\"/img/pics.png\" alt=\"Logo\" title=\"Logo\">.*"));
    assertTrue(html, html.contains("border-bottom-width:3px"));
  }

  /** A text whose href names a property links to that property's value. */
  @Test
  public void makeLinksTextToTheHrefProperty() throws Exception {
    saveProject("proplink");
    // href Properties/Author names the resource property with id Author in the test data below;
    // its value /people/author must end up in an open_url call.
    save("proplink/proplink-GUIModelShow.xml", "<form name='show' class='showform' caption='Show'>"
        + "<output class='label' caption='Author' href='Properties/Author' id='3'/></form>");
    save("proplink/proplink-testdata.xml", "<proplink xmlns:xf='http://www.torberel.com/wcm/app/xmlforms'><Title>Hello form</Title>"
        + "<xf:resourceproperties><xf:property id='Author'><xf:values><xf:valuedef><xf:value>/people/author</xf:value>"
        + "</xf:valuedef></xf:values></xf:property></xf:resourceproperties></proplink>");
    send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "proplink"}}));
    HttpURLConnection con = open("/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=proplink&ShowXSL=proplinkShow.xsl", true);
    String html = new String(read(con.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("open_url('/people/author')"));
  }

  /** The client's preview URL shows the form; a submit goes through -post.xsl to the post path. */
  @Test
  public void previewAndSubmit() throws Exception {
    saveProject("order");
    send(new Message("MAKE", "empty", new Object[][] {{"name", "String", "order"}}));
    // post/path sets the folder a submit is stored in, and show/test picks the order test data.
    String url = "/servlet/com.torberel.wcm.app.generic.proxy.PreviewServletProxy?XMLFormID=order&post/path=/documents/posted"
        + "&show/test=order&ShowXSL=orderShow.xsl";
    HttpURLConnection con = open(url, true);
    assertEquals(200, con.getResponseCode());
    assertTrue(new String(read(con.getInputStream()), StandardCharsets.UTF_8).contains("value=\"Hello form\""));

    con = open(url, true);
    con.setDoOutput(true);
    // Writing a body turns the request into a POST to the same URL; the answer gives the stored
    // document's path in Content-Location.
    con.getOutputStream().write("Title=Posted+title".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, con.getResponseCode());
    String stored = con.getHeaderField("Content-Location");
    assertTrue(stored, stored.startsWith("/documents/posted/"));
    // The stored document is read back through /docs and must hold the posted title.
    con = open("/docs" + stored, true);
    assertEquals(200, con.getResponseCode());
    assertTrue(new String(read(con.getInputStream()), StandardCharsets.UTF_8).contains("<Title>Posted title</Title>"));
  }

  /**
   * Turns the message's XML bytes into UTF-8 text for searching and for assertion messages.
   */
  private static String serialize(Message m) throws Exception {
    return new String(m.getXMLBytes(), StandardCharsets.UTF_8);
  }
}
