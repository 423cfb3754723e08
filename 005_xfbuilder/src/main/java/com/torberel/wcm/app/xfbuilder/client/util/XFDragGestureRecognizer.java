package com.torberel.wcm.app.xfbuilder.client.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Starts a drag from a mouse press followed by a drag that moves more than 2 pixels away from the
 * press point.
 */
public class XFDragGestureRecognizer extends DragGestureRecognizer implements MouseListener, MouseMotionListener {



  private int modifiers = 0;
  private Point point;


  public XFDragGestureRecognizer(DragSource ds, Component c, int sa, DragGestureListener dgl) {
    super(ds, c, sa, dgl);
  }


  public XFDragGestureRecognizer(DragSource ds, Component c, int sa) {
    super(ds, c, sa);
  }


  public XFDragGestureRecognizer(DragSource ds, Component c) {
    super(ds, c);
  }


  public XFDragGestureRecognizer(DragSource ds) {
    super(ds);
  }


  /**
   * Register listeners. Registers with the Component a MouseListener and a MouseMotionListener.
   */

  protected void registerListeners() {
    getComponent().addMouseListener(this);
    getComponent().addMouseMotionListener(this);
  }


  /**
   * Unregister listeners. Unregisters the MouseListener and MouseMotionListener from the Component for which drag gestures are recognized.
   */

  protected void unregisterListeners() {
    getComponent().removeMouseListener(this);
    getComponent().removeMouseMotionListener(this);
  }


  /**
   * Query the initiating modifiers for this Event.
   * 
   * @return the initiating modifiers
   */

  public int getInitModifiers() {
    return modifiers;
  }


  public void mouseClicked(MouseEvent e) {
    //nothing
  }


  public void mouseEntered(MouseEvent e) {
    //nothing

  }


  public void mouseExited(MouseEvent e) {
    //nothing
  }


  public void mousePressed(MouseEvent event) {
    // Each press starts a fresh event sequence, so events from an earlier gesture are not reported
    // with this one.
    resetRecognizer();
    appendEvent(event);
    // Reference point for the threshold check and the origin passed with the gesture.
    point = event.getPoint();
  }


  public void mouseReleased(MouseEvent e) {
    //nothing
  }


  public void mouseDragged(MouseEvent event) {
    // Reacts only when the source allows copy, move or link. The gesture is always reported as
    // MOVE.
    if ((sourceActions & (DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK)) != 0) {
      // Kept from the latest drag event and returned by getInitModifiers.
      modifiers = event.getModifiers();
      appendEvent(event);
      // Fires when x or y moves more than 2 away from the press point. For example, a press at
      // (10,10) dragged to (13,10) or (7,10) fires.
      if (Math.abs(event.getPoint().x - point.x) > 2 || Math.abs(event.getPoint().y - point.y) > 2)
        // fire event
        fireDragGestureRecognized(DnDConstants.ACTION_MOVE, point);
    }
  }


  public void mouseMoved(MouseEvent e) {
    //nothing
  }

}
