package com.torberel.wcm.util.uri;

import java.util.Locale;
import java.util.StringTokenizer;

public class ResourceUrl implements IHierarchicalUri
{
	private final String m_scheme;      // IUri
	private final String m_path;        // IHeirarchicalUri
	private final String m_query;       // IHeirarchicalUri
	private final String m_authority;   // URL
	/**
	 * Fixed string form behind toString, hashCode and getRemainder.
	 */
	private final String m_full;        
   
   	/**
   	 * Filled lazily by getPathSegments.
   	 */
   	private volatile String[] m_pathSegments;
   
   	/**
   	 * Zero means not yet computed.
   	 */
   	private int m_hashCode;

   public static int DEFAULT_PORT = -1;
   private final static String SCHEME_RESOURCE = "resource";
   private final static String AUTH_RESOURCE_FACTORY = "resourcefactory";

   /**
    * Construct a resource-scheme resource url from string parts
    * @param scheme the url scheme (must be resource:)
    * @param path if null, an empty path will be applied
    * @param query query portion of address (may be null)
    */
   public ResourceUrl(String scheme, String path, String query) throws IllegalArgumentException
   {
      // Locale.ENGLISH keeps the case mapping independent of the default locale. A null scheme
      // throws NullPointerException here.
      scheme = scheme.toLowerCase(Locale.ENGLISH);

      if (scheme.equals(SCHEME_RESOURCE)){
         // Always store the constant itself: equals(ResourceUrl) compares m_scheme by reference.
         scheme = SCHEME_RESOURCE;
      }
      else{
         throw new IllegalArgumentException("scheme must be "+SCHEME_RESOURCE +":");
      }

      m_scheme = scheme;
      m_path = path != null ? path : "";
      m_query = query;
      // This constructor always uses the fixed authority.
      m_authority = AUTH_RESOURCE_FACTORY;

      StringBuffer sb = new StringBuffer(128);
      sb.append(m_scheme).append("://").append(m_authority).append(m_path);
      if (m_query != null)
         sb.append('?').append(m_query);
      m_full = sb.toString();
   }

   /**
    * Construct a url from string parts
    * @param scheme the url scheme (must be resource:)
    * @param authority the authority component of the address (may not be null)
    * @param path if null, an empty path will be applied
    * @param query the query portion of address (may be null)
    */
   public ResourceUrl(String scheme, String authority, String path, String query)
      throws IllegalArgumentException
   {
      scheme = scheme.toLowerCase(Locale.ENGLISH);
      if (scheme.equals(SCHEME_RESOURCE))
      {
         scheme = SCHEME_RESOURCE;
      }
      else
      {
         throw new IllegalArgumentException("scheme must be resource:");
      }
     
      // Authority is stored lower-case. A null authority throws NullPointerException.
      authority = authority.toLowerCase(Locale.ENGLISH);

      m_scheme = scheme;
      m_path = path != null ? path : "";
      m_query = query;
      m_authority = authority;

      StringBuffer sb = new StringBuffer(128);
      sb.append(m_scheme).append("://").append(m_authority).append(m_path);
      if (m_query != null)
         sb.append('?').append(m_query);
      m_full = sb.toString();

   }

   public boolean equals(Object other)
   {
      // Dispatches to the overload for the runtime type. Anything that is not an IUri is unequal.
      if (other instanceof HttpUrl)
      {
         return equals((HttpUrl)other);
      }
      if (other instanceof ResourceUrl)
      {
         return equals((ResourceUrl)other);
      }
      if (other instanceof IHierarchicalUri)
      {
         return equals((IHierarchicalUri)other);
      }
      if (other instanceof IUri)
      {
         return equals((IUri)other);
      }
      return false;
   }

   public boolean equals(IUri other)
   {
      if (this == other)
      {
         return true;
      }
      if (other instanceof HttpUrl)
      {
         return equals((HttpUrl)other);
      }
      if (other instanceof ResourceUrl)
      {
         return equals((ResourceUrl)other);
      }
      if (other instanceof IHierarchicalUri)
      {
         return equals((IHierarchicalUri)other);
      }
      return false;
   }

