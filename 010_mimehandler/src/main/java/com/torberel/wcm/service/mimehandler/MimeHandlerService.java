/*
 * Loads the MIME table bundle once at start-up into three sorted maps and answers lookups by name,
 * extension, RID, URI or resource from them. Keys that start with a dot become extension-specific
 * entries. Other keys are MIME types whose value lists their extensions, and each of those
 * extensions points to that type's entry. Image and description lookups try the extension-specific
 * entry first and fall back to the type entry, while the plain get and type lookups use only the
 * type maps. Descriptions are read from the bundle again for each locale on every call, and image
 * paths join the configured image path with the entry's image.
 */
package com.torberel.wcm.service.mimehandler;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The MIME handler service: maps names, extensions, RIDs, URIs and resources to MIME entries from
 * the MIME table, the resource bundle TABLE (see mimetypes.properties). The configuration
 * attribute "imagepath" is the folder of the icons (default "mimes/").
 */
public class MimeHandlerService extends AbstractService implements IExtendedMimeHandlerService
{
    /**
     * Base name of the bundle; Mime.getDescription loads it again with the caller's locale.
     */
    public static final String TABLE = "com.torberel.wcm.service.mimehandler.mimetypes";

    private static Location log = Location.getLocation(MimeHandlerService.class);

    /** MIME type -> Mime */
    private final Map mimetypes = new TreeMap();
    /** extension -> Mime of its type */
    private final Map extensions = new TreeMap();
    /** extension -> extension-specific Mime */
    private final Map extensionSpecific = new TreeMap();

    /**
     * Prefix of each image path; when a configuration is present, startUp replaces it with the
     * imagepath attribute.
     */
    private String imagePath = "mimes/";

    /**
     * Fills the three maps; until it has run, every lookup returns null or an empty array.
     */
    protected void startUp() throws WcmException
    {
        if (config != null)
        {
            imagePath = config.getAttribute("imagepath", imagePath);
        }
        ResourceBundle table;
        try
        {
            // Locale.ROOT gives the base table for building the entries; localized bundles are
            // used only for descriptions.
            table = ResourceBundle.getBundle(TABLE, Locale.ROOT);
        }
        catch (MissingResourceException x)
        {
            throw new WcmException("MIME table " + TABLE + " not found");
        }
        for (Enumeration keys = table.getKeys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            // A type key's value is extension list | image | description, while a dot key's value
            // is type | image | description.
            String[] entry = split(table.getString(key));
            if (key.startsWith("."))
            {
                String extension = key.substring(1).toLowerCase();
                // The extension is lowercased and stored without its dot; the full key, dot
                // included, is kept so the description can be looked up later.
                extensionSpecific.put(extension, new Mime(entry[0], entry[1], new String[] { extension }, key));
            }
            else
            {
                String[] exts = list(entry[0]);
                Mime mime = new Mime(key, entry[1], exts, key);
                mimetypes.put(key, mime);
                for (int i = 0; i < exts.length; i++)
                {
                    // If two types list the same extension, whichever the bundle yields last keeps
                    // it.
                    extensions.put(exts[i], mime);
                }
            }
        }
        log.infoT("startUp()", mimetypes.size() + " MIME types, " + extensionSpecific.size() + " extension-specific entries");
    }

    /** "a | b | c" -> {a, b, c} */
    private static String[] split(String value)
    {
        // The limit of 3 keeps any further | inside the description, and missing parts become "",
        // so "pdf|pdf.gif" gives {pdf, pdf.gif, ""}.
        String[] parts = value.split("\\|", 3);
        String[] entry = new String[3];
        for (int i = 0; i < 3; i++)
        {
            entry[i] = i < parts.length ? parts[i].trim() : "";
        }
        return entry;
    }

