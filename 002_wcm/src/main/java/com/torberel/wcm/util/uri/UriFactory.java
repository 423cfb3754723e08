/*
 * Parses external-form strings into typed URI objects. PreUri splits a string once into scheme,
 * authority, path, query and fragment, and the public methods then ask it for either an absolute
 * URI or a reference. parseUri rejects any fragment and needs a scheme; parseUriReference also
 * accepts relative forms. The one-argument overloads pass strict as false, which skips the
 * character check.
 */
package com.torberel.wcm.util.uri;

import java.net.MalformedURLException;
import java.util.Locale;

public class UriFactory
{
    /**
     * The concrete type comes from the scheme chosen in internalGetUri; a parsed URI that is not
     * hierarchical is reported as malformed.
     */
    public static IHierarchicalUri parseHierarchicalUri(final String externalForm, final boolean strict)
            throws MalformedURLException
    {
        IUri uri = parseUri(externalForm, strict);
        if (uri instanceof IHierarchicalUri)
            return (IHierarchicalUri) uri;
        else
            throw new MalformedURLException("is not hierarchical: " + externalForm);
    }

    public static IHierarchicalUri parseHierarchicalUri(final String externalForm) throws MalformedURLException
    {
        return parseHierarchicalUri(externalForm, false);
    }

    public static IUri parseUri(final String externalForm, final boolean strict) throws MalformedURLException
    {
        return new PreUri(externalForm, strict).getUri();
    }

    public static IUri parseUri(final String externalForm) throws MalformedURLException
    {
        return parseUri(externalForm, false);
    }

    public static IUriReference parseUriReference(final String externalForm, final boolean strict)
            throws MalformedURLException
    {
        return new PreUri(externalForm, strict).getUriReference();
    }

    public static IUriReference parseUriReference(final String externalForm) throws MalformedURLException
    {
        return parseUriReference(externalForm, false);
    }

    private static class PreUri
    {
        private final String scheme;
        private final String authority;
        private final String path;
        private final String query;
        private final String fragment;

        public PreUri(final String externalForm, final boolean strict) throws MalformedURLException
        {
            if (externalForm == null)
                throw new MalformedURLException("external form is null");

            String work = externalForm;
            // The fragment starts at the first '#', and the query is searched only in the text
            // before it, so a '?' after the '#' stays in the fragment.
            int index = work.indexOf('#'); // fragment identifier
            if (index >= 0)
            {
                fragment = tail(work, index);
                work = work.substring(0, index);
            }
            else
            {
                fragment = null;
            }

            if ((index = work.indexOf('?')) >= 0)
            {
                query = tail(work, index);
                work = work.substring(0, index);
            }
            else
            {
                query = null;
            }

            // Backslashes are turned into slashes only after the query and fragment are removed,
            // so those two keep theirs: "c:\dir" becomes scheme "c" with path "/dir".
            if (work.indexOf('\\') >= 0)
            {
                work = work.replace('\\', '/');
            }

            // A leading "//" is never read as a scheme.
            if (work.startsWith("//"))
            {
                scheme = null;
            }
            else
            {
                index = work.indexOf(':');
                if (index > 0)
                {
                    final String t = work.substring(0, index).toLowerCase(Locale.ENGLISH);
                    // A colon that comes after a '/' does not end a scheme, so "a/b:c" stays
                    // schemeless.
                    if (t.indexOf('#') < 0 && t.indexOf('?') < 0 && t.indexOf('/') < 0)
                    {
                        scheme = t;
                        // tail drops the colon itself.
                        work = tail(work, index);
                    }
                    else
                    {
                        scheme = null;
                    }
                }
                else
                {
                    scheme = null;
                }
            }

            // The authority runs to the next '/', which starts the path; with no further slash,
            // everything after "//" is the authority and the path is empty.
            if (work.startsWith("//"))
            {
                index = work.indexOf('/', 2);

                if (index >= 2)
                {
                    authority = work.substring(2, index);
                    work = work.substring(index);
                }
                else
                {
                    authority = tail(work, 1);
                    work = "";
                }
            }
            else
            {
                authority = null;
            }

            path = work;

            if ((authority != null) && (path.length() > 0) && !path.startsWith("/"))
                throw new MalformedURLException("uri with authority requires absolute path");

            // Each present component is checked; null ones are skipped.
            if (strict)
            {
                checkLegalChars(scheme);
                checkLegalChars(authority);
                checkLegalChars(path);
                checkLegalChars(query);
                checkLegalChars(fragment);
            }
        }

        /**
         * Rejects control characters and space (32 and below), DEL and every non-ASCII character
         * (127 and above), and '<' or '>'.
         */
        private void checkLegalChars(final String str) throws MalformedURLException
        {
            if (str != null)
            {
                for (int i = 0; i < str.length(); i++)
                {
                    final char c = str.charAt(i);
                    if ((c <= 32) || (c >= 127))
                        throw new MalformedURLException("illegal URI character: U+" + Integer.toHexString(c) + "");

                    if ((c == '<') || (c == '>'))
                        throw new MalformedURLException("illegal URI character: '" + c + "'");
                }
            }
        }

        /**
         * Any fragment, even the empty one left by a trailing '#', is refused.
         */
        public IUri getUri() throws MalformedURLException
        {
            if (fragment != null)
                throw new MalformedURLException("illegal fragment identifier");

            return internalGetUri();
        }

        /**
         * Without a scheme, a relative reference is built from the parts. With an authority,
         * errors from internalGetUri propagate; otherwise a failed build falls back to a reference
         * holding the raw scheme and parts.
         */
        public IUriReference getUriReference() throws MalformedURLException
        {
            if (scheme == null)
                return new UriReference(authority, path, query, fragment);

            if (authority != null)
                return new UriReference(internalGetUri(), fragment);

            try
            {
                return new UriReference(internalGetUri(), fragment);
            }
            catch (final MalformedURLException ex)
            {
                return new UriReference(scheme, null, path, query, fragment);
            }
        }

        /**
         * http, https and resource require an authority. For other schemes, "//authority", the
         * path and "?query" are rejoined as one scheme-specific string. An
         * IllegalArgumentException from a constructor is rethrown as MalformedURLException.
         */
        private IUri internalGetUri() throws MalformedURLException
        {
            if (scheme == null)
                throw new MalformedURLException("scheme missing");

            try
            {
                if (scheme.equals("http") || scheme.equals("https"))
                {
                    if (authority == null)
                        throw new MalformedURLException("authority missing");

                    return new HttpUrl(scheme, authority, path, query);
                }

                if (scheme.equals("resource"))
                {
                    if (authority == null)
                        throw new MalformedURLException("authority missing");

                    return new ResourceUrl(scheme, authority, path, query);
                }

                final StringBuffer sb = new StringBuffer(128);
                if (authority != null)
                    sb.append("//").append(authority);
                if (path != null)
                    sb.append(path);
                if (query != null)
                    sb.append('?').append(query);

                if (scheme.equals("data"))
                    return new DataUri(sb.toString());

                if (scheme.equals("opaquelocktoken"))
                    return new OpaqueLockTokenUri(sb.toString());

                return new GenericUri(scheme, sb.toString());
            }
            catch (final IllegalArgumentException ex)
            {
                throw new MalformedURLException(ex.getMessage());
            }
        }

        /**
         * Returns the text after splitIndex, or "" when splitIndex is the last position.
         */
        private String tail(final String s, int splitIndex)
        {
            splitIndex++;
            return (splitIndex < s.length()) ? s.substring(splitIndex) : "";
        }
    }
}
