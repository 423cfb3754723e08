package com.torberel.wcm.app.xfbuilder.client.lookandfeel;

import com.torberel.wcm.app.xfbuilder.util.Category;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * The high contrast themes of the look and feel menu ("Low Vision", "Low Vision Inverted",
 * "Aqua") on the Metal look and feel, and the switch back to the default theme or to another look
 * and feel. SELECTED_THEME tells the painting code which theme is on; it is null for the default.
 */
public class XFLafHighContrast
{
  private static Category log = Category.getInstance(XFLafHighContrast.class.getName());

  /** black text on white, large bold fonts */
  public static final MetalTheme LOW_VISION = new ContrastTheme("Low Vision",
      new ColorUIResource(0, 0, 0), new ColorUIResource(255, 255, 255),
      new ColorUIResource(0, 0, 128), new ColorUIResource(128, 128, 255), new ColorUIResource(204, 204, 255),
      new ColorUIResource(0, 0, 0), new ColorUIResource(128, 128, 128), new ColorUIResource(230, 230, 230), true);

  /** white text on black, large bold fonts; forms and rulers paint black too */
  public static final MetalTheme LOW_VISION_INVERTED = new ContrastTheme("Low Vision Inverted",
      new ColorUIResource(255, 255, 255), new ColorUIResource(0, 0, 0),
      new ColorUIResource(255, 255, 0), new ColorUIResource(160, 160, 0), new ColorUIResource(90, 90, 0),
      new ColorUIResource(255, 255, 255), new ColorUIResource(160, 160, 160), new ColorUIResource(40, 40, 40), true);

  /** dark text on light blue and cyan, normal fonts */
  public static final MetalTheme AQUA = new ContrastTheme("Aqua",
      new ColorUIResource(0, 0, 0), new ColorUIResource(255, 255, 255),
      new ColorUIResource(0, 64, 128), new ColorUIResource(64, 160, 224), new ColorUIResource(176, 224, 255),
      new ColorUIResource(0, 64, 96), new ColorUIResource(96, 176, 208), new ColorUIResource(208, 240, 255), false);

  /** the theme in use, null while the default theme or another look and feel is on */
  public static MetalTheme SELECTED_THEME = null;

  /**
   * The theme of a look and feel menu entry name; null for an unknown name.
   */
  public static MetalTheme valueOf(String name)
  {
    if ("Low Vision".equals(name))
      return LOW_VISION;
    if ("Low Vision Inverted".equals(name))
      return LOW_VISION_INVERTED;
    if ("Aqua".equals(name))
      return AQUA;
    return null;
  }

  /**
   * Installs the Metal look and feel with the given theme.
   */
  public static void setTheme(MetalTheme theme)
  {
    if (theme == null)
      return;
    MetalLookAndFeel.setCurrentTheme(theme);
    if (installMetal())
      SELECTED_THEME = theme;
  }

  /**
   * Installs the Metal look and feel with its default theme.
   */
  public static void setDefaultTheme()
  {
    MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
    if (installMetal())
      SELECTED_THEME = null;
  }

  /**
   * Installs the look and feel of the given class; a failure is logged and leaves the current one.
   */
  public static void setLaF(String className)
  {
    try {
      UIManager.setLookAndFeel(className);
      SELECTED_THEME = null;
    }
    catch (Exception e) {
      log.error("The Look and Feel class " + className + " could not be set: " + e);
    }
  }

  private static boolean installMetal()
  {
    try {
      UIManager.setLookAndFeel(new MetalLookAndFeel());
      return true;
    }
    catch (Exception e) {
      log.error("The Metal Look and Feel could not be set: " + e);
      return false;
    }
  }

  /**
   * A Metal theme given by its text and background colours, its three primary and three
   * secondary colours, and whether its fonts are large.
   */
  private static class ContrastTheme extends DefaultMetalTheme
  {
    private String name;
    private ColorUIResource black, white, primary1, primary2, primary3, secondary1, secondary2, secondary3;
    private FontUIResource controlFont, userFont, smallFont;

    ContrastTheme(String name, ColorUIResource black, ColorUIResource white,
        ColorUIResource primary1, ColorUIResource primary2, ColorUIResource primary3,
        ColorUIResource secondary1, ColorUIResource secondary2, ColorUIResource secondary3, boolean largeFonts)
    {
      this.name = name;
      this.black = black;
      this.white = white;
      this.primary1 = primary1;
      this.primary2 = primary2;
      this.primary3 = primary3;
      this.secondary1 = secondary1;
      this.secondary2 = secondary2;
      this.secondary3 = secondary3;
      if (largeFonts) {
        controlFont = new FontUIResource("Dialog", Font.BOLD, 16);
        userFont = new FontUIResource("SansSerif", Font.PLAIN, 16);
        smallFont = new FontUIResource("Dialog", Font.PLAIN, 14);
      }
    }

    public String getName() { return name; }
    protected ColorUIResource getBlack() { return black; }
    protected ColorUIResource getWhite() { return white; }
    protected ColorUIResource getPrimary1() { return primary1; }
    protected ColorUIResource getPrimary2() { return primary2; }
    protected ColorUIResource getPrimary3() { return primary3; }
    protected ColorUIResource getSecondary1() { return secondary1; }
    protected ColorUIResource getSecondary2() { return secondary2; }
    protected ColorUIResource getSecondary3() { return secondary3; }

    public FontUIResource getControlTextFont() { return controlFont != null ? controlFont : super.getControlTextFont(); }
    public FontUIResource getMenuTextFont() { return controlFont != null ? controlFont : super.getMenuTextFont(); }
    public FontUIResource getSystemTextFont() { return controlFont != null ? controlFont : super.getSystemTextFont(); }
    public FontUIResource getWindowTitleFont() { return controlFont != null ? controlFont : super.getWindowTitleFont(); }
    public FontUIResource getUserTextFont() { return userFont != null ? userFont : super.getUserTextFont(); }
    public FontUIResource getSubTextFont() { return smallFont != null ? smallFont : super.getSubTextFont(); }
  }
}
