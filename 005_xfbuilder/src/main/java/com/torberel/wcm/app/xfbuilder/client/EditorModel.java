/*
 * Keeps the editor's project model: a DOM document that owns two property elements, one for
 * project settings and one for editor-wide settings, together with the user's client settings and
 * the form and data managers. The constructor creates the document, loads project defaults from
 * ProjectSettings.xml into the project element, loads user settings, and creates one form manager
 * and one data manager; init must be called afterwards to initialise those managers. Each property
 * is a child element whose text is its value. setProjectProperties swaps in a new element and
 * reapplies the recorded constant values and any missing defaults.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditorModel
{
  /**
   * Order matters here. MainDocument must exist before the property elements are created from it,
   * and both must exist before initProjectSettings writes defaults into the project element.
   * optionActions is registered to hear property changes from the form manager.
   */
  public EditorModel(EditorManager m)
  {
    this.theEditorManager = m;
    this.optionActions = new OptionActions(this);
    this.MainDocument = XFDomHelperClient.getInstance().getNewDocument(
      "http://www.torberel.com/MainDocument", "unnamed", null);
    this.EditorProperties = this.MainDocument.createElement("Properties");
    this.ProjectProperties = this.MainDocument.createElement("Properties");

    initProjectSettings();
    initUserSettings();
    this.constantProperties = new Vector();
    this.PropertyMap = new Properties();
    this.FormManagers = new LinkedList();

    FormManager fm = new FormManager(this.theEditorManager);
    this.FormManagers.addFirst(fm);
    fm.addPropertyChangeListener(this.optionActions);
    this.DataManagers = new LinkedList();
    this.DataManagers.addFirst(new DataManager(this.theEditorManager));
  }

  public void init() {
    getFormManager().init();
    getDataManager().init();
  }

  /**
   * Managers are kept in a list, but only the first one is used; the constructor puts exactly one
   * there.
   */
  public FormManager getFormManager()
  {
    return (FormManager)this.FormManagers.getFirst();
  }

  /**
   * Reads the text of the first formItemsVersion element found at any depth under the project
   * properties. An absent element, an element with no child, or empty text all give null.
   */
  public String getProjectFormItemVersion()
  {
    if (((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
      .getLength() != 0)
    {
      if ((((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
        .item(0).hasChildNodes()) && 
        (((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
        .item(0).getFirstChild().getNodeValue() != null) && 
        (((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
        .item(0).getFirstChild().getNodeValue().length() != 0))

      {
        return ((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
          .item(0).getFirstChild().getNodeValue();
      }return null;
    }
    return null;
  }

  /**
   * If the element exists, its first child's value is replaced; otherwise a new element holding a
   * text node is appended.
   */
  public void setProjectFormItemVersion(String v) {
    if (((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
      .getLength() != 0) {
      ((Element)this.ProjectProperties).getElementsByTagName("formItemsVersion")
        .item(0).getFirstChild().setNodeValue(v);
    } else {
      Element newEl = this.MainDocument.createElement("formItemsVersion");
      newEl.appendChild(this.MainDocument.createTextNode(v));
      ((Element)this.ProjectProperties).appendChild(newEl);
    }
  }

  /**
   * Returns a non-empty title. When there is none and nameIfEmpty is true, it falls back to
   * getProjectName, which can itself return null.
   */
  public String getProjectTitle(boolean nameIfEmpty)
  {
    if ((((Element)this.ProjectProperties).getElementsByTagName("title")
      .getLength() != 0) && 
      (((Element)this.ProjectProperties).getElementsByTagName("title")
      .item(0).hasChildNodes()) && 
      (((Element)this.ProjectProperties).getElementsByTagName("title")
      .item(0).getFirstChild().getNodeValue() != null) && 
      (((Element)this.ProjectProperties).getElementsByTagName("title")
      .item(0).getFirstChild().getNodeValue().length() != 0))
    {
      return ((Element)this.ProjectProperties).getElementsByTagName("title")
        .item(0).getFirstChild().getNodeValue();
    }
    if (nameIfEmpty) {
      return getProjectName();
    }
    return null;
  }

  public String getProjectName()
  {
    if (((Element)this.ProjectProperties).getElementsByTagName("Name")
      .getLength() != 0)
    {
      if ((((Element)this.ProjectProperties).getElementsByTagName("Name")
        .item(0).hasChildNodes()) && 
        (((Element)this.ProjectProperties).getElementsByTagName("Name")
        .item(0).getFirstChild().getNodeValue() != null) && 
        (((Element)this.ProjectProperties).getElementsByTagName("Name")
        .item(0).getFirstChild().getNodeValue().length() != 0))

      {
        return ((Element)this.ProjectProperties).getElementsByTagName("Name")
          .item(0).getFirstChild().getNodeValue();
      }return null;
    }
    return null;
  }

  /**
   * Updates or creates the title element, then refreshes the project browser tree, so the editor
   * view must already be set up.
   */
  public void setProjectTitle(String title)
  {
    if (((Element)this.ProjectProperties).getElementsByTagName("title")
      .getLength() != 0) {
      if (((Element)this.ProjectProperties).getElementsByTagName("title")
        .item(0).hasChildNodes()) {
        ((Element)this.ProjectProperties).getElementsByTagName("title")
          .item(0).getFirstChild().setNodeValue(title);
      }
      else {
        ((Element)this.ProjectProperties).getElementsByTagName("title")
          .item(0).appendChild(this.MainDocument.createTextNode(title));
      }
    } else {
      Element newEl = this.MainDocument.createElement("title");
      newEl.appendChild(this.MainDocument.createTextNode(title));
      ((Element)this.ProjectProperties).appendChild(newEl);
    }
    this.theEditorManager.getEditorView().getProjectBrowser().updateTree();
  }

  /**
   * Works like setProjectTitle, but for the Name element.
   */
  public void setProjectName(String prjname)
  {
    if (((Element)this.ProjectProperties).getElementsByTagName("Name")
      .getLength() != 0) {
      Node nameEl = ((Element)this.ProjectProperties).getElementsByTagName("Name").item(0);
      if (nameEl.hasChildNodes())
        nameEl.getFirstChild().setNodeValue(prjname);
      else
        nameEl.appendChild(this.MainDocument.createTextNode(prjname));
    } else {
      Element newEl = this.MainDocument.createElement("Name");
      newEl.appendChild(this.MainDocument.createTextNode(prjname));
      ((Element)this.ProjectProperties).appendChild(newEl);
    }
    this.theEditorManager.getEditorView().getProjectBrowser().updateTree();
  }

  public DataManager getDataManager() {
    return (DataManager)this.DataManagers.getFirst();
  }

  public Properties getPropertyMap()
  {
    return this.PropertyMap;
  }

  public Node getProjectProperties() {
    return this.ProjectProperties;
  }

  /**
   * Constants overwrite whatever the new element holds, while defaults are added only where the
   * key is missing. For example, a loaded project keeps its own title but gains any default key it
   * lacks.
   */
  public void setProjectProperties(Node prop) {
    this.ProjectProperties = prop;

    // both lists hold alternating key/value entries
    Iterator it = this.constantProperties.iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      String value = (String)it.next();

      setProjectProperty(key, value);
    }

    it = this.defaultProperties.iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      String value = (String)it.next();

      if (!hasProjectProperty(key))
        setProjectProperty(key, value);
    }
  }

  /**
   * Matches elements at any depth, not only direct children.
   */
  private boolean hasProjectProperty(String key) {
    NodeList nl = 
      ((Element)this.ProjectProperties).getElementsByTagName(key);
    if (nl.getLength() != 0)
      return true;
    return false;
  }

  /**
   * Creates the element on first use. An existing element with children gets its first child's
   * value replaced, and one without children gets a new text node.
   */
  public void setProjectProperty(String tagname, String value)
  {
    NodeList nl = 
      ((Element)this.ProjectProperties).getElementsByTagName(tagname);
    if (nl.getLength() != 0) {
      if (nl.item(0).hasChildNodes())
        nl.item(0).getFirstChild().setNodeValue(value);
      else
        nl.item(0).appendChild(this.MainDocument.createTextNode(value));
    }
    else {
      Element elt = this.MainDocument.createElement(tagname);
      ((Element)this.ProjectProperties).appendChild(elt);
      elt.appendChild(this.MainDocument.createTextNode(value));
    }
  }

  /**
   * Gives one of three results: the text of the first matching element, "" for an element without
   * children, or null with a logged warning when no such element exists.
   */
  public String getProjectProperty(String tagname) {
    NodeList nl = 
      ((Element)this.ProjectProperties).getElementsByTagName(tagname);
    if (nl.getLength() != 0) {
      if (nl.item(0).hasChildNodes()) {
        return nl.item(0).getFirstChild().getNodeValue();
      }
      return "";
    }

    this.cat.warn("Project Property not found: " + tagname);
    return null;
  }

  public Node getGlobalProperties() {
    return this.EditorProperties;
  }

  public void setGlobalProperties(Node prop) {
    this.EditorProperties = prop;
  }

  /**
   * Same three-way result as getProjectProperty, but a missing element logs no warning.
   */
  public String getGlobalProperty(String tagname) {
    NodeList nl = 
      ((Element)this.EditorProperties).getElementsByTagName(tagname);
    if (nl.getLength() != 0) {
      if (nl.item(0).hasChildNodes()) {
        return nl.item(0).getFirstChild().getNodeValue();
      }
      return "";
    }
    return null;
  }

  public void setGlobalProperty(String tagname, String value)
  {
    NodeList nl = 
      ((Element)this.EditorProperties).getElementsByTagName(tagname);
    if (nl.getLength() != 0) {
      if (nl.item(0).hasChildNodes())
        nl.item(0).getFirstChild().setNodeValue(value);
      else
        nl.item(0).appendChild(this.MainDocument.createTextNode(value));
    }
    else {
      Element elt = this.MainDocument.createElement(tagname);
      ((Element)this.EditorProperties).appendChild(elt);
      elt.appendChild(this.MainDocument.createTextNode(value));
    }
  }

  /**
   * Records the modifier and time as project properties and flags the change snapshot so that the
   * project settings count as changed.
   */
  public void setModified(String user, String date)
  {
    setProjectProperty("modifiedBy", user);
    setProjectProperty("modified", date);

    this.theEditorManager.lastChangeSnapShot.setChanged(ChangeSnapShot.PROJECT_SETTINGS_CHANGED);
  }

  /**
   * Appended as a key-then-value pair; it takes effect only in setProjectProperties, not
   * immediately.
   */
  void setConstantProperty(String key, String value)
  {
    this.constantProperties.add(key);
    this.constantProperties.add(value);
  }

  /**
   * The settings resource is parsed into MainDocument and cleaned. On a load failure only a
   * warning is logged, and no defaults are recorded.
   */
  private void initProjectSettings() {
    Element projectSettings = null;
    try {
      projectSettings = 
        (Element)XFDomHelperClient.getInstance().
        cleanDom(
        XFDomHelperClient.getInstance().
        Resource2Node(
        this.theEditorManager.localResourceHandler.getResource(
        Global.getProperty("XMLPath") + "/" + "ProjectSettings.xml"), 
        this.MainDocument));
    }
    catch (XFResourceException e2) {
      this.cat.warn("Could not load ProjectSettings: " + 
        e2.getLocalizedMessage(this.theEditorManager.getUserLocale()));
    } catch (XFormsException e3) {
      this.cat.warn("Could not load ProjectSettings", e3);
    }

    this.defaultProperties = new LinkedList();
    // Each property element gives a key and its default attribute, or "" when that attribute is
    // absent. The value is written into the project element at once and also kept as a pair in
    // defaultProperties for later setProjectProperties calls.
    if (projectSettings != null && projectSettings.getChildNodes().getLength() != 0) {
      NodeList props = projectSettings.getElementsByTagName("property");
      for (int i = 0; i < props.getLength(); ++i) {
        Element prop = (Element)props.item(i);
        String key = prop.getAttribute("key");
        String val = "";
        if (prop.hasAttribute("default"))
          val = prop.getAttribute("default");
        int idx;
        // replace the %sap_user% placeholder with the user reported by the server
        if (val.indexOf("%sap_user%") >= 0) {
          // A GETUSER request is sent for each property that contains the placeholder. With no
          // reply, a reply other than SUCCESS, or no user parameter, user stays "" and the
          // placeholder is simply removed.
          String user = "";
          Message m = new Message("GETUSER", "empty", "empty");
          Message res = this.theEditorManager.send(m);
          if ((res != null) && 
            (res.getBodyFunction().equals("SUCCESS")) && 
            (res.getParam("user") != null)) {
            user = ((org.w3c.dom.Node) res.getParam("user")[2]).getNodeValue();
          }

          // Replaces every occurrence; for example, "%sap_user%-draft" with user "u1" becomes
          // "u1-draft".
          for (idx = val.indexOf("%sap_user%"); 
            idx >= 0; idx = val.indexOf("%sap_user%")) {
            val = val.substring(0, idx) + user + 
              val.substring(idx + "%sap_user%".length());
          }
        }

        setProjectProperty(key, val);
        this.defaultProperties.add(key);
        this.defaultProperties.add(val);
      }
    }
  }

  /**
   * If the defaults cannot be loaded, userSettings stays null, so loadUserSettings does nothing
   * and getUserSettings returns null.
   */
  private void initUserSettings()
  {
    try {
      this.userSettings = new ClientUserSettings(this.theEditorManager.localResourceHandler, 
        "config/ClientUserSettings.xml");
    } catch (XFResourceException e) {
      EditorManager.theEditorLog.warn("Could not load user setting defaults: " + 
        e.getMessage());
    } catch (XFormsException e) {
      EditorManager.theEditorLog.warn("Could not load user setting defaults: " + 
        e.getMessage());
    } catch (IOException e) {
      EditorManager.theEditorLog.warn("Could not load user setting defaults: " + 
        e.getMessage());
    }
    loadUserSettings();
  }

  /**
   * Saved values are loaded on top of the defaults. A missing resource or a read error only logs a
   * warning, and the stream is closed whether or not loading succeeded.
   */
  public void loadUserSettings() {
    if (this.userSettings != null) {
      InputStream in = null;
      try {
        in = 
          this.theEditorManager.profileResHandler.getResource(null, 
          "usersettings.properties");
      }
      catch (XFResourceException e2) {
        EditorManager.theEditorLog.warn("could not load User settings: " + 
          e2.getMessage());
        in = null;
      }
      if (in != null) {
        try {
          this.userSettings.load(in);
        }
        catch (IOException e) {
          EditorManager.theEditorLog.warn("could not load User settings: " + 
            e.getMessage());
        }
        try {
          in.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Writes all settings, defaults included, through ClientUserSettings.store. Failures only log a
   * warning, and the stream is closed after the store attempt.
   */
  void saveUserSettings() {
    OutputStream out = null;
    try {
      out = 
        this.theEditorManager.profileResHandler.getOutputStream(null, 
        "usersettings.properties");
    }
    catch (XFResourceException e2) {
      EditorManager.theEditorLog.warn("Could not save User settings on client: " + 
        e2.getMessage());
      out = null;
    }
    if (out != null) {
      try {
        this.userSettings.store(out, "XML Forms Builder Client User Settings");
      }
      catch (IOException e) {
        EditorManager.theEditorLog.warn("Could not save User settings on client: ", e);
      }
      try {
        out.close();
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Routes the value by whether the project element has the key: a present key is updated there,
   * and any other key goes to the editor-wide properties. As a side effect, the lookup logs a
   * warning for keys unknown to the project.
   */
  public void setProperty(String key, String value) {
    if (getProjectProperty(key) != null)
      setProjectProperty(key, value);
    else
      setGlobalProperty(key, value);
  }

  OptionActions getOptionActions()
  {
    return this.optionActions;
  }

  public ClientUserSettings getUserSettings() {
    return this.userSettings;
  }

  /**
   * Initialised with the field, which runs before the constructor body, so initProjectSettings can
   * already log through it.
   */
  private Category cat = Global.getLog(this);
  private OptionActions optionActions;
  /**
   * Only the first element is ever returned, by getFormManager; DataManagers works the same way
   * through getDataManager.
   */
  private LinkedList FormManagers;
  private LinkedList DataManagers;
  private Node ProjectProperties;
  private Node EditorProperties;
  /**
   * Alternating key and value entries added by setConstantProperty.
   */
  private List constantProperties;
  /**
   * Alternating key and value entries from ProjectSettings.xml, assigned in initProjectSettings.
   */
  private List defaultProperties;
  /**
   * Owner document for every property element and text node this model creates.
   */
  public Document MainDocument;
  private Properties PropertyMap;
  private EditorManager theEditorManager;
  private ClientUserSettings userSettings;
}
