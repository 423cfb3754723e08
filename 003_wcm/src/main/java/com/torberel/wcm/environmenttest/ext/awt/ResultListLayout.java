/*
 * Stacks a container's components top to bottom in child order, each at the left inset shifted
 * right by its own Integer offset, at its preferred size, with hgap pixels below every row. The
 * three size methods share one arithmetic over minimum, preferred or maximum sizes: the widest
 * component plus its offset, the summed heights plus gaps, and the insets. Every pass holds the
 * container's tree lock, so the child list cannot change mid-pass.
 */
package com.torberel.wcm.environmenttest.ext.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Hashtable;

class ResultListLayout implements LayoutManager2
{
	private int hgap;
	/**
	 * Maps each component to its Integer horizontal offset in pixels; entries come from
	 * addLayoutComponent(Component, Object) and are dropped by removeLayoutComponent, and a
	 * component without an entry gets offset 0.
	 */
	private Hashtable constraints;
	
	public ResultListLayout(int hgap)
	{
		this.hgap = hgap;
		this.constraints = new Hashtable();
	}
	
	public void addLayoutComponent(Component comp, Object constraints)
	{
		// A null constraint becomes offset 0, while a non-Integer constraint throws
		// ClassCastException on the cast below before anything is stored.
		if(constraints == null)
			constraints = new Integer(0);
		Integer c = (Integer)constraints;
		this.constraints.put(comp, c);
	}

	public float getLayoutAlignmentX(Container target)
	{
		return 0;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return 0;
	}

	public void invalidateLayout(Container target)
	{
		//not implemented
	}

	public Dimension maximumLayoutSize(Container target)
	{
		int x = 0, y = 0;
		synchronized(target.getTreeLock())
		{
			for(int i = 0; i < target.getComponentCount(); i++)
			{
				Component c = target.getComponent(i);
				int dx = this.constraints.containsKey(c) ? ((Integer)this.constraints.get(c)).intValue() : 0;
				int cx = c.getMaximumSize().width + dx;
				if(cx > x)
				{
					x = cx;
				}
				// Every component adds its height plus the gap, the last one included; e.g.
				// heights 20 and 30 with gap 5 give 60 before insets.
				y += c.getMaximumSize().height + this.hgap;
			}
		}
		x += target.getInsets().left + target.getInsets().right;
		y += target.getInsets().top + target.getInsets().bottom;
		return new Dimension(x, y);
	}

	/**
	 * Name-based adds store no entry, so such components are laid out with offset 0.
	 */
	public void addLayoutComponent(String name, Component comp)
	{
		//not implemented
	}

	public void layoutContainer(Container parent)
	{
		synchronized(parent.getTreeLock())
		{
			int x = parent.getInsets().left;
			int y = parent.getInsets().top;
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				Component c = parent.getComponent(i);
				int dx = this.constraints.containsKey(c) ? ((Integer)this.constraints.get(c)).intValue() : 0;
				int h = c.getPreferredSize().height;
				// Only the position is derived here; each child keeps its preferred size whatever
				// the parent's size.
				c.setBounds(x + dx, y, c.getPreferredSize().width, h);
				y += h + this.hgap;
			}
		}
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		int x = 0, y = 0;
		synchronized(parent.getTreeLock())
		{
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				Component c = parent.getComponent(i);
				int dx = this.constraints.containsKey(c) ? ((Integer)this.constraints.get(c)).intValue() : 0;
				int cx = c.getMinimumSize().width + dx;
				if(cx > x)
				{
					x = cx;
				}
				y += c.getMinimumSize().height + this.hgap;
			}
		}
		x += parent.getInsets().left + parent.getInsets().right;
		y += parent.getInsets().top + parent.getInsets().bottom;
		return new Dimension(x, y);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		int x = 0, y = 0;
		synchronized(parent.getTreeLock())
		{
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				Component c = parent.getComponent(i);
				int dx = this.constraints.containsKey(c) ? ((Integer)this.constraints.get(c)).intValue() : 0;
				// E.g. widths 100 and 95 with offsets 0 and 10 give max(100, 105) = 105 before
				// insets.
				int cx = c.getPreferredSize().width + dx;
				if(cx > x)
				{
					x = cx;
				}
				y += c.getPreferredSize().height + this.hgap;
			}
		}
		x += parent.getInsets().left + parent.getInsets().right;
		y += parent.getInsets().top + parent.getInsets().bottom;
		return new Dimension(x, y);
	}

	public void removeLayoutComponent(Component comp)
	{
		this.constraints.remove(comp);
	}
}
