package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.urimapper.IUriMapperService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractClassificationIndex extends AbstractIndex
{

    private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());

    /**
     * Static, so one guid cache is shared by every index of this class. It is used for lookups by
     * document RID and by guid.
     */
    private static UriMapperCache umc = null;

    /**
     * Builds the classification entry for a document. /A/B/C.jpg under class /taxonomies/t/c
     * becomes /taxonomies/t/c/C(<docGuid>).jpg. getTargetRIDFromReplaceName reads the guid back
     * from this name format.
     */
    public static RID makeDocTaxRmRid(RID taxonomyClassRid, RID documentRid, String docGuid)
    {
        /*
        derive from the RID r:
        r = /A/B/C.jpg

        to construct the new RID nr:
        nr= /taxonomies/<taxonomyname>/..../<taxclassname>/C(<docGuid>).jpg
        */

        String name = documentRid.name().removeExtension().toString(); // C
        String extension = documentRid.extension(); // jpg
        // The 3 covers '(', ')' and '.'. For example, name "C", a 10-character guid and "jpg" give
        // 1 + 3 + 10 + 3 = 17. The buffer grows if the estimate is short.
        int size = name.length() + 3 + docGuid.length() + extension.length();
        StringBuffer replaceName  = new StringBuffer(size);
        replaceName.append(name).append('(').append(docGuid).append(").").append(extension); // C(<docguid>).jpg

        RID documentReplaceName = RID.getRID(replaceName.toString());
        return taxonomyClassRid.add(documentReplaceName);
    }

    /**
     * Returns only the name C(<guid>).jpg, without a parent path, in the same format as
     * makeDocTaxRmRid. The guid comes from the cache, or else from the mapper, and is then cached.
     */
    public static RID getDocumentReplaceName(RID documentRid) throws WcmException
    {
        String docGuid = umc.get(documentRid);
        if (docGuid == null)
        {
            IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
            docGuid = m_uriMapper.getCreateConstantID(documentRid);
            umc.add(documentRid, docGuid);
        }

        RID documentReplaceName = RID.getRID(new StringBuffer(documentRid.name().removeExtension().toString())
                                             .append("(").append(docGuid).append(")").append(".").append(documentRid.extension()).toString());
        return documentReplaceName;
    }

    public static RID getTargetRIDFromReplaceName(RID linkRid) throws WcmException
    {

        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: start");
        // linkRid is of the form name(guid).<documentExtension>.<linkTemplateExtension>
        String linkString = linkRid.name().removeExtension().toString(); // name(guid)

        // The link name carries two extensions, and removeExtension strips only the link template
        // one. The document extension after ')' is ignored here. lastIndexOf means earlier
        // parentheses in the document name do not matter; only the last pair is read as the
        // constant id.
        int start = linkString.lastIndexOf('(');
        int end = linkString.lastIndexOf(')');

        // Rejects a name missing either parenthesis, with ')' before '(', or with fewer than two
        // characters between them. "a(x)" gives start 1 and end 3 and is refused; "a(xy)" gives
        // end 4 and yields "xy".
        if ((start == -1) || (end == -1) || (end <= start + 2))
        {
            return null; // no constant id in Rid or constant id too short
        }

        String guid = linkString.substring(start + 1, end);

        IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");

        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: get from cache");
        RID targetRid = umc.get(guid);
        if (targetRid == null)
        {
            try
            {
                if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: get from mapper");
                // Mapper exceptions are logged and returned as null, so callers see the same
                // result as for an unknown id.
                targetRid = m_uriMapper.getRIDFromConstantID(guid);
            }
            catch (Exception e)
            {
                log.errorT("AbstractClassificationIndex.getTargetRIDFromReplaceName - " + LoggingFormatter.extractCallstack(e));
                return null;
            }

            // An id the mapper does not know is not cached, so later calls with it ask the mapper
            // again.
            if (targetRid == null)
            {
                return null; // the entry in the uri mapper table has not been found
            }
            if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: add");
            umc.add(targetRid, guid);
        }
        if (log.beDebug()) log.debugT("AbstractClassificationIndex.getTargetRIDFromReplaceName: stop");

        return targetRid;
    }

    /**
     * Looks the constant id up in the cache first, then in the mapper. Unlike
     * getTargetRIDFromReplaceName, mapper exceptions reach the caller here.
     */
    public static RID getRIDFromConstantID(String guid) throws WcmException
    {
        RID targetRid = umc.get(guid);
        if (targetRid == null)
        {
            IUriMapperService m_uriMapper = (IUriMapperService) ResourceFactory.getInstance().getServiceFactory().getService("UriMapperService");
            targetRid = m_uriMapper.getRIDFromConstantID(guid);
            umc.add(targetRid, guid);
        }
        return (targetRid);
    }

    /**
     * Empties the shared cache for all indexes at once.
     */
    public static void clearGuidCache()
    {
        umc.clear();
    }

    // for debugging

    private static Object logSyncObject = new Object();
    private static IPropertyName enableApplicationPropLog = null;
    private static IPropertyName enableForSingleResource = null;
    private static IPropertyName logStackTrace = null;

    /**
     * Reads the custom property logStackTrace from /taxonomies on every call. Only the exact,
     * case-sensitive value "true" enables stack traces. Any other value, a null value or a missing
     * property disables them.
     */
    private boolean logStacktrace() throws WcmException
    {
        // The property name is built on first use and reused afterwards.
        if (logStackTrace == null)
          logStackTrace = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "logStackTrace");

        // The setting is read with the index service user context, not the context of whoever
        // triggered the logging.
        IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
        IResourceContext context = indexService.getIndexServiceUserContext();
        IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

        IProperty prop = tax.getProperty(logStackTrace);
        if (prop != null)
        {
          if (prop.getValueAsString() != null)
          {
            if (prop.getValueAsString().equals(Boolean.TRUE.toString()))
              return true;
            else
              return false;
          }
          else
          {
            return false;
          }
        }
        else
        {
          return false;
        }
    }

    /*
     * Is logging of application-properties enabled for a certain resource?
     */
     private boolean enableForSingleResource(RID rid) throws WcmException
     {
       if (enableForSingleResource == null)
         enableForSingleResource = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "enableSingleResource");

       IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
       IResourceContext context = indexService.getIndexServiceUserContext();
       IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

       // A missing property, or one without a value, enables logging for all resources. Otherwise
       // only resources whose name equals the value are logged. The comparison uses the name, not
       // the full path, so equal names in different folders all match.
       IProperty prop = tax.getProperty(enableForSingleResource);
       if (prop != null)
       {
         if (prop.getValueAsString() != null)
         {
           if (prop.getValueAsString().equals(rid.name().toString())) // string comparison
             return true;
           else
             return false;
         }
         else
         {
           return true; // enable debugging for all resources
         }
       }
       else
       {
         return true; // enable debugging for all resources
       }
     }

   /*
    * Is logging of application-properties enabled?
    */
    private boolean enableApplicationPropLog() throws WcmException
   {
     // Like logStackTrace, only the exact value "true" enables application property logging.
     if (enableApplicationPropLog == null)
       enableApplicationPropLog = PropertyName.getPN("http://torberel.com/xmlns/cm/custom", "applPropLogging");

     IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
     IResourceContext context = indexService.getIndexServiceUserContext();
     IResource tax = ResourceFactory.getInstance().getResource(RID.getRID("/taxonomies"), context);

     IProperty prop = tax.getProperty(enableApplicationPropLog);
     if (prop != null)
     {
       if (prop.getValueAsString() != null)
       {
         if (prop.getValueAsString().equals(Boolean.TRUE.toString()))
           return true;
         else
           return false;
       }
       else
       {
         return false;
       }
     }
     else
     {
       return false;
     }
   }

   private void logSetPropertyStatus(IAppProperty statusProp, RID rid) throws WcmException
   {
     // The cheap log level test comes first, so the repository reads for the two settings happen
     // only when path logging is on.
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       // One shared lock keeps the lines of one entry from interleaving with entries from other
       // threads.
       synchronized(logSyncObject) {
         try {
           // The exception is thrown and caught only to capture the current call stack for the
           // log; nothing has failed.
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSetPropertyStatus - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSetPropertyStatus");
           }

           if(!statusProp.isMultivalued()) {
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
           }
           else {
             StringBuffer buf = new StringBuffer();

             List values = statusProp.getValues();
             if (values != null)
             {
               Iterator it = values.iterator();
               while (it.hasNext())
               {
                 String next = (String) it.next();
                 // Every value, including the last, is followed by ", ". Values are cast to
                 // String, so a non-string value throws ClassCastException.
                 buf.append(next).append(", ");
               }
             }
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + buf.toString());
           }
         }
       }
     }
   }

   private void logSetPropertyStandart(IAppProperty statusProp, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
       try {
           throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyStandart - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyStandart");
             }

         if(!statusProp.isMultivalued())
         {
             log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
         }
         else
         {
            StringBuffer buf = new StringBuffer();

            List values = statusProp.getValues();
            if (values != null)
            {
              Iterator it = values.iterator();
              while (it.hasNext())
              {
                String next = (String) it.next();
                buf.append(next).append(", ");
              }
            }
            log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
              + buf.toString());
         }
         }
       }
     }
   }

   private void logSetPropertyGuids(IAppProperty statusProp, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
         synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyGuids - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logSetPropertyGuids");
             }

             if(!statusProp.isMultivalued()) 
             {
               String guid = statusProp.getStringValue();
               // Resolving the guid may call the URI mapper. As a side effect of logging, it adds
               // the result to the shared cache.
               RID cl = getRIDFromConstantID(guid); 
               log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                 + cl + "(" + guid + ")");
             }
             else
             {
                StringBuffer buf = new StringBuffer();

                List values = statusProp.getValues();
                if (values != null)
                {
                  Iterator it = values.iterator();
                  while (it.hasNext())
                  {
                    String guid = (String) it.next();
                    // Each guid is resolved separately, so a long value list can mean one mapper
                    // call per uncached guid.
                    RID cl = getRIDFromConstantID(guid);
                    String next = cl.toString() + "(" + guid + ")";
                    buf.append(next).append(", ");
                  }
                }
                log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                  + buf.toString());
             }
           }
         }
     }
   }

   private void logGetPropertyStandart(IAppProperty statusProp, IPropertyName propName, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
       try {
           throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyStandart - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyStandart");
             }

         // Either argument may be null. When the property has no value, its name is logged
         // instead.
         if((statusProp == null) && (propName == null))
         {
           log.pathT("*** RID: " + rid.toString() + " both properties are null");
         }
         else if(statusProp == null)
         {
           log.pathT("*** RID: " + rid.toString() + " Property: " + propName.getName() + ": value is null");
         }
         else if(!statusProp.isMultivalued())
         {
           log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
               + statusProp.getStringValue());
         }
         else
         {
            StringBuffer buf = new StringBuffer();

            List values = statusProp.getValues();
            if (values != null)
            {
              Iterator it = values.iterator();
              while (it.hasNext())
              {
                String next = (String) it.next();
                buf.append(next).append(", ");
              }
            }
            log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
              + buf.toString());
         }
         }
       }
     }
   }

   private void logGetPropertyGuids(IAppProperty statusProp, IPropertyName propName, RID rid) throws WcmException 
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
         synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyGuids - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logGetPropertyGuids");
             }

             if((statusProp == null) && (propName == null))
             {
               log.pathT("*** RID: " + rid.toString() + " both properties are null");
             }
             else if(statusProp == null)
             {
               log.pathT("*** RID: " + rid.toString() + " Property: " + propName.getName() + ": value is null");
             }
             else if(!statusProp.isMultivalued()) 
             {
               String guid = statusProp.getStringValue();
               RID cl = getRIDFromConstantID(guid);
               String value = cl.toString() + "(" + guid + ")";
               log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                 + value);
             }
             else
             {
                StringBuffer buf = new StringBuffer();

                List values = statusProp.getValues();
                if (values != null)
                {
                  Iterator it = values.iterator();
                  while (it.hasNext())
                  {
                    String guid = (String) it.next();
                    RID cl = getRIDFromConstantID(guid);
                    String value = cl.toString() + "(" + guid + ")";
                    buf.append(value).append(", ");
                  }
                }
                log.pathT("*** RID: " + rid.toString() + " Property: " + statusProp.getPropertyName() + ": "
                  + buf.toString());
             }
           }
         }
     }
   }

   private void logDeleteProperty(IPropertyName prop, RID rid) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog() && enableForSingleResource(rid)) {
       synchronized(logSyncObject) {
           try {
             throw new Exception("test");
           }
           catch(Exception e) {
             if (logStacktrace())
             {
               log.pathT("AbstractClassificationIndex.logDeleteProperty - " + LoggingFormatter.extractCallstack(e));
             }
             else
             {
               log.pathT("AbstractClassificationIndex.logDeleteProperty");
             }

             log.pathT("*** RID: " + rid.toString() + " Property: " + prop.getName());
           }
       }
     }
   }

   private void logSearchDB1_Guid(IPropertyName taxPropName, String classGuid, IRidList foundResourceRids) throws WcmException
   {
     // There is no per-resource check at entry, so the property and class line is always logged.
     // The resource filter is applied below to each found RID.
     if(log.bePath() && enableApplicationPropLog()) {
     synchronized(logSyncObject) {
       try {
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSearchDB1_Guid - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSearchDB1_Guid");
           }

         // Resolving the class guid may hit the mapper and fill the shared cache.
         RID clrid = getRIDFromConstantID(classGuid); 
         log.pathT("*** PropName: " + taxPropName.getName() + " Class: " + clrid.toString() + "(" + classGuid + ")");
         if(foundResourceRids != null) {
           IRidIterator it = foundResourceRids.listIterator();
           while(it.hasNext()) {
             RID rid = it.next();
             if(enableForSingleResource(rid))
             {
               log.pathT("*** RID: " + rid.toString());
             }
           }
         }
       }
       }
     }
   }

   private void logSearchDB(IPropertyName taxPropName, IRidList foundResourceRids, String status) throws WcmException
   {
     if(log.bePath() && enableApplicationPropLog()) {
     synchronized(logSyncObject) {
       try {
           throw new Exception("test");
         }
         catch(Exception e) {
           if (logStacktrace())
           {
             log.pathT("AbstractClassificationIndex.logSearchDB - " + LoggingFormatter.extractCallstack(e));
           }
           else
           {
             log.pathT("AbstractClassificationIndex.logSearchDB");
           }

         log.pathT("*** PropName: " + taxPropName.getName());
         // The status line is optional and left out when null.
         if(status != null) {
           log.pathT("*** Status: " + status);
         }
         if(foundResourceRids != null) {
           IRidIterator it = foundResourceRids.listIterator();
           while(it.hasNext()) {
             RID rid = it.next();
             if(enableForSingleResource(rid))
             	{
             	  log.pathT("*** RID: " + rid.toString());
             }
           }
         }
       }
       }
     }
   }
}