   public boolean equals(IHierarchicalUri other)
   {
      if (this == other)
      {
         return true;
      }
      if (other instanceof ResourceUrl)
      {
         return equals((ResourceUrl)other);
      }
      
      // Scheme and authority are compared ignoring case; query and path are compared exactly.
      return m_scheme.equalsIgnoreCase(other.getScheme()) 
         && (m_query != null && m_query.equals(other.getQuery()) || m_query == null && other.getQuery() == null)
         && m_path.equals(other.getPath())
         && m_authority.equalsIgnoreCase(other.getAuthority());
   }

   public boolean equals(ResourceUrl other)
   {
      if (this == other)
      {
         return true;
      }
      
      // Reference comparison holds because both constructors store the SCHEME_RESOURCE constant.
      return m_scheme ==(other.m_scheme)
         && (m_query != null && m_query.equals(other.m_query) || m_query == null && other.m_query == null)
         && m_path.equals(other.m_path)
         && m_authority.equalsIgnoreCase(other.m_authority);
   }

   /**
    * Construct a new url by appending a relative or absolute path to the path
    * component of this url
    * @param path the relative or absolute path to be appended
    * @return the url having the new path
    */
   public IHierarchicalUri appendPath(String path)
   {
      // This path is treated as a directory and the result is normalized, e.g. "/a/b" plus
      // "c/../d" gives "/a/b/d". The query is kept.
      return new ResourceUrl(m_scheme, m_authority, normalizePath(concatPath(m_path, path, true)).toString(), m_query);
   }


   /**
    * Get the scheme of the url, ie resource
    * @return the scheme of the url
    */
   public String getScheme()
   {
      return m_scheme;
   }

   /**
    * Get the remainder of the url, ie the portion of the url not occupied by
    * the actual scheme
    * @return the scheme-specific remainder (authority, path and query)
    */
   public String getRemainder()
   {
      // Skips the scheme and its colon, e.g. "//resourcefactory/a?q".
      return m_full.substring(m_scheme.length() + 1);
   }

   /**
    * Get the authority of the url
    * @return the authority portion of the url
    */
   public String getAuthority()
   {
      return m_authority;
   }
   
   /**
    * Get the pathpart of this url in the form that can be passed to
    * the corresponding URI constructor, ie the local path without query or fragment parts.
    * @return the path component of the url
    */
   public String getPath()
   {
      return m_path;
   }

   /**
    * Return the path component of the url, as a list of segments
    * @return the list of path segments
    */
   public String[] getPathSegments()
   {
      if (m_pathSegments == null)
      {
         synchronized (this)
         {
            if (m_pathSegments == null)
            {
               // StringTokenizer drops empty segments, so "/a//b/" yields ["a", "b"]. The cached
               // array is returned to every caller.
               StringTokenizer tok = new StringTokenizer(m_path, "/");
               int tokens = tok.countTokens();
               String[] segments = new String[tokens];
               for (int i = 0; i < tokens; ++i)
               {
                  segments[i] = tok.nextToken();
               }
               m_pathSegments = segments;
            }
         }
      }
      return m_pathSegments;
   }
   
   /**
    * Get the query portion of the url
    * @return the query portion of the url, or null if absent
    */
   public String getQuery()
   {
      return m_query;
   }

   /**
    * Get the root url of this url (the url up to the first slash of the path
    * component). The root url will therefore have no query component.
    * @return the root url
    */
   public IHierarchicalUri getRoot()
   {
      // Always path "/" with no query.
      return new ResourceUrl(m_scheme, m_authority, "/", null);
   }

   public String toString()
   {
      return m_full;
   }


   public int hashCode()
   {
      if (m_hashCode == 0)
         m_hashCode = m_full.hashCode();
      return m_hashCode;
   }


