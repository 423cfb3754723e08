/*
 * Wraps a sub control's output in a nobr element, adding one only when the document reports it is
 * not already inside a nobr.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

public class Button extends Control implements ControlConstants {
   Button (Control sub) {
      super (sub);
   }
      
   protected IXMLNode doInsertDom (CreateXSLDocument doc, IXMLNode parent) {
      if (!doc.isInsideNobr())
         parent = parent.addChild (IXMLNode.ELEMENT, null, "nobr");
      return parent;
   }
}
