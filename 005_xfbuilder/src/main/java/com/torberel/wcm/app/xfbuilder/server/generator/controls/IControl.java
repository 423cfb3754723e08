/*
 * The contract ControlFactory returns: insert a control's XSL under a parent node and give its
 * visibility conditions.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.xsldocs.CreateXSLDocument;

public interface IControl {
   void insertDom (CreateXSLDocument doc, IXMLNode parent);
   String getVisibilityCondition (CreateXSLDocument doc);
   String getTableCellVisibilityCondition (CreateXSLDocument doc);
}
