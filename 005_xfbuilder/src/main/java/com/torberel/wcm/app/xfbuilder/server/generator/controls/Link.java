/*
 * Generates the XSLT markup for a link control. doInsertDom reads the control's href value,
 * compares it case-insensitively against a fixed list of keywords, and hands off to a builder for
 * that kind of link: self, preview, edit, form event, tool, next/previous navigation, schema
 * reference or property reference. Any other value becomes a child-browser popup link, a
 * scriptless anchor, or a plain link with aliases substituted. Most builders share addLinkTag,
 * which creates the anchor with its title, tab index, class and xsl:if wrapper, and returns the
 * attribute node that receives the JavaScript text.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import java.net.URLEncoder;
import java.util.StringTokenizer;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

/**
 * Creates the XSLT code for the link control.
 */
class Link extends com.torberel.wcm.app.xfbuilder.server.generator.controls.Control {
  /**
   * Logged at level 1 by genNav when a next or previous link is generated while the document
   * reports it is inside a list item.
   */
  private static final String TXT_NEXTPREV_INLIST = "Next and previous links are not allowed inside a list item.";

  /**
   * Logged at level 2 by genRefLink and genPropertyRefLink when the resolved reference is empty.
   */
  private static final String TXT_SCHEMAREF_HREF = "schemaRef used as href, but schemaRef was empty";

  /**
   * The control's href attribute, read once in the constructor; it selects the branch in
   * doInsertDom and, in the final branch, is the script text passed to substAliases.
   */
  private String link;

  /**
   * Reads href here, so a null or empty value leaves doInsertDom with nothing to emit and it
   * returns parent unchanged.
   */
  Link(Control sub) {
    super(sub);
    link = getFormControl().getAttribute("href");
  }

