/*
 * Keeps a map from URI references to DavStatus entries and converts it to and from DAV:multistatus
 * XML. The Document constructor parses an incoming multistatus body, keeping one entry for each
 * DAV:response whose single DAV:href parses. The no-argument constructor starts empty, and put
 * adds entries. addMultiStatusBody writes every entry back under a new multistatus root, while
 * addErrorElement emits the error element of only one entry.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * deals with DAV:multistatus XML responses
 */
public class DavMultiStatus {

   private static final Location log = Location.getLocation( DavMultiStatus.class );

   /**
    * Starts as the shared immutable empty map, so put calls init first to swap in a HashMap before
    * any write.
    */
   private Map map = Collections.EMPTY_MAP;
   
   public DavMultiStatus() { }
   
   public DavMultiStatus(Document doc) {
      if (doc == null)
         throw new IllegalArgumentException();
      
      this.map = new HashMap();
      
      Element docelem = doc.getDocumentElement();
      // A document with any other root element leaves an empty but modifiable map instead of
      // raising an exception.
      if (!Consts.N_multistatus.equalsNode(docelem)) {
         log.debugT("document element must be DAV:multistatus.");
         return;
      }

      Iterator rit = DomElement.getChildren(docelem, Consts.N_response).iterator();
      while (rit.hasNext()) {
         Element response = (Element) rit.next();
         
         List hrefs = DomElement.getChildren(response, Consts.N_href);
         // Responses with zero or several hrefs are skipped and logged; the remaining responses
         // are still processed.
         if (hrefs.size() != 1) {
            log.debugT("DAV:response element must have exactly on DAV:href element");
            continue;
         }
         String href = DomElement.getText((Element) hrefs.get(0));

         try {

            IUriReference uri = UriFactory.parseUriReference(href);
            DavStatus status = new DavStatus(response);
            map.put(uri, status);

         } catch (MalformedURLException ex) {
            log.debugT(href + " - " + LoggingFormatter.extractCallstack(ex));
         } catch (WcmException ex) {
            log.debugT(DomSerializer.toString(response, false) + " - " + LoggingFormatter.extractCallstack(ex));
         }
      }
   }
   
   public boolean containsKey(IUriReference uri) {
      return this.map.containsKey(uri);
   }
   
   public DavStatus get(IUriReference uri) {
      return (DavStatus) this.map.get(uri);
   }

   public boolean isEmpty() {
      return this.map.isEmpty();
   }

   public void put(IUriReference uri, DavStatus status) {
      this.init();
      this.map.put(uri, status);
   }

   public int size() {
      return this.map.size();
   }

   public int addMultiStatusBody(Document doc) {
      Element ms = DomElement.makeNew(doc, Consts.N_multistatus);
      doc.appendChild(ms);
      // The map is a HashMap, so the response elements come out in hash order, not in the order
      // the entries were added.
      Iterator it = map.keySet().iterator();
      while (it.hasNext()) {
         IUriReference uri = (IUriReference) it.next();
         DavStatus status = (DavStatus) map.get(uri);
         ms.appendChild(status.getResponseElement(doc, uri));
      }
      // Always reports 207, even for an empty map, in which case the multistatus root has no
      // children.
      return 207;
   }
   
   public int addErrorElement(Document doc) {
      // Requires at least one entry, because next() on an empty map's iterator throws
      // NoSuchElementException. With several entries, the one chosen depends on HashMap iteration
      // order.
      DavStatus status = (DavStatus) map.values().iterator().next();
      doc.appendChild(status.getErrorElement(doc, null));
      return status.getStatus();
   }
   
   // replaces the immutable empty map with a modifiable one before the first put
   private void init() {
      synchronized (this) {
         // Testing the size instead of the identity also replaces a modifiable map that happens to
         // be empty, which loses no entries.
         if (map.size() == 0) {
            map = new HashMap();
         }
      }
   }
}
