/*
 * Defines four sender states, OFF, SENDING, SUSPEND and HOLD, as fixed instances numbered 1 to 4;
 * the private constructor allows no others.
 */
package com.torberel.wcm.util.events;

import com.torberel.wcm.util.enum_.AbstractEnum;

public final class SenderMode extends AbstractEnum
{
    public static final SenderMode OFF = new SenderMode(1);
    public static final SenderMode SENDING = new SenderMode(2);
    public static final SenderMode SUSPEND = new SenderMode(3);
    public static final SenderMode HOLD = new SenderMode(4);

    private SenderMode(int value)
    {
        super(value);
    }
}