	/**
	 * A URL counts as an ancestor of itself. With this path "/a/b", "/a/b/c" qualifies but "/a/bc"
	 * does not.
	 */
	public boolean isAncestorOf(IHierarchicalUri other)
	{
		// verify scheme and authority same
		if (!m_scheme.equalsIgnoreCase(other.getScheme()) || !m_authority.equalsIgnoreCase(other.getAuthority()))
		{
			return false;
		}
		
		String opath = other.getPath();

		// verify that the path of other starts with the path of this 
		if (!opath.startsWith(m_path))
		{
			return false;
		}
		
		// yes -- and where the path of this is not terminated explicitly with a slash, we need to verify that the path
		// of this is the same as a full segment starting the path of other, or a
		// partial segment followed by the slash marker of other

      boolean result = m_path.length() == opath.length() 
         || 	m_path.length() > 0 && m_path.charAt(m_path.length()-1) == '/'
         || 	opath.charAt(m_path.length()) == '/'
         ;
      return result;
	}
	
   public IUri resolve(IUriReference reference)
   {
      if (reference.isAbsolute())
      {
         // An absolute reference is returned as is.
         return reference.getUri();
      }

      String rscheme = reference.getScheme();
      if (rscheme != null && !m_scheme.equalsIgnoreCase(rscheme))
      {
         throw new IllegalArgumentException("reference "+reference+" cannot be resolved with "+this);
      }

      String rauthority = reference.getAuthority();
      String rpath = reference.getPath();
      String rquery = reference.getQuery();

      if (rauthority == null)
      {
         int rlen = rpath.length();
         // An empty reference with no query resolves to this URL.
         if (rlen == 0 && rquery == null)
         {
            return this;
         }
                  
         // determine path
         if (rlen == 0 || rpath.charAt(0) != '/')
         {
            StringBuffer sb;
            
            // determine first portion of result path
            sb = concatPath(m_path, rpath, false);

            // resolve marks
            rpath = normalizePath(sb).toString();
         }
         // a reference without authority keeps the authority of this url
         return new ResourceUrl(m_scheme, m_authority, rpath, rquery);
      }
      else
      {
         // A reference with its own authority keeps its path and query unmodified.
         return new ResourceUrl(m_scheme, rauthority, rpath, rquery);
      }
   }
   
   public IUriReference unresolve(IHierarchicalUri other, String fragment)
   {
      if (m_scheme.equalsIgnoreCase(other.getScheme())
         && m_authority.equalsIgnoreCase(other.getAuthority()))
      {
         String opath = other.getPath();
         String rpath;
         // A prefix match is expressed relative to this path's directory, e.g. this "/a/b", other
         // "/a/b/c" gives "b/c".
         if (opath.startsWith(m_path))
         {
            int index;
            
            if ((index = m_path.lastIndexOf('/')) >= 0)
            {
               rpath = (++index < opath.length()) ? opath.substring(index) : "";
            }
            else
            {
               rpath = opath;
            }
         }
         else
         {
            String[] segments = getPathSegments();
            String[] osegments = other.getPathSegments();
            
            int i;
            for (i = 0; i < segments.length && i < osegments.length; ++i)
            {
               if (!segments[i].equals(osegments[i]))
               {
                  break;
               }
            }
            
            StringBuffer sb = new StringBuffer(128);
            
            // This path is non-empty here, since every path starts with "". If it does not end in
            // '/', its last segment is a document, so one fewer "..". Example: this "/a/b/c",
            // other "/a/x/y" gives "../x/y".
            int depth = segments.length - i;
            if (m_path.charAt(m_path.length()-1) != '/')
            {
               --depth;
            }
            for (int j = 0; j < depth; ++j)
            {
               if (sb.length() == 0)
               {
                  sb.append("..");
               }
               else
               {
                  sb.append("/..");
               }
            }
            for (int j = i; j < osegments.length; ++j)
            {
               if (sb.length() != 0)
               {
                  sb.append('/');
               }
               sb.append(osegments[j]);
            }
            // An empty result would name this URL: the common directory is written as ".", or
            // as "../name" when the other path lacks the directory's trailing slash.
            if (sb.length() == 0)
            {
               if (osegments.length == 0 || opath.charAt(opath.length()-1) == '/')
               {
                  sb.append('.');
               }
               else
               {
                  sb.append("../").append(osegments[osegments.length-1]);
               }
            }
            // Keep the other path's trailing slash.
            if (osegments.length > 0 && opath.charAt(opath.length()-1) == '/')
            {
               sb.append('/');
            }
            rpath = sb.toString();
         }
         return new UriReference(null, rpath, other.getQuery(), fragment);
      }
      else
      {
         // A different scheme or authority can only be expressed as an absolute reference.
         return new UriReference(other, fragment);
      }
   }
   
