/*
 * Defines the contract for a boot-time logger: byte priorities from EMERGENCY (0) to DEBUG (8),
 * and two log methods taking the caller class, a component name and either a message or an
 * exception.
 */
package com.zalmefen.boot;

public interface BootLogger
{
    public final static byte EMERGENCY = (byte)0;
    public final static byte ALERT     = (byte)1;
    public final static byte CRITICAL  = (byte)2;
    public final static byte ERROR     = (byte)3;
    public final static byte WARNING   = (byte)4;
    public final static byte NOTICE    = (byte)5;
    public final static byte INFO      = (byte)6;
    public final static byte TRACE     = (byte)7;
    public final static byte DEBUG     = (byte)8;

    public boolean log (Class caller, String component, byte priority, String message);
    public boolean log (Class caller, String component, byte priority, Exception e);
}
