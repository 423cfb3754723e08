/*
 * Parses Set-Cookie header lines into immutable cookies and later decides whether a stored cookie
 * goes with a given URL. set walks the line with the Input cursor. For each name=value pair,
 * getValues collects the known attributes that follow. The getDomain, getPath, getPort, getExpires
 * and getVersion helpers then check those attributes against the request URL and turn them into
 * fields before the cookie is handed to the context. The constructor derives the identifying key
 * and the header value sent back, and appliesTo with matchesDomain does the reverse check on later
 * requests.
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

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Instances never change after construction; setExpiryTime returns a new cookie instead of
 * altering this one.
 */
final class SlimCookie implements ICookie, IExtendedCookie {

    private static final Location log = Location.getLocation(SlimCookie.class);
    /**
     * Lower-case names that getValues accepts after a cookie's value; any other name starts the
     * next cookie instead. The static block near the end fills it.
     */
    private static final Set ATTRIBUTES = new HashSet(17);
    private final String name;
    private final String value;
    private final String domain;
    /**
     * Cached length of domain, which matchesDomain uses to choose its case before comparing
     * strings.
     */
    private final int domainLen;
    private final String path;
    private final int port;
    private final int version;
    /**
     * Milliseconds since the epoch, like expires, which is Long.MAX_VALUE when no usable Max-Age
     * or Expires was given, so such a cookie never expires.
     */
    private final long created;
    private final long expires;
    /**
     * Identity built in the constructor from domain, port, path and name, e.g.
     * ".example.com:80/app/ - sid"; two cookies with the same four parts get the same key.
     */
    private final String key;
    private final String headerValue;

    /**
     * Reads every cookie in one header line and hands each to cx.setCookie, using uri for defaults
     * and checks. Any exception, such as the domain or path check throwing, ends parsing of the
     * rest of the line and is only logged; cookies set earlier in the same line are not undone.
     */
    public static void set(HttpUrl uri, IContext cx, String header, String line) {
        if (log.beDebug()) {
            log.debugT("set(52)", "parsing set-cookie header: " + line + " in context: " + cx);
        }
        try {
            Input input = new Input(line);
            StringBuffer sb = new StringBuffer();
            // One timestamp serves as the creation time of every cookie from this line.
            final long now = System.currentTimeMillis();
            while (input.attr(sb)) {
                String name = sb.toString();
                // A name with no '=' after it is dropped, and the loop reads the next token as a
                // new name.
                if (input.peek() == '=') {
                    input.next();
                    // The cookie value is read without the whitespace option and keeps any quotes,
                    // so a quoted value is stored quoted.
                    if (input.value(sb)) {
                        String value = sb.toString();
                        if (log.beDebug()) {
                            log.debugT("set(65)", "parsing cookie " + name + "=" + value);
                        }
                        // May be null when no attributes follow, which every helper below accepts.
                        // It stops at the first unknown name and gives it back, so "a=1; b=2"
                        // yields two cookies, a and b.
                        Map avs = getValues(input, sb);
                        String domain = getDomain(uri, avs);
                        String path = getPath(uri, avs);
                        int port = getPort(uri, avs);
                        long expires = getExpires(avs);
                        int version = getVersion(avs);
                        SlimCookie cookie = new SlimCookie(name, value, domain, path, port, now, expires, version, avs, null);
                        cx.setCookie(cookie);
                    }
                }
                // Steps over the commas and whitespace that separate cookies in one header.
                input.skipComma();
            }
        } catch (Exception ex) {
            log.infoT("set(81)", new StringBuilder().append("reading cookie from (").append(line).append(")").append(" - ").append(LoggingFormatter.extractCallstack(ex)).toString());
        }
    }

