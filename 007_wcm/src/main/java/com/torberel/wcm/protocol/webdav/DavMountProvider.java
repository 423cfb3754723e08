/*
 * Builds a small XML document that points to a resource's absolute URI and returns it as content.
 * getContentForResource creates a document rooted at open-collection and maps the resource's RID
 * against the base URI. It appends a single href child holding that URI and serializes the
 * document as UTF-8. The resulting bytes come back with a fixed media type, their length and, when
 * MD5 is available, a Base64 MD5 entity tag.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.http.Base64;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;

public class DavMountProvider {

   private static final Location log = Location.getLocation( DavMountProvider.class );

   private static final Name N_dv_open_collection = new Name("http://torberel.com/xmlns/cm/webdav","open-collection");
   
   private DavMountProvider() {
   }
   
   /**
    * Returns a fresh instance on each call; the class keeps no instance fields, so any two
    * instances behave the same.
    */
   public static DavMountProvider getInstance() {
      return new DavMountProvider();
   }
   
   public IContent getContentForResource( IResource res, IHierarchicalUri baseUri ) throws ResourceException {
      Document doc = DomBuilder.newDocument( N_dv_open_collection );
      IUri ruri = (IUri )baseUri.mapToAbsoluteUri( res.getRID() );
      String link = ruri.toExternalForm();
      doc.getDocumentElement().appendChild( DomElement.makeNew( doc, Consts.N_href, link ) );
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
         // Any serialization failure, checked or unchecked, is rethrown as ResourceException, so
         // callers only have to handle one exception type.
         DomSerializer.write( new OutputStreamWriter( os, "UTF-8" ), doc, true );
      } catch ( Exception e ) {
         throw new ResourceException( e );
      }
      
      byte[] ba = os.toByteArray();
      
      // entity tag derived from the MD5 digest of the serialized document
      String etag = null;
      try {
         etag = Base64.encode(MessageDigest.getInstance("MD5").digest(ba));
      } catch (NoSuchAlgorithmException ex) {
         // If MD5 is unavailable, the failure is only logged, and the content is still returned
         // without an entity tag.
         log.debugT(LoggingFormatter.extractCallstack(ex));
      }
     
      // os.size() equals ba.length here, since nothing is written to the stream after toByteArray
      // is called.
      Content content = new Content( new ByteArrayInputStream( ba ), "application/x.sap.ep.km.webdavmount+xml", os.size());
      if(null != etag)
      {
        content.setEntityTag(etag);
      }
      return content;             
    }
}
