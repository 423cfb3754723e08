/*
 * Checked exception thrown by option getters of plugins without options.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin;

public class OptionsDialogNotSupportedException extends Exception
{
}
