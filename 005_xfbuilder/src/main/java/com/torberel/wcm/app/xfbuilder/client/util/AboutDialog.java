package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * AboutDialog
 * 
 * supports the displaying of the "about"-Infos; the special is here that it
 * supports a link
 * 
 * please do not touch the layouting of this class
 */
public class AboutDialog extends JDialog
{
  private static final Color BACKGROUND_COLOR = Color.white;
  private static final Color TEXT_FOREGROUND = Color.decode("#595959");
  private static final Color LINK_FOREGROUND = Color.decode("#003366");
  /**
   * Decoded as the sansserif family, plain style, size 11.
   */
  private static final Font TEXT_FONT = Font.decode("sansserif-plain-11");

  private static final Insets BANNER_INSETS = new Insets(0, 0, 0, 0);
  /**
   * Insets are top, left, bottom, right: a 14-pixel left indent and 15 pixels of space below the
   * row.
   */
  private static final Insets VERSION_INSETS = new Insets(0, 14, 15, 0);
  private static final Insets COPYRIGHT_INSETS = new Insets(0, 14, 15, 0);
  private static final Insets LINK_INSETS = new Insets(0, 14, 25, 0);
  private static final Insets BOTTOM_INSETS = new Insets(0, 0, 25, 0);

  // the texts which should get displayed
  private String copyrightText;
  private String versionText;
  private String linkText;
  private String linkDestination;
  private String okText;
  private Icon banner;
  /**
   * Optional icon set on the label before the link; its presence alone counts as a prefix in
   * layoutComponents.
   */
  private Icon sapIcon;
  
  
  /**
   * show the aboutDialog
   * @param owner Frame parent
   * @param title String title
   * @param copyright String
   * @param version String
   * @param link String
   * @param linkDst String
   * @param ok String
   * @param banner Icon
   * @param sap Icon
   * @param orientation ComponentOrientation
   */
  public static void showDialog(
      Frame owner,
      String title,
      String copyright,
      String version,
      String link,
      String linkDst,
      String ok,
      Icon banner,
      Icon sap,
      ComponentOrientation orientation)
  {
    AboutDialog dlg = new AboutDialog(owner, title);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Orientation is set before pack, because layoutComponents copies getComponentOrientation onto
    // every component it creates.
    dlg.setComponentOrientation(orientation);
    dlg.setCopyrightText(copyright);
    dlg.setVersionText(version);
    dlg.setLinkText(link);
    dlg.setLinkDestination(linkDst);
    dlg.setOkText(ok);
    dlg.setBanner(banner);
    dlg.setSAPIcon(sap);
    // pack builds the components (see the override) and then sizes the dialog; setResizable comes
    // afterwards so the packed size stays.
    dlg.pack();
    dlg.setResizable(false);

    // Centres the dialog over the owner. For an owner at (100,100) sized 800x600 and a dialog
    // sized 400x300, the result is (100+200, 100+150) = (300,250). A dialog larger than its owner
    // gets a negative offset.
    Point p = (Point)owner.getLocation().clone();
    p.x += (owner.getSize().width - dlg.getSize().width)/2;
    p.y += (owner.getSize().height - dlg.getSize().height)/2;
    dlg.setLocation(p);

    // The dialog is modal (see the constructor), so this call blocks until the dialog is closed.
    dlg.show();
  }
  
  /**
   * @see javax.swing.JDialog#JDialog(Frame, String, boolean)
   */
  private AboutDialog(Frame owner, String title)
  {
    // The third argument true makes the dialog modal.
    super(owner, title, true);
  }
  
  /**
   * set Copyright
   * @param text String
   */
  private void setCopyrightText(String text)
  {
    this.copyrightText = text;
  }
  
  /**
   * set Version Info
   * @param text String
   */
  private void setVersionText(String text)
  {
    this.versionText = text;
  }
  
  /**
   * set LinkText
   * @param text String
   */
  private void setLinkText(String text)
  {
    this.linkText = text;
  }
  
  /**
   * set Link Destination
   * @param dst String
   */
  private void setLinkDestination(String dst)
  {
    this.linkDestination = dst;
  }

  /**
   * set Banner
   * @param icon Icon
   */
  private void setBanner(Icon icon)
  {
    this.banner = icon;
  }
  
  /**
   * set SAP Icon
   * @param icon Icon
   */
  private void setSAPIcon(Icon icon)
  {
    this.sapIcon = icon;
  }
  
  /**
   * set ok
   * @param text String
   */
  private void setOkText(String text)
  {
    this.okText = text;
  }
  
  /* (non-Javadoc)
   * @see java.awt.Window#pack()
   */
  public void pack()
  {
    // Components are created here rather than in the constructor, so every setter called by
    // showDialog has already run. Each call replaces the content pane with a fresh one.
    layoutComponents();
    super.pack();
  }
  
  /**
   * create ContentPanel
   * @return JPanel
   */
  private JPanel createContentPanel()
  {
    JPanel content = new JPanel(new GridBagLayout());
    content.setBackground(BACKGROUND_COLOR);
    content.setBorder(BorderFactory.createEtchedBorder());
    content.setComponentOrientation(getComponentOrientation());
    return content;
  }

