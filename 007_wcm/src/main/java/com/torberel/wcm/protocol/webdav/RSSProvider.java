/*
 * Builds an RSS 1.0 feed, in RDF form, for a repository resource: one channel that describes the
 * resource itself, then one item per child if it is a collection and one item per version if it is
 * versioned. getContentForResource assembles the DOM and calls addChildren for each resource list.
 * It then serializes the document as UTF-8 and wraps the bytes in a Content whose entity tag is an
 * MD5 digest. Element and property names are static and built once; Class objects are looked up
 * lazily through loadClass and cached in static fields.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.IVersionControlledResource;
import com.torberel.wcm.repository.IVersionHistoryResource;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.http.Base64;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RSSProvider {
  /**
   * The logging location is keyed by this class; the Class is fetched by loadClass on first use
   * and kept in rssProviderClass.
   */
  private static final Location log = Location
      .getLocation(RSSProvider.rssProviderClass == null
          ? (RSSProvider.rssProviderClass = loadClass("com.torberel.wcm.protocol.webdav.RSSProvider"))
          : RSSProvider.rssProviderClass);
  private static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private static final String NS_RSS = "http://purl.org/rss/1.0/";
  private static final String NS_DC = "http://purl.org/dc/elements/1.1/";
  private static final String NS_CRT = "http://torberel.com/xmlns/cm/crt";

  private static final Name N_dc_creator = new Name(NS_DC, "dc:creator");
  private static final Name N_dc_date = new Name(NS_DC, "dc:date");
  private static final Name N_rdf_RDF = new Name(NS_RDF, "rdf:RDF");
  private static final Name N_rss_channel = new Name(NS_RSS, "channel");
  private static final Name N_rss_description = new Name(NS_RSS, "description");
  private static final Name N_rss_item = new Name(NS_RSS, "item");
  private static final Name N_rss_link = new Name(NS_RSS, "link");
  private static final Name N_rss_title = new Name(NS_RSS, "title");

  /**
   * Filled by the static block below; a ResourceException there becomes a RuntimeException, so
   * class initialization fails rather than leaving these null.
   */
  private static IPropertyName
      N_crt_configurationerror,
      N_crt_startuperror,
      N_crt_state,
      N_dav_comment;

  static {
    try {
      N_crt_configurationerror = new PropertyName(NS_CRT, "configurationerror");
      N_crt_startuperror = new PropertyName(NS_CRT, "startuperror");
      N_crt_state = new PropertyName(NS_CRT, "state");
      N_dav_comment = new PropertyName(Consts.N_comment);
    }
    catch (ResourceException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  private RSSProvider() {}

  /**
   * Returns a new instance on every call; the class has no instance fields, so instances share
   * nothing but the statics.
   */
  public static RSSProvider getInstance() {
    return new RSSProvider();
  }

  public IContent getContentForResource(IResource res, IHierarchicalUri baseUri) throws
      ResourceException {

    Document doc = DomBuilder.newDocument(N_rdf_RDF);
    Element rdf = doc.getDocumentElement();
    DateFormat df = new DateFormat();
    // Declares the dc and rdf prefixes on the root so that the dc: and rdf: names used on child
    // elements bind to their namespaces when serialized.
    rdf.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", NS_DC);
    rdf.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rdf", NS_RDF);
    Element channel = DomElement.makeNew(doc, N_rss_channel);
    // The resource's RID is mapped to an absolute URI under baseUri; the same string serves as
    // rdf:about and as the rss link.
    String link = baseUri.mapToAbsoluteUri(res.getRID()).toExternalForm();
    channel.setAttributeNS(NS_RDF, "rdf:about", link);
    String desc = res.getDescription();
    if (desc != null && desc.length() > 0) {
      channel.appendChild(DomElement.makeNew(doc, N_rss_description, desc));
    }
    channel.appendChild(DomElement.makeNew(doc, N_rss_link, link));
    String disp = res.getDisplayName();
    // A non-null version-history view only changes the channel title wording below.
    IVersionHistoryResource vhr = (IVersionHistoryResource) res.as(versionHistoryResourceClass == null ?
        (versionHistoryResourceClass = loadClass("com.torberel.wcm.repository.IVersionHistoryResource")) :
        versionHistoryResourceClass);

    if (vhr == null) {
      // Falls back to the resource name when the display name is empty, e.g. name "docs" gives
      // "RSS feed for docs".
      channel.appendChild(DomElement.makeNew(doc, N_rss_title,
                                             "RSS feed for " +
                                             (disp.length() > 0 ? disp : res.getName())));
    }
    else {
      channel.appendChild(DomElement.makeNew(doc, N_rss_title,
                                             "RSS feed version history " +
                                             (disp.length() > 0 ? disp : res.getName())));
    }
    rdf.appendChild(channel);
    if (res.isCollection()) {
      // The prefix names items that lack a display name, e.g. child "a.txt" of collection "docs"
      // becomes "docs/a.txt".
      addChildren(baseUri, doc, rdf, df, res.getName()+"/", ((ICollection) res).getChildren());
    }
    // Independent of the collection branch, so a resource that is both a collection and versioned
    // gets child items followed by version items.
    if (res.isVersioned()) {
      IVersionControlledResource vcr = (IVersionControlledResource) res
          .as(versionControlledResourceClass == null ?
              (versionControlledResourceClass = loadClass(
                  "com.torberel.wcm.repository.IVersionControlledResource")) :
              versionControlledResourceClass);
      if (vcr != null) {
        IResource t = vcr.getVersionHistoryResource();
        IVersionHistoryResource vhrx = (t
                                        == null ? null : (IVersionHistoryResource) t.as(
            versionHistoryResourceClass == null ?
            (versionHistoryResourceClass =
             loadClass("com.torberel.wcm.repository.IVersionHistoryResource")) :
            versionHistoryResourceClass));
        if (vhrx != null) {
          // Version items without a display name get titles of the form "docs version " followed
          // by the version resource's name.
          addChildren(baseUri, doc, rdf, df, res.getName()+" version ",
                      vhrx.getVersionResourceSet());
        }
      }
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      // Any serialization failure is rethrown as a ResourceException, so callers see a single
      // exception type.
      DomSerializer.write(new OutputStreamWriter(os, "UTF-8"), doc, true);
    }
    catch (Exception e) {
      throw new ResourceException(e);
    }
    byte[] ba = os.toByteArray();
    String etag = null;
    try {
      // The tag is derived from the serialized bytes, so identical feed output yields an identical
      // entity tag.
      etag = Base64.encode(MessageDigest.getInstance("MD5").digest(ba));
    }
    catch (NoSuchAlgorithmException e) {
      // If MD5 is unavailable, the failure is only logged and the content is returned without an
      // entity tag.
      log.debugT(LoggingFormatter.extractCallstack(e));
    }

    // os.size() equals ba.length here because nothing is written after toByteArray.
    Content content = new Content(new ByteArrayInputStream(ba), "application/rss+xml", os.size());
    if (etag != null) {
      content.setEntityTag(etag);
    }
    return content;
  }

  /**
   * Appends one rss item per resource in children directly under the rdf root, using the same link
   * mapping as the channel; pref supplies fallback titles.
   */
  private void addChildren(IHierarchicalUri baseUri, Document doc, Element rdf, DateFormat df,
                           String pref, IResourceList children) throws
      ResourceException, NotSupportedException, AccessDeniedException {
    for (IResourceListIterator it = children.listIterator(); it.hasNext(); ) {
      IResource r = it.next();
      Element item = DomElement.makeNew(doc, N_rss_item);
      String link = baseUri.mapToAbsoluteUri(r.getRID()).toExternalForm();
      item.setAttributeNS(NS_RDF, "rdf:about", link);
      item.appendChild(DomElement.makeNew(doc, N_rss_link, link));
      String desc = r.getDescription();
      if (desc != null && desc.length() > 0) {
        item.appendChild(DomElement.makeNew(doc, N_rss_description, desc));
      }
      String disp = r.getDisplayName();
      if (disp.length() == 0) {
        disp = pref + r.getName();
      }
      // The state is appended whenever the property exists, even if empty; the three checks below
      // append only non-empty values, e.g. state "running" plus config error "x" gives "a.txt
      // (running) (config error: x)".
      IProperty pt = r.getProperty(N_crt_state);
      if (pt != null) {
        disp += " (" + pt.getValueAsString() + ")";
      }
      pt = r.getProperty(N_crt_configurationerror);
      if (pt != null && pt.getValueAsString().length() > 0) {
        disp += " (config error: " + pt.getValueAsString() + ")";
      }
      pt = r.getProperty(N_crt_startuperror);
      if (pt != null && pt.getValueAsString().length() > 0) {
        disp += " (startup error: " + pt.getValueAsString() + ")";
      }
      pt = r.getProperty(N_dav_comment);
      if (pt != null && pt.getValueAsString().length() > 0) {
        disp += " (checkin comment: " + pt.getValueAsString() + ")";
      }
      item.appendChild(DomElement.makeNew(doc, N_rss_title,
                                          disp.length() > 0 ? disp : pref + r.getName()));
      String creator = r.getLastModifiedBy();
      if (creator != null && creator.length() > 0) {
        item.appendChild(DomElement.makeNew(doc, N_dc_creator, creator));
      }
      // dc:date is always written, as the ISO 8601 form of the last-modified time.
      String dat = df.formatISO8601(r.getLastModified());
      item.appendChild(DomElement.makeNew(doc, N_dc_date, dat));
      rdf.appendChild(item);
    }
  }

  /**
   * Class.forName failures surface as the unchecked NoClassDefFoundError, so callers in field
   * initializers need no try block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Null until the first lookup through loadClass.
   */
  static Class rssProviderClass;
  static Class versionHistoryResourceClass;
  static Class versionControlledResourceClass;
}
