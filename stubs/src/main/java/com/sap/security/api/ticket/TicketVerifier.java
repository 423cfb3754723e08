/*
 * Stand-in for the UME logon ticket holder (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api.ticket;

public class TicketVerifier {
  private final String ticket;

  /** Holds the logon ticket (the SSO cookie value) the user logged on with. */
  public TicketVerifier(String ticket) {
    this.ticket = ticket;
  }

  public String getTicket() {
    return ticket;
  }
}
