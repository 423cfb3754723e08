/*
 * Provides one plugin menu item that opens a ButtonWizard for the current form. The plugin is its
 * own Swing Action, so choosing the menu item calls actionPerformed, which calls run and starts a
 * new wizard. It supports only the menu entry: the options and button getters throw their
 * not-supported exceptions, and it keeps no options. checkMenuEntryEnabled sets the item's enabled
 * state from searches over the form model's root group.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin.plugins;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.plugin.ButtonNotSupportedException;
import com.torberel.wcm.app.xfbuilder.client.plugin.OptionsDialogNotSupportedException;
import com.torberel.wcm.app.xfbuilder.client.plugin.XFPlugin;
import com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.ButtonWizard;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ButtonWizardPlugin extends AbstractAction implements XFPlugin
{
  private static final String RESKEY_MENUITEM_CAPTION = "xmit_create_buttons";
  private static final String FUNCTION_SAVE = "save";
  private static final String FUNCTION_CANCEL = "cancel";
  private static final String FUNCTION_RESET = "reset";
  private static final String FUNCTION_AUTHORPREVIEW = "authorpreview";
  private EditorManager editorManager;
  private JMenuItem menuItem;
  private ResourceBundle res;

  public ButtonWizardPlugin(EditorManager editorManager)
  {
    this.editorManager = editorManager;
    // getString throws MissingResourceException if the caption key is absent from the bundle for
    // the user locale.
    this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.Res", editorManager.getUserLocale());
    // The name is set before the menu item is built, because the JMenuItem takes its text from the
    // action.
    super.putValue(Action.NAME, res.getString(RESKEY_MENUITEM_CAPTION));
    menuItem = new JMenuItem(this);
    menuItem.setName("item_button_wizard");
  }

  public boolean menuEntrySupported()
  {
    return true;
  }

  public boolean optionsPanelSupported()
  {
    return false;
  }

  public boolean buttonSupported()
  {
    return false;
  }

  public JMenuItem getMenuEntry()
  {
    return menuItem;
  }

  public JPanel getOptionsDialog() throws OptionsDialogNotSupportedException
  {
    throw new OptionsDialogNotSupportedException();
  }

  public String getOptionsDialogHeader() throws OptionsDialogNotSupportedException
  {
    throw new OptionsDialogNotSupportedException();
  }

  public String getOptionMenuString() throws OptionsDialogNotSupportedException
  {
    throw new OptionsDialogNotSupportedException();
  }

  public JButton getButton() throws ButtonNotSupportedException
  {
    throw new ButtonNotSupportedException();
  }

  public Object cloneOptions()
  {
    // There are no options, so null is returned and setOptions ignores its argument.
    return null;
  }

  public void setOptions(Object o)
  {
  }

  /**
   * Fires the button wizard action.
   */
  public void actionPerformed(ActionEvent e)
  {
    run(null);
  }

  /**
   * Enables or disables the wizard menu entry.
   * The wizard is enabled, if any of the supported button actions could be added.
   */
  public void checkMenuEntryEnabled()
  {
    // Needs a form manager with a loaded form model, since the chain is followed without null
    // checks.
    FormItem item = editorManager.getEditorModel().getFormManager().getFormModel().getRootGroup();
    // The checks stop at the first function for which findButtonOrLink returns false, e.g. if save
    // is found and cancel is not, two searches run and the item is enabled; it is disabled only
    // when all four are found.
    boolean enabled = !ButtonWizard.findButtonOrLink(item, FUNCTION_SAVE);
    if (!enabled)
      enabled = !ButtonWizard.findButtonOrLink(item, FUNCTION_CANCEL);
    if (!enabled)
      enabled = !ButtonWizard.findButtonOrLink(item, FUNCTION_RESET);
    if (!enabled)
      enabled = !ButtonWizard.findButtonOrLink(item, FUNCTION_AUTHORPREVIEW);
    menuItem.setEnabled(enabled);
  }

  public int run(String[] args)
  {
    ButtonWizard wizard = new ButtonWizard(editorManager);
    wizard.run();
    // Always reports success; args is unused, so the null passed by actionPerformed is fine.
    return 0;
  }
}
