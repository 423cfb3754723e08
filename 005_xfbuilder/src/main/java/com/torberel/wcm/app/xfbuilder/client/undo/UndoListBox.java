/*
 * Panel that pairs a wide main button with a narrow side button, and the side button shows or
 * hides a single-selection list of undoable edits. Callers attach their own listeners: action
 * listeners go to the main button only, and selection listeners go to the list. insert puts each
 * edit at the top of the list, so the newest edit comes first, and trims the oldest edit once a
 * limit is set.
 */
package com.torberel.wcm.app.xfbuilder.client.undo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.UndoableEdit;

/**
 * UndoListBox
 */
public class UndoListBox extends JPanel implements ActionListener
{
  private JButton actionButton;
  private JButton listButton;
  private JList list;
  /**
   * -1 means the list length has no cap; any value of zero or more caps it in insert.
   */
  private int limit = -1;

  /**
   * constructor
   */
  public UndoListBox()
  {
    this.setLayout(new GridBagLayout());
    actionButton = new JButton();
    listButton = new JButton();
    DefaultListModel model = new DefaultListModel();
    list = new JList(model);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    GridBagConstraints gbc = new GridBagConstraints();
    // The main button fills both ways and takes all extra width. The side button in column 1 below
    // gets weightx 0 and vertical fill only, so it keeps its preferred width but matches the row
    // height.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    this.add(actionButton, gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.weightx = 0;
    this.add(listButton, gbc);
    // Only the side button reports to this panel. Clicks on the main button reach just the
    // listeners given to addActionListener.
    listButton.addActionListener(this);
  }
  
  /**
   * add ActionListener
   * @param l ActionListener
   */
  public void addActionListener(ActionListener l)
  {
    actionButton.addActionListener(l);
  }

  /**
   * remove ActionListener
   * @param l ActionListener
   */
  public void removeActionListener(ActionListener l)
  {
    actionButton.removeActionListener(l);
  }
  
  /**
   * add List ListSelectionListener
   * @param l ListSelectionListener
   */
  public void addListSelectionListener(ListSelectionListener l)
  {
    list.addListSelectionListener(l);
  }

  /**
   * remove ListSelectionListener
   * @param l ListSelectionListener
   */
  public void removeListSelectionListener(ListSelectionListener l)
  {
    list.removeListSelectionListener(l);
  }
  
  /**
   * set Icon
   * @param icon Icon
   */
  public void setIcon(Icon icon)
  {
    actionButton.setIcon(icon);
  }

  /**
   * set text
   * @param text text
   */
  public void setText(String text)
  {
    actionButton.setText(text);
  }
  
  /**
   * set limit of UndoBuffer
   * @param limit
   */
  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  /**
   * insert new UndoableEdit to UndoBuffer
   * @param edit
   */
  public void insert(UndoableEdit edit)
  {
    // The panel tooltip always names the most recently inserted edit.
    setToolTipText(edit.getPresentationName());
    DefaultListModel model = (DefaultListModel) list.getModel();
    model.add(0, edit);
    // The newest edit sits at index 0, so removing the last index drops the oldest. With limit 3,
    // a fourth insert grows the list to 4 and removes index 3. Only one entry goes per call, so a
    // limit lowered after inserts shrinks the list by one per later insert.
    if (limit >= 0 && model.getSize() > limit) {
      model.remove(model.getSize() - 1);
    }
  }

  /**
   * clear UndoBuffer
   */
  public void clear()
  {
    DefaultListModel model = (DefaultListModel) list.getModel();
    model.clear();
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e)
  {
    toggleList();
  }

  
  /**
   * toggle List
   */
  private void toggleList()
  {
    // The list counts as shown while it is a child of this panel. Hiding it also removes it, so
    // the layout stops reserving room for it.
    if (isAncestorOf(list)) {
      list.setVisible(false);
      remove(list);
    } else {
      // Puts the list's top-left corner directly under the main button.
      Rectangle rect = actionButton.getBounds();
      int y = rect.y + rect.height;
      list.setLocation(rect.x, y);
      add(list);
      list.setVisible(true);
    }
  }
}