	public URI mapToWcmPath(IUriReference ref)
	{
      return mapToWcmPath(ref,null);
   }
   
   public RID mapToResourceID(IUriReference ref)
   {
      return mapToResourceID(ref,null);
   }

   public URI mapToWcmPath(IUriReference ref,URICodec c)
   {
      if (ref.isAbsolute())
		{
			IUri uri = ref.getUri();
			if (!(uri instanceof IHierarchicalUri))
			{
				return null;
			}
         IHierarchicalUri huri = (IHierarchicalUri)uri;
			// The scheme is compared exactly, so only the lower-case constant matches.
			if (!m_scheme.equals(huri.getScheme()) || !m_authority.equalsIgnoreCase(huri.getAuthority()))
			{
				return null;
			}
       }
       String path = ref.getPath();
       if (path.length() > 0 && path.charAt(0) != '/')
		{
			StringBuffer sb;
			// determine first portion of result path
			sb = concatPath(m_path, path, false);
			// resolve marks
			path = normalizePath(sb).toString();
		}
		// Strip this path as a prefix but keep its trailing slash, so the result starts with '/'.
		// Example: this "/root/", path "/root/x" gives "/x".
		int mlen = m_path.length();
		if (mlen > 0)
		{
			if (!path.startsWith(m_path))
			{
				return null;
			}
			if (m_path.charAt(mlen-1) == '/')
			{
				--mlen;
			}
			else if (path.length() > mlen && path.charAt(mlen) != '/')
			{
				return null;
			}
		}
      // Decode with the given codec, or with the static URICodec default when it is null. The
      // query passes through undecoded.
      if (c != null) {
         path = c.decode(path.substring(mlen));
      } else {
         path = URICodec.Decode(path.substring(mlen));
      }
		return new URI(path, ref.getQuery());
   }

   public RID mapToResourceID(IUriReference ref, URICodec c)
   {
      // Same mapping as mapToWcmPath, but it produces a RID.
      if (ref.isAbsolute())
		{
			IUri uri = ref.getUri();
			if (!(uri instanceof IHierarchicalUri))
			{
				return null;
			}
         IHierarchicalUri huri = (IHierarchicalUri)uri;
			if (!m_scheme.equals(huri.getScheme()) || !m_authority.equalsIgnoreCase(huri.getAuthority()))
			{
				return null;
			}
       }
       String path = ref.getPath();
       if (path.length() > 0 && path.charAt(0) != '/')
		{
			StringBuffer sb;
			// determine first portion of result path
			sb = concatPath(m_path, path, false);
			// resolve marks
			path = normalizePath(sb).toString();
		}
		int mlen = m_path.length();
		if (mlen > 0)
		{
			if (!path.startsWith(m_path))
			{
				return null;
			}
			if (m_path.charAt(mlen-1) == '/')
			{
				--mlen;
			}
			else if (path.length() > mlen && path.charAt(mlen) != '/')
			{
				return null;
			}
		}
      if (c != null) {
         path = c.decode(path.substring(mlen));
      } else {
         path = URICodec.Decode(path.substring(mlen));
      }
		return RID.getRID(path, ref.getQuery());
	}

	
	public IUriReference mapToAbsolutePath(URI wcmPath)
	{
       return mapToAbsolutePath(wcmPath,null);
	}

