/*
 * Keeps the parser settings (validation off and namespace awareness on by default) and a stored
 * handler. The two short parse calls hand these to the abstract three-argument parse, so a
 * subclass only has to implement that one method.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * basic parser wrapper class
 */
public abstract class AbstractSAXParser implements ISAXParser {

  boolean m_Validation = false;
  boolean m_NameSpaceAware = true;

  DefaultHandler m_DefaultHandler = null;

  public void setValidation(boolean value) {
    m_Validation = value;
  }

  public boolean getValidation() {
    return (m_Validation);
  }

  /**
   * Despite its get prefix, this sets the namespace flag; the parse overloads here never read it,
   * and only a subclass's parse applies it.
   */
  public void getNameSpaceAware(boolean value) {
    m_NameSpaceAware = value;
  }

  public boolean getNameSpaceAware() {
    return (m_NameSpaceAware);
  }

  public void setDefaultHandler(DefaultHandler defaulthandler) {
    m_DefaultHandler = defaulthandler;
  }

  /**
   * Uses the stored handler, which stays null until setDefaultHandler is called, together with the
   * stored validation flag.
   */
  public void parse(InputStream in) throws SAXException, IOException {
    parse(in, m_DefaultHandler, m_Validation);
  }

  public void parse(InputStream in, boolean validation) throws SAXException, IOException {
    parse(in, m_DefaultHandler, validation);
  }

  public abstract void parse(InputStream in, DefaultHandler defaulthandler, boolean validation) throws SAXException, IOException;

}