    private static String[] list(String value)
    {
        // Splits on commas and spaces, dropping empty tokens, and lowercases each, so "HTM, html"
        // gives {htm, html}.
        List values = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(value, ", "); st.hasMoreTokens();)
        {
            values.add(st.nextToken().toLowerCase());
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    /** The extension of a resource name ("a/b.PDF" -> "pdf"), or the name itself if it has no dot. */
    private static String extensionOf(String name)
    {
        if (name == null)
        {
            return "";
        }
        int pos = name.lastIndexOf('.');
        // Without a dot the whole name becomes the key, so "PDF" looks up pdf just as "a.pdf"
        // does.
        return (pos == -1 ? name : name.substring(pos + 1)).toLowerCase();
    }

    private static String nameOf(IResource resource) throws WcmException
    {
        return resource.getRID().name().toString();
    }

    public IMime get(String name) throws WcmException
    {
        // Consults only the type map; an extension-specific entry is never used here.
        return (IMime) extensions.get(extensionOf(name));
    }

    public IMime getMime(String mimetype) throws WcmException
    {
        return mimetype == null ? null : (IMime) mimetypes.get(mimetype.toLowerCase());
    }

    public IMime get(RID rid) throws WcmException
    {
        return (IMime) extensions.get(rid.extension().toLowerCase());
    }

    public IMime get(IResource resource) throws WcmException
    {
        return get(nameOf(resource));
    }

    public IMime[] getMimetypes() throws WcmException
    {
        // Ordered by MIME type, since the map is a TreeMap.
        return (IMime[]) mimetypes.values().toArray(new IMime[mimetypes.size()]);
    }

    public String[] getExtensionsForMimetype(String mimetype)
    {
        Mime mime = mimetype == null ? null : (Mime) mimetypes.get(mimetype.toLowerCase());
        // An unknown or null type gives an empty array, never null.
        return mime == null ? new String[0] : mime.getExtensions();
    }

    public String getMimetypeForExtension(String extension)
    {
        Mime mime = extension == null ? null : (Mime) extensions.get(extension.toLowerCase());
        return mime == null ? null : mime.getType();
    }

    public String getMimetypeForURI(URI uri)
    {
        return getMimetypeForExtension(uri.extension());
    }

    public String getMimetypeForRid(RID rid)
    {
        return getMimetypeForExtension(rid.extension());
    }

    public String getImage(String name)
    {
        IMime mime = extensionSpecific(name);
        return mime == null ? null : mime.getImage();
    }

    /**
     * An error reading the resource's RID is logged and gives null, while get(IResource) passes
     * the WcmException on.
     */
    public String getImage(IResource resource)
    {
        try
        {
            return getImage(nameOf(resource));
        }
        catch (WcmException x)
        {
            log.errorT("getImage()", x.getMessage());
            return null;
        }
    }

    public String getImagePath(String name)
    {
        IMime mime = extensionSpecific(name);
        return mime == null ? null : mime.getImagePath();
    }

    public String getImagePath(IResource resource)
    {
        try
        {
            return getImagePath(nameOf(resource));
        }
        catch (WcmException x)
        {
            log.errorT("getImagePath()", x.getMessage());
            return null;
        }
    }

    public String getDescription(String name)
    {
        IMime mime = extensionSpecific(name);
        return mime == null ? null : mime.getDescription();
    }

    public String getDescription(String name, Locale locale)
    {
        IMime mime = extensionSpecific(name);
        return mime == null ? null : mime.getDescription(locale);
    }

    /** The extension-specific entry of the name's extension, else the entry of its MIME type. */
    private IMime extensionSpecific(String name)
    {
        // For "a.JPG" the .jpg table entry wins if present; otherwise the entry of the type
        // listing jpg is returned.
        String extension = extensionOf(name);
        IMime mime = (IMime) extensionSpecific.get(extension);
        return mime != null ? mime : (IMime) extensions.get(extension);
    }

    public IMime getExtensionSpecific(String name) throws WcmException
    {
        return extensionSpecific(name);
    }

    public IMime getExtensionSpecific(RID rid) throws WcmException
    {
        return extensionSpecific(rid.name().toString());
    }

    public IMime getExtensionSpecific(IResource resource) throws WcmException
    {
        return extensionSpecific(nameOf(resource));
    }

    public IMime[] getExtensionSpecificMimetypes() throws WcmException
    {
        return (IMime[]) extensionSpecific.values().toArray(new IMime[extensionSpecific.size()]);
    }

    /** One entry of the MIME table; key is its key in the table, for the per-locale description. */
    private class Mime implements IMime
    {
        private final String type;
        private final String image;
        private final String[] exts;
        private final String key;

        Mime(String type, String image, String[] exts, String key)
        {
            this.type = type;
            this.image = image;
            this.exts = exts;
            this.key = key;
        }

        public String getType()
        {
            return type;
        }

        public String getImage()
        {
            return image;
        }

        public String getImagePath()
        {
            // Joined with no separator, so the configured path needs its trailing slash, as the
            // default "mimes/" has.
            return imagePath + image;
        }

        public String getDefaultExtension()
        {
            // The first extension listed; an extension-specific entry has exactly its own
            // extension.
            return exts.length == 0 ? null : exts[0];
        }

        public String[] getExtensions()
        {
            // Returns a copy, so callers cannot change the entry's extensions.
            return exts.clone();
        }

        public String getDescription()
        {
            return getDescription(Locale.ROOT);
        }

        public String getDescription(Locale locale)
        {
            // Reads the bundle for the given locale on each call, with the usual ResourceBundle
            // fallback to parent bundles, and takes the third part of the value.
            return split(ResourceBundle.getBundle(TABLE, locale).getString(key))[2];
        }

        public String toString()
        {
            return type + " " + Arrays.asList(exts);
        }
    }
}
