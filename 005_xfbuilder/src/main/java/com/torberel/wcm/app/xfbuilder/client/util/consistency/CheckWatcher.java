/*
 * Reports a named check's progress to a StateView. checkStarted resets the view and sets its
 * maximum, each stepStarted advances it with a description, and checkFinished advances it once
 * more with a localized completion message.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import com.torberel.wcm.app.xfbuilder.client.StateView;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class CheckWatcher {

  private ResourceBundle res;

  private StateView state;

  private String checkName;


  public CheckWatcher(StateView state,Locale loc) {
    this.res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.util.consistency.Res",loc);
    this.state = state;
  }

  public void checkStarted(String checkName,int steps) {
    this.checkName = checkName;
    this.state.clear();
    // One slot more than the step count leaves room for the message from checkFinished; with 3
    // steps the maximum is 4.
    this.state.setMax(steps+1);
  }

  public void checkFinished() {
    String msg = res.getString("xmsg_check_finished");
    // checkName is argument 0 of the pattern, so checkStarted must run first or it is null.
    msg = MessageFormat.format(msg,checkName);
    state.setNext(msg);
  }

  public void stepStarted(String desc) {
    state.setNext(desc); 
  }

  public void stepFinished() {
  }
}
