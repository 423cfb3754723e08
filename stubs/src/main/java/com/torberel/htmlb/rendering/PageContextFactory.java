/*
 * Stand-in for the portal page toolkit's page context factory (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb.rendering;

import com.torberel.htmlb.Document;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class PageContextFactory {
  private PageContextFactory() {
  }

  public static IPageContext createPageContext(final HttpServletRequest request, final HttpServletResponse response) {
    return new IPageContext() {
      private Document document;

      public Document createDocument(String title) {
        document = new Document(title);
        return document;
      }

      public String getJavascriptPath() {
        return request.getContextPath() + "/htmlb/jslib/";
      }

      public Locale getLocale() {
        return request.getLocale();
      }

      public void render() {
        StringBuffer html = new StringBuffer();
        if (document != null) {
          document.render(html);
        }
        response.setContentType("text/html; charset=UTF-8");
        try {
          PrintWriter out = response.getWriter();
          out.write(html.toString());
          out.flush();
        } catch (IOException ex) {
          throw new IllegalStateException("can't write page: " + ex, ex);
        }
      }
    };
  }
}
