package com.torberel.wcm.app.xfbuilder.server.generator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The node kinds IXMLNode names: header, raw text, node list. */
public class XMLNodeTest {

  @Test
  public void writesEachKindOfNode() {
    XMLNode root = new XMLNode(IXMLNode.NODELISTONLY);
    IXMLNode header = root.addChild(IXMLNode.HEADER, null, "xml");
    header.addAttribute("version", "1.0");
    IXMLNode el = root.addChild("xsl", "text");
    el.addChild(IXMLNode.SIMPLETEXT, null, null, "&amp;packetSize=");
    String out = root.toString();
    // a header is a processing instruction, simple text goes out verbatim, the list has no tag
    assertEquals(true, out.trim().startsWith("<?xml version=\"1.0\"?>"));
    assertEquals(true, out.contains("<xsl:text>&amp;packetSize=</xsl:text>"));
  }
}
