/*
 * Swing undo manager capped at ten edits that also provides an undo Action and a redo Action, each
 * with an icon loaded through the EditorManager. Edits arrive through undoableEditHappened. After
 * each add, undo, redo or clear, both actions recheck canUndo and canRedo to set their enabled
 * state and tooltip. While setLocked(true) is in force, incoming edits are killed instead of
 * recorded. Resource bundles for tooltips and for XFUndoableEdit name prefixes come from the user
 * locale given at construction.
 */
package com.torberel.wcm.app.xfbuilder.client.undo;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * XFUndoManager
 */
public class XFUndoManager extends UndoManager
{
  private static final int UNDO_BUFFER_SIZE = 10;
  protected UndoAction undoAction;
  protected RedoAction redoAction;
  private boolean lock = false;
  private EditorManager editorManager;
  private ResourceBundle res;

  /**
   * constructor
   * @throws XFResourceException xform error on resource access
   */
  public XFUndoManager(EditorManager em) throws XFResourceException
  {
    // Fills the static bundle that XFUndoableEdit uses for its undo/redo name prefixes; those
    // calls depend on this having run.
    XFUndoableEdit.initResourceBundle(em.getUserLocale());
    this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", em.getUserLocale());
    setLimit(UNDO_BUFFER_SIZE);
    // Must be assigned before the actions are built, because their constructors read editorManager
    // to load their icons.
    editorManager = em;
    undoAction = new UndoAction();
    redoAction = new RedoAction();
  }
  
  /**
   * UndoAction
   */
  class UndoAction extends AbstractAction
  {
    public UndoAction() throws XFResourceException
    {
      // No name is passed, so buttons built from this action show only the icon. It starts
      // disabled because the history is empty.
      super(
          null, new ImageIcon(
              editorManager.getLocalResourceHandler().getResource("icons/undo.gif")));
      setEnabled(false);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
      try {
        // undo here and canUndo below resolve to the enclosing XFUndoManager, since AbstractAction
        // has no such methods.
        undo();
      } catch (CannotUndoException ex) {
        System.out.println("Unable to undo: " + ex);
        ex.printStackTrace();
      }
      // Both actions are refreshed even after a failed undo; the redo action must be refreshed
      // because a successful undo makes an edit redoable.
      updateUndoState();
      redoAction.updateRedoState();
    }

    /**
     * update undo status
     */
    protected void updateUndoState()
    {
      if (canUndo()) {
        setEnabled(true);
        putValue(Action.SHORT_DESCRIPTION, res.getString("xtol_undo"));
      } else {
        setEnabled(false);
        // With nothing to undo, the tooltip is removed as well as the action being disabled.
        putValue(Action.SHORT_DESCRIPTION, null);
      }
    }
  }

  /**
   * get UndoAction
   * @return UndoAction
   */
  public Action getUndoAction()
  {
    return undoAction;
  }

  /**
   * get RedoAction
   * @return RedoAction
   */
  public Action getRedoAction()
  {
    return redoAction;
  }

  /**
   * locks undo buffer. while locked, new edits are discarded instead of added
   * @param b boolean
   */
  public void setLocked(boolean b)
  {
    lock = b;
  }
  
  /**
   * clear Undo stack
   */
  public void clear()
  {
    super.discardAllEdits();
    undoAction.updateUndoState();
    redoAction.updateRedoState();
  }
  
  /* (non-Javadoc)
   * @see javax.swing.event.UndoableEditListener#undoableEditHappened(javax.swing.event.UndoableEditEvent)
   */
  public void undoableEditHappened(UndoableEditEvent e)
  {
    if (lock) {
      // While locked, the edit is killed so it can no longer be undone or redone, and neither
      // action changes state.
      e.getEdit().die();
    } else {
      // UndoManager.addEdit drops the oldest edits once the limit of 10 is exceeded.
      addEdit(e.getEdit());
      undoAction.updateUndoState();
      redoAction.updateRedoState();
    }
  }

  /**
   * RedoAction
   */
  class RedoAction extends AbstractAction
  {
    public RedoAction() throws XFResourceException
    {
      super(
          null, new ImageIcon(
              editorManager.getLocalResourceHandler().getResource("icons/redo.gif")));
      setEnabled(false);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
      try {
        redo();
      } catch (CannotRedoException ex) {
        System.out.println("Unable to redo: " + ex);
        ex.printStackTrace();
      }
      // Mirrors the undo action: a redo can make an edit undoable again, so both states are
      // refreshed even on failure.
      updateRedoState();
      undoAction.updateUndoState();
    }

    /**
     * update status of the RedoAction
     */
    protected void updateRedoState()
    {
      if (canRedo()) {
        setEnabled(true);
        putValue(Action.SHORT_DESCRIPTION, res.getString("xtol_redo"));
      } else {
        setEnabled(false);
        putValue(Action.SHORT_DESCRIPTION, null);
      }
    }
  }
}