    /**
     * avs only decides which $-attributes go into a built header value. A non-null headerValue is
     * kept as given, which lets setExpiryTime pass null attributes and still keep the original
     * header.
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
        // Same domain:port + path - name layout as the example on the key field.
        StringBuffer sb = new StringBuffer(128);
        sb.append(this.domain);
        sb.append(":").append(this.port);
        sb.append(this.path);
        sb.append(" - ").append(this.name);
        this.key = sb.toString();
        // Version 0 gives just name=value; version 1 or higher adds only the attributes that were
        // present, e.g. a=1 with Version=1 and Path=/x gives "a=1; $Path=/x".
        if (headerValue == null) {
            sb.setLength(0);
            sb.append(this.name).append('=').append(this.value);
            if ((this.version >= 1) && (avs != null)) {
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
     * A Max-Age of 0 sets expires to the parse time, so the cookie is already expired by this >=
     * test.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= this.expires;
    }

    /**
     * Only HttpUrl targets can match. The port must be equal, the request path must start with the
     * cookie path as a plain string prefix, so path /app also matches /apple, and the host must
     * pass matchesDomain.
     */
    public boolean appliesTo(IUri uri) {
        boolean match = false;
        if ((uri instanceof HttpUrl)) {
            HttpUrl url = (HttpUrl)uri;
            if ((this.port == url.getPort()) && (url.getPath().startsWith(this.path))) {
                match = matchesDomain(url.getHost());
            }
        }
        return match;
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
     * Copy with the new expiry; key, header value and every other field stay the same.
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
        if ((this.domainLen > 0) && (this.domain.charAt(0) == '.')) {
            if (this.domainLen == 1) {
                return true;
            }
            if (hlen > this.domainLen) {
                int prefix = hlen - this.domainLen;
                host = host.substring(prefix);
                return this.domain.equalsIgnoreCase(host);
            }
            if (hlen + 1 == this.domainLen) {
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
     * Collects known attributes into a map keyed by lower-case name, with null for one given
     * without '=' such as Secure. Returns null when the first name is not an attribute. On an
     * unknown name the cursor moves back over it so set reads it as the next cookie's name.
     */
    private static Map getValues(Input input, StringBuffer sb) {
        HashMap map = null;
        while (input.attr(sb)) {
            String attr = sb.toString().toLowerCase(Locale.ENGLISH);
            if (!isCookieAttribute(attr)) {
                input.pushback(attr.length());
                return map;
            }
            String value = null;
            if (input.peek() == '=') {
                input.next();
                // Only Expires may contain spaces and commas, since HTTP dates hold both; the
                // value reader still gives back a trailing ", name=" part.
                boolean allowsWhiteSpace = attr.equals("expires");
                if (input.value(sb, allowsWhiteSpace)) {
                    value = sb.toString();
                    // a quoted attribute value, e.g. Path="/acme", is taken without its quotes
                    if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                        value = value.substring(1, value.length() - 1);
                    }
                }
            }
            if (map == null) {
                map = new HashMap(11);
            }
            // A repeated attribute overwrites the earlier one, so the last occurrence wins.
            map.put(attr, value);
        }
        return map;
    }

    /**
     * Returns the request host when no non-empty Domain is given, else the dotted domain once it
     * passes the host check; a failed check throws IllegalArgumentException.
     */
    private static String getDomain(HttpUrl uri, Map avs) {
        String domain = uri.getHost();
        if (avs != null) {
            String tmp = (String)avs.get("domain");
            if ((tmp != null) && (tmp.length() > 0)) {
                // A leading dot is added, then the request host must equal the domain without the
                // dot or end with it; a domain the host only ends with needs a further dot.
                if (tmp.charAt(0) != '.') {
                    tmp = new StringBuilder().append(".").append(tmp).toString();
                }
                String host = domain.toLowerCase(Locale.ENGLISH);
                String lowerDomain = tmp.toLowerCase(Locale.ENGLISH);
                if (!host.equals(lowerDomain.substring(1)) && (!host.endsWith(lowerDomain) || lowerDomain.indexOf('.', 1) < 0)) {
                    throw new IllegalArgumentException("cookie domain does not match request host");
                }
                domain = tmp;
            }
        }
        return domain;
    }

    /**
     * Without a Path attribute the default is the request path up to its last '/'. A given path
     * must be a prefix of the request path, or this throws.
     */
    private static String getPath(HttpUrl uri, Map avs) {
        String path = uri.getPath();
        if (avs != null) {
            String tmp = (String)avs.get("path");
            if ((tmp != null) && (tmp.length() > 0)) {
                // A value not starting with '/' is first resolved as a reference against the
                // request URL. It is used only if it yields the request URL itself or an ancestor;
                // otherwise, or on any exception, it falls through to the prefix check.
                if (tmp.charAt(0) != '/') {
                    try {
                        IUriReference ref = UriFactory.parseUriReference(tmp);
                        ref = ref.resolveWith(uri);
                        if (ref.isAbsolute()) {
                            IUri u = ref.getUri();
                            if ((u instanceof IHierarchicalUri)) {
                                IHierarchicalUri huri = (IHierarchicalUri)u;
                                if ((huri.equals(uri)) || (huri.isAncestorOf(uri))) {
                                    return huri.getPath();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (log.beDebug()) {
                            log.debugT(ex.getMessage());
                        }
                    }
                }
                // Plain string prefix, so Path=/ap is accepted for request path /app/x.
                if (!path.startsWith(tmp)) {
                    throw new IllegalArgumentException("cookie path outside request uri");
                }
                return tmp;
            }
        }
        // 47 is '/': /app/page.html gives /app/, while a path that already ends in '/' or holds no
        // '/' is returned unchanged.
        int index = path.lastIndexOf(47);
        if ((index >= 0) && (index < path.length() - 1)) {
            path = path.substring(0, index + 1);
        }
        return path;
    }

    /**
     * Max-Age wins over Expires when both are present. Max-Age counts seconds from now, e.g. 3600
     * gives now plus 3,600,000 ms, and Expires is parsed as an HTTP date. A missing or unparsable
     * value, including a Max-Age beyond int range, yields Long.MAX_VALUE.
     */
    private static long getExpires(Map avs) {
        if (avs != null) {
            String ma = (String)avs.get("max-age");
            if ((ma != null) && (ma.length() > 0)) {
                try {
                    int seconds = Integer.parseInt(ma);
                    // The 1000L factor makes this long arithmetic, so it cannot overflow int; a
                    // negative Max-Age gives a time in the past.
                    return seconds * 1000L + System.currentTimeMillis();
                } catch (NumberFormatException e) {
                    if (log.beDebug()) {
                        log.debugT(e.getMessage());
                    }
                    return Long.MAX_VALUE;
                }
            }
            String exp = (String)avs.get("expires");
            if ((exp != null) && (exp.length() > 0)) {
                try {
                    DateFormat df = new DateFormat();
                    Date d = df.parseHTTP(exp);
                    return d.getTime();
                } catch (ParseException e) {
                    if (log.beDebug()) {
                        log.debugT(e.getMessage());
                    }
                    return Long.MAX_VALUE;
                }
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Uses the Port attribute when it parses as one integer, else the request port. A value
     * starting with a quote first loses its first and last characters.
     */
    private static int getPort(HttpUrl uri, Map avs) {
        if (avs != null) {
            String port = (String)avs.get("port");
            if ((port != null) && (port.length() > 0)) {
                if ((port.charAt(0) == '"') && (port.length() > 2)) {
                    port = port.substring(1, port.length() - 1);
                }
                try {
                    return Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    if (log.beDebug()) {
                        log.debugT(e.getMessage());
                    }
                }

            }

        }

        return uri.getPort();
    }

    /**
     * 0 when absent or not an integer, which keeps the constructor from adding $-attributes.
     */
    private static int getVersion(Map avs) {
        if (avs != null) {
            String version = (String)avs.get("version");
            if ((version != null) && (version.length() > 0)) {
                if ((version.charAt(0) == '"') && (version.length() > 2)) {
                    version = version.substring(1, version.length() - 1);
                }
                try {
                    return Integer.parseInt(version);
                } catch (NumberFormatException e) {
                    if (log.beDebug()) {
                        log.debugT(e.getMessage());
                    }
                }
            }

        }

        return 0;
    }

    static {
        // The ten names are lower case because getValues lowercases each name before the lookup.
        ATTRIBUTES.add("comment");
        ATTRIBUTES.add("commenturl");
        ATTRIBUTES.add("discard");
        ATTRIBUTES.add("domain");
        ATTRIBUTES.add("max-age");
        ATTRIBUTES.add("path");
        ATTRIBUTES.add("port");
        ATTRIBUTES.add("secure");
        ATTRIBUTES.add("version");
        ATTRIBUTES.add("expires");
    }

    /**
     * Cursor over the header line. The offset only moves forward except through pushback, and peek
     * and next return -1 at the end.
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
            return this.offset < this.len ? this.line.charAt(this.offset) : -1;
        }

        public int next() {
            if (this.offset < this.len) {
                char c = this.line.charAt(this.offset);
                this.offset += 1;
                return c;
            }
            return -1;
        }

        /**
         * Moves back count characters, never past the start of the line.
         */
        public void pushback(int count) {
            if (this.offset > count) {
                this.offset -= count;
            } else {
                this.offset = 0;
            }
        }

        /**
         * Skips tab, line feed, carriage return, space and comma (9, 10, 13, 32, 44) and stops at
         * anything else, including ';'.
         */
        public void skipComma() {
            while (this.offset < this.len) {
                int c = peek();
                switch (c) {
                    case 9:
                    case 10:
                    case 13:
                    case 32:
                    case 44:
                        this.offset += 1;
                    break;
                    default:
                        return;
                }
            }
        }

        /**
         * Reads a name into sb. Leading whitespace and ';' are skipped. The name ends before ','
         * or '=', or before whitespace or ';' once it has begun, and the stopping character is not
         * consumed. Returns false when no name character came first, e.g. at "=x".
         */
        public boolean attr(StringBuffer sb) {
            sb.setLength(0);
            boolean gotChars = false;
            while (this.offset < this.len) {
                int c = peek();
                switch (c) {
                    case -1:
                    case 44:
                    case 61:
                         return gotChars;
                    case 9:
                    case 10:
                    case 13:
                    case 32:
                    case 59:
                        if (gotChars) {
                            return gotChars;
                        }
                    break;
                    default:
                        gotChars = true;
                        sb.append((char)c);
                }
                this.offset += 1;
            }
            return gotChars;
        }

        public boolean value(StringBuffer sb) {
            return value(sb, false);
        }

        /**
         * A value opening with '"' runs to the next '"' with both quotes kept, or to the end if
         * unclosed. Any other value ends before ';' and, unless allowsWS, before whitespace or
         * ','. Returns whether any character was taken.
         */
        public boolean value(StringBuffer sb, boolean allowsWS) {
            sb.setLength(0);
            boolean gotChars = false;
            if (peek() == 34) {
                gotChars = true;
                sb.append((char)next());
                while (this.offset < this.len){
                    int c = peek();
                    switch (c) {
                        case -1:
                            return gotChars;
                        case 34:
                            sb.append((char)next());
                            return gotChars;
                        default:
                            gotChars = true;
                            sb.append((char)c);
                            this.offset += 1;
                    }
                }
                return gotChars;
            }
            int chars = 0;
            boolean seenSeparator = false;
            int lastChar = 0;
            while (this.offset < this.len) {
                chars++;
                int c = peek();
                switch (c) {
                    case -1:
                    case 59:
                        return gotChars;
                    // A space right after a comma restarts the count at 2 so it covers the
                    // separator plus the following name; at an '=' the count includes the '='
                    // too, so pushback gives back one less.
                    case 32:
                        if (lastChar == 44) {
                            chars = 2;
                            seenSeparator = true;
                        }
                    // Whitespace and comma end the value unless allowsWS, in which case they fall
                    // through to default and are kept.
                    case 9:
                    case 10:
                    case 44:
                        if (!allowsWS) {
                            return gotChars;
                        }
                    default:
                        gotChars = true;
                        sb.append((char)c);
                    break;
                    // An '=' not preceded by ", " is an ordinary character, so a=x=y gives the
                    // value x=y.
                    case 61:
                        // an '=' after ", " belongs to the next cookie: give back the consumed part
                        if (seenSeparator) {
                            pushback(chars - 1);
                            // E.g. with Expires=Wed, 09 Jun 2021 10:00:00 GMT, b=2 the count
                            // reaches 4 at '=' (comma, space, b, '='), so three characters go back
                            // and the value ends at GMT.
                            sb.setLength(sb.length() - (chars - 1));
                            gotChars = sb.length() > 0;
                            return gotChars;
                        }
                        gotChars = true;
                        sb.append((char)c);
                }
                lastChar = c;
                this.offset += 1;
            }
            return gotChars;
        }
    }
}
