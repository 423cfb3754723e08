/*
 * Both tests start the client, open a new project and work on the EditorManager's DataManager and
 * its DataView inside one ClientStart.onEdt block, storing results in an out array that is
 * asserted afterwards. The first adds, renames, retypes and removes schema nodes, checks the DOM
 * data model and tree paths, and uses undo. It then loads a property schema and adds a property to
 * its group. The second checks that a namespace change made through the PropertyView's box is
 * taken back by one undo. findElement looks up an "element" node by its name attribute.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;

import javax.swing.tree.TreePath;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A new project's data model edited in the data view, with undo. */
public class DataModelTest {

  /**
   * getElementsByTagName returns descendants at any depth in document order, so this gives the
   * first match anywhere below root, or null; called on heading it finds sub only if sub is nested
   * under it.
   */
  private static Element findElement(Element root, String name) {
    NodeList nl = root.getElementsByTagName("element");
    for (int i = 0; i < nl.getLength(); i++) {
      if (name.equals(((Element) nl.item(i)).getAttribute("name"))) return (Element) nl.item(i);
    }
    return null;
  }

  @Test
  public void editsElementsPropertiesAndTypes() throws Exception {
    final EditorManager em = ClientStart.start();
    // One slot per captured result; the Runnable fills them and the asserts below read them.
    final Object[] out = new Object[10];
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      DataManager dm = em.getEditorModel().getDataManager();
      DataView dv = dm.getDataView();
      GenericDataObject data = (GenericDataObject) dv.getSchemaNode().getChildAt(0);
      // the root element of a new project cannot be renamed or removed
      out[0] = Boolean.valueOf(dv.renameNode(data, "other"));
      GenericDataObject title = dv.addSchemaNode(data, -1, "title");
      // A new node starts with type "string", as asserted below.
      out[1] = title.getDataType();
      out[2] = dv.addSchemaNode(data, -1, "title");   // refused: exists
      out[3] = dv.addSchemaNode(data, -1, "1 bad");   // refused: no element name
      // Turning title into a sequence is what lets the next call give it a child.
      assertTrue(dv.changeDataType(title, "sequence"));
      GenericDataObject sub = dv.addSchemaNode(title, -1, "sub");
      assertTrue(dv.renameNode(title, "heading"));
      // After the rename the path reads "/DataSchema/data/heading".
      out[4] = title.getTreePath();
      Element model = (Element) dm.getDataModel();
      Element heading = findElement(model, "heading");
      out[5] = heading != null && findElement(heading, "sub") != null ? "nested" : "flat";
      // undo the rename, then remove the child
      em.getUndoManager().undo();
      // Back to "/DataSchema/data/title": the undo reverted only the rename, and sub is still
      // there until removeNode.
      out[6] = title.getTreePath();
      assertTrue(dv.removeNode(sub));
      out[7] = findElement((Element) dm.getDataModel(), "sub");
      // title survives the removal of its child and keeps its sequence: its first child's first
      // child is named "sequence".
      out[8] = findElement((Element) dm.getDataModel(), "title");

      // properties of a loaded project go into a group; one more is added, renamed, removed
      Document doc = em.getEditorModel().MainDocument;
      // Builds schema, element, complexType, sequence, element(author), the nesting setProperties
      // is given here; author's ns "default" becomes the prefix in the path
      // "/Properties/default:author".
      Element props = doc.createElement("schema");
      Element el = doc.createElement("element");
      Element ct = doc.createElement("complexType");
      Element seq = doc.createElement("sequence");
      props.appendChild(el); el.appendChild(ct); ct.appendChild(seq);
      Element p = doc.createElement("element");
      p.setAttribute("name", "author"); p.setAttribute("group", "custom"); p.setAttribute("ns", "default"); p.setAttribute("type", "String");
      seq.appendChild(p);
      dm.setProperties(props);
      assertNotNull(dm.getPropertyNode("/Properties/default:author"));
      // The schema has a single group, "custom", which is the first child of the property node.
      GenericDataObject group = (GenericDataObject) dv.getPropertyNode().getChildAt(0);
      GenericDataObject editor = dv.addPropertyNode(group, "editor");
      assertTrue(dv.renameNode(editor, "reviewer"));
      // Read after the rename so the saved schema shows reviewer with the group of the node it was
      // added under.
      out[9] = dm.getProperties();
    }});
    assertEquals(Boolean.FALSE, out[0]);
    assertEquals("string", out[1]);
    assertNull(out[2]);
    assertNull(out[3]);
    assertEquals("/DataSchema/data/heading", out[4]);
    assertEquals("nested", out[5]);
    assertEquals("/DataSchema/data/title", out[6]);
    assertNull(out[7]);
    assertNotNull(out[8]);
    assertEquals("sequence", ((Element) out[8]).getFirstChild().getFirstChild().getNodeName());
    Element saved = (Element) out[9];
    assertNotNull(findElement(saved, "author"));
    assertNotNull(findElement(saved, "reviewer"));
    assertEquals("custom", findElement(saved, "reviewer").getAttribute("group"));
  }

  @Test
  public void namespaceChangeOfAPropertyIsOneUndoStep() throws Exception {
    final EditorManager em = ClientStart.start();
    final Object[] out = new Object[2];
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      DataManager dm = em.getEditorModel().getDataManager();
      DataView dv = dm.getDataView();
      Document doc = em.getEditorModel().MainDocument;
      Element props = doc.createElement("schema");
      Element p = doc.createElement("element");
      p.setAttribute("name", "author"); p.setAttribute("group", "custom"); p.setAttribute("ns", "default"); p.setAttribute("type", "String");
      // appendChild returns the node it appended, so this one chain builds the same nesting as in
      // the first test.
      props.appendChild(doc.createElement("element")).appendChild(doc.createElement("complexType"))
          .appendChild(doc.createElement("sequence")).appendChild(p);
      dm.setProperties(props);
      GenericDataObject prop = (GenericDataObject) dm.getPropertyNode("/Properties/default:author");
      GenericDataObject ns = dv.addNamespaceNode();
      PropertyView pv = (PropertyView) ClientStart.findComponent(dv, PropertyView.class);
      // Refreshes the namespace box so the prefix of the node just added can be chosen.
      pv.updateNamespaces();
      // the data types come from the server; offline the box is empty
      pv.typeBox.addItem("String");
      // Selecting the property in the tree makes the PropertyView show it before its namespace is
      // changed.
      dv.getTree().setSelectionPath(new TreePath(prop.getPath()));
      out[0] = prop.getNamespacePrefix();
      pv.nsBox.setSelectedItem(ns.getNamespacePrefix());
      // one undo takes back the one change
      em.getUndoManager().undo();
      out[1] = prop.getNamespacePrefix();
    }});
    // The same prefix before the change and after one undo means the whole change was a single
    // undo step.
    assertEquals(out[0], out[1]);
  }
}
