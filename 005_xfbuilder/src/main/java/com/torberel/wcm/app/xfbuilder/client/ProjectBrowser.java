/*
 * Shows the project as a tree: the root is labelled with the project title and each child holds
 * one FormModel from the form manager. Selecting a form node reopens that form and makes it
 * active. Right-clicking shows an add-form menu over empty space or the root, and a
 * close/delete/copy menu over a form node. Creating and deleting go through undoable edit objects
 * passed to the editor manager, and copying runs later on the event thread. Each of these paths
 * ends in updateTree, which rebuilds every node from the form manager's list, and in setChanged on
 * the current form model.
 */
package com.torberel.wcm.app.xfbuilder.client;

import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.FormView;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.CheckName;
import com.torberel.wcm.app.xfbuilder.client.util.TabTree;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.InputDialog;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class ProjectBrowser extends JPanel implements MouseListener, TreeSelectionListener {
  /**
   * Used only to report icons that fail to load in the cell renderer.
   */
  private static Category log = Category.getInstance(ProjectBrowser.class.getName());
  private EditorManager theEditorManager;
  private JTree tree;
  /**
   * Set by mouseReleased just before the form menu is shown; the close, delete and copy menu
   * actions act on this model.
   */
  private FormModel lastTouched = null;
  private ResourceBundle res;
  /**
   * contextMenu is shown over empty space or the root and holds only "add form"; contextMenu2 is
   * shown over form nodes.
   */
  public JPopupMenu contextMenu = new JPopupMenu();
  public JPopupMenu contextMenu2 = new JPopupMenu();

  class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {
    ImageIcon nodeLeafIcon;
    ImageIcon nodeOpenIcon;
    ImageIcon nodeClosedIcon;

    /**
     * Reads theEditorManager, so the outer constructor must assign that field before it creates
     * this renderer. If loading fails, a warning is logged and the icon fields stay null.
     */
    public ProjectTreeCellRenderer() {
      try {
        nodeClosedIcon =
          new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/nodeclose.gif"));
        nodeOpenIcon =
          new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/nodeopen.gif"));
        nodeLeafIcon = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/node.gif"));
      } catch (XFResourceException e) {
        log.warn("Cannot set TreeCellRenderer: " + e.getMessage());
      }
    }

    public Component getTreeCellRendererComponent(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {

      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

      // The leaf flag comes from the tree model: a root with no forms has no children, so it also
      // gets the leaf icon.
      if (leaf) {
        setIcon(nodeLeafIcon);
      } else if (expanded) {
        setIcon(nodeOpenIcon);
      } else {
        setIcon(nodeClosedIcon);
      }

      return this;
    }
  };

  /**
   * A Runnable rather than a thread; copyForm queues it with invokeLater so it runs on the event
   * thread.
   */
  class CopyFormThread implements Runnable {
    private FormModel toCopy = null;

    public CopyFormThread(FormModel toCopy) {
      this.toCopy = toCopy;
    }

    public void run() {
      theEditorManager.getXFormsBuilder().editorFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try {
        // A null source still passes through the finally block, which resets the cursor and the
        // form-name flag.
        if (toCopy == null) {
          return;
        }
        // If the source name fails this check, nothing is copied and the user gets no message.
        if (CheckName.checkFormName(toCopy.getName())) {
          // The source name is argument 0 of the localized pattern.
          String formName = MessageFormat.format(res.getString("xtit_copy_of_form_prefix"), toCopy.getName());
          int i = 1;
          while (theEditorManager
            .getEditorModel()
            .getFormManager()
            .existsFormWithName(null,formName)) {
            // If the formatted name is X, the loop tries X, 2X, 3X and so on, each time stripping
            // the previous counter's digits; at the step from 9 to 10 it strips one digit "9" and
            // prepends "10", giving 10X.
            if (i == 1) {
              i++;
              formName = String.valueOf(i) + formName;
            } else {
              String old = String.valueOf(i);
              i++;
              String pre = String.valueOf(i);
              formName = pre + formName.substring(old.length());
            }
          }
          FormItem source = toCopy.getRootGroup();
          FormView formView = theEditorManager.getEditorModel().getFormManager().addView(
            formName);

          // The flag is turned off for the copy and turned back on in the finally block, so it is
          // restored even if copyForm or setRoot throws.
          theEditorManager.theEditorModel.getFormManager().checkFormName(false);
          FormItem copy = source.copyForm();
          String caption = formName;
          // The deep copy of the source root group becomes the new view's root, and its caption
          // takes the unique name found above.
          formView.getFormModel().setRoot(copy);
          copy.setProperty("caption", caption, true);
          // This runs on the event thread, so updateTree rebuilds the tree at once, before the new
          // root group is selected.
          updateTree();
          theEditorManager.theEditorModel.getFormManager().setSelectedItem(
            formView
              .getFormModel()
              .getRootGroup());
          theEditorManager.getEditorModel().getFormManager().getFormModel().setChanged();
        }
      } finally {
        theEditorManager.theEditorModel.getFormManager().checkFormName(true);
        theEditorManager.getXFormsBuilder().editorFrame.setCursor(null);
      }

    }

  }

  /**
   * Run on the event thread, so passes run there one at a time. A
   * pass that throws any exception restarts the whole rebuild; there is no retry limit.
   */
  class UpdateTreeThread extends Thread {
    public void run() {

      // retry until the tree was rebuilt without an exception
      boolean invalid = true;
      while (invalid) {
        invalid = false;
        try {

          // open new root node with project name
          String name = theEditorManager.getEditorModel().getProjectTitle(true);
          // A null or blank title falls back to the localized "unnamed" label.
          if (name == null || name.trim().equals("")) {
            name = res.getString("xgrp_unnamed");
          }
          // While the tree is disabled, mousePressed and mouseReleased ignore events.
          tree.setEnabled(false);
          theEditorManager.getXFormsBuilder().editorFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          // One rebuild at a time: passes of overlapping threads would otherwise mix their
          // roots and leave the tree with stale rows.
          synchronized (UpdateTreeThread.class) {
            // The cast assumes the tree uses a DefaultTreeModel. setRoot replaces every node, so
            // paths into the old tree no longer match.
            DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
            MutableTreeNode rootNode = new DefaultMutableTreeNode(name, true);
            treeModel.setRoot(rootNode);
            MutableTreeNode childNode = null;
            // the user object of each child node is a FormModel
            Vector forms = theEditorManager.getEditorModel().getFormManager().getFormModelVector();

            for (int i = 0; i < forms.size(); i++) {
              // allowsChildren is false, so form nodes are leaves. The label is the FormModel's
              // toString, which findNode also compares against.
              childNode = new DefaultMutableTreeNode(forms.get(i), false);
              rootNode.insert(childNode, rootNode.getChildCount());
            }
            // When the new root is the only visible row, this expands it so the form rows show.
            tree.expandRow(tree.getRowCount() - 1);
          }
        } catch (Exception ex) {
          invalid = true;
        }
        // The cursor and the enabled state are restored after every pass, including a failed one,
        // before the loop retries.
        theEditorManager.getXFormsBuilder().editorFrame.setCursor(null);
        // allow clicks again after refresh
        tree.setEnabled(true);
      }
    }
  }

  /**
   * The constructor performs the creation. Undo removes the view and redo re-adds that same
   * FormView instead of building a new one.
   */
  class CreateFormAction extends XFUndoableEdit {
    private ProjectBrowser browser;
    private FormView formView;
    private String name;
    private boolean isAdded;

    public CreateFormAction(ProjectBrowser browser, String name) {
      this.browser = browser;
      this.name = name;
      doit();
    }

    /**
     * If the edit dies while undone, its form model is in no manager, so it is destroyed here. The
     * nulled fields make later undo and redo skip their work.
     */
    public void die() {
      super.die();
      if (!isAdded && formView != null && formView.getFormModel() != null) {
        // clean up groupNodes that is not added to model
        formView.getFormModel().destroy();
      }
      formView = null;
      browser = null;
      name = null;
    }

    public void doit() {
      formView = browser.doCreateForm(name);
      // Copies the manager's current grid step into the new root group as a string property.
      String gs = String.valueOf(theEditorManager.getEditorModel().getFormManager().getGridStep());
      formView.getFormModel().getRootGroup().setProperty("gridstep", gs, false);
      isAdded = true;
    }

    public void undo() {
      super.undo();
      if (formView != null) {
        browser.doDeleteForm(formView);
        isAdded = false;
      }
    }

    public String getPresentationName() {
      return res.getString("xtol_add_form");
    }

    public void redo() {
      super.redo();
      if (formView != null) {
        browser.readdForm(formView);
        isAdded = true;
      }
    }

  }

  /**
   * The constructor removes the form at once. Undo re-adds the same view, and redo removes it
   * again through doit.
   */
  class DeleteFormAction extends XFUndoableEdit {
    private ProjectBrowser browser;
    private FormView formView;
    private boolean isDeleted;

    public DeleteFormAction(ProjectBrowser browser, FormView formView) {
      this.browser = browser;
      this.formView = formView;
      doit();
    }

    public void die() {
      // Destroys the model only while the form is still deleted, that is, removed and not re-added
      // by undo.
      if (isDeleted && formView != null && formView.getFormModel() != null) {
        // clean up groupNodes that is not added to model
        formView.getFormModel().destroy();
      }
      formView = null;
      browser = null;
    }

    public void doit() {
      browser.doDeleteForm(formView);
      isDeleted = true;
    }

    public void undo() {
      super.undo();
      browser.readdForm(formView);
      isDeleted = false;
    }

    public String getPresentationName() {
      return res.getString("xtol_delete_form");
    }

    public void redo() {
      super.redo();
      doit();
    }

  }

  /**
   * Hands a previously removed view back to the manager and then rebuilds the tree.
   */
  public void readdForm(FormView fv) {
    theEditorManager.getEditorModel().getFormManager().readdForm(fv);
    updateTree();
    theEditorManager.getEditorModel().getFormManager().getFormModel().setChanged();
  }

  /**
   * Returns the new view so the create edit can keep it for undo and redo.
   */
  public FormView doCreateForm(String name) {
    FormView tf = theEditorManager.getEditorModel().getFormManager().addView(name);
    updateTree();
    theEditorManager.getEditorModel().getFormManager().getFormModel().setChanged();
    return tf;
  }

  /**
   * A null target is ignored, with no rebuild and no change mark.
   */
  public void doDeleteForm(FormView target) {
    if (target != null) {
      theEditorManager.getEditorModel().getFormManager().removeForm(target);
      updateTree();
      theEditorManager.getEditorModel().getFormManager().getFormModel().setChanged();
    }
  }

  /** 
   * constructor
   * @param m the controller 
   */
  public ProjectBrowser(EditorManager m) {
    // Order matters: the renderer reads theEditorManager, and initContextMenu and updateTree read
    // res, so both fields are set first.
    this.theEditorManager = m;
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", m.getUserLocale());
    tree = new TabTree(true);
    tree.addTreeSelectionListener(this);
    tree.setCellRenderer(new ProjectTreeCellRenderer());
    tree.setRootVisible(true);
    JScrollPane scrollPane = new JScrollPane(tree);
    setLayout(new GridLayout(1, 1));
    tree.addMouseListener(this);
    initContextMenu();
    updateTree();
    add(scrollPane);
  }

  public void requestFocus() {
    // With nothing selected, this selects row 0, the root. Its user object is a String, so
    // valueChanged opens no form.
    if (tree.getSelectionCount() == 0 && tree.getRowCount() > 0) {
      tree.setSelectionRow(0);
    }
    tree.requestFocus();
  }

  /**
   * init ContextMenu
   */
  public void initContextMenu() {
    JMenuItem addFormItem = new JMenuItem(res.getString("xmit_add_form"));
    JMenuItem closeFormItem = new JMenuItem(res.getString("xmit_close_form"));
    JMenuItem deleteFormItem = new JMenuItem(res.getString("xmit_delete_form"));
    JMenuItem copyFormItem = new JMenuItem(res.getString("xmit_copy_form"));

    contextMenu.add(addFormItem);
    contextMenu.setAutoscrolls(false);
    contextMenu2.add(closeFormItem);
    contextMenu2.addSeparator();
    contextMenu2.add(deleteFormItem);
    contextMenu2.addSeparator();
    contextMenu2.add(copyFormItem);
    contextMenu2.setAutoscrolls(false);

    // One listener serves all four items and tells them apart by event source. The last three act
    // on lastTouched.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addFormItem) {
          createForm();
        } else if (e.getSource() == closeFormItem) {
          theEditorManager.getEditorModel().getFormManager().closeForm(lastTouched.getFormView());
        } else if (e.getSource() == deleteFormItem) {
          deleteForm(lastTouched.getFormView());
        } else if (e.getSource() == copyFormItem) {
          copyForm(lastTouched);
        }
      }
    };
    addFormItem.addActionListener(listener);
    closeFormItem.addActionListener(listener);
    deleteFormItem.addActionListener(listener);
    copyFormItem.addActionListener(listener);

    // Component names that let each menu item be found by name.
    addFormItem.setName("item_add_form");
    closeFormItem.setName("item_close_form");
    deleteFormItem.setName("item_delete_form");
    copyFormItem.setName("item_copy_form");
  }

  /**
   * copy a form
   */
  public void copyForm(FormModel fv) {
    // Returns at once; the copy happens after pending events have been processed.
    CopyFormThread copyThread = new CopyFormThread(fv);
    // invoke in gui thread when all events have been processed
    SwingUtilities.invokeLater(copyThread);
  }

  /**
   * create a new form
   */
  public void createForm() {
    InputDialog dialog =
      XFDialog.createInputDialog(
        theEditorManager.getXFormsBuilder().editorFrame,
        res.getString("xtit_new_form"));
    dialog.addInputField("id", res.getString("xfld_form_id"), null);
    dialog.addInputField("name", res.getString("xfld_formname"), null);
    dialog.show();
    // Only an OK result with a non-null id does anything.
    if (dialog.getResult() == XFDialog.OK) {
      String id = dialog.getInputValue("id");
      if (id != null) {
        // check if exists
        if (theEditorManager.getEditorModel().getFormManager().checkFormModelName(null, id)) {
          // create a model
          UndoableEdit edit = new CreateFormAction(this, id);
          // The form already exists when the event is fired, because the edit's constructor
          // created it.
          theEditorManager.fireUndoableEditEvent(new UndoableEditEvent(this, edit));
          String name = dialog.getInputValue("name");
          if (name != null && !"".equals(name)) {
            FormModel fm = theEditorManager.getEditorModel().getFormManager().getFormModel();
            // The display name is set only when the current form model's root caption equals the
            // entered id.
            if (fm != null && id.equals(fm.getRootGroup().getProperty("caption").getStringValue())) {
              fm.getRootGroup().setProperty("displayName", name, true);
            }
          }
        } else {
          // just open the form
          theEditorManager.getEditorModel().getFormManager().setActiveForm(id);
        }
      }
    }
  }

  /** 
   * delete a form 
   * @param fv the form's view
   */
  public void deleteForm(FormView fv) {

    int opt =
      XFDialog.showConfirmDialog(
        theEditorManager.getXFormsBuilder().editorFrame,
        res.getString("xtit_confirm_delete"),
        res.getString("xmsg_confirm_delete"),
        XFDialog.YES_NO_OPTION);
    // Without a YES answer no edit is created, so nothing is removed.
    if (opt == XFDialog.YES) {
      UndoableEdit edit = new DeleteFormAction(this, fv);
      theEditorManager.fireUndoableEditEvent(new UndoableEditEvent(this, edit));
    }
  }

  /**
   * Scans only visible rows and returns the first whose label equals name, or null. The root is
   * row 0, so a form named like the project title matches the root first.
   */
  private TreePath findNode(String name) {
    TreePath ret = null;
    String testName = "";
    for (int i = 0; i < tree.getRowCount() && ret == null; i++) {
      testName = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject().toString();
      if (testName.equals(name)) {
        ret = tree.getPathForRow(i);
      }
    }
    return ret;
  }

  public void select(FormModel fm) {
    // When no row matches, tp is null. A successful selection fires valueChanged, which opens the
    // form.
    TreePath tp = findNode(fm.getName());
    tree.setSelectionPath(tp);
    tree.scrollPathToVisible(tp);
  }

  /** update the tree view */
  public void updateTree() {
    // Off the event thread it returns at once; the tree may still show old content right after
    // this call.
    UpdateTreeThread updateThread = new UpdateTreeThread();
    // On the event thread the rebuild finishes before this method returns.
    if (SwingUtilities.isEventDispatchThread()) {
      updateThread.run();
    }
    else {
      SwingUtilities.invokeLater(updateThread);
    }
  }

  /**
   * perform an action upon mousePressed
   */
  public void mousePressed(MouseEvent me) {
    // prevent select during update
    if (tree.isEnabled()) {
      // do only a selection
      TreePath path = tree.getPathForLocation(me.getX(), me.getY());
      if (path != null) {
        tree.setSelectionPath(path);
      }
    }
  }

  /**
   * perform an action upon mouseReleased
   */
  public void mouseReleased(MouseEvent me) {
    if (tree.isEnabled()) {
      TreePath path = tree.getPathForLocation(me.getX(), me.getY());
      if (SwingUtilities.isRightMouseButton(me)) {
        // A right-click on empty space or on the root shows the add-form menu.
        if (path == null || (path != null && path.getLastPathComponent() == tree.getModel().getRoot())) {
          contextMenu.show((Component) me.getSource(), me.getX(), me.getY());
        } else {
          // Every non-root node holds a FormModel, so this cast holds.
          lastTouched = (FormModel) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
          if (path.getLastPathComponent() != tree.getModel().getRoot()) {
            // form context menu only for form nodes
            contextMenu2.show((Component) me.getSource(), me.getX(), me.getY());
          }
        }
      }
    }
  }

  /**
   * when TreeSelection changes, open the new selected form
   */
  public void valueChanged(TreeSelectionEvent e) {
    TreePath path = e.getNewLeadSelectionPath();
    // The root's user object is the title String, so selecting the root is ignored.
    if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof FormModel) {
      // The form is reopened before it is made active.
      theEditorManager.getEditorModel().getFormManager().reopenForm(
        ((FormModel) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getFormView());
      theEditorManager.getEditorModel().getFormManager().setActiveForm(
        ((FormModel) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getFormView());
    }
  }

  /**
   * These are empty because only press and release are handled.
   */
  public void mouseClicked(MouseEvent me) {
  }
  public void mouseEntered(MouseEvent me) {
  }
  public void mouseExited(MouseEvent me) {
  }

}
