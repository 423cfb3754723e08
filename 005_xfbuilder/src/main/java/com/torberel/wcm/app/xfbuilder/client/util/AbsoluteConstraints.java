/*
 * Immutable position and size of one component for AbsoluteLayout; lead is the distance from the
 * container's leading edge, so it is measured from the left in left-to-right and from the right
 * otherwise.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

public class AbsoluteConstraints
{
    private int lead, top;
    private int width, height;

    public AbsoluteConstraints (int lead, int top, int width, int height)
    {
        this.lead= lead;
        this.top= top;
        this.width= width;
        this.height= height;
    }

    public int getHeight()
    {
        return height;
    }

    public int getLead()
    {
        return lead;
    }

    public int getTop()
    {
        return top;
    }

    public int getWidth()
    {
        return width;
    }

}
