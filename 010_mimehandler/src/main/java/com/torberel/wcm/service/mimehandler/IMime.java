/*
 * Describes one mime type: its type string, an image and image path, a default extension among its
 * extensions, and a description that can be localized.
 */
package com.torberel.wcm.service.mimehandler;

import java.util.Locale;

public abstract interface IMime
{
  public abstract String getType();
  
  public abstract String getImage();
  
  public abstract String getImagePath();
  
  public abstract String getDefaultExtension();
  
  public abstract String[] getExtensions();
  
  public abstract String getDescription();
  
  public abstract String getDescription(Locale locale);
}
