/*
 * Prepares and empties a WebDAV test area under a local path, sending every request through one
 * reused HttpRequest that is cleared before each use. clean makes sure the collection exists,
 * lists its direct members with PROPFIND, releases their locks and deletes them. setup runs clean,
 * builds a fixed collection tree, then uploads bundled files with chosen content types, charsets
 * and languages. getURLs turns the multistatus reply into two parallel lists, member paths and
 * their lock tokens, which clean walks by index.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.URICodec;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WDHelper {
    
   private final static DomPath DP_hrefs = new DomPath("/D:multistatus/D:response/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);
   /**
    * Evaluated relative to an href element; it steps up to that href's response and reaches the
    * lock tokens reported for the same resource.
    */
   private final static DomPath DP_locktoken_href = new DomPath(
       "../D:propstat/D:prop/D:lockdiscovery/D:activelock/D:locktoken/D:href", 
       DomPath.DEFAULT_NAMESPACE_BINDINGS);

   
   private IRequester m_requester;
   private HttpRequest m_request;
   private URICodec m_codec;
   private String m_host;
   /**
    * Path prefix for every request URI; a trailing backslash is removed in the constructor.
    */
   private String m_localpart;
   
   public WDHelper(IRequester requester, String host, String localpart) {
      m_requester = requester; 
      m_request = new HttpRequest();
      m_codec = new URICodec();
      m_host = host;
      if(localpart != null && localpart.endsWith("\\")) {
         localpart = localpart.substring(0, localpart.length() - 1);
      }
      m_localpart = localpart;
   }
   
   public void clean() throws WcmException {
      
      // make sure the target collection exists
      
      IResponse result;
      // If the userAgent system property is set, its value is sent as the user-agent of the MKCOL
      // requests.
      String ua = System.getProperty("userAgent",null);
      int status = HttpURLConnection.HTTP_UNAVAILABLE;      
      int maxretry = 25;
      // Retries MKCOL while the server answers 503, at most 25 times with a 20 second pause after
      // each 503, so up to 500 seconds of waiting. Any other status ends the loop without a check,
      // so an already existing collection does not stop the cleanup.
      while(status==HttpURLConnection.HTTP_UNAVAILABLE) {
          if (maxretry-- <= 0) break;
          m_request.clear();
          m_request.setMethod("MKCOL");
          m_request.setHeader("x-greenbytes", "create target collection");
          if (ua != null) m_request.setHeader("user-agent", ua);
          m_request.setURI(m_localpart);
          result = m_requester.perform(m_request);
          status = result.getStatus();
          if (status==HttpURLConnection.HTTP_UNAVAILABLE) {
              try { Thread.sleep(20000); } catch (InterruptedException ign) {}
          }
      }
    
      m_request.clear();
      m_request.setMethod("PROPFIND");
      m_request.setURI(m_localpart);
      // Depth 1 returns only the collection and its direct members; the Depth Infinity DELETE
      // below removes everything beneath each member.
      m_request.setHeader("Depth", "1");
      m_request.expectsResponseDocument(true);
      result = m_requester.perform(m_request);
      if(result.getStatus() != 207) {
        throw new WcmException("PROPFIND returned " + result.getStatus() + " instead of 207");
      }
      final Document doc = result.getDocument();
      if(doc == null) {
        throw new WcmException("PROPFIND did not return (well-formed) response body");
      }
      
      final List hrefs = new ArrayList();
      final List locks = new ArrayList();
      // Passing "/" skips the collection's own entry when its href reduces to a single slash.
      this.getURLs(doc, "/", hrefs, locks);
      // unlock and delete
      for(int i = 0 ; i < hrefs.size() ; i ++) {
        String uri = (String)hrefs.get(i);
        List lock = (List)locks.get(i);
        for (int k = 0; k < lock.size(); k++) {
            m_request.clear();
            m_request.setMethod("UNLOCK");
            m_request.setURI(new StringBuffer().append(m_localpart).append(uri).toString());
            // WebDAV expects the token in angle brackets in this header. The UNLOCK status is not
            // checked.
            m_request.setHeader("Lock-Token", new StringBuffer().append("<").append(lock.get(k)).append(">").toString());
            result = m_requester.perform(m_request);
        }
        
        m_request.clear();
        m_request.setMethod("DELETE");
        m_request.setURI(new StringBuffer().append(m_localpart).append(uri).toString());
        m_request.setHeader("Depth", "Infinity");
        m_request.setHeader("Apply-To-Redirect-Ref", "");  // applies only if target is a flex link
        result = m_requester.perform(m_request);
        // 404 is accepted because a member may already be gone; any other status aborts with the
        // status code and the serialized response body if there is one.
        if((result.getStatus() != 204) && (result.getStatus() != 404)) {
          Document ms = result.getDocument();
          throw new WcmException("removing " + uri + " got status " + result.getStatus() + (ms != null ? DomSerializer.toString(ms, true) : ""));
        }
      }    
   } 

   public void makeDirStructure() throws WcmException {
      
      // Listed parent-first because MKCOL needs the parent to exist, so "/voll" comes before its
      // two children. Names containing spaces are URI-encoded before sending.
      final String[] rids = new String[] {
         "/leer",
         "/voll",
         "/voll/ist leer",
         "/voll/ist was drin",
      };

      for(int i = 0 ; i < rids.length ; i ++) {
        String rid = rids[i];
        m_request.clear();
        m_request.setMethod("MKCOL");
        m_request.setURI(new StringBuffer().append(m_localpart).append(m_codec.encode(rid)).toString());
        
        IResponse result = m_requester.perform(m_request);
        int status = result.getStatus();
        // Only 201 is accepted, so this relies on clean having emptied the area first.
        if(status != 201) {
          throw new WcmException("mkcol '" + rid + "' returned " + status);
        }
      } 
   } 
  
   private void copy(String source, String destURI, String mimetype, String encoding, String language) throws Exception {
      // The name resolves relative to this class's package. The first stream is read only to count
      // bytes for Content-Length, then the resource is opened again because that stream cannot be
      // rewound.
      InputStream fis = this.getClass().getResourceAsStream("files/" + source);
      int content_length = 0;
      byte[] buffer = new byte[32768];
      int read;
      while((read = fis.read(buffer)) != -1) {
       content_length += read;
      }
      fis.close();
      fis = this.getClass().getResourceAsStream("files/" + source);
    
      try {
        m_request.clear();      
        m_request.setMethod("PUT");
        // Here the whole path is encoded, local part included, while makeDirStructure encodes only
        // the member name.
        m_request.setURI(m_codec.encode(new StringBuffer().append(m_localpart).append(destURI).toString()));
        if(mimetype != null) {
          if(encoding == null) {
            m_request.setHeader("Content-Type", mimetype);
          } else {
            // For example, text/plain with ISO-8859-1 gives "text/plain; charset=ISO-8859-1"; the
            // encoding string goes in verbatim, quotes included.
            m_request.setHeader("Content-Type", new StringBuffer().append(mimetype).append("; charset=").append(encoding).toString());
          }
        }
        if(language != null) {
          m_request.setHeader("Content-Language", language);
        }
        m_request.setHeader("Content-Length", String.valueOf(content_length));
        m_request.setBody(fis);
      
        IResponse result = m_requester.perform(m_request);
        int status = result.getStatus();
        if(status != 201) {
          throw new WcmException("put on " + destURI + " returned "+ status); 
        }
      } finally {
        fis.close();
      }
   }
   
   public void setup() throws Exception {
      // The order matters: the tree must exist before office.zip is put into "/voll/ist was drin",
      // and each copy expects 201 on an emptied area.
      this.clean();
      this.makeDirStructure();
      this.copy("ANSI.TXT.copyme", "/ANSI.TXT", "text/plain", "ISO-8859-1", "de");
      this.copy("Euro.txt.copyme", "/Euro\u20AC.txt", "text/plain", null, null);
      this.copy("Mappe1.xls.copyme", "/Mappe1.xls" , "application/vnd.ms-excel", null, null);
      this.copy("my_dog_and_cat.txt.copyme", "/my_dog_&_cat.txt", "text/plain", null, "us");
      this.copy("Test.ppt.copyme", "/Test!.ppt", "application/vnd.ms-powerpoint", null, null);
      this.copy("Umlaute.txt.copyme", "/Umlaute ÄÖÜäöüß.txt", "text/plain", "ISO-8859-1", null);
      this.copy("Unicode-big-endian.txt.copyme", "/Unicode Big Endian.TXT", "text/plain", "UTF-16", null);
      this.copy("Unicode.TXT.copyme", "/Unicode.TXT", "text/plain", "\"UTF-16\"", null);
      this.copy("UTF8.TXT.copyme", "/UTF8.TXT", "text/plain", "'UTF-8'", null);
      this.copy("Worddatei.doc.copyme", "/Worddatei.doc", "application/msword", null, null);
      this.copy("office.zip.copyme", "/voll/ist was drin/office.zip", "application/zip", null, null);
   }
   
   private void getURLs(Document doc, String ignore, List result, List resultTokens) {
      final Node[] hrefs = DP_hrefs.matchNodes(doc);
      for (int i = 0 ; i < hrefs.length; i++) {
         final Element href = (Element) hrefs[i];
         String url = DomElement.getText(href);
         if (url.startsWith(m_host)) url = url.substring(m_host.length());
         if (url.startsWith(m_localpart)) url = url.substring(m_localpart.length());
         // An href equal to the local part reduces to the empty string and is skipped as well.
         if (url.length()>0 && !url.equals(ignore)) {
             result.add(url);
             final List tokenList = new ArrayList();
             Node[] tokens = DP_locktoken_href.matchNodes(href);
             // When several lock tokens are present, all of them are kept.
             for (int j=0;j<tokens.length;j++) {
                 Element locktoken = (Element) tokens[j];
                 tokenList.add(DomElement.getText(locktoken));
             }
             resultTokens.add(tokenList);
         }
      }
   }
   
}
