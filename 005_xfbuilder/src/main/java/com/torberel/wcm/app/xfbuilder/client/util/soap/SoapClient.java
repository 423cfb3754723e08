package com.torberel.wcm.app.xfbuilder.client.util.soap;

import com.torberel.wcm.app.xfbuilder.util.soap.Message;

/**
 * This is a common interface for the soap client. For the communication
 * exists a lot of interchangeable implementations, they all implement
 * this interface.
 */
public interface SoapClient {
  /**
   * This sends a message and returns the response-message
   * @param message
   * @return the response
   */
  Message send(Message message);
}
