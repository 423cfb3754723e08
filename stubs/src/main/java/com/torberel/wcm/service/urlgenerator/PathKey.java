// Stand-in for the path keys of the URL generator service of the portal runtime (the runtime is
// not part of this code base): the names of the pages and paths the XML Forms Builder asks for.
package com.torberel.wcm.service.urlgenerator;

public final class PathKey
{
    public static final PathKey XML_FORMS_XFBUILDER_PAGE = new PathKey("xml_forms_xfbuilder_page");
    public static final PathKey XML_FORMS_LIST_PAGE = new PathKey("xml_forms_list_page");
    public static final PathKey XML_FORMS_PREVIEW_PAGE = new PathKey("xml_forms_preview_page");
    public static final PathKey XML_FORMS_EDIT_PAGE = new PathKey("xml_forms_edit_page");
    public static final PathKey XMLFORMS_BROWSER_PAGE = new PathKey("xmlforms_browser_page");
    public static final PathKey CONTENT_ACCESS_PATH = new PathKey("content_access_path");

    private final String name;

    private PathKey(String name)
    {
        this.name = name;
    }

    /** The name under which the service's configuration holds the path. */
    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
