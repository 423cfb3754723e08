/*
 * Starts the framework once, on its own thread, and reports the outcome back to the StartFrame. It
 * builds a framework class loader over the jars folder and a core class loader over the kernel jar
 * on top of it, each with a protection domain whose permissions come from the current security
 * policy. Through the core loader it loads the framework class, constructs it with the framework
 * loader and calls its start method. The Boolean it returns, or false after any handled failure,
 * goes to setResult, which wakes the waiting StartFrame.
 */
package com.zalmefen.boot;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

public class FrameThread implements Runnable
{
   /**
    * Supplies the jar paths and receives the result; its work loop waits until setResult is
    * called.
    */
   private StartFrame frame;

   public FrameThread(StartFrame frame)
   {
      this.frame = frame;
   }

   public void run()
   {
      // Each handled failure below prints an error id and passes false, which ends the StartFrame
      // restart loop.
      try
      {
         // -----------------------------------------------------
         /// Phase I - initialization 
         // -----------------------------------------------------
         ClassLoader systemLoader = getClass().getClassLoader();

         // set the permission for Main class loader
         Policy policy = Policy.getPolicy();
         // Null code source and permissions stay in place if the policy lookup fails, and the
         // protection domain is then built from them as they are.
         CodeSource codeSource = null;
         PermissionCollection pc = null;
         try
         {
            // Drops the first two characters of the path, which for the default "./lib/" leaves
            // the relative "lib/" before it is turned into a URL.
            codeSource = new CodeSource
               (new File(frame.getJarsDirectoryName().substring(2)).toURL(), (Certificate[])null);
            pc = policy.getPermissions(codeSource);
         }
         catch(Exception exc)
         {
            // continue with what could be resolved
         }

         // create class loader for finding classes in jars of frame jar
         FrameClassLoader mainLoader = new FrameClassLoader
            (systemLoader, frame.getJarsDirectoryName(),
            new ProtectionDomain(codeSource, pc));

         // set the permission for core class loader
         codeSource = null;
         // Cleared again so that a failure for the kernel jar does not reuse the values found for
         // the jars folder.
         pc = null;
         try
         {
           // Same two-character trim as above, applied to the kernel jar path, for example
           // "./managers/zalmefen-kernel.jar" becomes "managers/zalmefen-kernel.jar".
           codeSource = new CodeSource
               (new File(frame.getManagersJar().substring(2)).toURL(), (Certificate[])null);
            pc = policy.getPermissions(codeSource);
         }
         catch(Exception exc)
         {
            // continue with what could be resolved
         }

         // create class loader for finding classes in a system and frame jars
         // to be used for loading core
         CoreClassLoader coreLoader = new CoreClassLoader
            (mainLoader, frame.getManagersJar(), new ProtectionDomain(codeSource, pc));

        // -----------------------------------------------------
        /// Phase II - framework start 
        // -----------------------------------------------------  

        Class c = coreLoader.loadClass ("com.zalmefen.core.Framework");
        // Looks up the ClassLoader class once and keeps it in the static field for later starts.
        Class[] classParameters = new Class[] { classLoaderClass == null ? (classLoaderClass = loadClassForName("java.lang.ClassLoader")) : classLoaderClass };
        Constructor constructor = c.getConstructor(classParameters);
        Object[] objectParameters = new Object[] { mainLoader };
        // The framework gets the framework loader, not the core loader, as its constructor
        // argument.
        Object obj = constructor.newInstance(objectParameters);
        // Finds a start method taking no arguments; invoke then runs it on this thread and its
        // result is read as a Boolean.
        Method method = c.getDeclaredMethod("start", null);
        Boolean result = (Boolean) method.invoke(obj, null);
        // A true result makes the StartFrame start the framework again; false stops it.
        frame.setResult (result.booleanValue());
      }
      catch (ClassNotFoundException cnfException)
      {
         System.out.println ("Error - ID:000000. Error in loading com.zalmefen.core.Framework " +
            "class. Class not found.");
         frame.setResult(false);
      }
      catch (InstantiationException iException)
      {
         System.out.println ("Error - ID:000001. Error in loading com.zalmefen.core.Framework " +
            "class. Can't instantiate class.");
         frame.setResult(false);
      }
      catch (IllegalAccessException iaException)
      {
         System.out.println ("Error - ID:000002. Error in loading framework. " +
            "Can't access method of com.zalmefen.core.Framework class.");
         frame.setResult(false);
      }
      catch (NoSuchMethodException nsmException)
      {
         System.out.println ("Error - ID:000003. Error in loading framework. " +
            "Different version of com.zalmefen.core.Framework class.");
         frame.setResult(false);
      }
      catch (InvocationTargetException itException)
      {
         System.out.println ("Error - ID:000004. System is halted. Exception is:");
         // Prints the exception thrown inside the framework constructor or start, not the
         // reflection wrapper.
         itException.getTargetException().printStackTrace();
         frame.setResult(false);
      }
      catch (IllegalArgumentException iaException)
      {
         // FrameClassLoader refuses a jars folder that can't be listed (ID000006)
         System.out.println ("Error - " + iaException.getMessage());
         frame.setResult(false);
      }
   }


   /**
    * Cache for the ClassLoader class, filled lazily when the constructor is looked up.
    */
   static Class classLoaderClass;

   static Class loadClassForName(String name)
   {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException notFound) {
        // Turns the checked lookup failure into an error, so callers need no catch block.
        throw new NoClassDefFoundError(notFound.getMessage());
      }
   }

}
