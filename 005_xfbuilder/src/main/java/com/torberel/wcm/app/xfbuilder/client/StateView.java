/*
 * A status bar that shows a progress bar beside a text label. Callers set a maximum, advance the
 * bar step by step with setNext, and reset it with clear. getLock and releaseLock manage a plain
 * boolean flag that the caller holds between them.
 */
package com.torberel.wcm.app.xfbuilder.client;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

public class StateView extends JPanel {

  private JProgressBar progressBar = new JProgressBar();
  private JLabel text = new JLabel();
  private boolean locked = false;

  /** 
   * constructor
   */
  public StateView() {
    GridLayout gl = new GridLayout(1, 2);
    gl.setHgap(10);
    gl.setVgap(10);
    this.setLayout(gl);
    this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // A maximum of 1 and value 0 make the bar show 0% before any task sets its own maximum.
    progressBar.setMaximum(1);
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    this.add(progressBar);
    this.add(text);
  }

  public boolean getLock(){
    if (!locked){
      // Sets the flag and returns true. A second call before releaseLock returns false.
      return locked = !locked;
    }
    return false;
  }

  /**
   * Clears the flag whoever set it, and always returns true.
   */
  public boolean releaseLock(){
    locked = false;
    return true;
  }

  public void setMax(int max) {
    progressBar.setMaximum(max);
  }

  public void set(String textval, int progress) {
    text.setText(textval);
    progressBar.setValue(progress);
  }

  public void setNext(String textval) {
    text.setText(textval);
    // Adds one step. For example, with a maximum of 3, three calls from 0 fill the bar.
    progressBar.setValue(progressBar.getValue() + 1);
  }

  public void setText(String textval) {
    text.setText(textval);
  }

  public void clear() {
    text.setText(null);
    progressBar.setMaximum(1);
    progressBar.setValue(0);
  }
}
