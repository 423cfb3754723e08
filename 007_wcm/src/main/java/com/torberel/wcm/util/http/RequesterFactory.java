package com.torberel.wcm.util.http;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 *  Factory class to access the implementation of the HttpCCo.<br>
 *  See {@link com.torberel.wcm.util.http.IRequesterFactory} and {@link com.torberel.wcm.util.http.IRequester}
 *  for more details on how to use the HttpCCo API.
 */
public class RequesterFactory
{
   private static final Location log = Location.getLocation(RequesterFactory.class);
   /**
    *  Creates a new IRequesterFactory instance.
    *  Together with an IRequesterFactory instance you can create an 
    *  IRequester instance, which is used to access a URL with HTTP.
    *
    */
   public static synchronized IRequesterFactory newInstance()
   {
      // Returns null when the implementation class could not be loaded or instantiated, so callers
      // must check the result.
      return RF.INSTANCE.newInstance();
   }
   /**
    *  Class RF holds the instance of the factory.
    */
   private static final class RF
   {
      /**
       * The implementation class is resolved once, when RF is first used. A failure is logged and
       * leaves rfClass null for every later call.
       */
      public static final RF INSTANCE = new RF();
      private final Class rfClass;

      private RF()
      {
         Class c = null;
         try
         {
            c = Class.forName( "com.torberel.wcm.util.http.slim.SlimRequesterFactory" );
            if ( !IRequesterFactory.class.isAssignableFrom( c ) )
            {
               log.fatalT( "RF(53)", "Class " + c.getName() + " is not instance of IRequesterFactory" );
               c = null;
            }
         }
         catch ( ClassNotFoundException x )
         {
            log.fatalT( "RF(58)", "could not obtain http requester factory class - " + LoggingFormatter.extractCallstack( x ) );
            c = null;
         }
         rfClass = c;
      }

      public IRequesterFactory newInstance()
      {
         IRequesterFactory rf = null;
         try
         {
            // Creates a new factory on each call. With rfClass null this call throws, and the
            // catch below turns that into a logged null result.
            rf = (IRequesterFactory) rfClass.newInstance();
         }
         catch ( Exception x )
         {
            log.fatalT( "newInstance(68)", "could not instantiate requester factory - " + LoggingFormatter.extractCallstack( x ) );
         }
         return rf;
      }
   }
}
