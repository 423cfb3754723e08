/*
 * Collapses a split pane to one side by hiding a child instead of removing it. The pane listens to
 * both children. When one child is hidden it sets the divider size to 0 and gives all resize
 * weight to the other side. When both are visible again it restores the saved divider size and the
 * fractional location recorded before the collapse. If both children are hidden it hides itself,
 * or asks an enclosing ExpandableSplitPane to collapse the side holding it, so collapsing and
 * re-expanding carry up through nested panes. State takes a snapshot of visibility, divider
 * location and weight.
 */
package com.torberel.wcm.app.xfbuilder.client.util.split;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JSplitPane;

/**
 * An <code>ExpandableSplitPane</code> can be expanded totally in each case
 * so that only one of the two shown subpanes is visible. This changes
 * the behaviour of the componentHidden and componentShown
 * methods.
 */
public class ExpandableSplitPane extends JSplitPane implements ComponentListener {

	public ExpandableSplitPane(int orientation) {
		super(orientation);
	}
	public ExpandableSplitPane(int orientation,
		 Component leftComponent,
		 Component rightComponent) {
		super(orientation,leftComponent,rightComponent);
	}
	public ExpandableSplitPane(int orientation,
		 boolean continuousLayout,
		 Component leftComponent,
		 Component rightComponent) {
		 	super(orientation,continuousLayout,leftComponent,rightComponent);
	}
	/**
	 * Moves this pane's listener from the old child to the new one, so that only the current
	 * children report being hidden or shown.
	 */
	public void setLeftComponent(Component comp) {
		if(getLeftComponent() != null){
			getLeftComponent().removeComponentListener(this);
		}
		super.setLeftComponent(comp);
		if (comp != null) {
			comp.addComponentListener(this);
		}
	}
	public void setRightComponent(Component comp) {
		if(getRightComponent() != null){
			getRightComponent().removeComponentListener(this);
		}
		super.setRightComponent(comp);
		if (comp != null) {
			comp.addComponentListener(this);
		}
	}
	/**
	 * The divider position is saved as a fraction only while both sides are visible, so a second
	 * collapse cannot overwrite it with a collapsed position. Example: divider at 300 in a pane
	 * 1000 wide gives 0.3. Changing visibility then drives componentHidden or componentShown.
	 */
	public void setLeftComponentExpanded(boolean b){
		if(isLeftComponentExpanded() && isRightComponentExpanded()){
			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				lastLocation = (double) getDividerLocation() / getWidth();
			} else {
				lastLocation = (double) getDividerLocation() / getHeight();
			}
		}
		if(getLeftComponent() != null){
			getLeftComponent().setVisible(b);
		}
	}
	public void setRightComponentExpanded(boolean b){
		if(isLeftComponentExpanded() && isRightComponentExpanded()){
			if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
				lastLocation = (double) getDividerLocation() / getWidth();
			} else {
				lastLocation = (double) getDividerLocation() / getHeight();
			}
		}
		if(getRightComponent() != null){
			getRightComponent().setVisible(b);
		}
	}
	/**
	 * Top and bottom map to the left and right slots, because JSplitPane uses the same two slots
	 * for both orientations.
	 */
	public void setTopComponentExpanded(boolean b){
		setLeftComponentExpanded(b);
	}
	public void setBottomComponentExpanded(boolean b){
		setRightComponentExpanded(b);
	}
	public State saveState(){
		return new State(this);
	}
	/**
	 * Only this public setter records the size to restore. The collapse path calls
	 * doSetDividerSize so that a size of 0 is never remembered.
	 */
	public void setDividerSize(int newSize) {
		lastDividerSize = newSize;
		doSetDividerSize(newSize);
	}
	private void doSetDividerSize(int newSize) {
		super.setDividerSize(newSize);
	}
	public void setResizeWeight(double value) {
		super.setResizeWeight(value);
  	}
	public boolean isLeftComponentExpanded(){
		return (getLeftComponent() != null && getLeftComponent().isVisible());
	}
	public boolean isRightComponentExpanded(){
		return (getRightComponent() != null && getRightComponent().isVisible());
	}
	public boolean isTopComponentExpanded(){
		return isLeftComponentExpanded();
	}
	public boolean isBottomComponentExpanded(){
		return isRightComponentExpanded();
	}
	
	/**
	 * one is true when the other child is still visible. Weight 0 after hiding the left child
	 * sends all extra space to the right; weight 1 does the reverse.
	 */
	public void componentHidden(ComponentEvent e) {
		boolean one;
		if(e.getComponent() == getLeftComponent()){
			one = isRightComponentExpanded();
		}else{
			one = isLeftComponentExpanded();
		}
		
		if (one) {
			lastDividerSize = getDividerSize();
			doSetDividerSize(0);
			if(e.getComponent() == getLeftComponent()){
				setResizeWeight(0);
			}else{
				setResizeWeight(1);
			}
		}
		// Both children are hidden now, so this pane hides itself or collapses its slot in the
		// parent pane.
		if(!one){
			//if both components are not visible: hide the ExpandableSplitPane
			if(getParent() instanceof ExpandableSplitPane){
				ExpandableSplitPane parent = (ExpandableSplitPane)getParent();
				if(parent.getLeftComponent() == this){
					parent.setLeftComponentExpanded(false);
				}else{
					parent.setRightComponentExpanded(false);
				}
			}else{
				setVisible(false);
			}
		}
	}
	
	/**
	 * both is true when the other child is visible too, which means the split is fully restored.
	 */
	public void componentShown(ComponentEvent e) {
		boolean both;
		if(e.getComponent() == getLeftComponent()){
			both = isRightComponentExpanded();
		}else{
			both = isLeftComponentExpanded();
		}
		if(!both){
			//if one component is visible: show the ExpandableSplitPane
			if(getParent() instanceof ExpandableSplitPane){
				ExpandableSplitPane parent = (ExpandableSplitPane)getParent();
				if(parent.getLeftComponent() == this){
					parent.setLeftComponentExpanded(true);
				}else{
					parent.setRightComponentExpanded(true);
				}
			}else{
				setVisible(true);
			}
		}
		if (both) {
			doSetDividerSize(lastDividerSize);
			// The saved fraction can fall outside [0,1]: a zero width gives 300/0 = Infinity,
			// clamped to 1.0, and 0/0 gives NaN, which falls back to 0.5.
			if (!Double.isNaN(lastLocation)) {
				if(lastLocation < 0.0d){
					lastLocation = 0.0d;
				}else if(lastLocation > 1.0d){
					lastLocation = 1.0d;
				}
			}else{
				lastLocation = 0.5;
			}
			// The double overload places the divider proportionally. Using the same weight keeps
			// that ratio when the pane is resized.
			setDividerLocation(lastLocation);
			setResizeWeight(lastLocation);
		}
	}
	
  	public void componentMoved(ComponentEvent e) {
	}
	
  	public void componentResized(ComponentEvent e) {
	}

	/**
	 * Snapshot of a pane's layout; left/right and top/bottom getters return the same two flags.
	 */
	public static class State{
		private State(ExpandableSplitPane pane){
			// While a side is collapsed the current divider location does not describe the split,
			// so JSplitPane's previous location is used instead.
			this.dividerLocation = (pane.isTopComponentExpanded() && pane.isBottomComponentExpanded()) 
				? pane.getDividerLocation() : pane.getLastDividerLocation();
			this.resizeWeight = pane.getResizeWeight();
			this.bottomComponentExpanded = pane.isBottomComponentExpanded();
			this.topComponentExpanded = pane.isTopComponentExpanded();
		}
		public int getDividerLocation(){
			return this.dividerLocation;
		}
		public double getResizeWeight(){
			return this.resizeWeight;
		}
		public boolean isBottomComponentExpanded(){
			return this.bottomComponentExpanded;
		}
		public boolean isRightComponentExpanded(){
			return this.bottomComponentExpanded;
		}
		public boolean isTopComponentExpanded(){
			return this.topComponentExpanded;
		}
		public boolean isLeftComponentExpanded(){
			return this.topComponentExpanded;
		}
		private double resizeWeight;
		private int dividerLocation;
		private boolean bottomComponentExpanded;
		private boolean topComponentExpanded;
	}
		
	/**
	 * Divider size to restore on re-expand; it is 0 until setDividerSize or a collapse records
	 * one.
	 */
	private int lastDividerSize;
	/**
	 * NaN means no fraction has been saved yet; componentShown then uses 0.5.
	 */
	private double lastLocation = Double.NaN;
}
