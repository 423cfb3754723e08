/*
 * Wraps a javax.mail SendFailedException as a WcmException and keeps it so that callers can read
 * which addresses were sent, which were valid but unsent, and which were invalid.
 */
package com.torberel.wcm.util.channels;

import com.torberel.wcm.WcmException;

import javax.mail.Address;
import javax.mail.SendFailedException;

public class PartialSendException extends WcmException{

  private SendFailedException e;
  public PartialSendException( SendFailedException e ){
    super( e );
    this.e = e;
  }

  public Address []getValidSentAddresses(){
    return e.getValidSentAddresses();
  }

  public Address []getValidUnsentAddresses(){
    return e.getValidUnsentAddresses();
  }

  public Address []getInvalidAddresses(){
    return e.getInvalidAddresses();
  }
}
