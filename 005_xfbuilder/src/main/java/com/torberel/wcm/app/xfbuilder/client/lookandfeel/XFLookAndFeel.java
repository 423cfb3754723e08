package com.torberel.wcm.app.xfbuilder.client.lookandfeel;

import com.torberel.wcm.app.xfbuilder.util.Category;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Class to initialize specified look and feel
 */
public class XFLookAndFeel
{
  private static Category log = Category.getInstance(XFLookAndFeel.class.getName());

  /**
   * Initialize the specified look and feel
   * @param useSystem whether to use the system LAF
   * @param className the name of the class to use
   * @param theme the theme to use, if the LAF supports themes
   */
  public static void init(boolean useSystem, String className, String theme)
  {
    boolean updateClassLoader = true;

    // With the system look and feel, the class loader is not handed to XFTreeUI, so it keeps
    // loading the base tree UI with its own loader.
    if (useSystem) {
      updateClassLoader = false;
      className = UIManager.getSystemLookAndFeelClassName();
    }

    if (className != null) {
      try {
        Class cl = Class.forName(className);
        LookAndFeel laf = (LookAndFeel)cl.newInstance();

        // Set before setLookAndFeel so the theme is already in UIManager when the look and feel is
        // installed.
        if (theme != null)
          UIManager.put("currentTheme", theme);

        UIManager.setLookAndFeel(laf);

        // XFTreeUI loads the base tree UI class by name, so it must use the loader that loaded the
        // look and feel.
        if (updateClassLoader) {
          XFTreeUI.setBaseClassLoader(laf.getClass().getClassLoader());
          UIManager.getLookAndFeelDefaults().put("ClassLoader", laf.getClass().getClassLoader());
        }

      }
      catch (ClassNotFoundException e) {
        // Load failures are only logged; the tree UI wrapping below still runs on whatever look
        // and feel is current.
        log.error("Error trying to load Look and Feel class " + className);
      }
      catch (InstantiationException e) {
        log.error("Error instantiating Look and Feel class " + className);
      }
      catch (IllegalAccessException e) {
        log.error("Cannot access Look and Feel class " + className);
      }
      catch (UnsupportedLookAndFeelException e) {
        log.error("The Look and Feel class " + className + " is not supported");
      }
    }

    // Wrap the current TreeUI in our custom TreeUI.
    String base = (String)UIManager.getLookAndFeelDefaults().get("TreeUI");
    // Must read the base UI before the "TreeUI" key is replaced below, or XFTreeUI would end up
    // wrapping itself.
    XFTreeUI.setBaseClass(base);
    UIManager.put("TreeUI", "com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFTreeUI");

    initSplitPaneInputMap();
  }

  /**
   * Removes F6 and Shift+F6 from the split pane key bindings,
   * so these keys no longer switch focus between the split panes.
   */
  private static void initSplitPaneInputMap()
  {
    InputMap map = (InputMap)UIManager.get("SplitPane.ancestorInputMap");

    if (map != null) {
      // A UIResource map, so Swing replaces it on a look and feel change; a plain map became its
      // own parent there and hung the next change.
      InputMap newMap = new javax.swing.plaf.InputMapUIResource();
      KeyStroke f6 = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
      KeyStroke sf6 = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK);

      // Copies every binding except F6 and Shift+F6 into a fresh map.
      for (int i = 0; i < map.allKeys().length; i++) {
        KeyStroke ks = map.allKeys()[i];
        if (!f6.equals(ks) && !sf6.equals(ks))
          newMap.put(ks, map.get(ks));
      }

      // Only split panes that install their UI after this call get the reduced map.
      UIManager.put("SplitPane.ancestorInputMap", newMap);
    }
  }
}
