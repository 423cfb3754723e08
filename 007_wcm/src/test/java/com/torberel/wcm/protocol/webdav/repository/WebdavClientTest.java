/*
 * Each test gets a fresh WebDAV server from setUp, which also builds a requester for the
 * administrator and a mapper between the repository root and the server's /docs/ collection;
 * tearDown stops the server again. The tests send raw WebDAV requests through the helpers request,
 * send and read, which turn repository paths into absolute server URIs. They then check the status
 * codes and the repository exceptions those answers map to. Other tests cover XML parsing and
 * typing, DomPath expressions, the per-user logins of a broker built by reflection, and round
 * trips of RID-typed properties.
 */
package com.torberel.wcm.protocol.webdav.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.protocol.webdav.DavMultiStatus;
import com.torberel.wcm.protocol.webdav.DomBuilder;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.IInternationalString;
import com.torberel.wcm.protocol.webdav.UriContext;
import com.torberel.wcm.protocol.webdav.UriMapper;
import com.torberel.wcm.protocol.webdav.WDHttp;
import com.torberel.wcm.protocol.webdav.WebdavServer;
import com.torberel.wcm.protocol.webdav.XsdDataTypes;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.protocol.webdav.repository.landscape.IServerInfo;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.InvalidArgumentException;
import com.torberel.wcm.repository.LockedException;
import com.torberel.wcm.repository.MutableProperty;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.ProxyInfo;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.UriFactory;
import com.torberel.wcm.util.uri.UriReference;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WebDAV client pieces of the web repository against the shipped WebDAV server: a requester
 * per user from ServerRequestBroker, repository paths mapped to server URIs and back (UriMapper,
 * UriContext), multistatus answers read by DavMultiStatus, and error answers mapped to repository
 * exceptions by WDHttp.
 */
public class WebdavClientTest
{
    /**
     * Every test path is built on this repository root. The mapper ties it to the server base, and
     * the first test checks the mapping back from server paths.
     */
    private static final RID ROOT = RID.getRID("/documents/");

    private WebdavServer server;
    private IRequester requester;
    private UriMapper mapper;
    private UriContext uc;

    @Before
    public void setUp() throws Exception
    {
        // Throws an assumption failure when the server binary is missing; that skips the test and
        // leaves server null.
        server = WebdavServer.start();
        // The trailing slash makes the base a collection, so a relative path such as a.txt
        // resolves to /docs/a.txt rather than /a.txt.
        IHierarchicalUri base = UriFactory.parseHierarchicalUri(server.url() + "/docs/");
        ServerRequestBroker broker = ServerRequestBroker.getInstance(base, new Properties(), null);
        // Every request these tests send goes out under the login the broker maps for the
        // administrator.
        requester = broker.getRequester(new ResourceContext(WPUMFactory.getUserFactory().getUser("administrator")));
        mapper = new UriMapper(ROOT, base);
        uc = new UriContext(ROOT, mapper);
    }

    @After
    public void tearDown() throws Exception
    {
        // Null when start() skipped the test, so there is nothing to stop.
        if (server != null)
            server.stop();
    }

