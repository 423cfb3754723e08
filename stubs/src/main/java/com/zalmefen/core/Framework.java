// Stand-in for the zalmefen application server kernel (com.zalmefen.core.Framework), which this
// commit does not hold. It is built into a jar of its own (managers/zalmefen-kernel.jar) that
// com.zalmefen.boot.Start loads; it must not be on the boot class path.
package com.zalmefen.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * The kernel as the boot launcher sees it: created with the frame class loader, start() runs the
 * server until it is told to stop. It reads console commands from System.in: "restart" ends this
 * run with true (the launcher starts a new kernel), "shutdown" or the end of the input ends it
 * with false.
 */
public class Framework
{
    private ClassLoader frameLoader;

    public Framework(ClassLoader frameLoader)
    {
        this.frameLoader = frameLoader;
    }

    public Boolean start()
    {
        System.out.println("Framework started by " + getClass().getClassLoader() + ", frame loader "
            + frameLoader + (("YES".equals(System.getProperty("ZALMEFEN_SERVER_REBOOTED"))) ? " (rebooted)" : ""));
        String command;
        while ((command = readLine(System.in)) != null)
        {
            command = command.trim();
            if ("restart".equals(command))
            {
                System.out.println("Framework stopped for restart");
                return Boolean.TRUE;
            }
            if ("shutdown".equals(command))
                break;
            if (command.length() > 0)
                System.out.println("Unknown command: " + command + " (restart, shutdown)");
        }
        System.out.println("Framework shut down");
        return Boolean.FALSE;
    }

    /**
     * Reads one line byte by byte, so nothing after it is taken from the stream that the next
     * kernel reads. Returns null at the end of the input.
     */
    private static String readLine(InputStream in)
    {
        StringBuffer line = new StringBuffer();
        try
        {
            int b;
            while ((b = in.read()) >= 0)
            {
                if (b == '\n')
                    return line.toString();
                line.append((char) b);
            }
        }
        catch (IOException e)
        {
            // end of the console input
        }
        return line.length() > 0 ? line.toString() : null;
    }
}
