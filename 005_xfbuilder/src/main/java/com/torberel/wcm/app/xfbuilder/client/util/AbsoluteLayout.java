/*
 * Places each component of a container at fixed bounds taken from its AbsoluteConstraints, kept in
 * a map from component to constraints that addLayoutComponent or setConstraints fills. Minimum and
 * preferred sizes are derived from the same constraints. layoutContainer mirrors the horizontal
 * position when the container is right to left.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class AbsoluteLayout implements LayoutManager2
{
    /**
     * Shared zero-size constraints at the origin, used for components added without any; one
     * instance can be shared because AbsoluteConstraints has no setters.
     */
    private static final AbsoluteConstraints defaultConstr= new AbsoluteConstraints (0, 0, 0, 0);
    private Map                              constraints  = new HashMap (); // Component -> AbsoluteConstraints

 // LayoutManager

    public void addLayoutComponent (String name, Component c)
    {
    }

    public void removeLayoutComponent (Component c)
    {
        constraints.remove (c);
    }

    public Dimension preferredLayoutSize (Container parent)
    {
        return minimumLayoutSize (parent);
    }

    /**
     * Returns the smallest box that reaches every component's far edges: a component with lead 10
     * and width 50 and one with lead 40 and width 30 give a width of max(60, 70) = 70.
     */
    public Dimension minimumLayoutSize (Container parent)
    {
        Component[] c= parent.getComponents ();
        int w= 0;
        int h= 0;
        AbsoluteConstraints ac;
        for (int i= 0; i < c.length; i++)
        {
            ac= getConstraints (c[i]);
            if (ac == null)
                ac= defaultConstr;
            if (ac.getLead () + ac.getWidth () > w)
                w= ac.getLead () + ac.getWidth ();
            if (ac.getTop () + ac.getHeight () > h)
                h= ac.getTop () + ac.getHeight ();
        }
        return new Dimension (w, h);
    }

    public Dimension maximumLayoutSize (Container parent)
    {
        return new Dimension (Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer (Container parent)
    {
        Component[] c= parent.getComponents ();
        AbsoluteConstraints ac;
        int x;
        boolean ltr= parent.getComponentOrientation ().isLeftToRight ();
        for (int i= 0; i < c.length; i++)
        {
            ac= getConstraints (c[i]);
            if (ac == null)
            {
                ac= defaultConstr;
                setConstraints (c[i], ac);
            }
            // Right to left measures lead from the right edge: in a container 200 wide, lead 10
            // and width 50 give x = 200 - 10 - 50 = 140.
            x= ltr ? ac.getLead () : parent.getWidth () - ac.getLead () - ac.getWidth ();
            c[i].setBounds (x, ac.getTop (), ac.getWidth (), ac.getHeight ());
        }
    }

 // LayoutManager2

    public void addLayoutComponent (Component c, Object constr)
    {
        // A null constraint is ignored, so the component gets the default bounds until
        // setConstraints is called; any other object that is not an AbsoluteConstraints is
        // rejected.
        if (constr instanceof AbsoluteConstraints)
            setConstraints (c, (AbsoluteConstraints) constr);
        else if (constr != null)
            throw new IllegalArgumentException (
                "cannot add to layout: constraint must be an AbsoluteConstraint");
    }

    public void setConstraints (Component c, AbsoluteConstraints constr)
    {
        constraints.put (c, constr);
    }

    public AbsoluteConstraints getConstraints (Component c)
    {
        return (AbsoluteConstraints) constraints.get (c);
    }

    public void invalidateLayout (Container target)
    {
    }

    public float getLayoutAlignmentX (Container target)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY (Container target)
    {
        return 0.5f;
    }

}
