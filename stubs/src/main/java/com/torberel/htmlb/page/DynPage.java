/*
 * Stand-in for the portal page toolkit's dynamic page (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb.page;

import com.torberel.htmlb.rendering.IPageContext;

public abstract class DynPage {
  private IPageContext pageContext;

  public void setPageContext(IPageContext pageContext) {
    this.pageContext = pageContext;
  }

  public IPageContext getPageContext() {
    return pageContext;
  }
}
