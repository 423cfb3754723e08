/*
 * Acts as a Swing TreeUI that forwards its tree, sizing, painting and accessibility calls to an
 * instance of a base TreeUI class held in shared static state. The caller must call
 * setBaseClassLoader, if needed, then setBaseClass before Swing calls createUI, because the
 * constructor instantiates baseClass straight away. On runtimes older than 1.4, installUI also
 * wraps the mouse listeners on the tree in ConsumedListener so that consumed presses are replayed
 * on release.
 */
package com.torberel.wcm.app.xfbuilder.client.lookandfeel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreePath;

public class XFTreeUI extends TreeUI
{
  private static Class baseClass;
  /**
   * Defaults to this class's own loader; setBaseClassLoader replaces it, which only affects later
   * setBaseClass(String) calls.
   */
  private static ClassLoader classLoader = XFTreeUI.class.getClassLoader();
  /**
   * Set once by the static block from the java.version property and read by installUI on each
   * install.
   */
  private static boolean isOldVersion = false;

  private TreeUI baseUI;

  static {
    String ver = System.getProperty("java.version");
    int idx = ver.indexOf('.');

    // A version with no dot, such as "17" or "18-ea", takes its leading digits as the major number.
    if (idx < 0) {
      // For "18-ea" the loop stops at the '-', leaving idx 2 and major 18.
      idx = 0;
      while (idx < ver.length() && Character.isDigit(ver.charAt(idx)))
        idx++;
    }

    int major = Integer.parseInt(ver.substring(0, idx));

    // Only 1.x versions carry the real release in the second number, e.g. "1.3.1" gives minor 3
    // and is old, while "1.8.0_292" gives minor 8 and is not.
    if (major < 2) {
      ver = ver.substring(idx + 1);
      idx = ver.indexOf('.');

      // Handles a version such as "1.3" with no second dot, where the whole rest is the minor
      // number.
      if (idx < 0)
        idx = ver.length();

      int minor = Integer.parseInt(ver.substring(0, idx));

      if (minor < 4)
        isOldVersion = true;
    }
  }

  public static void setBaseClass(Class cl)
  {
    baseClass = cl;
  }

  public static void setBaseClass(String clName)
  {
    try {
      // If loading fails, the stack trace is printed and baseClass keeps any earlier value.
      Class cl = classLoader.loadClass(clName);
      setBaseClass(cl);
    }
    catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

  }

  public static void setBaseClassLoader(ClassLoader cl)
  {
    classLoader = cl;
  }

  public static ComponentUI createUI(JComponent x)
  {
    // The component argument is unused; each tree gets its own wrapper and so its own base UI
    // instance.
    return new XFTreeUI();
  }

  public XFTreeUI()
  {
    try {
      // A new base UI per wrapper keeps per-tree state in the base UI from being shared between
      // trees.
      baseUI = (TreeUI)baseClass.newInstance();
    }
    catch (InstantiationException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  public void cancelEditing(JTree tree)
  {
    baseUI.cancelEditing(tree);
  }

  public TreePath getClosestPathForLocation(JTree tree, int x, int y)
  {
    return baseUI.getClosestPathForLocation(tree, x, y);
  }

  public TreePath getEditingPath(JTree tree)
  {
    return baseUI.getEditingPath(tree);
  }

  public Rectangle getPathBounds(JTree tree, TreePath path)
  {
    return baseUI.getPathBounds(tree, path);
  }

  public TreePath getPathForRow(JTree tree, int row)
  {
    return baseUI.getPathForRow(tree, row);
  }

  public int getRowCount(JTree tree)
  {
    return baseUI.getRowCount(tree);
  }

  public int getRowForPath(JTree tree, TreePath path)
  {
    return baseUI.getRowForPath(tree, path);
  }

  public boolean isEditing(JTree tree)
  {
    return baseUI.isEditing(tree);
  }

  public void startEditingAtPath(JTree tree, TreePath path)
  {
    baseUI.startEditingAtPath(tree, path);
  }

  public boolean stopEditing(JTree tree)
  {
    return baseUI.stopEditing(tree);
  }

  public void installUI(JComponent c)
  {
    baseUI.installUI(c);

    if (isOldVersion) {
      // The listener array is taken after the base UI has installed its own listeners, so those
      // are wrapped as well as any added earlier to the component.
      EventListener[] ml = c.getListeners(MouseListener.class);
      // First remove the bad guys
      for (int i = 0; i < ml.length; i++)
        c.removeMouseListener((MouseListener)ml[i]);

      // Now add the good guys
      for (int i = 0; i < ml.length; i++)
        c.addMouseListener(new ConsumedListener((MouseListener)ml[i]));
    }
  }

  /**
   * Wrapped listeners are not unwrapped here; any removal is up to the base UI.
   */
  public void uninstallUI(JComponent c)
  {
    baseUI.uninstallUI(c);
  }

  public void paint(Graphics g, JComponent c)
  {
    baseUI.paint(g, c);
  }

  public void update(Graphics g, JComponent c)
  {
    baseUI.update(g, c);
  }

  public Dimension getPreferredSize(JComponent c)
  {
    return baseUI.getPreferredSize(c);
  }

  public Dimension getMinimumSize(JComponent c)
  {
    return baseUI.getMinimumSize(c);
  }

  public Dimension getMaximumSize(JComponent c)
  {
    return baseUI.getMaximumSize(c);
  }

  public boolean contains(JComponent c, int x, int y)
  {
    return baseUI.contains(c, x, y);
  }

  public int getAccessibleChildrenCount(JComponent c)
  {
    return baseUI.getAccessibleChildrenCount(c);
  }

  public Accessible getAccessibleChild(JComponent c, int i)
  {
    return baseUI.getAccessibleChild(c, i);
  }

  public String toString()
  {
    // Uses this object's own identity, not the base UI's.
    return "XFTreeUI containing " + super.toString();
  }

  private static class ConsumedListener implements MouseListener
  {
    private MouseListener ml;
    /**
     * Starts false, so a release with no press seen by this wrapper also gets a replayed press.
     */
    private boolean handledOnPress;

    private ConsumedListener(MouseListener ml)
    {
      this.ml = ml;
    }

    public void mouseClicked(MouseEvent e)
    {
      ml.mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e)
    {
      ml.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e)
    {
      ml.mouseExited(e);
    }

    public void mousePressed(MouseEvent e)
    {
      // When another listener has consumed the press, the delegate does not see it now and
      // handledOnPress records that.
      if (!e.isConsumed()) {
        ml.mousePressed(e);
        handledOnPress = true;
      }
      else
        handledOnPress = false;
    }

    public void mouseReleased(MouseEvent e)
    {
      // The delegate gets mousePressed with the release event just before mouseReleased, so it
      // still sees a press and release pair, for example after a consumed press.
      if (!handledOnPress)
        ml.mousePressed(e);
      ml.mouseReleased(e);
    }

  }

}
