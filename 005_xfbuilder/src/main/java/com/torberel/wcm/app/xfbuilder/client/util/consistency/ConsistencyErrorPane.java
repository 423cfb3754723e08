/*
 * Scrollable Swing list that shows a consistency report and links its entries back to the editor.
 * Selecting an entry with a form item highlights that item with a filter colour, activates its
 * root form, scrolls it into view and selects it; selecting an entry with only a data object
 * selects that object's path in the data tree. setReport or update fills the list, clear empties
 * it, and deselectAll removes the highlight. ErrorRenderer gives each row a severity icon and
 * colour, and ESC in the list clears the selection and returns focus to an enclosing
 * TraversableTabber.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.data.DataManager;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormView;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

public class ConsistencyErrorPane extends JScrollPane implements ListSelectionListener,KeyListener {

  static Category log = Category.getInstance(ConsistencyErrorPane.class.getName());

  private EditorManager editorManager;
  private JList list;
  private ResourceBundle res;
  private ConsistencyCheckReport report;

  /**
   * Builds with no data, then also registers the pane itself as a key listener.
   */
  public ConsistencyErrorPane(EditorManager em) {
    this(em,null);
    init();
  }

  private void init(){
      this.addKeyListener(this);
      // With focus traversal keys disabled, Tab and Shift+Tab reach the key listeners instead of
      // moving focus.
      this.setFocusTraversalKeysEnabled(false);
  }

  public void keyPressed(KeyEvent e){
  }

  public void keyReleased(KeyEvent e){

  }
  public void keyTyped(KeyEvent e){
      // ESC in the list clears the selection and hands focus back to the tabber
      if((int)e.getKeyChar() == KeyEvent.VK_ESCAPE){
          Object o = e.getSource();
          // The pane is also registered as a listener on itself; only events raised by the list
          // proceed.
          if(!(o instanceof JList)) return;
          deselectAll();
          if(getParent() instanceof TraversableTabber){
              TraversableTabber traTab = (TraversableTabber) getParent();
              traTab.requestFocus();
          }
      }
  }

  /**
   * A null data array gives an empty list.
   */
  public ConsistencyErrorPane(EditorManager em,Object[] data) {
    this.editorManager = em;
    this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.Res",editorManager.getUserLocale());
    this.list = data!=null?new JList(data):new JList();
    this.setViewportView(list);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ErrorRenderer renderer = new ErrorRenderer();
    // If icon loading fails, the renderer is still installed, with whatever icons were set so far
    // (none, since initIcons sets them only at the end).
    try {
      initIcons(renderer);
    }
    catch(XFResourceException e) {
      log.error("could not initialize icons for error tree renderer, using swing default");
      log.error("Error: "+e.getMessage());
    }
    list.setCellRenderer(renderer);
    list.addListSelectionListener(this);
    list.clearSelection();

    list.addKeyListener(this);
    list.setFocusTraversalKeysEnabled(false);
  }

  /**
   * The first pass removes the highlight from items whose rows in the changed range are no longer
   * selected; the second highlights the selected one. Clearing first keeps an item that appears in
   * both a deselected and a selected row highlighted.
   */
  public void valueChanged(ListSelectionEvent e) {
    JList li = (JList) e.getSource();
    for(int i=e.getFirstIndex();i<=e.getLastIndex();i++) {
      // Plain strings, such as the no-errors message, are skipped.
      if(li.getModel().getElementAt(i) instanceof ConsistencyCheckReport.Entry) {
        ConsistencyCheckReport.Entry entry = (ConsistencyCheckReport.Entry) li.getModel().getElementAt(i);
        if(entry!=null) {
          FormItem item = entry.getItem();
          if(item!=null && !li.isSelectedIndex(i)) {
            item.removeFilterColor("consistencyCheckError");
            if(item.getJCView()!=null) {
              item.getJCView().repaint();
            }
          }
        }
      }
    }
    for(int i=e.getFirstIndex();i<=e.getLastIndex();i++) {
      if(li.getModel().getElementAt(i) instanceof ConsistencyCheckReport.Entry) {
        ConsistencyCheckReport.Entry entry = (ConsistencyCheckReport.Entry) li.getModel().getElementAt(i);
        if(entry!=null) {
          FormItem item = entry.getItem();
          if(item!=null) {
            if(li.isSelectedIndex(i)) {
              // If the item has no root form, nothing is highlighted or selected.
              FormView root = getFormManager().findRootForm(item);
              if(root!=null) {
                if (item!=null){
                  // The "consistencyCheckError" key is the same one setReport and deselectAll
                  // remove, which lets them undo this light red tint.
                  item.addFilterColor("consistencyCheckError",255,128,128);
                  if (item.getJCView() != null) item.getJCView().repaint();
                  getFormManager().setActiveForm(root);
                  if (item.getJCView() != null){
                    root.getFormModel().getRootPanel().scrollRectToVisible(item.getJCView().getBounds());
                  }
                  getFormManager().setSelectedItem(item);
                }
              }
            }
          }
          else if(li.isSelectedIndex(i)) {
            // getting dataobject and select it in the dataview
            GenericDataObject dataObject = entry.getDataObject();
            if (dataObject != null){
              TreePath path = new TreePath(dataObject.getPath());
              getDataManager().getDataView().getTree().setSelectionPath(path);
              getDataManager().getDataView().getTree().scrollPathToVisible(path);
            }
          }
        }
      }
    }
    // Focus returns to the list after the form view or data tree has changed its selection.
    li.requestFocus();
  }

  /**
   * Wraps around and starts at 0 when nothing is selected (index -1); with 3 rows, index 2 goes to
   * 0.
   */
  public void selectNext() {
    if(list.getModel().getSize()>0) {
      int idx = list.getSelectedIndex();
      idx++;
      if(idx>=list.getModel().getSize()) {
        idx = 0;
      }
      list.setSelectedIndex(idx);
      list.scrollRectToVisible(list.getCellBounds(idx,idx));
    }
  }

  /**
   * Wraps to the last row; with nothing selected, -1 becomes -2, so index size-1 is chosen.
   */
  public void selectPrevious() {
    if(list.getModel().getSize()>0) {
      int idx = list.getSelectedIndex();
      idx--;
      if(idx<0) {
        idx = list.getModel().getSize()-1;
      }
      list.setSelectedIndex(idx);
      list.scrollRectToVisible(list.getCellBounds(idx,idx));
    }
  }

  public void clear() {
    deselectAll();
    DefaultListModel model = new DefaultListModel();
    list.setModel(model);
    report = null;
  } 

  /**
   * report must not be null. The highlight of the selected entry is removed by hand before the
   * list data is replaced.
   */
  public void setReport(ConsistencyCheckReport	report) {
    this.report = report;
    Object sel = list.getSelectedValue();
    if(sel instanceof ConsistencyCheckReport.Entry){
      ConsistencyCheckReport.Entry entry = (ConsistencyCheckReport.Entry) sel;
      if(entry!=null && entry.getItem()!=null) {
        entry.getItem().removeFilterColor("consistencyCheckError");
      }
    }
    list.clearSelection();
    // With no fatals, errors, warnings or infos, a single localized string replaces the entries.
    if (report.ok() && !report.infosFound()) {
      list.setListData(new String[]{res.getString("xmsg_no_errors")});
    }
    else {
      Object[] data = (Object[]) report.getAll(); 
      list.setListData(data);
    }
    // Clears again because setListData swaps in a new model.
    list.clearSelection();
  } 

  public ConsistencyCheckReport getReport() {
    return this.report;
  }

  /**
   * showCouldNotConnect runs whether or not the check throws; if it throws, the exception
   * propagates and the previous report stays.
   */
  public ConsistencyCheckReport update() {
    try {
      ConsistencyCheckReport report = editorManager.checkConsistency();
      setReport(report);
    }
    finally {
      editorManager.showCouldNotConnect();
    }
    return this.report;
  }

  public void deselectAll() {
    Object sel = list.getSelectedValue();
    if(sel instanceof ConsistencyCheckReport.Entry){
      ConsistencyCheckReport.Entry entry = (ConsistencyCheckReport.Entry) sel;
      if(entry!=null && entry.getItem()!=null) {
        entry.getItem().removeFilterColor("consistencyCheckError");
      }
    }
    list.clearSelection();
  }

  private FormManager getFormManager() {
    return this.editorManager.getEditorModel().getFormManager();
  }

  private DataManager getDataManager() {
    return this.editorManager.getEditorModel().getDataManager();
  }





  /**
   * All four icons load before any is set, so a failure on one leaves the renderer with none.
   */
  private void initIcons(ErrorRenderer renderer) throws XFResourceException {
    ImageIcon fatalIcon = new ImageIcon(editorManager.getLocalResourceHandler().getResource("icons/fatal.gif"));
    ImageIcon errorIcon = new ImageIcon(editorManager.getLocalResourceHandler().getResource("icons/error.gif"));
    ImageIcon warningIcon = new ImageIcon(editorManager.getLocalResourceHandler().getResource("icons/warning.gif"));
    ImageIcon infoIcon = new ImageIcon(editorManager.getLocalResourceHandler().getResource("icons/info.gif"));
    renderer.setFatalIcon(fatalIcon);
    renderer.setErrorIcon(errorIcon);
    renderer.setWarningIcon(warningIcon);
    renderer.setInfoIcon(infoIcon);
  }  


  /**
   * Fatals and errors are drawn red even when selected; warnings and infos take the
   * look-and-feel's list colours.
   */
  private static class ErrorRenderer extends DefaultListCellRenderer {

    private Icon fatalIcon;
    private Icon errorIcon;
    private Icon warningIcon;
    private Icon infoIcon;

    /**
     * Values that are not entries get the info icon; entry types outside 1 to 4 keep the default
     * rendering with no icon change.
     */
    public Component getListCellRendererComponent(JList list,Object value,int idx,boolean isSelected,boolean hasFocus) {
      Component c = super.getListCellRendererComponent(list,value,idx,isSelected,hasFocus);
      if (value instanceof ConsistencyCheckReport.Entry) {
        ConsistencyCheckReport.Entry entry = (ConsistencyCheckReport.Entry) value;
        switch(entry.getType()){
          case ConsistencyCheckReport.Entry.FATAL: {
            setIcon(fatalIcon);
            setForeground(Color.red);
            break;
          }
          case ConsistencyCheckReport.Entry.ERROR: {
            setIcon(errorIcon);
            setForeground(Color.red);
            break;
          }
          case ConsistencyCheckReport.Entry.WARNING: {
            setIcon(warningIcon); 
            if(isSelected){
              setForeground(new Color(UIManager.getColor("List.selectionForeground").getRGB()));
            }
          else{
              setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
            }
            break;
          }
          case ConsistencyCheckReport.Entry.INFO: {
            setIcon(infoIcon); 
            if(isSelected){
              setForeground(new Color(UIManager.getColor("List.selectionForeground").getRGB()));
            }
          else{
              setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
            }
            break;
          }
        }
      }
      else {
        setIcon(infoIcon);
      }
      return c;
    }

    public void setErrorIcon(Icon icon) {
      this.errorIcon = icon;
    }

    public void setFatalIcon(Icon icon) {
      this.fatalIcon = icon;
    }

    public void setWarningIcon(Icon icon) {
      this.warningIcon = icon;
    }

    public void setInfoIcon(Icon icon) {
      this.infoIcon = icon;
    }

  }  


}
