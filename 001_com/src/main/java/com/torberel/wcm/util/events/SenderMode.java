/*
 * Defines exactly four mode constants, each given a distinct integer 1 to 4 through AbstractEnum;
 * the private constructor keeps these the only instances.
 */
package com.torberel.wcm.util.events;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * The Enumeration defines the valid modes.
 */
public final class SenderMode extends AbstractEnum {
    public static final SenderMode OFF = new SenderMode(1);
    public static final SenderMode SENDING = new SenderMode(2);
    public static final SenderMode SUSPEND = new SenderMode(3);
    public static final SenderMode HOLD = new SenderMode(4);

    private SenderMode(int count) {
        super(count);
    }
}
