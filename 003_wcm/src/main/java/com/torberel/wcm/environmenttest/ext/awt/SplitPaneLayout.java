/*
 * Lays out a SplitPane as two panes separated by a draggable divider panel: HORIZONTAL stacks a
 * top pane over a bottom pane, and any other orientation places a left pane beside a right pane.
 * The shared dividerLocation, a pixel offset from the leading inset, drives layoutContainer. Three
 * things change it: the setters; ResizeListener, which shifts it by resizeWeight times each size
 * change and then enforces minimum sizes; and the mouse listeners on the divider, which drag a
 * temporary preview bar and commit its clamped position on release. The three size queries share
 * one scheme: sum along the split axis, maximum across it.
 */
package com.torberel.wcm.environmenttest.ext.awt;

class SplitPaneLayout implements java.awt.LayoutManager2{
  /**
   * Constraint values for the two panes; LEFT and RIGHT below are the same Integer objects, so TOP
   * and LEFT compare equal under both equals and ==, as do BOTTOM and RIGHT.
   */
  public static final Integer TOP = new Integer(0);
  public static final Integer BOTTOM = new Integer(1);
  /**
   * Constraint passed when the constructor adds the divider panel to the target.
   */
  private static final Integer DIVIDER = new Integer(2);
  public static final Integer LEFT = TOP;
  public static final Integer RIGHT = BOTTOM;
  /**
   * Orientation codes; HORIZONTAL means a horizontal divider between top and bottom panes, and
   * every check tests only for HORIZONTAL, so any other value behaves like VERTICAL.
   */
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private int orientation;
  /**
   * Maps each component to the non-null constraint it was added with; entries are dropped in
   * removeLayoutComponent.
   */
  private java.util.Hashtable constraints;
  /**
   * Size in pixels of the first pane along the split axis, measured from the leading inset. Being
   * a double, repeated fractional resizeWeight shifts accumulate here; layout truncates it with an
   * int cast.
   */
  private double dividerLocation;
  private int dividerWidth;
  /**
   * Share of each size change given to the first pane: 0.5 splits it evenly, 0 keeps the first
   * pane's size fixed, 1 gives the whole change to it.
   */
  private double resizeWeight;
  private java.awt.Panel divider;
  private SplitPane target;
  // preview panel shown while the divider is being dragged
  private java.awt.Panel virtualDivider;
  /**
   * Target's extent along the split axis when last seen, so ResizeListener can compute the change
   * since then.
   */
  private int oldSize;