	public IUriReference mapToAbsolutePath(URI wcmPath,URICodec c)
	{
      String query = wcmPath.getQuery();
      String path;
      if (c != null) {
         path = c.encodePath(wcmPath.getPath());
      } else {
         path = URICodec.EncodePath(wcmPath.getPath());
      }
		// Appends with this path as a directory, e.g. "/root" plus "/x" gives "/root/x". The
		// reference has no fragment.
		path = concatPath(m_path, path, true).toString();
      return new UriReference(null, path, query, null);
   }
   
	public IHierarchicalUri mapToAbsoluteUri(URI wcmPath)
	{
       return mapToAbsoluteUri(wcmPath,null);
	}

	public IHierarchicalUri mapToAbsoluteUri(URI wcmPath,URICodec c)
	{
      String query = wcmPath.getQuery();
		String path = wcmPath.getPath();
		// An empty wcm path maps to this URL's own path.
		if (path.length() > 0)
		{
          if (c != null) {
             path = c.encodePath(path);
          } else {
             path = URICodec.EncodePath(path);
          }
			path = concatPath(m_path, path, true).toString();
		}
		else
		{
			path = m_path;
		}
      return new ResourceUrl(m_scheme, m_authority, path, query);
   }
   
	public IUriReference mapToAbsolutePath(IUriReference ref)
	{
       IUri uri;
       String path;

       // A matching absolute URI becomes a path-only reference and keeps the fragment. Other
       // absolute or slash-rooted references are returned unchanged.
       if (ref.isAbsolute())
		{
			if ((uri = ref.getUri()) instanceof IHierarchicalUri)
			{
				IHierarchicalUri huri = (IHierarchicalUri)uri;
				if (huri.getScheme().equalsIgnoreCase(m_scheme) && huri.getAuthority().equalsIgnoreCase(m_authority))
				{
                  return new UriReference(null, huri.getPath(), huri.getQuery(), ref.getFragmentIdentifier());
				}
			}
       } else {

           path = ref.getPath();
           if ( ! path.startsWith( "/" ) ) {

               StringBuffer sb;

               // determine first portion of result path
               sb = concatPath(m_path, path, false);

               // resolve marks
               path = normalizePath(sb).toString();

               return new UriReference(null, path, ref.getQuery(), ref.getFragmentIdentifier());
           }
       }
       return ref;
   }

	public IUriReference mapToAbsolutePath(RID wcmPath)
	{
       return mapToAbsolutePath(wcmPath,null);
	}

	public IUriReference mapToAbsolutePath(RID wcmPath,URICodec c)
	{
      String query = wcmPath.getQuery();
      String path;
      if (c != null) {
         path = c.encodePath(wcmPath.getPath());
      } else {
         path = URICodec.EncodePath(wcmPath.getPath());
      }
		
		path = concatPath(m_path, path, true).toString();
      return new UriReference(null, path, query, null);
   }
   
	public IHierarchicalUri mapToAbsoluteUri(RID wcmPath)
	{
       return mapToAbsoluteUri(wcmPath,null);
	}

	public IHierarchicalUri mapToAbsoluteUri(RID wcmPath,URICodec c)
	{
      String query = wcmPath.getQuery();
		String path = wcmPath.getPath();
		if (path.length() > 0)
		{
          if (c != null) {
             path = c.encodePath(path);
          } else {
             path = URICodec.EncodePath(path);
          }
			path = concatPath(m_path, path, true).toString();
		}
		else
		{
			path = m_path;
		}
      return new ResourceUrl(m_scheme, m_authority, path, query);
   }

    public IHierarchicalUri setQuery(String query) {
        // Returns this when the query is unchanged.
        if ( m_query == query || (m_query != null && m_query.equals(query)) ) {
            return this;
        } else {
            return new ResourceUrl(m_scheme, m_authority, m_path, query);
        }
    }

   public IHierarchicalUri setPath(String path)
   {
       // The new URL drops the query.
       return new ResourceUrl(m_scheme, m_authority, path, null);
   }

	public String toExternalForm() {
        return toString();
    }
    
