/*
 * Checked exception declared for plugins that offer no menu entry.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin;

public class MenuEntryNotSupportedException extends Exception
{
}
