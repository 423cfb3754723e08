/*
 * Entry point: checks the operating system, runs the framework start loop until it finishes, then
 * exits with the code from the exit.code property, or 0 when it is missing or not a number.
 */
package com.zalmefen.boot;

import com.zalmefen.util.oshandler.Main;

public final class Start
{
    public static void main (String args[])
    {
        Main.checkOS();

        StartFrame startFrame = new StartFrame (args);
        startFrame.work();

        int exitCode = 0;
        try
        {
           if (System.getProperty("exit.code") != null)
           {
              try
              {
                 exitCode = Integer.parseInt(System.getProperty("exit.code"));
                 // For example exit.code "3" exits with 3, while "abc" throws, is caught, and exit
                 // runs below with 0.
                 System.exit(exitCode);
              }
              catch (NumberFormatException nfEx) { /* keep the default exit code */ }
           }
           System.exit(exitCode);
        }
        catch (Throwable t)
      {
         try
         {
            t.printStackTrace();
         }
         finally
         {
            // If exiting threw, the stack trace is printed and the JVM is halted with the same
            // code.
            Runtime.getRuntime().halt(exitCode);
         }
      }
    }
}
