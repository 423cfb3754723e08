/*
 * Parses Set-Cookie header text into immutable cookies and decides which request URLs each cookie
 * is sent back to. The static set method walks the header with the nested Input cursor. It reads a
 * name=value pair, collects the known attributes through getValues, derives domain, path, port,
 * expiry and version from them against the request URL, and stores each cookie in the context.
 * Cookies in one header are separated by commas. appliesTo and isExpired then select cookies, and
 * getHeaderValue supplies their text.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.ICookie;
import com.torberel.wcm.util.http.IExtendedCookie;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/* package */ final class SlimCookie
      implements ICookie, IExtendedCookie
{

   private static final Location log = Location.getLocation(SlimCookie.class);

   /**
    * Lower-case attribute names that getValues accepts; any other name after a cookie value starts
    * the next cookie.
    */
   private static final Set  ATTRIBUTES = new HashSet(17);
   static {
      ATTRIBUTES.add("comment");
      ATTRIBUTES.add("commentURL");
      ATTRIBUTES.add("discard");
      ATTRIBUTES.add("domain");
      ATTRIBUTES.add("max-age");
      ATTRIBUTES.add("path");
      ATTRIBUTES.add("port");
      ATTRIBUTES.add("secure");
      ATTRIBUTES.add("version");
      ATTRIBUTES.add("expires");
   }

   /** Cookie name */
   private final String  name;
   /** Cookie value */
   private final String  value;
   /** Cookie domain <code>String</code> in either host form or .domain
     *  form */
   private final String  domain;
   /** Cache the domain length */
   private final int     domainLen;
   /** Cookie path */
   private final String  path;
   /** Cookie port (defaults to the port of the request url) */
   private final int     port;
   /** Cookie version */
   private final int     version;
   /** Creation time in millis */
   private final long    created;
   /** Expiry time in millis (or Long.MAX_VALUE for never) */
   private final long    expires;
   /** Cookie header value */
   private final String  headerValue;
   /** key (domain:port/path - name) */
   private final String  key;

   /**
    * The request url supplies defaults and limits for domain, path and port. A domain or path that
    * does not fit the url throws IllegalArgumentException, caught below. That ends parsing of the
    * rest of the header, while cookies stored before it stay in the context. A name without '=' or
    * with an empty value yields no cookie.
    */
   public static void set(HttpUrl url, IContext context, String headerName, String header) {
      if (log.beDebug()) {
         log.debugT("set(52)",
            new StringBuffer()
               .append("parsing set-cookie header: ")
               .append(header)
               .append(" in context: ")
               .append(context)
               .toString()
         );
      }
      try {
         Input input = new Input(header);
         StringBuffer sb = new StringBuffer();
         long now = System.currentTimeMillis();
         while (input.attr(sb)) {   // attributes
            String name = sb.toString();
            if (input.peek() == '=') {
               input.next();
               if (input.value(sb)) {
                  String value = sb.toString();
                  if (log.beDebug()) {
                     log.debugT("set(65)",
                        new StringBuffer()
                           .append("parsing cookie ")
                           .append(name)
                           .append("=")
                           .append(value)
                           .toString()
                     );
                  }
                  // Leaves the cursor at the first name that is not an attribute; null when the
                  // cookie has none.
                  Map avs = getValues(input, sb);  // cookie attr=value
                  String domain = getDomain(url, avs);
                  String path = getPath(url, avs);
                  int port = getPort(url, avs);
                  long expires = getExpires(avs);
                  int version = getVersion(avs);
                  SlimCookie cookie = new SlimCookie(name, value, domain, path, port, now, expires, version, avs, null);
                  context.setCookie(cookie);
               }
            }
            // Steps over the comma and whitespace before the next cookie.
            input.skipComma();
         }
      } catch (Exception ex) {
         log.infoT("set(81)", "reading cookie from (" + header + ")" + " - " + LoggingFormatter.extractCallstack(ex));
      }
   }

   /**
    * The key joins domain, port, path and name, e.g. ".example.com:80/docs/ - sid", so cookies
    * differing in any of them are kept apart. A null headerValue becomes name=value. From version
    * 1 on, each of path, domain and port that the server sent explicitly is appended as $Path,
    * $Domain or $Port, e.g. "sid=1; $Path=/docs/". A given headerValue is kept unchanged.
    */
   private SlimCookie(String name, String value, String domain, String path, int port, long created, long expires, int version, Map avs, String headerValue) {
      this.name = name;
      this.value = value;
      this.domain = domain;
      this.domainLen = this.domain.length();
      this.path = path;
      this.port = port;
      this.created = created;
      this.expires = expires;
      this.version = version;
      StringBuffer sb = new StringBuffer(128);
      sb.append(this.domain);
      sb.append(":").append(this.port);
      sb.append(this.path);
      sb.append(" - ").append(this.name);
      this.key = sb.toString();
      if (headerValue == null) {
         sb.setLength(0);
         sb.append(this.name).append('=').append(this.value);
         if (this.version >= 1 && avs != null) {
            if (avs.containsKey("path")) {
               sb.append("; $Path=").append(this.path);
            }
            if (avs.containsKey("domain")) {
               sb.append("; $Domain=").append(this.domain);
            }
            if (avs.containsKey("port")) {
               sb.append("; $Port=\"").append(this.port).append('"');
            }
         }
         headerValue = sb.toString();
      }
      this.headerValue = headerValue;
      if (log.beDebug()) {
         log.debugT("SlimCookie(133)", "new cookie: " + this);
      }
   }

   /**
    * Long.MAX_VALUE, used when no usable expiry attribute was sent, is in effect never reached.
    */
   public boolean isExpired() {
      return System.currentTimeMillis() >= this.expires;
   }

   /**
    * Needs an HttpUrl with the same port, a path starting with the cookie path as a plain string
    * prefix, and a host accepted by matchesDomain.
    */
   public boolean appliesTo(IUri uri) {  // ignore secure
      if (uri instanceof HttpUrl) {
         HttpUrl url = (HttpUrl)uri;
         if (this.port == url.getPort()) {
            if (url.getPath().startsWith(this.path)) {
               if (matchesDomain(url.getHost())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public String getKey() {
      return this.key;
   }

   public int getVersion() {
      return this.version;
   }

   public String getHeaderValue() {
      return this.headerValue;
   }

   public long getCreationTime() {
      return this.created;
   }

   public long getExpiryTime() {
      return this.expires;
   }

   /**
    * Copies everything but the expiry. Because the current header value is passed on, the null
    * attribute map is never read and the copy sends the same text.
    */
   public IExtendedCookie setExpiryTime(long expiry) {
      return new SlimCookie(this.name, this.value, this.domain, this.path, this.port, this.created, expiry, this.version, null, this.headerValue);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer(128);
      sb.append("SlimCookie[domain=").append(this.domain).append(":");
      sb.append(this.port).append(this.path).append(", name=");
      sb.append(this.name).append(", value=").append(this.value).append("]");
      return sb.toString();
   }

   private boolean matchesDomain(String host) {
      int hlen = host.length();
      if (hlen == this.domainLen) {
         return this.domain.equalsIgnoreCase(host);
      }
      else if (this.domainLen > 0 && this.domain.charAt(0) == '.') {
         if (this.domainLen == 1) {
            return true;
         }
         else if (hlen > this.domainLen) {
            int prefix = hlen - this.domainLen;
            host = host.substring(prefix);
            return this.domain.equalsIgnoreCase(host);
         }
         else if (hlen + 1 == this.domainLen) {
            String domainHost = this.domain.substring(1);
            return domainHost.equalsIgnoreCase(host);
         }
      }
      return false;
   }

   private static boolean isCookieAttribute(String name) {
      return ATTRIBUTES.contains(name);
   }

   /**
    * Attribute names are lower-cased, and the map is created on the first attribute, so a cookie
    * with none gives null. A name without '=', such as secure, is stored with a null value. On an
    * unknown name the cursor moves back by the name's length. That lands on its first character
    * because attr stops before '=' or a separator, so set reads it as the next cookie's name.
    */
   private static Map getValues(Input input, StringBuffer sb) {
      String attr = null;
      HashMap map = null;
      while (input.attr(sb)) {
         attr = sb.toString().toLowerCase();
         if (!isCookieAttribute(attr)) {
            input.pushback(attr.length());
            return map;
         }
         String value = null;
         if (input.peek() == '=') {
            input.next();
            // HTTP dates hold a comma and spaces after the weekday, so only expires is read with
            // whitespace allowed.
            boolean allowsWhiteSpace = attr.equals("expires");
            if (input.value(sb, allowsWhiteSpace)) {
               value = sb.toString();
               // a quoted attribute value, e.g. Path="/acme", is taken without its quotes
               if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                  value = value.substring(1, value.length() - 1);
               }
            }
         }
         if (map == null) {
            map = new HashMap(11);
         }
         map.put(attr, value);
      }
      return map;
   }

   /**
    * Defaults to the request host, giving a host-only cookie. An explicit domain gains a leading
    * '.' if it lacks one, e.g. "example.com" becomes ".example.com". It must then pass isDomainOf
    * against the host, or the cookie is rejected by exception.
    */
   private static String getDomain(HttpUrl url, Map avs) {
      String domain = url.getHost();
      if (avs != null) {
         String tmp = (String)avs.get("domain");
         if (tmp != null && tmp.length() > 0) {
            if (tmp.charAt(0) != '.') {
               tmp = new StringBuffer().append(".").append(tmp).toString();
            }
            if (!isDomainOf(domain, tmp)) {
               throw new IllegalArgumentException("cookie domain does not match request host");
            }
            domain = tmp;
         }
      }
      return domain;
   }

   private static boolean isDomainOf(String host, String domain) {
      int hlen = host.length();
      int dlen = domain.length();
      if (hlen >= dlen) {
         return domain.indexOf('.', 1) > 0 && host.regionMatches(true, hlen - dlen, domain, 0, dlen);
      }
      return hlen + 1 == dlen && domain.regionMatches(true, 1, host, 0, hlen);
   }

   /**
    * Without a path attribute the request path is cut after its last '/', e.g. "/docs/a.html"
    * gives "/docs/". An attribute not starting with '/' is first resolved against url, and an
    * absolute hierarchical result equal to or above url supplies the path. Otherwise, including a
    * malformed reference, the raw attribute must be a prefix of the request path or the cookie is
    * rejected.
    */
   private static String getPath(HttpUrl url, Map avs) {
      String path = url.getPath();
      if (avs != null) {
         String tmp = (String)avs.get("path");
         if (tmp != null && tmp.length() > 0) {
            if (tmp.charAt(0) != '/') {
               try {
                  IUriReference ref = UriFactory.parseUriReference(tmp);
                  ref = ref.resolveWith(url);
                  if (ref.isAbsolute()) {
                     IUri uri = ref.getUri();
                     if (uri instanceof IHierarchicalUri) {
                        IHierarchicalUri huri = (IHierarchicalUri)uri;
                        if (huri.equals(url) || huri.isAncestorOf(url)) {
                           return huri.getPath();
                        }
                     }
                  }
               } catch (MalformedURLException ex) {
                  if (log.beDebug()) {
                     log.debugT(ex.getMessage());
                  }
               }
            }
            if (!path.startsWith(tmp)) {
               throw new IllegalArgumentException("cookie path outside request uri");
            }
            return tmp;
         }
      }
      int index = path.lastIndexOf('/');
      if (index >= 0 && index < path.length() - 1) {
         // Remove everything after rightmost "/"
         path = path.substring(0, index + 1);
      }
      return path;
   }

   /**
    * Any max-age text wins over expires. It counts seconds from now, e.g. 3600 gives now plus
    * 3,600,000 ms, and zero or less expires the cookie at once; the long multiplication keeps
    * large values from overflowing. Unparsable max-age text does not fall back to expires. Expires
    * is parsed as an HTTP date. Every failure or absence gives Long.MAX_VALUE.
    */
   private static long getExpires(Map avs) {
      if (avs != null) {
         String ma = (String)avs.get("max-age");
         if (ma != null && ma.length() > 0) {
            try {
               int minutes = Integer.parseInt(ma);
               return (minutes * 1000L) + System.currentTimeMillis();
            } catch (NumberFormatException e) {
               if (log.beDebug()) {
                  log.debugT(e.getMessage());
               }
            }
         } else {
            String exp = (String)avs.get("expires");
            if (exp != null && exp.length() > 0) {
               try {
                  DateFormat df = new DateFormat();
                  Date d = df.parseHTTP(exp);
                  return d.getTime();
               } catch (ParseException e) {
                  if (log.beDebug()) {
                     log.debugT(e.getMessage());
                  }
               }
            }
         }
      }
      return Long.MAX_VALUE;
   }

   /**
    * A numeric port attribute wins; a missing, empty or non-numeric value falls back to the
    * request url's port.
    */
   private static int getPort(HttpUrl url, Map avs) {
      if (avs != null) {
         String port = (String)avs.get("port");
         if (port != null && port.length() > 0) {
            if (port.charAt(0) == '"' && port.length() > 2) {
               port = port.substring(1, port.length() - 1);
            }
            try {
               int iport = Integer.parseInt(port);
               return iport;
            } catch (NumberFormatException e) {
               if (log.beDebug()) {
                  log.debugT(e.getMessage());
               }
            }
         }
      }
      return url.getPort();
   }

   /**
    * Defaults to 0 when absent or not numeric; 1 or higher makes the constructor add $Path,
    * $Domain and $Port.
    */
   private static int getVersion(Map avs) {
      if (avs != null) {
         String version = (String)avs.get("version");
         if (version != null && version.length() > 0) {
            if (version.charAt(0) == '"' && version.length() > 2) {
               version = version.substring(1, version.length() - 1);
            }
            try {
               int iverision = Integer.parseInt(version);
               return iverision;
            } catch (NumberFormatException e) {
               if (log.beDebug()) {
                  log.debugT(e.getMessage());
               }
            }
         }
      }
      return 0;
   }

   /**
    * Cursor over the header text. The offset only moves forward except through pushback, and peek
    * and next return -1 past the end.
    */
   private static class Input {

      private final String line;
      private final int len;
      private int offset;

      public Input(String line) {
         this.line = line;
         this.len = line.length();
         this.offset = 0;
      }

      public int peek() {
         if (this.offset < this.len) {
            return this.line.charAt(this.offset);
         }
         return -1;
      }

      public int next() {
         if (this.offset < this.len) {
            char c = this.line.charAt(this.offset);
            this.offset++;
            return c;
         }
         return -1;
      }

      public void pushback(int count) {
         if (this.offset > count) {
            this.offset -= count;
         } else {
            this.offset = 0;
         }
      }

      /**
       * Skips commas and whitespace but not ';'.
       */
      public void skipComma() {
         while (this.offset < this.len) {
            int c = peek();
            switch (c) {
               case  ',':
               case  '\t':
               case  '\n':
               case  '\r':
               case  ' ':
                  break;
               default:
                  return;
            }
            this.offset++;
         }
      }

      /**
       * Skips leading whitespace and ';', then reads until whitespace or ';', or until '=' or ',',
       * which are left unconsumed. Returns false when nothing was read, as at the end or just
       * before '=' or ','.
       */
      public boolean attr(StringBuffer sb) {
         sb.setLength(0);
         boolean gotChars = false;
         while (this.offset < this.len) {
            int c = peek();
            switch (c) {
               case  -1:
               case  '=':
               case  ',':
                  return gotChars;
               case  '\t':
               case  '\n':
               case  '\r':
               case  ' ':
               case  ';':
                  if (gotChars) {
                     return gotChars;
                  }
                  this.offset++;
                  continue;
            }
            gotChars = true;
            sb.append((char)c);
            this.offset++;
         }
         return gotChars;
      }

      public boolean value(StringBuffer sb) {
         return value(sb, false);
      }

      /**
       * A quoted value is read through its closing quote with the quotes kept, or to the end if
       * unclosed. Otherwise ';' ends the value, and so do space, comma, tab and newline unless
       * allowsWS is set. With allowsWS, a comma followed by a space may start the next cookie:
       * chars restarts at 2 to count them, and an '=' before ';' takes back everything since the
       * comma. For "GMT, b=2" chars reaches 4 at '=' and 3 after the decrement, so the cursor
       * returns to ',' and sb keeps "GMT".
       */
      public boolean value(StringBuffer sb, boolean allowsWS) {
         sb.setLength(0);
         boolean gotChars = false;
         if (peek() == '"') {
            gotChars = true;
            sb.append((char)next());
            while (this.offset < this.len) {
               int c = peek();
               switch (c) {
                  case  -1:
                     return gotChars;
                  case  '"':
                     sb.append((char)c);
                     this.offset++;
                     return gotChars;
               }
               gotChars = true;
               sb.append((char)c);
               this.offset++;
            }
            return gotChars;        // error: unclosed
         }
         else {
            int chars = 0;
            boolean seenSeparator = false;
            int lastChar = 0;
            while (this.offset < this.len) {
               ++chars;
               int c = peek();
               switch (c) {
                  case  -1:
                  case  ';':
                     return gotChars;
                  case  ' ':
                     if (lastChar == ',') {
                        chars = 2;
                        seenSeparator = true;
                     }
                  case  ',':
                  case  '\t':
                  case  '\n':
                     if (!allowsWS) {
                        return gotChars;
                     }
                  default:
                     gotChars = true;
                     sb.append((char)c);
                     break;
                  case  '=':
                     if (seenSeparator) {
                        --chars;
                        pushback(chars);
                        sb.setLength(sb.length() - chars);
                        gotChars = sb.length() > 0;
                        return gotChars;
                     }
                     gotChars = true;
                     sb.append((char)c);
                     break;
               }
               lastChar = c;
               this.offset++;
            }
            return gotChars;
         }
      }
   }
}
