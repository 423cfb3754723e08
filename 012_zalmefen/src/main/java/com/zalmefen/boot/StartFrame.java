/*
 * Drives the boot sequence. The constructor reads the jars folder and kernel jar from arguments,
 * may install the piped console input, and may send console output to dated log files. work checks
 * the VM against a compatibility file, then starts a FrameThread and waits on this object until it
 * calls setResult. A true result restarts the framework in a new thread, and false or an interrupt
 * ends the loop. The working flag is shared between the two threads and is only written under this
 * object's monitor.
 */
package com.zalmefen.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

final class StartFrame
{
   private String jarsDirectoryName;
   private String managersJar;
   /**
    * True means the framework should be started again; set by setResult and cleared when the wait
    * is interrupted.
    */
   private boolean working = true;

   StartFrame (String [] args)
   {
      String separator = File.separator;

      // set default settings
      jarsDirectoryName = "." + separator + "lib" + separator;
      // Defaults apply unless a "jars=" or "kernel=" argument overrides them.
      managersJar = "." + separator + "managers" + separator + "zalmefen-kernel.jar";

      // initialize jar names from command line arguments
      for (int i=0; i < args.length; i++)
      {
         // Later arguments win: with "jars=a/" and then "jars=b/", the folder is "b/".
         if (args[i].startsWith("jars="))
            jarsDirectoryName = args[i].substring(5);
         else
            if (args[i].startsWith("kernel="))
               managersJar = args[i].substring(7);
      }
      // FrameClassLoader joins the folder and file names directly, so the folder must end with a
      // separator.
      if (!jarsDirectoryName.endsWith (File.separator))
         jarsDirectoryName += File.separator;

      // Console input goes through the piped stream unless the redirect.input system property is
      // "true".
      if (!Boolean.getBoolean("redirect.input"))
      {
         PipedSystemInputStream pis = new PipedSystemInputStream();
         pis.start();
      }

      checkLogs();
   }

   private void checkLogs()
   {
      try
      {
         Properties logProperties = new Properties();
         // Any failure in this method, such as a missing file or property, is printed and boot
         // carries on without file logs.
         InputStream logIn = new FileInputStream ("." + File.separator + "managers" + File.separator + "console_logs.properties");
         try
         {
            logProperties.load (logIn);
         }
         finally
         {
            logIn.close();
         }
   
         // get 'log directory name'
         String logDir = logProperties.getProperty ("LogDir");
         File dir = new File (logDir);
         dir.mkdirs();
      
         // Only when LogConsoleStreams is YES, in any case, are the log files created and old ones
         // removed.
         if (logProperties.getProperty ("LogConsoleStreams").equalsIgnoreCase ("YES"))
         {
            GregorianCalendar calendar = new GregorianCalendar();
            // A start at 14:05:09 on 3 March 2024 gives "2024_3_3_at_14_5_9"; the month is 0-based
            // and gets one added, and no field is zero-padded.
            String dateString =
               calendar.get(Calendar.YEAR) + "_" +
               (calendar.get(Calendar.MONTH)+1) + "_" +
               calendar.get(Calendar.DATE) + "_at_" +
               calendar.get(Calendar.HOUR_OF_DAY) + "_" +
               calendar.get(Calendar.MINUTE) + "_" +
               calendar.get(Calendar.SECOND);
            PrintStream output = new PrintStream (new FileOutputStream (logDir + File.separator + dateString + "_output" + ".log"));
            PrintStream error = new PrintStream (new FileOutputStream (logDir + File.separator + dateString + "_error" + ".log"));
      
            // we want to redirect console output to both, console and file
            System.setOut (new DoublePrintStream (System.out, output));
            // Each stream now writes to the original console stream first and then to its file.
            System.setErr (new DoublePrintStream (System.err, error));

            // delete old logs
            long comparisonTimestamp = System.currentTimeMillis() -
               Long.parseLong(logProperties.getProperty("DaysToKeepLogs")) *
               1000L * 60L * 60L * 24L;

            // Delete all old logs
            File [] files = dir.listFiles();
            // The cutoff is now minus DaysToKeepLogs days in milliseconds; 7 days gives 7 ×
            // 86,400,000 = 604,800,000 ms. Every file in the folder older than that is deleted,
            // and the files just created are kept.
            for (int i=0; i < files.length; i++)
            {
               if (files[i].lastModified() < comparisonTimestamp)
               {
                  files[i].delete();
               }
            }
         }
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }

        private boolean supportCurrentVM ()
    {
        String compatibilityFile =
            "." + File.separator + "managers" + File.separator + "vm_support.properties";

        // dump basic information about the current VM
        VMChecker.dumpVM (System.out);

        // try to read the VM compatibility file
        try
        {
            InputStream in = new FileInputStream (compatibilityFile);
            try
            {
                // Reads the status with the second argument false and reports to the console.
                int state = VMChecker.getCurrentState (in, false, System.out);
                // state 2 means the current VM is not supported
                if (state == VMChecker.STATUS_NOT_SUPPORTED)
                {
                    // emit an error message and return false
                    System.out.println ("Error: Current VM is not supported in \"" + compatibilityFile + "\" !");
                    return (false);
                }
            }
            catch (IOException ioE)
            {
                // emit a simple warning message
                System.out.println
                    (   "Warning: " + ioE.getClass().getName()
                    + ": " + ioE.getMessage() + "  " + "while reading VM compatibility file \"" + compatibilityFile + "\" !"
                    );
            }
            finally
            {
                // A failing close only drops the reference; the result still depends on the status
                // read above.
                try                        { in.close(); }
                catch (IOException ioE)    { in = null;  }
            }
        }
        catch (FileNotFoundException fnfE)
        {
            // emit a simple warning message
            System.out.println ("Warning: VM compatibility property file \"" + compatibilityFile + "\" is missing !");
        }

        // A missing file or a read error counts as supported, so boot goes on after a warning.
        return (true);
    }

   public void work ()
   {
        //
        // check the vm version against our vm compatibility file
        //
        if (!supportCurrentVM())
        {
            //
            // pause for 10 seconds before giving up
            //
            try
            {
                Thread.sleep (10000);
            }
            catch (InterruptedException ignored) { /* ignored */ }

            // An unsupported VM ends work without starting the framework, and main then exits.
            return;
        }

      while (working)
      {
         FrameThread frameThread = new FrameThread (this);
         // The monitor is held from before the thread starts until wait releases it, so setResult,
         // which needs it too, cannot notify before this thread is waiting.
         synchronized (this)
         {
            new Thread (frameThread, "Framework_Starter_Thread").start();
            try
            {
               // Only setResult or an interrupt wakes this wait.
               wait();
            }
            catch (InterruptedException iException)
            {
               // An interrupt stops the loop even if the framework asked to start again.
               working = false;
            }
            if (working)
            {
               // Lets the next framework instance see that it is a restart.
               System.setProperty ("ZALMEFEN_SERVER_REBOOTED", "YES");
               System.out.println ("System down. Rebooting");
               System.gc();
            }
         }
      }
   }

   public String getJarsDirectoryName ()
   {
      return jarsDirectoryName;
   }

   public String getManagersJar ()
   {
      return managersJar;
   }

   public synchronized void setResult (boolean result)
   {
      // Called once per FrameThread run; true starts another round of the work loop.
      working = result;
      notify();
   }
}
