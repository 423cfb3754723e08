/*
 * Before each test the client is started and a new project opened, and the EditorManager and its
 * FormManager are kept in fields. Controls are made by the form item factory from a class name,
 * placed by x and y, and inserted into the current form's root group. The work runs inside
 * ClientStart.onEdt blocks, whose results are stored in arrays and asserted afterwards. Tests
 * cover adding forms and controls, alignment, the model tree, removal and its undo order, saving a
 * hidden control, clicks in the project browser, and typing into the property panel. They also
 * cover the 508 check, clipboard and select all, reset, redo of nested groups, and values that do
 * not parse.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGrouping;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreeModel;

import org.junit.Before;
import org.junit.Test;

/** Forms and controls, the property panel, undo/redo and the clipboard. */
public class FormDesignTest {

  /**
   * Set again by newProject before every test, so no test sees another's project.
   */
  private EditorManager em;
  private FormManager fm;

  @Before
  public void newProject() throws Exception {
    em = ClientStart.start();
    fm = em.getEditorModel().getFormManager();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
  }

  /**
   * Creates the control with its default children, sets x and y, and inserts it as a one-item
   * Vector into the current form's root group; the item is returned so the test can edit it.
   */
  private FormItem add(String cls, int x, int y) {
    FormItem item = em.getFormItemFactory().createFormItem(em, cls);
    item.createDefaultChildren();
    item.setProperty("x", new Integer(x), false);
    item.setProperty("y", new Integer(y), false);
    fm.insertItems(fm.getFormModel(), fm.getFormModel().getRootGroup(), new Vector(Arrays.asList(new Object[] {item})), true);
    return item;
  }

  private static int intProp(FormItem item, String key) {
    // Drops every character except digits and minus before parsing, so "80px" gives 80 and "-5px"
    // gives -5; a value without digits throws NumberFormatException.
    return Integer.parseInt(item.getProperty(key).getStringValue().replaceAll("[^0-9-]", ""));
  }

  /**
   * Depth-first search that matches a node that is the wanted object or a DefaultMutableTreeNode
   * holding it as its user object, so items are found whether the tree holds them directly or
   * wrapped.
   */
  private static boolean treeContains(TreeModel m, Object node, Object wanted) {
    if (node == wanted) return true;
    for (int i = 0; i < m.getChildCount(node); i++) {
      Object ch = m.getChild(node, i);
      if (ch == wanted || (ch instanceof javax.swing.tree.DefaultMutableTreeNode
          && ((javax.swing.tree.DefaultMutableTreeNode) ch).getUserObject() == wanted) || treeContains(m, ch, wanted)) return true;
    }
    return false;
  }

  @Test
  public void designsFormsWithControls() throws Exception {
    final Object[] out = new Object[8];
    ClientStart.onEdt(new Runnable() { public void run() {
      // The count is taken first, so the check is that addView adds exactly one form, whatever a
      // new project starts with.
      int forms = fm.getFormModelVector().size();
      fm.addView("Second");
      out[0] = new Integer(fm.getFormModelVector().size() - forms);
      FormItem a = add("XFTextField", 10, 10);
      FormItem b = add("XFLabel", 40, 60);
      out[1] = new Integer(fm.getFormModel().getRootGroup().getChildCount());
      // move and resize through undoable property changes, then align left
      fm.setPropertyWithTransaction(b, "x", new Integer(80));
      fm.setPropertyWithTransaction(b, "width", new Integer(120));
      // The width set through the transaction reads back as 120.
      out[2] = new Integer(intProp(b, "width"));
      fm.setSelectedItems(new Vector(Arrays.asList(new Object[] {a, b})));
      // a is at x 10 and b was moved to 80; after aligning left both have the same x.
      fm.align(FormManager.ALIGNLEFT);
      out[3] = new Integer(intProp(a, "x"));
      out[4] = new Integer(intProp(b, "x"));
      // The model tree is rebuilt before it is searched for b.
      fm.updateTree();
      out[5] = Boolean.valueOf(treeContains(fm.getModelTree().getModel(), fm.getModelTree().getModel().getRoot(), b));
      fm.remove(fm.getFormModel(), new Vector(Arrays.asList(new Object[] {b})), true, false, true);
      // After removing b only a is left under the root group.
      out[6] = new Integer(fm.getFormModel().getRootGroup().getChildCount());
    }});
    assertEquals(new Integer(1), out[0]);
    assertEquals(new Integer(2), out[1]);
    assertEquals(new Integer(120), out[2]);
    assertEquals(out[3], out[4]);
    assertEquals(Boolean.TRUE, out[5]);
    assertEquals(new Integer(1), out[6]);
  }