  /**
   * layout components
   * 
   * layout the header, copyright, link etc. according to the left or right alignment
   */
  private void layoutComponents()
  {
    JPanel content = createContentPanel();
    GridBagConstraints gbc = new GridBagConstraints();
    // gbc is reused for every row. Each row sets gridwidth to REMAINDER, which ends the row so the
    // next item starts below it.
    gbc.fill = GridBagConstraints.BOTH;
    if (banner != null) {
      JLabel l = new JLabel(banner);
      l.setComponentOrientation(getComponentOrientation());
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = BANNER_INSETS;
      content.add(l, gbc);
    }
    if (versionText != null) {
      // A non-editable text area holds the version, so line breaks in versionText show as separate
      // lines, unlike in the labels used for the other rows.
      LongText ta = new LongText();
      ta.setComponentOrientation(getComponentOrientation());
      ta.setText(versionText);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = VERSION_INSETS;
      content.add(ta, gbc);
    }
    if (copyrightText != null) {
      Text ta = new Text(copyrightText);
      ta.setComponentOrientation(getComponentOrientation());
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = COPYRIGHT_INSETS;
      content.add(ta, gbc);
    }
    // The link row appears only when both the text and the destination are set. linkText is split
    // around the first "{0}": "Visit {0} today" gives prefix "Visit " and postfix " today".
    // Without the marker, all of the text becomes the prefix.
    if (linkText != null && linkDestination != null) {
      int idx = linkText.indexOf("{0}");
      String prefix;
      String postfix;
      if (idx < 0) {
        prefix = linkText;
        postfix = "";
      } else {
        prefix = linkText.substring(0, idx);
        // Skips the three characters of "{0}".
        postfix = linkText.substring(idx + 3);
      }
      // A set sapIcon counts as a prefix even when the prefix text is empty, so the icon still
      // gets a label to sit on.
      boolean hasPrefix = !"".equals(prefix) || sapIcon != null;
      boolean hasPostfix = !"".equals(postfix);
      // For right-to-left orientation, the two texts and their flags swap. The label built below
      // as the prefix then holds the former postfix text together with any icon.
      if (!getComponentOrientation().isLeftToRight()) {
        String tmpStr = prefix;
        prefix = postfix;
        postfix = tmpStr;
        boolean tmpB = hasPrefix;
        hasPrefix = hasPostfix;
        hasPostfix = tmpB;
      }
      // Four cases: both parts, only the leading part, only the trailing part, or the link alone.
      if (hasPrefix) {
        if (hasPostfix) {
          JPanel visitPanel = new JPanel(new GridBagLayout());
          visitPanel.setComponentOrientation(getComponentOrientation());
          visitPanel.setBackground(BACKGROUND_COLOR);
          Text tapre = new Text(prefix);
          tapre.setComponentOrientation(getComponentOrientation());
          if (sapIcon != null) {
            tapre.setIcon(sapIcon);
          }
          Text tapost = new Text(postfix);
          tapost.setComponentOrientation(getComponentOrientation());
          // The clickable text is the destination itself; linkText supplies only the words around
          // it.
          Link l = new Link(linkDestination, linkDestination);
          l.setComponentOrientation(getComponentOrientation());
          GridBagConstraints gbc2 = new GridBagConstraints();
          gbc2.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
          visitPanel.add(tapre, gbc2);
          gbc2.gridx = 1;
          visitPanel.add(l, gbc2);
          gbc2.gridx = 2;
          // The last cell takes all extra width, so the leading text and the link stay packed
          // toward the anchor side.
          gbc2.fill = GridBagConstraints.BOTH;
          gbc2.weightx = 1.0;
          visitPanel.add(tapost, gbc2);
          // Gives all three labels the tallest minimum and preferred height among them; for
          // example, an icon label 32 high beside text labels 14 high makes all three 32 high.
          setCombinedHeight(new JComponent[] { tapre, l, tapost });
          gbc.gridx = 0;
          gbc.insets = LINK_INSETS;
          gbc.gridwidth = GridBagConstraints.REMAINDER;
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
          gbc.weightx = 1.0;
          content.add(visitPanel, gbc);
        } else {
          JPanel visitPanel = new JPanel(new GridBagLayout());
          visitPanel.setComponentOrientation(getComponentOrientation());
          visitPanel.setBackground(BACKGROUND_COLOR);
          Text tapre = new Text(prefix);
          tapre.setComponentOrientation(getComponentOrientation());
          if (sapIcon != null) {
            tapre.setIcon(sapIcon);
          }
          Link l = new Link(linkDestination, linkDestination);
          l.setComponentOrientation(getComponentOrientation());
          // An empty label fills column 2, so this layout matches the two-part case with no
          // trailing text.
          Text tapost = new Text();
          GridBagConstraints gbc2 = new GridBagConstraints();
          gbc2.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
          visitPanel.add(tapre, gbc2);
          gbc2.gridx = 1;
          visitPanel.add(l, gbc2);
          gbc2.gridx = 2;
          gbc2.fill = GridBagConstraints.BOTH;
          gbc2.weightx = 1.0;
          visitPanel.add(tapost, gbc2);
          setCombinedHeight(new JComponent[] { tapre, l });
          gbc.gridx = 0;
          gbc.insets = LINK_INSETS;
          gbc.gridwidth = GridBagConstraints.REMAINDER;
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
          gbc.weightx = 1.0;
          content.add(visitPanel, gbc);
        }
      } else if (hasPostfix) {
        JPanel visitPanel = new JPanel(new GridBagLayout());
        visitPanel.setComponentOrientation(getComponentOrientation());
        visitPanel.setBackground(BACKGROUND_COLOR);
        Text tapost = new Text(postfix);
        tapost.setComponentOrientation(getComponentOrientation());
        Link l = new Link(linkDestination, linkDestination);
        l.setComponentOrientation(getComponentOrientation());
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        // With no leading part, the link starts at column 0 and the trailing text takes the extra
        // width.
        gbc2.gridx = 0;
        visitPanel.add(l, gbc2);
        gbc2.gridx = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.weightx = 1.0;
        visitPanel.add(tapost, gbc2);
        setCombinedHeight(new JComponent[] { l, tapost });
        gbc.gridx = 0;
        gbc.insets = LINK_INSETS;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        gbc.weightx = 1.0;
        content.add(visitPanel, gbc);
      } else {
        // Link alone: no wrapping panel, zero horizontal weight, and BOTTOM_INSETS, which has no
        // left indent.
        Link l = new Link(linkDestination, linkDestination);
        l.setComponentOrientation(getComponentOrientation());
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = getComponentOrientation().isLeftToRight() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        gbc.insets = BOTTOM_INSETS;
        content.add(l, gbc);
      }
    }
    gbc.gridx = 0;
    // The OK button sits in its own panel at the south of the content pane, outside the etched
    // content panel.
    JPanel buttons = new JPanel();
    buttons.setComponentOrientation(getComponentOrientation());
    JButton ok = new JButton(okText);
    ok.setComponentOrientation(getComponentOrientation());
    buttons.add(ok);
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        AboutDialog.this.dispose();
      }
    });
    ok.setName("button_ok");

    JPanel contentPane = new JPanel(new BorderLayout());
    contentPane.setComponentOrientation(getComponentOrientation());
    contentPane.add(content, BorderLayout.CENTER);
    contentPane.add(buttons, BorderLayout.SOUTH);
    setContentPane(contentPane);
  }
  
  /**
   * set combined height
   * @param comp JComponent[]
   */
  private static void setCombinedHeight(JComponent[] comp)
  {
    // First pass finds the largest minimum height and the largest preferred height over all
    // components; the second pass writes those heights back into each one, keeping each width. For
    // example, preferred heights 16, 20 and 16 all become 20. The first component's Dimensions
    // serve as the running maxima.
    Dimension min = null;
    Dimension pref = null;

    for (int i = 0; i < comp.length; i++) {
      if (min == null) {
        min = comp[i].getMinimumSize();
      } else {
        if (comp[i].getMinimumSize().height > min.height) {
          min.height = comp[i].getMinimumSize().height;
        }
      }
      if (pref == null) {
        pref = comp[i].getPreferredSize();
      } else {
        if (comp[i].getPreferredSize().height > pref.height) {
          pref.height = comp[i].getPreferredSize().height;
        }
      }
    }

    for (int i = 0; i < comp.length; i++) {
      Dimension d = comp[i].getMinimumSize();
      d.height = min.height;
      comp[i].setMinimumSize(d);
      d = comp[i].getPreferredSize();
      d.height = pref.height;
      comp[i].setPreferredSize(d);
    }
  }
  

  /**
   * Text
   */
  private static class Text extends JLabel
  {
    /**
     * Plain label styling shared by the dialog: grey text, white background and the 11-point font.
     * The no-argument form makes an empty filler label.
     */
    private Text()
    {
      super();
      setForeground(TEXT_FOREGROUND);
      setBackground(BACKGROUND_COLOR);
      setFont(TEXT_FONT);
    }
    private Text(String text)
    {
      super(text);
      setForeground(TEXT_FOREGROUND);
      setBackground(BACKGROUND_COLOR);
      setFont(TEXT_FONT);
    }
  }

  /**
   * LongText
   */
  private static class LongText extends JTextArea
  {
    /**
     * Same styling as Text, but on a read-only multi-line text area.
     */
    private LongText()
    {
      super();
      setForeground(TEXT_FOREGROUND);
      setBackground(BACKGROUND_COLOR);
      setFont(TEXT_FONT);
      setEditable(false);
    }
  }

  /**
   * Link
   */
  private static class Link extends Text
  {
    /**
     * Target passed to XFormsBuilder.ShowUrl when the label is clicked.
     */
    private String linkDestination;

    /**
     * Drawn in the link colour with a hand cursor; the shown text and the destination are separate
     * arguments.
     */
    public Link(String text, String dst)
    {
      super(text);
      setForeground(LINK_FOREGROUND);
      linkDestination = dst;
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e)
        {
          XFormsBuilder.ShowUrl(linkDestination);
        }
      });
    }
  }
}
