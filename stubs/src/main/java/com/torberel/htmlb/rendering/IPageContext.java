/*
 * Stand-in for the portal page toolkit's page context (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb.rendering;

import com.torberel.htmlb.Document;

import java.util.Locale;

public interface IPageContext {
  /** The document of the page (one per page context). */
  Document createDocument(String title);

  /** The URL path the toolkit's JavaScript files are served from, ending in "/". */
  String getJavascriptPath();

  Locale getLocale();

  /** Writes the document as the HTTP response. */
  void render();
}
