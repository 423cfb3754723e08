package com.torberel.wcm.app.xfbuilder.util.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks whether a piece of markup (such as the HTML an include item holds) is well-formed XML.
 * The piece may have several top-level elements and text between them.
 */
public class CheckXML {

  private static final String ROOT = "checkxmlroot";

  /**
   * Returns "ok" if the text is well-formed, else the parser's error text with its line and
   * column.
   */
  public static String checkXML(String text) {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
          throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
          throw e;
        }
      });
      builder.parse(new InputSource(new StringReader("<" + ROOT + ">\n" + (text == null ? "" : text) + "\n</" + ROOT + ">")));
      return "ok";
    } catch (SAXParseException e) {
      // the first line is the wrapping root element
      return "Line " + (e.getLineNumber() - 1) + ", column " + e.getColumnNumber() + ": " + e.getMessage();
    } catch (Exception e) {
      return e.getMessage() == null ? e.toString() : e.getMessage();
    }
  }
}