  @Test
  public void undoOfRemovingTwoItemsRestoresTheirOrder() throws Exception {
    final Object[] out = new Object[1];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem root = fm.getFormModel().getRootGroup();
      FormItem a = add("XFLabel", 10, 10);
      FormItem b = add("XFLabel", 10, 40);
      FormItem c = add("XFLabel", 10, 70);
      FormItem d = add("XFLabel", 10, 100);
      // a and c sit at indices 0 and 2; after the undo all four must be back at 0 to 3, not
      // appended at the end.
      fm.remove(fm.getFormModel(), new Vector(Arrays.asList(new Object[] {a, c})), true, false, true);
      em.getUndoManager().undo();
      out[0] = Arrays.asList(new Object[] {new Integer(root.getIndex(a)), new Integer(root.getIndex(b)),
          new Integer(root.getIndex(c)), new Integer(root.getIndex(d))});
    }});
    assertEquals(Arrays.asList(new Object[] {new Integer(0), new Integer(1), new Integer(2), new Integer(3)}), out[0]);
  }

  @Test
  public void hiddenControlInAGroupIsSavedOnce() throws Exception {
    final String[] out = new String[1];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem group = add("XFGroup", 10, 10);
      FormItem field = em.getFormItemFactory().createFormItem(em, "XFTextField");
      field.createDefaultChildren();
      field.setProperty("style", "hidden", false);
      fm.insertItems(fm.getFormModel(), group, new Vector(Arrays.asList(new Object[] {field})), true);
      out[0] = fm.getFormModel().getRootPanel().getFormModelwithLayout(false, false);
    }});
    // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the number
    // of times "hidden" appears in quotes, e.g. x"hidden"y splits into 2 pieces, giving 1.
    assertEquals(out[0], 1, out[0].split("\"hidden\"", -1).length - 1);
  }

  @Test
  public void projectBrowserListsFormsAndOpensOneOnClick() throws Exception {
    // A one-slot array, since the Runnable cannot assign a local variable.
    final javax.swing.JTree[] tree = new javax.swing.JTree[1];
    ClientStart.onEdt(new Runnable() { public void run() {
      tree[0] = (javax.swing.JTree) ClientStart.findComponent(em.getEditorView().getProjectBrowser(), javax.swing.JTree.class);
    }});
    final int forms = fm.getFormModelVector().size();
    // the browser rebuilds its tree on a thread of its own
    for (int i = 0; i < 100 && tree[0].getRowCount() != forms + 1; i++) Thread.sleep(50);
    // The tree shows one row more than there are forms.
    assertEquals(forms + 1, tree[0].getRowCount());
    final Object[] out = new Object[2];
    ClientStart.onEdt(new Runnable() { public void run() {
      // Row 2 holds a FormModel; a left-button press 2 pixels inside its bounds is handed straight
      // to the tree, and that form must then be the current one.
      java.awt.Rectangle r = tree[0].getRowBounds(2);
      FormModel wanted = (FormModel) ((javax.swing.tree.DefaultMutableTreeNode) tree[0].getPathForRow(2).getLastPathComponent()).getUserObject();
      java.awt.event.MouseEvent press = new java.awt.event.MouseEvent(tree[0], java.awt.event.MouseEvent.MOUSE_PRESSED,
          System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1);
      tree[0].dispatchEvent(press);
      out[0] = wanted;
      out[1] = fm.getFormModel();
    }});
    assertSame(out[0], out[1]);
  }

  /** Types the text into the value cell of the item's property in the panel, as a user does. */
  private void editInPanel(FormItem item, String key, String text) {
    // Selecting the item makes the panel list its properties; each table row holds a Property
    // array in column 0, and rows with null are skipped.
    fm.setSelectedItem(item);
    JTable table = (JTable) ClientStart.findComponent(fm.getPropertyPanel(), JTable.class);
    int row = -1;
    for (int r = 0; r < table.getRowCount(); r++) {
      Property[] p = (Property[]) table.getModel().getValueAt(r, 0);
      if (p == null) continue;
      // If several rows have the key, the last one is used.
      if (key.equals(p[0].getKey())) row = r;
      // every row the panel shows has its text, none a raw property name
      assertFalse(p[0].getKey(), p[0].getKey().equals(p[0].getDisplayName()));
    }
    assertTrue(key, row >= 0);
    // Column 1 is the value cell; its editor is a JTextField or a container holding one, and the
    // last text field found is used.
    assertTrue(table.editCellAt(row, 1));
    Component ed = table.getEditorComponent();
    JTextField tf = ed instanceof JTextField ? (JTextField) ed : null;
    if (tf == null && ed instanceof Container) {
      for (int i = 0; i < ((Container) ed).getComponentCount(); i++) {
        if (((Container) ed).getComponent(i) instanceof JTextField) tf = (JTextField) ((Container) ed).getComponent(i);
      }
    }
    tf.setText(text);
    // Stopping the edit commits the typed text, as clicking another cell does.
    table.getCellEditor().stopCellEditing();
  }

  @Test
  public void editsPropertiesInThePanel() throws Exception {
    final Object[] out = new Object[2];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem label = add("XFLabel", 10, 10);
      editInPanel(label, "caption", "Name:");
      out[0] = label.getProperty("caption").getStringValue();
      em.getUndoManager().undo();
      out[1] = label.getProperty("caption").getStringValue();
    }});
    assertEquals("Name:", out[0]);
    // One undo takes back the edit typed in the panel.
    assertFalse("Name:".equals(out[1]));
  }

  /** The 508 check asks an image with a link for its link description; the panel offers it. */
  @Test
  public void imageLinkTakesItsDescriptionInThePanel() throws Exception {
    final FormItem[] image = new FormItem[1];
    ClientStart.onEdt(new Runnable() { public void run() {
      image[0] = add("XFImage", 10, 10);
      editInPanel(image[0], "href", "http://localhost/info.html");
    }});
    // A link with no description fails the 508 check; once linkdesc is set it passes.
    assertFalse(em.check508Compliance().ok());
    ClientStart.onEdt(new Runnable() { public void run() {
      editInPanel(image[0], "linkdesc", "More about the product");
    }});
    assertTrue(em.check508Compliance().ok());
  }

  @Test
  public void undoRedoClipboardSelectAllAndReset() throws Exception {
    final Object[] out = new Object[8];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem root = fm.getFormModel().getRootGroup();
      FormItem a = add("XFTextField", 10, 10);
      // The undo leaves no child and the redo one; a is then read again from index 0 of the root.
      em.getUndoManager().undo();
      out[0] = new Integer(root.getChildCount());
      em.getUndoManager().redo();
      out[1] = new Integer(root.getChildCount());
      a = (FormItem) root.getChildAt(0);
      fm.setSelectedItem(a);
      fm.copySelectedToClipboard();
      // the target is picked after copying, as with the mouse
      fm.setSelectedItem(root);
      // Pasting into the root gives two children, cutting a leaves one, and select all with
      // nothing selected then selects that one.
      out[2] = Boolean.valueOf(fm.pasteClipboardToSelected());
      out[3] = new Integer(root.getChildCount());
      fm.setSelectedItem(a);
      fm.cutSelectedToClipboard();
      out[4] = new Integer(root.getChildCount());
      fm.setSelectedItem(null);
      fm.getSelectAllAction().actionPerformed(null);
      out[5] = new Integer(fm.getSelectedItems().size());
    }});
    // reset asks for confirmation: answered with yes
    ClientStart.answer = "button_yes";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        // The reset action is run directly; with the confirmation answered yes the root group ends
        // with no children.
        Object reset = fm.getResetFormAction();
        ((javax.swing.Action) reset).actionPerformed(null);
        out[7] = new Integer(fm.getFormModel().getRootGroup().getChildCount());
      }});
    } finally {
      ClientStart.answer = null;
    }
    assertEquals(new Integer(0), out[0]);
    assertEquals(new Integer(1), out[1]);
    assertEquals(Boolean.TRUE, out[2]);
    assertEquals(new Integer(2), out[3]);
    assertEquals(new Integer(1), out[4]);
    assertEquals(new Integer(1), out[5]);
    assertEquals(new Integer(0), out[7]);
  }

  /** Groups the items as the group entry of the multi-selection menu does. */
  private FormItem group(FormItem a, FormItem b) {
    // The grouping edit is posted through fireUndoableEditHappened so the undo manager can take it
    // back; b's new parent is the group returned.
    fm.fireUndoableEditHappened(new UndoableEditEvent(fm,
        XFGrouping.createNewGroup((FormItem) a.getParent(), new Vector(Arrays.asList(new Object[] {a, b})))));
    return (FormItem) b.getParent();
  }

  @Test
  public void redoRegroupsItemsOfANestedGroup() throws Exception {
    final Object[] out = new Object[2];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem root = fm.getFormModel().getRootGroup();
      FormItem a = add("XFTextField", 10, 10);
      FormItem b = add("XFTextField", 10, 40);
      FormItem c = add("XFTextField", 10, 70);
      // a and b are grouped, then that group and c; after one undo and one redo the root must hold
      // one child and c's parent three children.
      group(group(a, b), c);
      em.getUndoManager().undo();
      em.getUndoManager().redo();
      out[0] = new Integer(root.getChildCount());
      out[1] = new Integer(c.getParent().getChildCount());
    }});
    assertEquals(new Integer(1), out[0]);
    assertEquals(new Integer(3), out[1]);
  }

  /** Clicking another cell stops the edit; a size or number that does not parse keeps the old value. */
  @Test
  public void unparsableSizeOrNumberKeepsTheOldValue() throws Exception {
    final Object[] out = new Object[3];
    ClientStart.onEdt(new Runnable() { public void run() {
      FormItem field = add("XFTextField", 10, 10);
      out[0] = field.getProperty("width").getStringValue();
      // Neither "wide" for width nor "left" for x parses: width keeps its text and x stays 10.
      editInPanel(field, "width", "wide");
      out[1] = field.getProperty("width").getStringValue();
      editInPanel(field, "x", "left");
      out[2] = new Integer(intProp(field, "x"));
    }});
    assertEquals(out[0], out[1]);
    assertEquals(new Integer(10), out[2]);
  }
}