  /**
   * constructor
   * @param orientation int
   */
  public SplitPaneLayout(int orientation, SplitPane target) {
    // Picks the cursor and drag listener by orientation and starts the divider at half the
    // target's current extent. If the target has no size yet, both dividerLocation and oldSize
    // start at 0, and the first resize then adds resizeWeight of the whole new size, e.g. 0.5 ×
    // 400 = 200.
    this.target = target;
    this.orientation = orientation;
    constraints = new java.util.Hashtable();
    divider = new java.awt.Panel();
    divider.setBackground(java.awt.Color.lightGray);
    dividerWidth = 2;
    if (orientation == HORIZONTAL) {
      divider.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.N_RESIZE_CURSOR));
      HorizontalMoveListener l = new HorizontalMoveListener();
      divider.addMouseListener(l);
      divider.addMouseMotionListener(l);
      // Integer division, so an odd height of 301 gives 150.
      dividerLocation = target.getSize().height/2;
      oldSize = target.getSize().height;
    } else {
      divider.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.W_RESIZE_CURSOR));
      VerticalMoveListener l = new VerticalMoveListener();
      divider.addMouseListener(l);
      divider.addMouseMotionListener(l);
      dividerLocation = target.getSize().width/2;
      oldSize = target.getSize().width;
    }
    virtualDivider = null;
    resizeWeight = 0.5;
    // Every resize of the target will shift the divider and reapply the minimum sizes.
    target.addComponentListener(new ResizeListener());
    // Makes the divider a child of the target so it is painted and receives the mouse events its
    // listeners handle.
    target.add(divider, DIVIDER);
  }

  /**
   * Sets the first pane's size in pixels directly; no layout is triggered and no minimum sizes are
   * checked.
   */
  public void setDividerLocation(int dividerLocation) {
    this.dividerLocation = dividerLocation;
  }

  /**
   * Converts a fraction of the target's current full extent, insets included, to pixels; e.g. 0.25
   * of a 400-pixel-tall target gives 100. The result is not clamped and no layout is triggered.
   */
  public void setDividerLocation(double dividerLocation) {
    int size;
    if (orientation == HORIZONTAL) {
      size = target.getSize().height;
    } else {
      size = target.getSize().width;
    }
    this.dividerLocation = dividerLocation * size;
  }

  /**
   * Thickness of the divider along the split axis; the size queries, layout, minimum checks and
   * drag clamps all add or subtract it.
   */
  public void setDividerWidth(int dividerWidth) {
    this.dividerWidth = dividerWidth;
  }

  public void setResizeWeight(double resizeWeight) {
    this.resizeWeight = resizeWeight;
  }


  /**
   * Only non-null constraints are recorded; a null constraint leaves any earlier entry for the
   * component in place.
   */
  public void addLayoutComponent(java.awt.Component c, Object constraints) {
    if (constraints != null) {
      this.constraints.put(c, constraints);
    }
  }

  public float getLayoutAlignmentX(java.awt.Container target) {
    return 0.0f;
  }

  public float getLayoutAlignmentY(java.awt.Container target) {
    return 0.0f;
  }

  /**
   * Nothing is cached between layouts, so there is nothing to discard.
   */
  public void invalidateLayout(java.awt.Container target) {
  }

  /**
   * maximumLayoutSize
   * @param target Container
   * @return Dimension
   */
  public java.awt.Dimension maximumLayoutSize(java.awt.Container target) {
    // Sums the visible panes' maximum heights (or widths) along the split axis, adds the divider
    // only when both panes are visible, and takes the larger cross-axis maximum; insets are added
    // on both axes. A pane counts only if it is non-null and visible. Example for HORIZONTAL with
    // insets of 5: panes of 100×50 and 80×70 with a 2-pixel divider give width 100+10 = 110 and
    // height 10+50+70+2 = 132.
    java.awt.Dimension ret = null;
    synchronized (target.getTreeLock()) {
      SplitPane split = (SplitPane) target;
      if (orientation == HORIZONTAL) {
        boolean topVisible = split.getTopComponent() != null && split.getTopComponent().isVisible();
        boolean bottomVisible = split.getBottomComponent() != null && split.getBottomComponent().isVisible();
        int minh = split.getInsets().top + split.getInsets().bottom;
        int minw = 0;
        if (topVisible) {
          minh += split.getTopComponent().getMaximumSize().height;
          int w = split.getTopComponent().getMaximumSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        if (bottomVisible) {
          minh += split.getBottomComponent().getMaximumSize().height;
          int w = split.getBottomComponent().getMaximumSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        // The divider takes space only when both panes are shown.
        if (topVisible && bottomVisible) {
          minh += dividerWidth;
        }
        minw += split.getInsets().left + split.getInsets().right;
        ret = new java.awt.Dimension(minw, minh);
      }
      else {
        boolean leftVisible = split.getLeftComponent() != null && split.getLeftComponent().isVisible();
        boolean rightVisible = split.getRightComponent() != null && split.getRightComponent().isVisible();
        int minw = split.getInsets().left + split.getInsets().right;
        int minh = 0;
        if (leftVisible) {
          minw += split.getLeftComponent().getMaximumSize().width;
          int h = split.getLeftComponent().getMaximumSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (rightVisible) {
          minw += split.getRightComponent().getMaximumSize().width;
          int h = split.getRightComponent().getMaximumSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (leftVisible&&rightVisible) {
          minw += dividerWidth;
        }
        minh += split.getInsets().top + split.getInsets().bottom;
        ret = new java.awt.Dimension(minw, minh);
      }
    }
    return ret;
  }

  public void addLayoutComponent(String name, java.awt.Component c) {
  }

  /**
   * The first pane gets (int) dividerLocation pixels, the divider the next dividerWidth, and the
   * second pane the rest of the interior. E.g. 200 pixels of interior height, location 100 and
   * width 2 give top rows 0–99, divider rows 100–101, and a 98-pixel bottom pane starting at 102.
   * With one pane visible it fills the interior and the divider's bounds stay as they were; with
   * none, nothing is moved.
   */
  public void layoutContainer(java.awt.Container target) {
    synchronized (target.getTreeLock()) {
      SplitPane split = (SplitPane) target;
      if (orientation == HORIZONTAL) {
        // lay out vertically
        boolean topVisible = split.getTopComponent() != null && split.getTopComponent().isVisible();
        boolean bottomVisible = split.getBottomComponent() != null && split.getBottomComponent().isVisible();
        int maxh = split.getSize().height - split.getInsets().top - split.getInsets().bottom;
        if (topVisible && bottomVisible) {
          int htop = (int)dividerLocation;
          // Negative when dividerLocation plus dividerWidth exceeds maxh; no clamp is applied in
          // this method.
          int hbot = maxh - (int)dividerLocation - dividerWidth;
          split.getTopComponent().setBounds(target.getInsets().left, target.getInsets().top, target.getSize().width - target.getInsets().right - target.getInsets().left, htop);
          split.getBottomComponent().setBounds(target.getInsets().left, target.getInsets().top + (int) dividerLocation + dividerWidth, target.getSize().width - target.getInsets().right - target.getInsets().left, hbot);
          divider.setBounds(target.getInsets().left, target.getInsets().top + (int) dividerLocation, target.getSize().width - target.getInsets().right - target.getInsets().left, dividerWidth);
        }
        else if (topVisible) {
          split.getTopComponent().setBounds(target.getInsets().left, target.getInsets().top, target.getSize().width - target.getInsets().right - target.getInsets().left, maxh);
        }
        else if (bottomVisible) {
          split.getBottomComponent().setBounds(target.getInsets().left, target.getInsets().top, target.getSize().width - target.getInsets().right - target.getInsets().left, maxh);
        }
      }
      else {
        //lay horizontally
        boolean leftVisible = split.getLeftComponent() != null && split.getLeftComponent().isVisible();
        boolean rightVisible = split.getRightComponent() != null && split.getRightComponent().isVisible();
        int maxw = split.getSize().width - split.getInsets().left - split.getInsets().right;
        if (leftVisible && rightVisible) {
          int wleft = (int)dividerLocation;
          int wright = maxw - (int)dividerLocation - dividerWidth;
          split.getLeftComponent().setBounds(target.getInsets().left, target.getInsets().top, wleft, target.getSize().height - target.getInsets().bottom - target.getInsets().top);
          split.getRightComponent().setBounds(target.getInsets().left + (int) dividerLocation + dividerWidth, target.getInsets().top, wright, target.getSize().height - target.getInsets().bottom - target.getInsets().top);
          divider.setBounds(target.getInsets().left + (int) dividerLocation, target.getInsets().top, dividerWidth, target.getSize().height - target.getInsets().bottom - target.getInsets().top);
        }
        else if (leftVisible) {
          split.getLeftComponent().setBounds(target.getInsets().left, target.getInsets().top, maxw, target.getSize().height - target.getInsets().bottom - target.getInsets().top);
        }
        else if (rightVisible) {
          split.getRightComponent().setBounds(target.getInsets().left, target.getInsets().top, maxw, target.getSize().height - target.getInsets().bottom - target.getInsets().top);
        }
      }
    }
  }

  /**
   * Same sum-and-max scheme as maximumLayoutSize, using each visible pane's minimum size.
   */
  public java.awt.Dimension minimumLayoutSize(java.awt.Container target) {
    java.awt.Dimension ret = null;
    synchronized (target.getTreeLock()) {
      SplitPane split = (SplitPane) target;
      if (orientation == HORIZONTAL) {
        boolean topVisible = split.getTopComponent() != null && split.getTopComponent().isVisible();
        boolean bottomVisible = split.getBottomComponent() != null && split.getBottomComponent().isVisible();
        int minh = split.getInsets().top + split.getInsets().bottom;
        int minw = 0;
        if (topVisible) {
          minh += split.getTopComponent().getMinimumSize().height;
          int w = split.getTopComponent().getMinimumSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        if (bottomVisible) {
          minh += split.getBottomComponent().getMinimumSize().height;
          int w = split.getBottomComponent().getMinimumSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        if (topVisible && bottomVisible) {
          minh += dividerWidth;
        }
        minw += split.getInsets().left + split.getInsets().right;
        ret = new java.awt.Dimension(minw, minh);
      }
      else {
        boolean leftVisible = split.getLeftComponent() != null && split.getLeftComponent().isVisible();
        boolean rightVisible = split.getRightComponent() != null && split.getRightComponent().isVisible();
        int minw = split.getInsets().left + split.getInsets().right;
        int minh = 0;
        if (leftVisible) {
          minw += split.getLeftComponent().getMinimumSize().width;
          int h = split.getLeftComponent().getMinimumSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (rightVisible) {
          minw += split.getRightComponent().getMinimumSize().width;
          int h = split.getRightComponent().getMinimumSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (leftVisible&&rightVisible) {
          minw += dividerWidth;
        }
        minh += split.getInsets().top + split.getInsets().bottom;
        ret = new java.awt.Dimension(minw, minh);
      }
    }
    return ret;
  }

  /**
   * Same scheme again, using each visible pane's preferred size.
   */
  public java.awt.Dimension preferredLayoutSize(java.awt.Container target) {
    java.awt.Dimension ret = null;
    synchronized (target.getTreeLock()) {
      SplitPane split = (SplitPane) target;
      if (orientation == HORIZONTAL) {
        boolean topVisible = split.getTopComponent() != null && split.getTopComponent().isVisible();
        boolean bottomVisible = split.getBottomComponent() != null && split.getBottomComponent().isVisible();
        int minh = split.getInsets().top + split.getInsets().bottom;
        int minw = 0;
        if (topVisible) {
          minh += split.getTopComponent().getPreferredSize().height;
          int w = split.getTopComponent().getPreferredSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        if (bottomVisible) {
          minh += split.getBottomComponent().getPreferredSize().height;
          int w = split.getBottomComponent().getPreferredSize().width;
          if (w > minw) {
            minw = w;
          }
        }
        if (topVisible && bottomVisible) {
          minh += dividerWidth;
        }
        minw += split.getInsets().left + split.getInsets().right;
        ret = new java.awt.Dimension(minw, minh);
      }
      else {
        boolean leftVisible = split.getLeftComponent() != null && split.getLeftComponent().isVisible();
        boolean rightVisible = split.getRightComponent() != null && split.getRightComponent().isVisible();
        int minw = split.getInsets().left + split.getInsets().right;
        int minh = 0;
        if (leftVisible) {
          minw += split.getLeftComponent().getPreferredSize().width;
          int h = split.getLeftComponent().getPreferredSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (rightVisible) {
          minw += split.getRightComponent().getPreferredSize().width;
          int h = split.getRightComponent().getPreferredSize().height;
          if (h > minh) {
            minh = h;
          }
        }
        if (leftVisible&&rightVisible) {
          minw += dividerWidth;
        }
        minh += split.getInsets().top + split.getInsets().bottom;
        ret = new java.awt.Dimension(minw, minh);
      }
    }
    return ret;
  }

  /**
   * Forgets the component's constraint; removing a component that was never recorded does nothing.
   */
  public void removeLayoutComponent(java.awt.Component c) {
    constraints.remove(c);
  }

  ////////////////////////////
  /////
  /////   private methods
  /////
  ////////////////////////////
  private void checkMinimumSizes(SplitPane split) {
    // Runs only when both panes exist and are visible, and moves the divider at most once per
    // call. If the first pane is below its minimum, it grows to that minimum; otherwise, if the
    // second pane is too small, the divider is pulled back so the second pane gets exactly its
    // minimum. Each move is followed by a fresh doLayout, and the first-pane case wins when both
    // panes are too small.
    if (split.getTopComponent() != null && split.getBottomComponent() != null && split.getTopComponent().isVisible() && split.getBottomComponent().isVisible()) {
      //both top and bottom component are visible
      if (orientation == HORIZONTAL) {
        int minTop = split.getTopComponent().getMinimumSize().height;
        int minBot = split.getBottomComponent().getMinimumSize().height;
        int hTop = (int)dividerLocation;
        int hBot = split.getSize().height - split.getInsets().top - split.getInsets().bottom - (int) dividerLocation - dividerWidth;
        if (hTop < minTop) {
          dividerLocation = minTop;
          // Caps the location at the target's height less its bottom inset.
          if (dividerLocation > split.getSize().height - split.getInsets().bottom) {
            dividerLocation = split.getSize().height - split.getInsets().bottom;
          }
          split.doLayout();
        }
        else if (hBot < minBot) {
          // E.g. height 200, no insets, bottom minimum 60, divider 2 gives a location of 200−60−2
          // = 138, so 138 + 2 + 60 fills the 200 pixels.
          dividerLocation = split.getSize().height - split.getInsets().top - split.getInsets().bottom - minBot - dividerWidth;
          if (dividerLocation < split.getInsets().top) {
            dividerLocation = split.getInsets().top;
          }
          split.doLayout();
        }
      }
      else {
        // The vertical branch reads minimum widths through getTopComponent and getBottomComponent.
        int minLeft = split.getTopComponent().getMinimumSize().width;
        int minRight = split.getBottomComponent().getMinimumSize().width;
        int wLeft = (int)dividerLocation;
        int wRight = split.getSize().width - split.getInsets().left - split.getInsets().right - (int) dividerLocation - dividerWidth;
        if (wLeft < minLeft) {
          dividerLocation = minLeft;
          if (dividerLocation > split.getSize().width - split.getInsets().right) {
            dividerLocation = split.getSize().width - split.getInsets().right;
          }
          split.doLayout();
        }
        else if (wRight < minRight) {
          dividerLocation = split.getSize().width - split.getInsets().left - split.getInsets().right - minRight - dividerWidth;
          if (dividerLocation < split.getInsets().left) {
            dividerLocation = split.getInsets().left;
          }
          split.doLayout();
        }
      }
    }
  }

  /**
   * Shifts dividerLocation by resizeWeight times the change along the split axis; e.g. weight 0.5
   * and a height going from 200 to 300 moves the divider down 50. It then lays out, lets
   * checkMinimumSizes correct and re-lay out, and validates. The cast holds because the
   * constructor attaches this listener only to the SplitPane target.
   */
  private class ResizeListener implements java.awt.event.ComponentListener {
    public void componentResized(java.awt.event.ComponentEvent e) {
      java.awt.Component c = e.getComponent();
      if (orientation == HORIZONTAL) {
        int dh = c.getSize().height - oldSize;
        dividerLocation += resizeWeight * dh;
        // Each event's delta is taken from the previous event's size, not the original one.
        oldSize = c.getSize().height;
      }
      else {
        int dw = c.getSize().width - oldSize;
        dividerLocation += resizeWeight * dw;
        oldSize = c.getSize().width;
      }
      c.doLayout();
      checkMinimumSizes((SplitPane)c);
      c.validate();
    }

    public void componentHidden(java.awt.event.ComponentEvent e) {
    }

    public void componentMoved(java.awt.event.ComponentEvent e) {
    }

    public void componentShown(java.awt.event.ComponentEvent e) {
    }
  }

  /**
   * Drags a preview bar for a HORIZONTAL divider; the real divider moves only on release. Event y
   * values are relative to the divider, which stays put during the drag, so the preview is moved
   * by the difference between successive y values.
   */
  private class HorizontalMoveListener extends java.awt.event.MouseAdapter implements java.awt.event.MouseMotionListener {
    int starty;
    int lasty;

    public void mousePressed(java.awt.event.MouseEvent e) {
      // Left button only, and only when no preview exists, so a second press during a drag starts
      // nothing new.
      if ((e.getModifiers()&java.awt.event.MouseEvent.BUTTON1_MASK) != 0 && virtualDivider == null) {
        starty = e.getY();
        lasty = starty;
        virtualDivider = new java.awt.Panel();
        virtualDivider.setBackground(java.awt.Color.darkGray);
        // Index 0 places the preview in front of the other children so it paints over them.
        target.add(virtualDivider, 0);
        virtualDivider.setBounds(divider.getLocation().x, divider.getLocation().y, divider.getSize().width, dividerWidth);
        target.repaint();
      }
    }

    public void mouseDragged(java.awt.event.MouseEvent e) {
      if (virtualDivider != null) {
        int dy = e.getY() - lasty;
        int locy = virtualDivider.getLocation().y + dy;
        virtualDivider.setLocation(virtualDivider.getLocation().x, locy);
        lasty = e.getY();
        target.repaint();
      }
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
      if ((e.getModifiers()&java.awt.event.MouseEvent.BUTTON1_MASK) != 0 && virtualDivider != null) {
        int dy = e.getY() - lasty;
        int locy = virtualDivider.getLocation().y + dy;
        // Clamps so the top pane keeps its minimum height and the bottom pane keeps its minimum
        // plus the divider. E.g. height 200, no insets, bottom minimum 50 and divider 2: any y of
        // 148 or more becomes 147.
        if (locy < target.getInsets().top + target.getTopComponent().getMinimumSize().height) {
          locy = target.getInsets().top + target.getTopComponent().getMinimumSize().height;
        }
        else if (locy >= target.getSize().height - target.getInsets().bottom - target.getBottomComponent().getMinimumSize().height - dividerWidth) {
          locy = target.getSize().height - target.getInsets().bottom - target.getBottomComponent().getMinimumSize().height - dividerWidth - 1;
        }
        // Converts from container coordinates to the offset from the top inset that
        // layoutContainer expects.
        dividerLocation = locy - target.getInsets().top;
        target.remove(virtualDivider);
        // Clearing the field lets the next press start a new drag; validate then lays out with the
        // committed location.
        virtualDivider = null;
        target.validate();
        target.repaint();
      }
    }

    public void mouseMoved(java.awt.event.MouseEvent e) {
    }
  }

  /**
   * Mirror of HorizontalMoveListener along x for a vertical split, clamping with the left and
   * right panes' minimum widths.
   */
  private class VerticalMoveListener extends java.awt.event.MouseAdapter implements java.awt.event.MouseMotionListener {
    int startx;
    int lastx;

    public void mousePressed(java.awt.event.MouseEvent e) {
      if ((e.getModifiers()&java.awt.event.MouseEvent.BUTTON1_MASK) != 0 && virtualDivider == null) {
        startx = e.getX();
        lastx = startx;
        virtualDivider = new java.awt.Panel();
        virtualDivider.setBackground(java.awt.Color.darkGray);
        target.add(virtualDivider, 0);
        virtualDivider.setBounds(divider.getLocation().x, divider.getLocation().y, dividerWidth, divider.getSize().height);
        target.repaint();
      }
    }

    public void mouseDragged(java.awt.event.MouseEvent e) {
      if (virtualDivider != null) {
        int dx = e.getX() - lastx;
        int locx = virtualDivider.getLocation().x + dx;
        virtualDivider.setLocation(locx, virtualDivider.getLocation().y);
        lastx = e.getX();
        target.repaint();
      }
    }

    public void mouseReleased(java.awt.event.MouseEvent e) {
      if ((e.getModifiers()&java.awt.event.MouseEvent.BUTTON1_MASK) != 0 && virtualDivider != null) {
        int dx = e.getX() - lastx;
        int locx = virtualDivider.getLocation().x + dx;
        // E.g. a left inset of 4 and a left minimum of 30 turn any x below 34 into 34.
        if (locx < target.getInsets().left + target.getLeftComponent().getMinimumSize().width) {
          locx = target.getInsets().left + target.getLeftComponent().getMinimumSize().width;
        }
        else if (locx >= target.getSize().width - target.getInsets().right - target.getRightComponent().getMinimumSize().width - dividerWidth) {
          locx = target.getSize().width - target.getInsets().right - target.getRightComponent().getMinimumSize().width - dividerWidth - 1;
        }
        dividerLocation = locx - target.getInsets().left;
        target.remove(virtualDivider);
        virtualDivider = null;
        target.validate();
        target.repaint();
      }
    }

    public void mouseMoved(java.awt.event.MouseEvent e) {
    }
  }
}