	/**
	 * With append true, path is treated as a directory: ("/a/b","c") gives "/a/b/c". With append
	 * false, its last segment is replaced: ("/a/b","c") gives "/a/c". An empty path returns the
	 * segment unchanged.
	 */
	private static StringBuffer concatPath(String path, String segment, boolean append)
	{
		int plen = path.length();
		if (plen == 0)
		{
			return new StringBuffer(segment);
		}
		int slen = segment.length();
		StringBuffer sb = new StringBuffer(plen+slen+1);
		sb.append(path);
		if (path.charAt(plen-1) == '/')
		{
			// path ends with a slash
			if (slen > 0)
			{
				if (segment.charAt(0) == '/')
				{
					// segment starts with a slash
					sb.append(segment.substring(1));
				}
				else 
				{
					sb.append(segment);
				}
			}
		}
		else
		{
			// path does not end with a slash
			if (append)
			{
				// append relative
				if (slen > 0 && segment.charAt(0) != '/')
				{
					sb.append('/');
				}
			}
			else
			{
				int index;
				// strip last segment from sb
				if ((index = path.lastIndexOf('/')) >= 0)
				{
					sb.delete(index+1, sb.length());
				}
				else
				{
					sb.setLength(0);
				}
			}
			sb.append(segment);
		}
		return sb;
	}

	/**
	 * Scanner states: inside a segment, just after '/', after "/.", and after "/..".
	 */
	private static final int NORMAL = 0;
	private static final int SLASH = 1;
	private static final int CURRENT = 2;
	private static final int PARENT = 3;

	private static StringBuffer normalizePath(StringBuffer sb)
	{
		int state = NORMAL;
		int i;
		char c;
		for (i = 0; i < sb.length(); ++i)
		{
			c = sb.charAt(i);
			switch (state)
			{
				case NORMAL:
					if (c == '/')
					{
						state = SLASH;
					}
					break;

				case SLASH:
					if (c == '.')
					{
						state = CURRENT;
					}
					else if (c == '/')
					{
						// Collapses "//". Stepping back rechecks the character shifted into
						// position i.
						sb.deleteCharAt(i);
						--i;
					}
					else
					{
						state = NORMAL;
					}
					break;

				case CURRENT:
					if (c == '.')
					{
						state = PARENT;
					}
					else if (c == '/')
					{
						// Removes "/.", e.g. "/a/./b" becomes "/a/b".
						sb.delete(i - 2, i);
						i -= 2;
						state = SLASH;
					}
					else 
					{
						state = NORMAL;
					}
					break;

				case PARENT:
					if (c == '/')
					{
						// determine loop limit for j loop
						int lastSlash = -1;
						boolean seenNonDot = false;
						// Scans back past the slash before ".." to the previous slash. A segment
						// made only of dots is not removed, so a leading "/../x" is kept as is.
						scan:
						for (int j = i-4; j >= 0; --j)
						{
							switch (sb.charAt(j))
							{
								case '.':
									// ignore these
									break;
								case '/':
									// expunge this one
									if (seenNonDot)
									{
										lastSlash = j;
									}
									break scan;
								default:
									seenNonDot = true;
									break;
							}
						}
						
						if (lastSlash >= 0)
						{
							sb.delete(lastSlash, i);
							i = lastSlash;
						}
						
						state = SLASH;
					}
					else
					{
						state = NORMAL;
					}
			}
		}
		// A trailing "/." keeps its slash ("/a/." becomes "/a/"). A trailing ".." drops the last
		// segment ("/a/b/.." becomes "/a/"; "/.." becomes "/").
		switch (state)
		{
			case CURRENT:
				sb.delete(i-1, sb.length());
				break;
			
			case PARENT:
				// determine loop limit
				int lastSlash = -1;
				for (int j = i-4; j >= 0; --j)
				{
					if (sb.charAt(j) == '/')
					{
						lastSlash = j;
						break;
					}
				}
				if (lastSlash >= 0)
				{
					sb.delete(lastSlash+1, sb.length());
				}
				else
				{
					sb.delete(i-2, sb.length());
				}
				
				break;
			default:
		}
		return sb;
	}
}
