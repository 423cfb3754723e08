/*
 * Checked exception a plugin throws when it offers no toolbar button.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin;

public class ButtonNotSupportedException extends Exception
{
}
