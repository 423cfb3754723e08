/*
 * Builds XSL output for one form control as a chain of wrapping controls, each of which may hold a
 * sub control. insertDom lets a control add its own node through doInsertDom, hands the node
 * returned to the sub control, then calls finishInsertDom, so outer controls enclose inner ones.
 * Every control in a chain shares the innermost IFormControl, whose schemaRef, propertyRef and id
 * attributes are read once at construction. The reference helpers turn these attributes into XPath
 * strings into the data or into xf:resourceproperties, and genErrorNode builds an xsl:choose on
 * validation errors.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

abstract class Control implements IControl, ControlConstants {
   private Control subControl;
   private IFormControl fc;
   private String schemaRef, propRef, idProp, id;
   
   /**
    * Runs the other constructor with the wrapped control's form control, which reads the
    * attributes and sets subControl to null, and then links to sub; sub must not be null.
    */
   Control (Control sub) {
      this (sub.fc);
      subControl = sub;
   }

   Control (IFormControl fc) {
      this.fc = fc;
      subControl = null;
      schemaRef = getFormControl().getAttribute(FCATTR_REF);
      propRef = getFormControl().getAttribute(FCATTR_PROPREF);
      id = getFormControl().getID();
      idProp = getFormControl().getAttribute(FCATTR_ID);
   }
   
   /**
    * With no sub control the answer is "true"; otherwise the innermost control, or an override
    * such as Counter's, decides.
    */
   public String getVisibilityCondition (CreateXSLDocument doc) {
      if (subControl != null) return subControl.getVisibilityCondition (doc);
      else return "true";
   }

   public String getTableCellVisibilityCondition (CreateXSLDocument doc) {
      if (subControl != null)
         return subControl.getTableCellVisibilityCondition (doc);
      else
         return "true";
   }
   
   /**
    * The node doInsertDom returns becomes the parent for the sub control, and finishInsertDom runs
    * only after the whole sub chain is in; for a Button over a Link over a Label, the Link gets
    * the new nobr as its parent.
    */
   public void insertDom (CreateXSLDocument doc, IXMLNode parent) {
      parent = doInsertDom (doc, parent);
      if (subControl != null)
         subControl.insertDom (doc, parent);
      finishInsertDom (doc);
   }

   public void finishInsertDom (CreateXSLDocument doc) {
   }

   protected abstract IXMLNode doInsertDom(CreateXSLDocument doc, IXMLNode parent);

   protected IFormControl getFormControl () {
      return fc;
   }

   /**
    * The end of the chain yields false, so this is true only where a subclass overrides it.
    */
   protected boolean isInsideNobr() {
      return subControl != null && subControl.isInsideNobr();
   }

   protected Control getSubControl() {
      return subControl;
   }

   protected Control setSubControl(Control sub_con) {
      return subControl = sub_con;
   }
   
   protected String getID() {
      return id;
   }
   
   protected String getIDProp() {
      return idProp;
   }
   
   protected String getReferencedElement (String subElement) {
      if (!hasSchemaRef())
         return null;

      String val = this.getElementFromRef(schemaRef);
      if (isEmpty(val)) {
         return null;
      }
      if (subElement != null) {
         return val + "_values" + "/value[@param='" + subElement + "']";
      }
      else {
         return val;
      }
   }

   protected String getReferencedPropertyName() {
      if (!hasPropertyRef())
         return null;
      
      return getPropertyFromRef(propRef);
   }

   protected String getReferencedPropertyValue (String subElement) {
      if (!hasPropertyRef()) return null;

      if (subElement != null) {
         return "xf:resourceproperties/xf:property[@id='"
            + getPropertyFromRef(propRef).trim() + "']/xf:values/xf:valuedef/xf:displayValue[@param='" + subElement + "']";
      }
      else {
         return "xf:resourceproperties/xf:property[@id='"
            + getPropertyFromRef(propRef).trim() + "']/xf:values/xf:valuedef/xf:value";
      }
   }

   /**
    * Prefers the schema element and falls back to the property name only when the element is null.
    */
   protected String getReferencedName() {
      String val = getReferencedElement(null);
      if (val != null)
         return val;

      return getReferencedPropertyName();
   }

   /**
    * Unlike getReferencedName, an empty element string also falls through to the property path.
    */
   protected String getReferencedValue (String subElement) {
      String val = getReferencedElement(subElement);
      if (!isEmpty(val))
         return val;

      return getReferencedPropertyValue(subElement);
   }

   protected boolean hasSchemaRef () {
      return !isEmpty(schemaRef);
   }

   protected boolean hasPropertyRef () {
      return !isEmpty(propRef);
   }

   protected String getElementFromRef(String ref) {
      String element = getElement(ref, "DataSchema");
      if (isEmpty(element)) {
         return element;
      }
      return element;
   }

   protected String getPropertyValueFromRef(String ref) {
      String p = getPropertyFromRef(ref);
      if (isEmpty(ref)) {
         return null;
      }
      // wcm property stuff
      return "xf:resourceproperties/xf:property[@id='" + p.trim() + "']" + "/xf:values/xf:valuedef/xf:value";
   }

   /**
    * getElement returns null only for a null ref, so the check on ref also keeps p non-null before
    * trim; a whitespace-only ref yields an empty string.
    */
   protected String getPropertyNameFromRef(String ref) {
      String p = getPropertyFromRef(ref);
      if (isEmpty(ref)) {
         return null;
      }

      return p.trim();
   }

   private String getPropertyFromRef(String ref) {
      return getElement(ref, "Properties");
   }

   protected String getPropertyId() {
      return getPropertyNameFromRef(propRef);
   }

   /**
    * Strips a leading token segment with or without a leading slash, then any leading slashes,
    * then the first remaining segment. Example: "/DataSchema/root/a/b" becomes "root/a/b", then
    * "a/b".
    */
   private String getElement(String ref, String token) {
      if (ref == null)
         return null;

      ref = ref.trim();

      if (isEmpty(ref)) {
         return ref;
      }

      if (ref.startsWith("/" + token + "/")) {
         ref = ref.substring(token.length() + 2);
      }
      else if (ref.startsWith(token + "/")) {
         ref = ref.substring(token.length() + 1);
      }
      while (ref.indexOf("/") == 0) {
         ref = ref.substring(1);
      }

      ref = ref.indexOf("/") > 0 ? ref.substring(ref.indexOf("/") + 1) : ref;

      return ref;
   }

   /**
    * A string of spaces counts as non-empty here.
    */
   protected static boolean isEmpty(String str) {
      return (str == null || str.length() <= 0) ? true : false;
   }

   protected IXMLNode genErrorNode (XSLDocument doc, IXMLNode parent, IFormControl fc) {
      if (fc == null) {
         return parent;
      }
      String ref = fc.getAttribute("schemaRef");
      String propertyRef = fc.getAttribute("propertyRef");
      if (isEmpty(ref) && isEmpty(propertyRef)) {
         return parent;
      }

      String element = getElementFromRef(ref);
      String property = getPropertyFromRef(propertyRef);
      String cond;
      if (!isEmpty(element)) {
         if (!isEmpty(property)) {
            cond = "(./xf:ValidationError/@tagname='" + element + "') or "
               + "(./xf:ValidationError/@tagname='" + "wcmprop." + property + "')";
            String cl = fc.getAttribute("class");
            // A class starting with "ts" also matches the _date___ and _time___ tag names of both
            // the element and the property.
            if (cl != null && cl.startsWith("ts")) {
               cond += " or (./xf:ValidationError/@tagname='" + element + "_date___') or (./xf:ValidationError/@tagname='" + "wcmprop." + property + "_date___')";
               cond += " or (./xf:ValidationError/@tagname='" + element + "_time___') or (./xf:ValidationError/@tagname='" + "wcmprop." + property + "_time___')";
            }
         }
         else {
            String cl = fc.getAttribute("class");
            cond = "./xf:ValidationError/@tagname='" + element + "'";
            if (cl != null && cl.startsWith("ts")) {
               cond += " or (./xf:ValidationError/@tagname='" + element + "_date___')";
               cond += " or (./xf:ValidationError/@tagname='" + element + "_time___')";
            }
         }
      }
      else {
         cond = "./xf:ValidationError/@tagname='wcmprop." + property + "'";
         String cl = fc.getAttribute("class");
         if (cl != null && cl.startsWith("ts")) {
            cond += " or (./xf:ValidationError/@tagname='wcmprop." + property + "_date___')";
            cond += " or (./xf:ValidationError/@tagname='wcmprop." + property + "_time___')";
         }
      }
      IXMLNode node = doc.buildXSLNode(parent, XSLDocument.XSL_CHOOSE);
      doc.buildXSLNode(node, XSLDocument.XSL_WHEN, cond);
      doc.buildXSLNode(node, XSLDocument.XSL_OTHERWISE);
      return node;
   }

   protected void addResourceLink (CreateXSLDocument doc, IXMLNode parent, String prefix, String ID) {
      addResourceLink (doc, parent, prefix, ID, true);
   }

   /**
    * With no form type the resource path is closed with the raw ID, otherwise with the key the
    * document gives for prefix plus ID; the result goes through the outputvalue template when
    * escaping is disabled, else into an xsl:value-of with an extra "no" argument.
    */
   protected void addResourceLink (CreateXSLDocument doc, IXMLNode parent, String prefix, String ID, boolean disableOutputEscaping) {
      if (parent == null)
         return;

      String resKey = doc.getResourceKey(prefix + ID);
      String key = isEmpty(doc.getFormType()) ?
         doc.getResourcePath() + "'" + ID + "']" :
         doc.getResourcePath() + "'" + resKey + "']";
      if (disableOutputEscaping) {
         callOutputTemplate(doc, parent, key);
      }
      else {
         doc.buildXSLNode(parent, XSLDocument.XSL_VALUE_OF, key, "no");
      }
   }

   /**
    * Emits an xsl:call-template named outputvalue whose value parameter is the given expression.
    */
   protected void callOutputTemplate (CreateXSLDocument doc, IXMLNode parent, String value) {
      IXMLNode node = doc.buildXSLNode(parent, XSLDocument.XSL_CALL_TEMPLATE, "outputvalue");
      doc.buildXSLNode(node, XSLDocument.XSL_WITH_PARAM, "value" ,value);
   }
}