    @Test
    public void writesReadsLocksCopiesMovesAndDeletesResources() throws Exception
    {
        // The collection is created first; a PUT below a missing collection gets 409, as the end
        // of this test shows.
        assertEquals(201, send("MKCOL", "", null, null).getStatus());
        assertEquals(201, send("PUT", "a.txt", "first", null).getStatus());
        // WebDAV answers a PROPPATCH with 207 Multi-Status even on success; the dead property in
        // urn:x is what the PROPFIND below asks for.
        assertEquals(207, send("PROPPATCH", "a.txt",
            "<propertyupdate xmlns='DAV:'><set><prop><note xmlns='urn:x'>kept</note></prop></set></propertyupdate>", null).getStatus());

        HttpRequest request = request("PROPFIND", "", "<propfind xmlns='DAV:'><prop><note xmlns='urn:x'/></prop></propfind>");
        // Depth 1 covers the collection and its direct members, so the multistatus holds 2
        // responses: the collection itself and a.txt.
        request.setHeader("Depth", "1");
        IResponse response = requester.perform(request);
        assertEquals(207, response.getStatus());
        DavMultiStatus ms = new DavMultiStatus(response.getDocument());
        assertEquals(2, ms.size());
        IHierarchicalUri a = mapper.toAbsoluteUri(ROOT.add("a.txt"));
        // Maps the server path back to a repository path, which is the inverse of the
        // toAbsoluteUri call above.
        assertEquals(RID.getRID("/documents/a.txt"), uc.mapWcmPath(a.getPath()));
        // Responses are keyed by the path-only reference of their href, not by the full URI.
        assertTrue(ms.containsKey(UriFactory.parseUriReference(a.getPath())));
        assertTrue(new String(read(a)).equals("first"));

        // locked: a write without the lock token is refused
        response = send("LOCK", "a.txt", "<lockinfo xmlns='DAV:'><lockscope><exclusive/></lockscope><locktype><write/></locktype>"
            + "<owner>test</owner></lockinfo>", null);
        // The server answers 200 because a.txt already exists; the Lock-Token header carries the
        // token inside angle brackets.
        assertEquals(200, response.getStatus());
        String token = response.getHeader("Lock-Token");
        response = send("PUT", "a.txt", "second", null);
        // The refusal is checked through WDHttp's mapping to LockedException, not through a status
        // code.
        assertTrue(WDHttp.exception(uc, response, "put") instanceof LockedException);
        // Wrapping the coded token in parentheses makes an untagged If list. The answer is 204
        // because the PUT replaces existing content.
        assertEquals(204, send("PUT", "a.txt", "second", "(" + token + ")").getStatus());
        request = request("UNLOCK", "a.txt", null);
        // UNLOCK names the lock in this header rather than in If.
        request.setHeader("Lock-Token", token);
        assertEquals(204, requester.perform(request).getStatus());

        request = request("COPY", "a.txt", null);
        // Destination must be an absolute URI, hence the mapped one; the answer is 201 because
        // b.txt did not exist yet.
        request.setHeader("Destination", mapper.toAbsoluteUri(ROOT.add("b.txt")).toString());
        assertEquals(201, requester.perform(request).getStatus());
        request = request("MOVE", "b.txt", null);
        request.setHeader("Destination", mapper.toAbsoluteUri(ROOT.add("c.txt")).toString());
        assertEquals(201, requester.perform(request).getStatus());
        // c.txt holds "second" because a.txt was overwritten before the copy and the move carried
        // the copy over.
        assertEquals("second", new String(read(mapper.toAbsoluteUri(ROOT.add("c.txt")))));
        assertEquals(204, send("DELETE", "c.txt", null, null).getStatus());

        response = send("GET", "c.txt", null, null);
        // After the DELETE, the GET fails and WDHttp turns the answer into
        // ResourceNotFoundException.
        assertTrue(WDHttp.exception(uc, response, "get") instanceof ResourceNotFoundException);
        // the parent collection is missing
        response = send("PUT", "none/d.txt", "x", null);
        assertEquals(409, response.getStatus());
        // The 409 Conflict answer is mapped to InvalidArgumentException, not to a not-found error.
        assertTrue(WDHttp.exception(uc, response, "put") instanceof InvalidArgumentException);
    }

