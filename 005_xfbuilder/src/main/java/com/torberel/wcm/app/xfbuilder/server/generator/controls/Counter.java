/*
 * Renders an item counter as an XSL value of position(), preceded by an "item counter" comment,
 * without adding a wrapper node.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

public class Counter extends TextValue {
   public Counter(IFormControl fc) {
      super (fc);
   }

   /**
    * Returns parent unchanged, so any wrapper keeps inserting into the same node; position()
    * counts within the current XSL context, starting at 1.
    */
   protected IXMLNode doInsertDom (CreateXSLDocument doc, IXMLNode parent) {
      parent.addChild (IXMLNode.COMMENT, null, null, "item counter");
      doc.buildXSLNode (parent, XSLDocument.XSL_VALUE_OF, "position()");
      return parent;
   }

   /**
    * When empty is EMPTY_EMPTY_COLUMN the cell is always visible; otherwise the inherited condition applies.
    */
   public String getTableCellVisibilityCondition (CreateXSLDocument doc) {
      if (empty == EMPTY_EMPTY_COLUMN) return "true";
      else            return super.getTableCellVisibilityCondition (doc);
   }
}