  /**
   * Returns the node that later content should attach to. For most keywords this is the anchor
   * element. It is null when genNav or genRefLink refuses to build a link, and it is the unchanged
   * parent when href is empty or scripts are blocked.
   */
  @Override
  protected com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode doInsertDom(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent) {
    // The checks run in order, so keywords win over the substring tests; for example,
    // "DataSchema/x" goes to genRefLink even if the class attribute starts with "browser".
    if (!isEmpty(link)) {
      if (link.equalsIgnoreCase("this")) {
        parent = genSelfLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("preview") || link.equalsIgnoreCase("display")) {
        parent = genPreviewLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("edit")) {
        parent = genEditLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("delete")) {
        // delete, modify, reset, cancel, authorpreview, save, submit and create all share
        // genFormEventLink, which maps some of them to other names and builds the matching script.
        parent = genFormEventLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("modify")) {
        parent = genFormEventLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("details") || link.equalsIgnoreCase("sendto") || link.equalsIgnoreCase("natsendto") || link.equalsIgnoreCase("feedback")) {
        parent = genToolLink(doc, parent, getFormControl());
      } else if ((link.equalsIgnoreCase("reset")) || (link.equalsIgnoreCase("cancel"))  || (link.equalsIgnoreCase("authorpreview")) 
                  || (link.equalsIgnoreCase("save"))) {
        parent = genFormEventLink(doc, parent, getFormControl());        
      } else if (link.equalsIgnoreCase("submit") || link.equalsIgnoreCase("create")) {
        parent = genFormEventLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("next")) {
        parent = genNav(doc, true, parent, getID());
      } else if (link.equalsIgnoreCase("previous")) {
        parent = genNav(doc, false, parent, getID());
      } else if (link.equalsIgnoreCase("xmllink") || link.equalsIgnoreCase("schemaRef") || link.indexOf("DataSchema/") >= 0) {
        parent = genRefLink(doc, parent, getFormControl());
      } else if (link.equalsIgnoreCase("propertyRef") || link.indexOf("Properties/") >= 0) {
        parent = genPropertyRefLink(doc, parent, getFormControl());
      }
      
      else if(getFormControl().getAttribute("class") != null && (getFormControl().getAttribute("class").startsWith("browser") || getFormControl().getAttribute("class").startsWith("tsbrowser")))
      {
        {
          // Browser-class links are built inline: parent becomes the new anchor, and the href is
          // assembled from the query string registered for the control's action.
          parent = parent.addChild(IXMLNode.ELEMENT, null, "a");
          if (com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument.debug) 
            parent.addAttribute(
              "debugidsGY87JH",
              "898drg4uh5wt");
          doc.addTitleAttr(parent, getFormControl(), "linkdesc", "LD_");
          // Example: with 4 controls counted and an offset of 100, the error case gives 2*4+1 = 9
          // and the normal case gives 100+4 = 104; the normal index is passed as well.
          int tabIndex508 = doc.isErrorCase() ? (2 * doc.getCurrentControlCount() + 1) : (doc.getTabIndexOffset() + doc.getCurrentControlCount());
          doc.addTabIndex(
            parent,
            ((doc.getTabIndexOffset() + doc.getCurrentControlCount())),
            tabIndex508,
            "zx89fndo9");
          // The control's style attribute becomes the anchor's CSS class, and nothing is added
          // when it is empty.
          if (!isEmpty(getFormControl().getAttribute("style")))
            parent.addAttribute("class", getFormControl().getAttribute("style"));
          {
            // The href is an xsl:attribute. If getQueryForAction returns null, it is left with no
            // text.
            com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode href = doc.buildXSLNode(parent, XSLDocument.XSL_ATTRIBUTE, "href");
            String action = getFormControl().getAttribute("action");
            com.torberel.wcm.app.xfbuilder.server.generator.QueryString query = doc.getQueryForAction(action);
            if (query != null) {
              // Array calls pass several form fields to the popup; otherwise only the control's
              // own field is passed.
              if (query.isArrayCall()) {
                StringBuffer arrayStr = new StringBuffer();
                arrayStr.append("new Array(");
                // fields placed before the browser field
                String fields = getFormControl().getAttribute("additionalFields_before");
                // first ensures commas go only between entries. With before-fields "a,b", form
                // "f", field id "x" and after-field "c", the result is new
                // Array(document.f.a,document.f.b,document.f.x,document.f.c).
                boolean first = true;
                if (fields != null) {
                  StringTokenizer t = new StringTokenizer(fields, ",");
                  while (t.hasMoreTokens()) {
                    if (first)
                      first = false;
                    else
                      arrayStr.append(",");
                    arrayStr.append("document.").append(doc.getFormName()).append(".").append(t.nextToken());
                  }
                }
                // Adds a separator before the control's own field only if at least one
                // before-field was written.
                if (!first)
                  arrayStr.append(",");
                arrayStr.append("document.").append(doc.getFormName()).append(".").append(doc.getFieldId());
                // After-fields always follow the control's field, so each one can carry its
                // leading comma.
                fields = getFormControl().getAttribute("additionalFields_after");
                if (fields != null) {
                  StringTokenizer t = new StringTokenizer(fields, ",");
                  while (t.hasMoreTokens()) {
                    arrayStr.append(",document.").append(doc.getFormName()).append(".").append(t.nextToken());
                  }
                }
                arrayStr.append(")");
                // Opens the script call and a quoted string argument but does not close it;
                // query.addNodes writes the string's contents and the closing text below ends it.
                href.addChild(IXMLNode.SIMPLETEXT, null, null,
                    "javascript:openChildBrowserArrayControl(" + arrayStr.toString() + "," + doc.getJSStringMask() + "'");
              } else {
                href.addChild(IXMLNode.SIMPLETEXT, null, null, "JavaScript:openChildBrowserControl(document."
                    + doc.getFormName() + '.' + doc.getFieldId() + "," + doc.getJSStringMask() + "'");
              }
              // Adds the query's own nodes inside the still-open quoted string, using the global
              // and project image paths.
              query.addNodes(doc, href, getFormControl(), doc.getGlobalImagePath(), doc.getProjectImagePath());
              // With no value key, the JavaScript literal null is passed; otherwise the key is
              // quoted, with the mask placed before each quote.
              String valueParam = query.getValueParameterKey();
              if (valueParam == null)
                valueParam = "null";
              else
                valueParam = doc.getJSStringMask() + "'" + valueParam + doc.getJSStringMask() + "'";
              String valueIndex = query.getValueIndex();
              // The value index is optional and, when present, is appended as an extra
              // comma-separated argument.
              valueIndex = valueIndex != null ? "," + valueIndex : "";
              // The popup size defaults to 700 by 500 when the query gives no width or height.
              String width = query.getWidth();
              if (width == null)
                width = "700";
              String height = query.getHeight();
              if (height == null)
                height = "500";
              // Closes the string opened above, then appends value key, index, width and height,
              // for example ...','null,700,500).
              href.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'," + valueParam + valueIndex
                  + "," + width + "," + height + ")");
            }
          }
        }
      }
      
      else if (!doc.allowsJavaScript() && link.trim().toLowerCase(java.util.Locale.ENGLISH).startsWith("javascript:")) {
        // Used only when the document forbids scripts and href starts with javascript: after
        // trimming and lowercasing. The returned href node gets no text, and parent is not moved,
        // so no script reaches the output.
        addRefLinkTag(doc, parent, getFormControl(), null);
      } else {
        // Any other href is treated as script text. substAliases writes it into the node returned
        // by addLinkTag, which is onclick, or href for button controls.
        com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, getFormControl(), null);
        doc.substAliases(node, link);
        // Two levels up from the attribute node, past the xsl:if that addLinkTag creates, is the
        // anchor element.
        parent = node.getParent().getParent();
      }
    }
    return parent;
  }

  /**
   * Convenience overload with no target frame.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode addLinkTag(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc, String test) {
    return addLinkTag(doc, parent, fc, test, null);
  }

  /**
   * Builds the anchor with debug marker, optional target, title, tab index and class, then wraps
   * its content in xsl:if. It returns the attribute node into which the caller writes the script.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode addLinkTag(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc, String test, String target) {
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode link = parent;
    link = link.addChild(IXMLNode.ELEMENT, null, "a");
    // The debug marker is added only when the debug flag is set and the new anchor has no
    // namespace, or an empty one.
    if (com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument.debug) {
      if ((link.getNamespace() == null) || (link.getNamespace().length() == 0))
        link.addAttribute(
          "debugidsIUDSEF",
          "fv78sgfw4");
    }
    if (target != null)
      link.addAttribute("target", target);
    doc.addTitleAttr(link, fc, "linkdesc", "LD_");
    int tabIndex508 = doc.isErrorCase() ? (2 * doc.getCurrentControlCount() + 1) : (doc.getTabIndexOffset() + doc.getCurrentControlCount());
    doc.addTabIndex(
      link,
      ((doc.getTabIndexOffset() + doc.getCurrentControlCount())),
      tabIndex508);
    if (!isEmpty(fc.getAttribute("style"))) {
      link.addAttribute("class", fc.getAttribute("style"));
    }
    // A null or empty test becomes the XPath string literal 'true', which is always true, so the
    // link content is always emitted.
    if (!isEmpty(test)) {
      link = doc.buildXSLNode(link, XSLDocument.XSL_IF, test);
    } else {
      link = doc.buildXSLNode(link, XSLDocument.XSL_IF, "'true'");
    }
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode retNode = null;
    // For TYPE_BUTTON the returned node is the href itself, and a space key press (keyCode 32) triggers
    // the click. Other types get a dead href of javascript:void(0), and the caller's script goes
    // into onclick instead.
    if (fc.getType() == com.torberel.wcm.app.xfbuilder.server.generator.IFormControl.TYPE_BUTTON) {
      retNode = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "href");
      com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode okpnode = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "onkeypress");
      okpnode.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:if(event.keyCode==32)this.click();");
    } else {
      com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode href = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "href");
      href.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:void(0)");
      retNode = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "onclick");
    }
    return retNode;
  }

  /**
   * Variant of addLinkTag that returns the href attribute itself and never creates onclick. Unlike
   * addLinkTag, it adds no debug marker and no target.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode addRefLinkTag(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc, String test) {
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode link = parent;
    link = link.addChild(IXMLNode.ELEMENT, null, "a");
    doc.addTitleAttr(link, fc, "linkdesc", "LD_");
    int tabIndex508 = doc.isErrorCase() ? (2 * doc.getCurrentControlCount() + 1) : (doc.getTabIndexOffset() + doc.getCurrentControlCount());
    doc.addTabIndex(
      link,
      ((doc.getTabIndexOffset() + doc.getCurrentControlCount())),
      tabIndex508);
    if (!isEmpty(fc.getAttribute("style")))
      link.addAttribute("class", fc.getAttribute("style"));
    if (!isEmpty(test)) {
      link = doc.buildXSLNode(link, XSLDocument.XSL_IF, test);
    } else {
      link = doc.buildXSLNode(link, XSLDocument.XSL_IF, "'true'");
    }
    // This href is created empty here; doInsertDom, the only caller, writes nothing into it.
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode hrefnode = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "href");
    if (fc.getType() == com.torberel.wcm.app.xfbuilder.server.generator.IFormControl.TYPE_BUTTON) {
      com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode okpnode = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "onkeypress");
      okpnode.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:if(event.keyCode==32)this.click();");
    }

    return hrefnode;
  }

  /**
   * Emits open_url_with_params(<contentaccess>+encodeXmlFormsUri(<resource path>), '<features>'),
   * with the window features taken from getShowWindowParameters.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genSelfLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
    com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "EO6QG8", "vd89q33q4kfv");
    node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url_with_params(" + doc.getJSStringMask() + "'");
    // In a list the resource path is assembled per row as $datapath/<resourcename>.<$dataext>,
    // while a single document uses $dataurl directly.
    if (doc.isList()) {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$contentaccess");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask()
          + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$datapath");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "/");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "normalize-space(xf:resourcename)");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, ".");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataext");
    } else {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$contentaccess");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask()
          + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataurl");
    }
    // The features string is inserted as it comes, between plain quotes, without the JS string
    // mask.
    String features = doc.getShowWindowParameters();
    node.addChild(IXMLNode.SIMPLETEXT, null, null, "'), '" + features + "')");
    // Returns the anchor, two levels above the onclick/href node.
    return node.getParent().getParent();
  }

  /**
   * generates a link to the preview servlet. This is used by the preview link.
   * @return node to continue function
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genPreviewLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
    if (!isEmpty(doc.getShowWindowParameters())) {
      com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "TO7QG1", "vdoi3fqw4");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url_with_params(" + doc.getJSStringMask() + "'");
    } else {
      com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "RO7QG1", "vf984tnq4");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url(" + doc.getJSStringMask() + "'");
    }
    if (doc.isList()) {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$previewservlet");
      // The project name expression goes between closed quotes, so it joins the script as a
      // concatenated expression rather than as literal text.
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "?XMLFormID=" + doc.getJSStringMask() + "'+" + doc.getProjectNameAsURIComponent()
          + "+" + doc.getJSStringMask() + "'&amp;show/test=" + doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$datapath");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "/");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "normalize-space(xf:resourcename)");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, ".");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataext");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "')+" + doc.getJSStringMask() + "'");
      // A tmpdir parameter is appended only when the document has a temporary directory; the text
      // is added inside the quoted string opened by the ')+' piece above.
      if (doc.getTmpDir() != null)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, "&amp;tmpdir=" + doc.getTmpDir());
    } else {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$previewservlet");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "?XMLFormID=" + doc.getJSStringMask() + "'+" + doc.getProjectNameAsURIComponent()
          + "+" + doc.getJSStringMask() + "'&amp;show/test=" + doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataurl");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "')+" + doc.getJSStringMask() + "'");
      if (doc.getTmpDir() != null)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, "&amp;tmpdir=" + doc.getTmpDir());
    }

    // Closes the quoted string opened after encodeXmlFormsUri(...); without a tmpdir it leaves an
    // empty '' being concatenated.
    node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'");
    // This check must match the one that chose open_url_with_params above, otherwise open_url
    // would receive an extra argument or the parameters would be missing.
    if (!isEmpty(doc.getShowWindowParameters())) {
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "," + doc.getJSStringMask() + "'"
          + doc.getShowWindowParameters() + doc.getJSStringMask() + "'");
    }
    // Closes the open_url or open_url_with_params call.
    node.addChild(IXMLNode.SIMPLETEXT, null, null, ")");
    return node.getParent().getParent();
  }

  /**
   * generates a link to the edit servlet.
   * @return node to continue function
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genEditLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
    if (!isEmpty(doc.getShowWindowParameters())) {
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url_with_params(" + doc.getJSStringMask() + "'");
      com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "EU8BQP", "we2n6izwe");
    } else {
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url(" + doc.getJSStringMask() + "'");
      com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "PQ4J6", "a3894gfds3");
    }
    if (doc.isList()) {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$editservlet");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "?XMLFormID=" + doc.getJSStringMask() + "'+" + doc.getProjectNameAsURIComponent()
          + "+" + doc.getJSStringMask() + "'&amp;show/test=" + doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$datapath");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "/");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "normalize-space(xf:resourcename)");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, ".");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataext");
    } else {
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$editservlet");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "?XMLFormID=" + doc.getJSStringMask() + "'+" + doc.getProjectNameAsURIComponent()
          + "+" + doc.getJSStringMask() + "'&amp;show/test=" + doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataurl");
    }
    // Ends the quoted path and the encodeXmlFormsUri call before any window parameters are added.
    node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "')");
    if (!isEmpty(doc.getShowWindowParameters())) {
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "," + doc.getJSStringMask() + "'"
          + doc.getShowWindowParameters() + doc.getJSStringMask() + "'");
    }
    node.addChild(IXMLNode.SIMPLETEXT, null, null, ")");
    return node.getParent().getParent();
  }

  /**
   * generates a form event
   * @return node to continue function
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genFormEventLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    // Re-reads href from the control; doInsertDom always passes getFormControl(), so this equals
    // the link field.
    String link = fc.getAttribute("href");
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
    // Renaming happens before the branches below: modify becomes submit_modify_ everywhere, and
    // delete does so only in a list, so the later delete test can match only outside a list.
    if (link.equalsIgnoreCase("modify"))
      link = "submit_modify_";
    else if (link.equalsIgnoreCase("delete") && doc.isList()) {
      link = "submit_delete_";
    }
    // Reset calls reset() on the rootform__ form in the page and sends nothing.
    if (link.equalsIgnoreCase("reset")) {
      link = "javascript:self.document.rootform__.reset();";
      node.addChild(IXMLNode.SIMPLETEXT, null, null, link);

    } else if (link.equalsIgnoreCase("delete") && !doc.isList()) {
      // Outside a list, delete opens the edit servlet with Servlet_delete_button set to the
      // encoded $dataurl.
      com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "YQ6UM3", "uid4mew");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url(" + doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$editservlet");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "?XMLFormID=" + doc.getJSStringMask() + "'+"
          + doc.getProjectNameAsURIComponent() + "+" + doc.getJSStringMask() + "'&amp;"
          + "Servlet_delete_button" + "=" + doc.getJSStringMask() + "'+encodeXmlFormsUri(" + doc.getJSStringMask()
          + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$dataurl");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'))");
    } else {
      // Every other action, renamed or not, becomes HrefSubmit('<action>','<resourceridesc>'); for
      // example, save gives HrefSubmit('save','…');.
      link = "javascript:HrefSubmit(" + doc.getJSStringMask() + "'" + link + doc.getJSStringMask() + "',"
          + doc.getJSStringMask() + "'";
      node.addChild(IXMLNode.SIMPLETEXT, null, null, link);
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "normalize-space(xf:resourceridesc)");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "');");
    }
    // Returns the anchor, as the other builders do.
    return node.getParent().getParent();
  }

  /**
   * creates a link to a tool page (details, send to, feedback).
   * @return node to continue function
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genToolLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    String link = fc.getAttribute("href");
    String xslVal = null;
    String xslUrl = null;
    String queryUri = null;
    String queryStartPage = null;
    // The resource URL is wrapped in encodeXmlFormsUri only for single documents; in a list the
    // row's resourceridesc is inserted as it is.
    boolean encodeUri = !doc.isList();

    // details: $detailsurl followed by the resource URL, for example
    // '<detailsurl>'+encodeXmlFormsUri('<dataurl>') for a single document.
    if (link.equalsIgnoreCase("details")) {
      xslVal = "$detailsurl";
      xslUrl = doc.isList() ? "normalize-space(xf:resourceridesc)"
          : "normalize-space($dataurl)";
    } else if (link.equalsIgnoreCase("sendto")) {
      xslVal = "$sendtourl";
      queryUri = doc.isList() ? "normalize-space(xf:resourceridesc)"
          : "normalize-space($dataurl)";
    } else if (link.equalsIgnoreCase("feedback")) {
      xslVal = "$feedbackurl";
      xslUrl = doc.isList() ? "normalize-space(xf:resourceridesc)"
          : "normalize-space($dataurl)";
      // feedback appends the URL like details and then adds '?StartPage=Feedback'.
      queryStartPage = "Feedback";
    } else if (link.equalsIgnoreCase("natsendto")) {
      // The xsl:value-of elements here are written into the text string itself instead of being
      // built with buildXSLNode like elsewhere. The mail body is host plus content access plus the
      // encoded data URL, and the subject is the resource's displayname property.
      com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
      node.addChild(

        IXMLNode.SIMPLETEXT,

        null,

        null,

        "javascript:open_url('mailto:?body='+getProtAndHost()+'" + "<xsl:value-of select=\"$contentaccess\"/>" +
             "'+encodeXmlFormsUri('" + "<xsl:value-of select=\"normalize-space($dataurl)\"/>" + "')" + "+'&amp;subject=" +
             "<xsl:value-of select=\"xf:resourceproperties/xf:property[@id='default:displayname']/xf:values/xf:valuedef/xf:value\"/>" + "'" + ")");
      return node.getParent().getParent();
    }
    // Shared tail for details, sendto and feedback: open_url_with_params(, then the base URL, the
    // optional additions and fixed window features.
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = addLinkTag(doc, parent, fc, null);
    com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "Y1QBX5", "df80723v");
    node
        .addChild(
          IXMLNode.SIMPLETEXT,
          null,
          null,
          "javascript:open_url_with_params(");
    if (xslVal != null) {
      node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, xslVal);
      node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        doc.getJSStringMask() + "'");
    }
    // Adds the resource as a further concatenated string, optionally encoded.
    if (xslUrl != null) {
      node.addChild(IXMLNode.SIMPLETEXT, null, null, "+");
      if (encodeUri)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, "encodeXmlFormsUri(");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, xslUrl);
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'");
      if (encodeUri)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, ")");
    }
    // queryUri and queryStartPage are mutually exclusive; sendto sets only the first, and feedback
    // sets only the second.
    if (queryUri != null) {
      node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        "+" + doc.getJSStringMask() + "'?Uri=" + doc.getJSStringMask() + "'+");
      if (encodeUri)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, "encodeXmlFormsUri(");
      node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "'");
      doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, queryUri);
      node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        doc.getJSStringMask() + "'");
      if (encodeUri)
        node.addChild(IXMLNode.SIMPLETEXT, null, null, ")");
    } else if (queryStartPage != null) {
      node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        ("+" + doc.getJSStringMask()
          + "'?StartPage="
          + queryStartPage
          + doc.getJSStringMask()
          + "'"));
    }
    // The window features are fixed here and do not come from getShowWindowParameters.
    node.addChild(

      IXMLNode.SIMPLETEXT,

      null,

      null,

      (","

        + doc.getJSStringMask()

        + "'"

        + "status=no,toolbar=no,menubar=no," + "resizable=yes"

        + doc.getJSStringMask()

        + "'"

        + ")"));

    return node.getParent().getParent();
  }

  /**
   * Returns the new anchor, which differs from the other builders that return an ancestor of the
   * script node, or null when used inside a list item.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genNav(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, boolean next, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, String resid) {
    String strTest = null, strOper = null;
    // Refuses to build a link inside a list item; the null returned here becomes doInsertDom's
    // result.
    if (doc.isInListItem()) {
      doc.blog(1, TXT_NEXTPREV_INLIST);

      return null;
    }
    if (next) {
      // Next is shown only while more items follow. With packetSize 10 and 25 items, packetNo 1
      // gives 20 < 25 and shows the link, while packetNo 2 gives 30 < 25 and hides it.
      strTest = "((number($packetNo)+1)*number($packetSize)) &lt; $" + doc.getItemCountVar();
      strOper = "+";
      if (com.torberel.wcm.app.xfbuilder.server.generator.controls.Control.isEmpty(resid))
        resid = "listlabel_next";
    } else {
      // Previous is shown whenever the current packet is after the first, that is, when packetNo
      // is greater than 0.
      strTest = "0 &lt; number($packetNo)";
      strOper = "-";
      if (com.torberel.wcm.app.xfbuilder.server.generator.controls.Control.isEmpty(resid))
        resid = "listlabel_previous";
    }
    // The anchor sits inside the xsl:if, so the link disappears entirely when the test fails.
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = doc.buildXSLNode(parent, XSLDocument.XSL_IF, strTest);
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode link = node.addChild(IXMLNode.ELEMENT, null, "a");
    if (com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument.debug)
      link.addAttribute("debugids89654UEW", "98df4rbg");
    int tabIndex508 = doc.isErrorCase() ? (2 * doc.getCurrentControlCount() + 1) : (doc.getTabIndexOffset() + doc.getCurrentControlCount());
    doc.addTabIndex(
      link,
      ((doc.getTabIndexOffset() + doc.getCurrentControlCount())),
      tabIndex508,
      "79re283ims");
    // Navigation reloads the same frame.
    link.addAttribute("target", "_self");
    // The href is "?" + $querystringpart + XMLFormID=<encoded
    // project>&packetNo=<n±1>&packetSize=<size>; $querystringpart is placed directly before
    // XMLFormID with no separator added here.
    node = doc.buildXSLNode(link, XSLDocument.XSL_ATTRIBUTE, "href");
    node.addChild(IXMLNode.SIMPLETEXT, null, null, "?");
    doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$querystringpart");
    node.addChild(
      IXMLNode.SIMPLETEXT,
      null,
      null,
      ("XMLFormID=" + URLEncoder.encode(doc.getProjectName()) + "&amp;packetNo="));
    // Computed in XPath at transform time, for example number($packetNo)+1, which turns packet 2
    // into 3.
    doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "number($packetNo)" + strOper + "1");
    node.addChild(IXMLNode.SIMPLETEXT, null, null, "&amp;packetSize=");
    doc.buildXSLNode(node, XSLDocument.XSL_VALUE_OF, "$packetSize");
    return link;
  }

  /**
   * Links to the value of a schema element: the anchor is emitted only when that element is
   * non-empty, and the value is escaped for JavaScript before it goes into open_url.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genRefLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    String ref = fc.getAttribute("href");
    String element = fc.getAttribute("schemaRef");
    element = getElementFromRef(element);
    // For the exact keywords, the element path is taken from the schemaRef attribute; otherwise
    // href itself holds the "DataSchema/" path.
    if (fc.getAttribute("href").equals("xmllink") || fc.getAttribute("href").equals("schemaRef")) {
      ref = fc.getAttribute("schemaRef");
    }
    // Returns null after logging, and doInsertDom passes that null on.
    if (isEmpty(ref)) {
      doc.blog(2, TXT_SCHEMAREF_HREF);
      return null;
    }

    String refelement = getElementFromRef(ref);
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = parent;

    String test = refelement + "!=''";
    // The same non-empty test is applied twice: in this outer xsl:if and again in the one
    // addLinkTag creates from test.
    node = doc.buildXSLNode(parent, XSLDocument.XSL_IF, (refelement + "!=''"));
    node = addLinkTag(doc, node, fc, test);
    // without JavaScript permission, values starting with "javascript:" get no link
    if (!doc.allowsJavaScript()) {
      // "javascript:" has 11 characters, so only the first 11 characters are lowercased through
      // the $ucletters/$lcletters translation and then compared.
      String lcval = "translate(substring(" + refelement + ",1, 11), $ucletters, $lcletters)";
      doc.buildXSLNode(node, XSLDocument.XSL_VARIABLE, "lcval", lcval);
      node = doc.buildXSLNode(node, XSLDocument.XSL_IF, "not(starts-with(normalize-space($lcval), 'javascript:'))");
    }
    com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "YQMCT5U", "viu3o3u09t");

    node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        "javascript:open_url(" + doc.getJSStringMask()
          + "'");

    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode hlpnode = node;
    boolean contentAccess = false;
    // Element data types rid and image set contentAccess, which is passed on to
    // substAliasesDynamic.
    if ("rid".equalsIgnoreCase(doc.getDataType(refelement)) || "image".equalsIgnoreCase(doc.getDataType(refelement))) {
      contentAccess = true;
    }
    String escapedRefelement = null;
    // escapeToJS is a stylesheet extension function applied to the string value, so the value can
    // sit inside the quoted open_url argument.
    escapedRefelement = "stringutils:escapeToJS(string(" + refelement + "))";
    // XPath test that substAliasesDynamic receives to detect elements marked isCollection='true'.
    String collectionCheck = refelement + "[@isCollection='true']";

    // The value-of goes under the node that substAliasesDynamic returns, which may differ from
    // node.
    hlpnode = doc.substAliasesDynamic(hlpnode, refelement, contentAccess, collectionCheck);

    // The closing quote and parenthesis are added to node, not hlpnode, so they follow whatever
    // substAliasesDynamic built.
    doc.buildXSLNode(hlpnode, XSLDocument.XSL_VALUE_OF, escapedRefelement);
    node.addChild(
        IXMLNode.SIMPLETEXT,
        null,
        null,
        doc.getJSStringMask() + "')");

    return node.getParent().getParent();
  }

  /**
   * Property counterpart of genRefLink: reads the value of a resource property instead of a schema
   * element, uses the property's data type, and passes no collection check.
   */
  private com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode genPropertyRefLink(com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument doc, com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode parent, com.torberel.wcm.app.xfbuilder.server.generator.IFormControl fc) {
    String ref = fc.getAttribute("href");
    String property = fc.getAttribute("propertyRef");
    property = getPropertyNameFromRef(property);
    // The property name comes from the href path, or from the propertyRef attribute when href is
    // the "propertyRef" keyword.
    if (fc.getAttribute("href").equals("propertyRef")) {
      ref = fc.getAttribute("propertyRef");
    }
    // Reuses the schemaRef message when no property reference is found.
    if (isEmpty(ref)) {
      doc.blog(2, TXT_SCHEMAREF_HREF);
      return null;
    }

    // The property name is recomputed from the resolved ref, replacing the value taken from the
    // propertyRef attribute above.
    property = getPropertyNameFromRef(ref);
    // XPath to the property's value, for example
    // ./xf:resourceproperties/xf:property[@id='P']/xf:values/xf:valuedef/xf:value for a property
    // named P.
    String refprop = "./xf:resourceproperties/xf:property[@id=\'" + property + "\']/xf:values/xf:valuedef/xf:value";
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode node = parent;

    String test = refprop + "!=''";
    // As in genRefLink, the non-empty test is both the outer xsl:if and addLinkTag's inner test.
    node = doc.buildXSLNode(parent, XSLDocument.XSL_IF, (refprop + "!=''"));
    node = addLinkTag(doc, node, fc, test);
    com.torberel.wcm.app.xfbuilder.server.generator.DebugMode.addDebugId(node, fc, "T7IUW6", "c793rt4");
    node.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:open_url(" + doc.getJSStringMask()
      + "'");
    com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode hlpnode = node;
    boolean contentAccess = false;
    // Here the scheme check is placed after the open_url( text, so only the value inside the call
    // is made conditional.
    if (!doc.allowsJavaScript()) {
      doc.buildXSLNode(node, XSLDocument.XSL_VARIABLE, "lcval", "translate(substring(" + refprop + ", 1, 11), $ucletters, $lcletters)");
      hlpnode = doc.buildXSLNode(node, XSLDocument.XSL_IF, "not(starts-with(normalize-space($lcval), 'javascript:'))");
    }
    // Property data types rid and image set contentAccess, the same rule genRefLink applies to
    // element types.
    String dataType = doc.getPropertyDataType(property);
    if ("rid".equalsIgnoreCase(dataType) || "image".equalsIgnoreCase(dataType)) {
      contentAccess = true;
    }
    hlpnode = doc.substAliasesDynamic(hlpnode, refprop, contentAccess, null);
    // The value is escaped with escapeToJS because it is inserted inside a quoted JavaScript
    // argument.
    doc.buildXSLNode(hlpnode, XSLDocument.XSL_VALUE_OF, "stringutils:escapeToJS(string(" + refprop + "))");
    node.addChild(IXMLNode.SIMPLETEXT, null, null, doc.getJSStringMask() + "')");
    return node.getParent().getParent();
  }

}