    @Test
    public void readsXmlFilesByTheirEncodingAndTextByItsInheritedLanguage() throws Exception
    {
        File file = File.createTempFile("webdav", ".xml");
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            // The é is a single byte here, so it only reads back as é if the parser follows the
            // file's encoding declaration.
            out.write("<?xml version='1.0' encoding='ISO-8859-1'?><p xml:lang='de'><t>caf\u00e9</t></p>".getBytes("ISO-8859-1"));
            out.close();
            // The markup has no whitespace, so the first child of p is the t element. Since t has
            // no xml:lang, the language de must be inherited from p.
            IInternationalString text = DomElement.getInternationalText(DomBuilder.parse(file).getDocumentElement().getFirstChild());
            assertEquals("caf\u00e9", text.getText());
            assertEquals("de", text.getLanguageTag());
        }
        finally
        {
            file.delete();
        }
        Element p = DomBuilder.parse("<p xmlns:xs='http://www.w3.org/2001/XMLSchema' "
            + "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='xs:int'>12a</p>").getDocumentElement();
        // 12a is not a valid xs:int, and the value is expected back as the plain text rather than
        // as an error.
        assertEquals("12a", DomElement.getTypedValue(p, null));
    }

    @Test
    public void evaluatesDomPathsByXPathRules() throws Exception
    {
        Document doc = DomBuilder.parse("<r xml:lang='en-GB'><i>a</i><i>b</i><j>b</j><j>c</j></r>");
        // Each expression must make the predicate true, so /r matches once. Minus and div group
        // from the left: (10-4)-3 = 3 and (8 div 4) div 2 = 1. 7 mod 0 and number('x') are NaN,
        // which converts to false, and NaN+1 stays NaN. i = j holds because both sets contain b.
        // count(i) is 2, which becomes true when compared with a boolean, and an empty set becomes
        // false. concat takes the first node of each set, giving ab. lang('en') matches en-GB.
        // substring counts a surrogate pair as one character.
        String[] holds = { "10 - 4 - 3 = 3", "8 div 4 div 2 = 1", "not(7 mod 0)", "not(number('x'))",
            "not(number('x') + 1 and true())", "i = j", "count(i) = true()", "none = false()",
            "contains(concat(i, j), 'ab')", "lang('en')", "substring('a\ud834\udd1eb', 2, 1) = '\ud834\udd1e'",
            "substring('a\ud834\udd1eb', 1, 3) = 'a\ud834\udd1eb'" };
        for (int k = 0; k < holds.length; k++)
            assertEquals(holds[k], 1, new DomPath("/r[" + holds[k] + "]", DomPath.DEFAULT_NAMESPACE_BINDINGS).matchNodes(doc).length);
        // The self step . leaves the context unchanged, so both i elements match.
        assertEquals(2, new DomPath("/r/./i", DomPath.DEFAULT_NAMESPACE_BINDINGS).matchNodes(doc).length);
        // The parent of each i is r, not x, and r has no none child, so both predicates select
        // nothing.
        String[] fails = { "parent::x", "..[none]" };
        for (int k = 0; k < fails.length; k++)
            assertEquals(fails[k], 0, new DomPath("/r/i[" + fails[k] + "]", DomPath.DEFAULT_NAMESPACE_BINDINGS).matchNodes(doc).length);
    }

    @Test
    public void sharedServerLoginGetsNoUsersProxyLogin() throws Exception
    {
        // a shared login on the server and per-user logins on its proxy: a context made without
        // a resource context, or for the first user, is shared by all users
        ServerRequestBroker broker = broker(UserInfo.valueOf("shared", "pw"), UserInfo.ANONYMOUS);
        // Without a resource context the broker uses the shared server login.
        IContext context = broker.mapContext(null);
        assertEquals(UserInfo.valueOf("shared", "pw"), context.getUserInfo());

        // A fresh broker, so the administrator's context is the first one it makes.
        broker = broker(UserInfo.valueOf("shared", "pw"), UserInfo.ANONYMOUS);
        context = broker.mapContext(new ResourceContext(WPUMFactory.getUserFactory().getUser("administrator")));
        assertEquals(UserInfo.valueOf("shared", "pw"), context.getUserInfo());
        // The proxy login must not be the per-user mapping that serverInfo gives for
        // administrator.
        assertNotEquals(UserInfo.valueOf("administrator", "secret"), context.getProxyUserInfo());
    }

    @Test
    public void ridListWrittenWithoutBaseIsReadBackAsRids() throws Exception
    {
        PropertyName name = new PropertyName("urn:x", "links");
        // The values are plain strings; the RID type attribute is what marks them as a RID list.
        MutableProperty prop = new MutableProperty(name, PropertyType.STRING,
            Arrays.asList(new String[] {"/documents/a.txt", "/documents/b"}), XsdDataTypes.ATTRS_TYPE_RID);
        Element e = DomBuilder.newDocument("urn:x", "links").getDocumentElement();
        // Written with a null base, so the paths are expected back unchanged, with the type
        // attribute still XN_RID.
        WDProperties.appendPropertyValue(e, prop, new DateFormat(), null, false);

        IProperty read = WDProperties.getProperty(name, e, new DateFormat(), null, false);
        assertEquals(prop.getValues(), read.getValues());
        assertEquals(XsdDataTypes.XN_RID, read.getAttribute(XsdDataTypes.XN_TYPE));
    }

    /**
     * Only landscape settings give a broker a proxy server, so it is made through its constructor.
     */
    private ServerRequestBroker broker(UserInfo serverLogin, UserInfo proxyLogin) throws Exception
    {
        // The four parameter types are the requester factory, the server info, the proxy settings
        // and the proxy server info, in the order the newInstance call below passes them.
        Constructor c = ServerRequestBroker.class.getDeclaredConstructor(
            IRequesterFactory.class, IServerInfo.class, ProxyInfo.class, IServerInfo.class);
        // Lets the call through even where the constructor is not public.
        c.setAccessible(true);
        IRequesterFactory factory = RequesterFactory.newInstance();
        factory.setBaseURL(server.url() + "/docs/");
        // Server and proxy get separate IServerInfo objects so their default logins can differ;
        // the ProxyInfo is a default instance.
        return (ServerRequestBroker) c.newInstance(factory, serverInfo(serverLogin), new ProxyInfo(), serverInfo(proxyLogin));
    }

    private static IServerInfo serverInfo(final UserInfo defaultLogin)
    {
        // A fixed server description: the default mapping is the login passed in, and any user
        // maps to its own id with the password secret.
        return new IServerInfo()
        {
            public IHierarchicalUri getUri()
            {
                return null;
            }

            public UserInfo getDefaultUserMapping()
            {
                return defaultLogin;
            }

            public UserInfo getUserMappingFor(IUser user)
            {
                return UserInfo.valueOf(user.getId(), "secret");
            }

            public int getMaxHttpConnections()
            {
                return 4;
            }

            public boolean isSameUserDomain()
            {
                return false;
            }

            public List getAliasUris()
            {
                return Collections.EMPTY_LIST;
            }
        };
    }

    private HttpRequest request(String method, String path, String body)
    {
        // The request is made without a path; its URI is set from the mapped repository path
        // instead.
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        // ROOT.add(path) joins the relative path to the repository root before mapping; for
        // example, a.txt becomes /documents/a.txt, as the first test asserts.
        request.setURI(new UriReference(mapper.toAbsoluteUri(ROOT.add(path)), null));
        if (body != null)
        {
            // Only requests with a body get a content type, and every body in these tests is
            // WebDAV XML.
            request.setHeader("Content-Type", "text/xml");
            request.setBody(body);
        }
        return request;
    }

    private IResponse send(String method, String path, String body, String ifHeader) throws Exception
    {
        HttpRequest request = request(method, path, body);
        // The If header is added only when a token list is passed in.
        if (ifHeader != null)
            request.setHeader("If", ifHeader);
        return requester.perform(request);
    }

    private byte[] read(IHierarchicalUri uri) throws Exception
    {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setURI(new UriReference(uri, null));
        // Asks for the body as a stream, which WebdavServer.read then drains and closes.
        request.expectsResponseStream(true);
        IResponse response = requester.perform(request);
        assertEquals(200, response.getStatus());
        // The body is decoded as UTF-8 and encoded again, which gives back the same bytes for the
        // ASCII contents used here.
        return WebdavServer.read(response.getStream()).getBytes("UTF-8");
    }
}
