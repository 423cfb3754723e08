/*
 * Declares the parser contract: settings for validation, namespace awareness and a default
 * handler, plus three parse overloads. In AbstractSAXParser the shorter two overloads fill in the
 * stored handler and the stored validation flag.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * basic parser interface
 */
public interface ISAXParser {

  public void setValidation(boolean value);

  public boolean getValidation();

  /**
   * Sets, not reads, the namespace flag.
   */
  public void getNameSpaceAware(boolean value);

  public boolean getNameSpaceAware();

  public void setDefaultHandler(DefaultHandler defaulthandler);

  public void parse(InputStream in) throws SAXException, IOException;

  public void parse(InputStream in, boolean validation) throws SAXException, IOException;
  /**
   * parses input using the given handler
   */
  public void parse(InputStream in, DefaultHandler defaulthandler, boolean validation) throws SAXException, IOException;

}
