/*
 * Panel that hands placement of its children to a SplitPaneLayout built from the orientation and
 * this pane, and forwards divider and resize-weight settings to it. The setters cast getLayout()
 * back to SplitPaneLayout, so that layout must stay installed.
 */
package com.torberel.wcm.environmenttest.ext.awt;

import java.awt.Component;
import java.awt.Panel;

class SplitPane extends Panel
{
	public static final int HORIZONTAL = 0, VERTICAL = 1;
	
	private Component leftComponent, rightComponent;
	
	SplitPane(int orientation, Component left, Component right)
	{
		SplitPaneLayout l = new SplitPaneLayout(orientation, this);
		setLayout(l);
		setLeftComponent(left);
		setRightComponent(right);
		// Sets both resize weight and divider location to 0.5; the single-argument constructor
		// sets neither and adds no components.
		setResizeWeight(0.5);
		setDividerLocation(0.5);
	}
	
	SplitPane(int orientation)
	{
		SplitPaneLayout l = new SplitPaneLayout(orientation, this);
		setLayout(l);
	}
	
	protected void addImpl(Component c, Object constr, int idx)
	{
		super.addImpl(c, constr, idx);
		// The child is always added to the panel first; only a constraint equal to LEFT or RIGHT
		// updates the fields the getters read.
		if(SplitPaneLayout.LEFT.equals(constr))
		{
			this.leftComponent = c;
		}
		else if(SplitPaneLayout.RIGHT.equals(constr))
		{
			this.rightComponent = c;
		}
	}
	
	public Component getLeftComponent()
	{
		return this.leftComponent;
	}
	
	public Component getRightComponent()
	{
		return this.rightComponent;
	}
	
	public Component getTopComponent()
	{
		return getLeftComponent();
	}
	
	public Component getBottomComponent()
	{
		return getRightComponent();
	}
	
	public void setDividerLocation(int l)
	{
		((SplitPaneLayout)getLayout()).setDividerLocation(l);
		// Marks the pane for relayout so the new divider position applies at the next validate;
		// the resize-weight and divider-width setters below do not invalidate.
		invalidate();
	}
	
	public void setDividerLocation(double l)
	{
		((SplitPaneLayout)getLayout()).setDividerLocation(l);
		invalidate();
	}
	
	public void setResizeWeight(double w)
	{
		((SplitPaneLayout)getLayout()).setResizeWeight(w);
	}
	
	public void setDividerWidth(int w)
	{
		((SplitPaneLayout)getLayout()).setDividerWidth(w);
	}
	
	public void setTopComponent(Component c)
	{
		add(c, SplitPaneLayout.TOP);
	}
	
	public void setBottomComponent(Component c)
	{
		add(c, SplitPaneLayout.BOTTOM);
	}
	
	public void setLeftComponent(Component c)
	{
		add(c, SplitPaneLayout.LEFT);
	}
	
	public void setRightComponent(Component c)
	{
		add(c, SplitPaneLayout.RIGHT);
	}
}
