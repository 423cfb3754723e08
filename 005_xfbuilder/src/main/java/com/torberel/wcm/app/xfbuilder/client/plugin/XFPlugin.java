package com.torberel.wcm.app.xfbuilder.client.plugin;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Interface for plugins.  Implementing this
 * interface allows a plugin to be used either as a command-line
 * plugin or as a dialog-based plugin from within the FormEditor.
 */
public interface XFPlugin
{
  /**
   * @return true if the plugin wants to place a menu
   * option in the FormEditor Plugins menu, false otherwise
   */
  public boolean menuEntrySupported();

  /**
   * @return true if the plugin wants to set options in the FormEditor
   *
   * <p>This may be true but only return an empty dialog in the
   * {@link #getOptionsDialog()} call for plugins which are only
   * executed.
   */
  public boolean optionsPanelSupported();

  /**
   * @return true if the plugin wants to add a toolbar button in the FormEditor
   */
  public boolean buttonSupported();

  /**
   * @return a {@link JMenuItem} object that will be added to the Options menu of the FormEditor
   */
  public JMenuItem getMenuEntry() throws MenuEntryNotSupportedException;

  /**
   * @return a string for the menu entry to load the options dialog
   */
  public String getOptionMenuString() throws OptionsDialogNotSupportedException;

  /**
   * @return a {@link JPanel} for the plugin's options panel.  Return
   * an empty panel to set no options, null means that the
   * options can not be changed in the FormEditor.
   */
  public JPanel getOptionsDialog() throws OptionsDialogNotSupportedException;

  /**
   * @return a header string for the options panel
   */
  public String getOptionsDialogHeader() throws OptionsDialogNotSupportedException;

  /**
   * @return a {@link JButton} for the plugin's button
   */
  public JButton getButton() throws ButtonNotSupportedException;

  /**
   * Used from within the FormEditor to check the enabled state of
   * the menu entry.  For example, this plugin may be designed to only be available
   * if there is something in the InitData.  When something
   * is added to InitData, the entry should automatically become enabled,
   * and when it is removed entirely, it should automatically become
   * disabled again.  The plugin should set the enabled state appropriately.
   */
  public void checkMenuEntryEnabled();

  /**
   * @return a clone of the plugin's options
   */
  public Object cloneOptions();

  /**
   * Sets the plugin's options
   * @param options the options to use for this run of the plugin
   */
  public void setOptions(Object options);

  /**
   * Runs the plugin
   * @param args the arguments
   * @return 0 for success, non-0 otherwise
   */
  public int run(String[] args);
}
