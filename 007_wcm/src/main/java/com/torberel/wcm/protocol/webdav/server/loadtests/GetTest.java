/*
 * Load test that measures concurrent GET throughput against a WebDAV collection. Test 0 first
 * empties and refills the collection through a Clerk, which sends MKCOL, PROPFIND, UNLOCK, DELETE
 * and PUT, so the later numbered tests depend on it having run. Each test then starts Getter
 * threads, each with its own requester, that fetch random resources from a ResourceBag and check
 * the returned bytes against the in-memory copy. On a redirect a Getter follows the Location
 * through a requester from the static Pool. perform joins all threads and prints bytes, time and
 * throughput.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.ContentType;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.uri.HttpUrl;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.URICodec;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetTest
extends TestMember
{
/**
 * Test descriptions indexed by test number; each "resources/readers" pair matches the arguments
 * runTest passes to perform for that number.
 */
private static final String[] desc =
{
"00 1 resource, 1 reader",
"01 1 resource, 2 reader",
"02 1 resource, 4 reader",
"03 1 resource, 8 reader",
"04 1 resource, 16 reader",
"05 1 resource, 32 reader",
"06 1 resource, 64 reader",
"07 1 resource, 128 reader",
"08 2 resource, 4 reader",
"09 2 resource, 16 reader",
"10 2 resource, 64 reader",
"11 2 resource, 128 reader",
"12 4 resource, 16 reader",
"13 4 resource, 64 reader",
"14 4 resource, 128 reader"
};


/**
 * Always equals desc.length (15), so valid test numbers are 0 to 14.
 */
public static int NrOfTests = desc.length;

public GetTest(Integer nr)
{
// A number outside 0..NrOfTests-1 throws ArrayIndexOutOfBoundsException here, before any test
// runs.
super(nr, desc[ nr.intValue() ]);
}

protected void runTest()
{
// Statistics print unless the "statistics" system property is set to something other than "yes";
// an unset property counts as yes.
boolean showStats = "yes".equals(System.getProperty("statistics", "yes"));
try
{
clear(super.request);

switch (super.nr)
{
// Only test 0 uploads the resources; tests 1 to 14 read what it left, so they need test 0 to run
// first against the same collection.
case 0:
/* upload the files needed */
{
// A separate request and requester send a GET on the collection with a trailing slash; the
// requester is released even when perform throws, and the response is not inspected.
HttpRequest request = new HttpRequest();
clear(request);
request.setMethod("GET");
request.setURI(new StringBuffer().append(super.localpart)
.append("/")
.toString());
request.expectsResponseDocument(true);

IRequester initRequester = super.m_factory.getRequester(super.m_context);
try
{
initRequester.perform(request);
}
finally
{
initRequester.release();
}

// The Clerk is reused while requester, base and localpart are the same objects; clean empties the
// collection, and the loop then PUTs all four resources before the first measurement.
Clerk clerk = Clerk.getInstance(super.requester, super.m_base, super.localpart);
clerk.clean();

for (int i = 0; i < ResourceBag.R.length; i++)
{
clerk.copy(ResourceBag.R[i]);
}
perform(1, 1, showStats);
}
	break;
case 1:
perform(1, 2, showStats);
	break;
case 2:
perform(1, 4, showStats);
    break;
case 3:
perform(1, 8, showStats);
    break;
case 4:
perform(1, 16, showStats);
    break;
case 5:
perform(1, 32, showStats);
    break;
case 6:
perform(1, 64, showStats);
    break;
case 7:
perform(1, 128, showStats);
    break;
case 8:
perform(2, 4, showStats);
    break;
case 9:
perform(2, 16, showStats);
    break;
case 10:
perform(2, 64, showStats);
    break;
case 11:
perform(2, 128, showStats);
    break;
case 12:
perform(4, 16, showStats);
    break;
case 13:
perform(4, 64, showStats);
    break;
case 14:
perform(4, 128, showStats);
    break;
// Numbers beyond 14 do nothing here; the constructor already rejects them.
default:
}
}
catch (Exception ex)
{
// Any exception, from setup or from a run, becomes a test failure whose message is the full stack
// trace.
StringWriter sw = new StringWriter();
ex.printStackTrace(new PrintWriter(sw));
Assert.fail(sw.getBuffer().toString());
}
}

/**
 * Starts getter threads that read from the first resources entries of R, waits for all of them,
 * then reports totals. Each thread gets 256 / getter requests, so for every count used (1 to 128,
 * all powers of two) the total is 256 GETs, e.g. 64 threads × 4 requests.
 */
private void perform(int resources, int getter, boolean showStats)
throws Exception
{
// Throws IndexOutOfBoundsException when resources exceeds the four entries in R.
ResourceBag bag = ResourceBag.getInstance(resources);

List workers = new ArrayList();
long now = System.currentTimeMillis();

for (int i = 0; i < getter; i++)
{
// Each Getter owns its requester and releases it when its run ends.
Getter g = new Getter(super.m_factory.getRequester(super.m_context),
super.localpart,
bag,
256 / getter,
super.m_allowRedirects);
workers.add(g);
g.start();
}
// Counters are read only after join, so each thread's writes to them are visible here.
long bytes = 0;
{
int n = workers.size();
for (int i = 0; i < n; i++)
{
Getter g = (Getter) workers.get(i);
g.join();
bytes += g.getBytesRead();
}	
}
// Elapsed time covers thread creation through the last join.
long duration = System.currentTimeMillis() - now;
StringBuffer sb = new StringBuffer();
// KB divides by 1000 while MB/s divides by 1024*1024; e.g. 1,000,000 bytes in 2000 ms prints "got
// 1000KB in 2.0 sec (0.476... MB/s)". A duration of 0 ms yields an Infinity or NaN rate, not an
// exception.
sb.append(new StringBuffer()
.append("(")
.append(resources)
.append("/")
.append(getter)
.append(")got ")
.append(bytes / 1000L)
.append("KB in ")
.append(duration / 1000D)
.append(" sec (")
.append(bytes / (1024D * 1024 *
(duration/1000D)))
.append(" MB/s)")
.toString());

// Redirect time is reported only for a single thread with redirects allowed, so the loop adds just
// that one value.
if (super.m_allowRedirects && workers.size() == 1)
{
long redirectTime = 0;
{
int n = workers.size();
for (int i = 0; i < n; i++)
{
Getter g = (Getter) workers.get(i);
redirectTime += g.getRedirectTime();
}
}
sb.append(new StringBuffer()
.append(" (redirect time: ")
.append(redirectTime / 1000D)
.append(")")
.toString());
}

if (showStats)
{
System.out.println(sb.toString());
}
}

//---------------------------------------------------------------------
private static class Resource
{
/**
 * name is both the path segment under localpart used for PUT and GET and the label in messages;
 * content is the expected body.
 */
private final String name;
private final ContentType ctype;
private final byte[] content;

public static Resource getInstance(String name, ContentType ctype, byte[] content)
{
return new Resource(name, ctype, content);
}

private Resource(String name, ContentType ctype, byte[] content)
{
this.name = name;
this.ctype = ctype;
this.content = content;
}

public String getName() { return this.name; }

public ContentType getContentType() { return this.ctype; }

public byte[] getContent() { return this.content; }

/**
 * Reads the stream to its end. About one call in five (Math.random() above 0.8) compares each byte
 * with content; the rest only count bytes. Either way the total must equal content.length, so a
 * short or long body always fails, while a changed byte is caught only on compared reads.
 */
public void checkContent(InputStream is)
throws Exception
{
byte[] buffer = new byte[65536];
int read = 0;
int offset = 0;
// compare the bytes only for a random share of the reads, otherwise just count them
if (Math.random() > 0.8)
{
while ((read = is.read(buffer)) >= 0)
{
for (int i = 0; i < read; i++)
{
int pos = offset + i;
// Bytes past content.length are not compared; the length check after the loop rejects them.
if (pos < this.content.length)
{
if (buffer[i] != this.content[pos])
{
throw new IOException(new StringBuffer()
.append("content bytes for ")
.append(this.name)
.append(" differs: expected=")
.append(this.content[pos])
.append(", got=").append(buffer[i])
.append(" at offset ").append(pos)
.toString());
}
}
}
offset += read;
}
}
else
{
while ((read = is.read(buffer)) >= 0)
{
offset += read;
}
}

if (offset != this.content.length)
{
throw new IOException(new StringBuffer()
.append("content length for ")
.append(this.name)
.append(" differs: expected=")
.append(this.content.length)
.append(", got=")
.append(offset)
.append(" bytes")
.toString());
}
}
}

//---------------------------------------------------------------------
private static class ResourceBag
{
/**
 * Four fixed bodies built by repeating a sample: r1 is 500000 × 2 = 1,000,000 bytes, r2 512,000,
 * r3 100,000 and r4 500,000. A bag of size n uses only the first n.
 */
public static final Resource[] R =
{
Resource.getInstance("r1",
                     ContentType.APPLICATION_OCTET_STREAM,
                     makeContent(500000, new byte[] { 0x00, (byte) 0xff })),
Resource.getInstance("r2",
                     ContentType.APPLICATION_OCTET_STREAM,
                     makeContent(256000, new byte[] { (byte) 0xff, 0x00 })),
Resource.getInstance("r3",
                     ContentType.TEXT_PLAIN,
                     makeContent(25000, new byte[] { 'A', 'B', 'C', 'D' })),
Resource.getInstance("r4",
                     ContentType.TEXT_HTML,
                     makeContent(125000, new byte[] { 'A', 'B', 'C', 'D' }))
};

/**
 * Returns times copies of sample back to back; the array length is an exact multiple of
 * sample.length, so each arraycopy fits. E.g. times 2 with {'A','B','C','D'} gives ABCDABCD.
 */
private static byte[] makeContent(int times, byte[] sample)
{
byte[] content = new byte[times * sample.length];

for (int i = 0; i < content.length; i += sample.length)
{
System.arraycopy(sample, 0, content, i, sample.length);
}

return content;
}

private final int size;
private final Random r;

/**
 * Accepts any size up to R.length, but getRandom then needs size of at least 1, since
 * Random.nextInt rejects a bound of 0 or below.
 */
public static ResourceBag getInstance(int size)
{
if (size > R.length)
{
throw new IndexOutOfBoundsException(new StringBuffer()
.append("index out of range: ")
.append(size)
.toString());
}

return new ResourceBag(size);
}

private ResourceBag(int size)
{
this.size = size; 
this.r = new Random();
}

public int size() { return this.size; }

/**
 * Only the first size entries of the shared R can be returned.
 */
public Resource getResource(int index)
{
if (index < 0 || index >= this.size)
{
throw new IndexOutOfBoundsException(new StringBuffer()
.append("index out of range: ")
.append(index)
.toString());
}

return R[index];
}

/**
 * Uniform choice among the bag's resources; all Getter threads of one perform call this on the
 * same bag.
 */
public Resource getRandom()
{
return getResource(this.r.nextInt(this.size));
}
}

//---------------------------------------------------------------------
private static class Clerk
{
/**
 * Replaced whenever getInstance gets a different requester, host or localpart; the comparison is
 * by reference, so equal but distinct strings also create a new Clerk.
 */
private static Clerk INSTANCE;

public static synchronized Clerk getInstance(IRequester requester, String host, String localpart)
{
if (INSTANCE != null)
{
if (INSTANCE.requester != requester || INSTANCE.host != host || INSTANCE.localpart != localpart)
{
INSTANCE = null;
}
}

if (INSTANCE == null)
{
INSTANCE = new Clerk(requester, host, localpart);
}

return INSTANCE;
}

/**
 * Selects every href of the multistatus responses; the lock token path is evaluated relative to
 * one such href, going up to its response and down to the activelock tokens.
 */
private static final DomPath DP_hrefs =
new DomPath("/D:multistatus/D:response/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);
private static final DomPath DP_locktoken_href =
new DomPath("../D:propstat/D:prop/D:lockdiscovery/D:activelock/D:locktoken/D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

private final IRequester requester;
/**
 * One request object is reused for every call, so a Clerk's methods must not run concurrently.
 */
private final HttpRequest request;
private final URICodec codec;
private final String host;
private final String localpart;

public Clerk(IRequester requester, String host, String localpart)
{
this.requester = requester;
this.request = new HttpRequest();
this.codec = new URICodec();

this.host = host;
// A single trailing backslash is removed before localpart is stored and used as the URI prefix.
if (localpart != null && localpart.endsWith("\\"))
{
localpart = localpart.substring(0, localpart.length() - 1);
}
this.localpart = localpart;
}

/**
 * Makes the collection, then removes each member it lists. MKCOL is retried only while the answer
 * is 503, at most 25 times with 20 seconds between tries; any other status is accepted without a
 * check.
 */
public void clean()
throws WcmException
{
// create the target collection, retrying while the server answers 503
String ua = System.getProperty("userAgent", null);
int status = 503;
int retries = 25;
IResponse response;
while (status == 503 && retries-- > 0)
{
this.request.clear();
this.request.setMethod("MKCOL");
this.request.setHeader("x-greenbytes", "create target collection");
if (ua != null)
{
this.request.setHeader("user-agent", ua);
}
this.request.setURI(this.localpart);
response = this.requester.perform(this.request);
status = response.getStatus();
if (status == 503)
{
try
{
// 20 seconds
Thread.sleep(1000 * 20);
}
catch (InterruptedException ex)
{
// ignore
}
}
}

// Depth 1 lists the collection and its direct members; only a 207 with a parsable document is
// accepted.
this.request.clear();
this.request.setMethod("PROPFIND");
this.request.setURI(this.localpart);
this.request.setHeader("Depth", "1");
this.request.expectsResponseDocument(true);
response = this.requester.perform(this.request);
if (response.getStatus() != 207)
{
throw new WcmException(new StringBuffer()
.append("PROPFIND returned ")
.append(response.getStatus())
.append(" instead of 207")
.toString());
}

//---------------------------
Document doc = response.getDocument();
if (doc == null)
{
throw new WcmException("PROPFIND did not return (well-formed) response body");
}

//---------------------------
List hrefs = new ArrayList();
List locks = new ArrayList();
// Hrefs reducing to "/" or to nothing after prefix stripping are skipped, e.g. localpart + "/"
// becomes "/". hrefs and locks are filled in parallel, so index i of one matches the other.
getURLs(doc, /* ignore */ "/", hrefs, locks);

for (int i = 0; i < hrefs.size(); i++)
{
String uri = (String) hrefs.get(i);
List lock = (List) locks.get(i);

// A locked member is unlocked first, once for each of its lock tokens. The UNLOCK status is not
// checked.
for (int k = 0; k < lock.size(); k++)
{
this.request.clear();
this.request.setMethod("UNLOCK");
this.request.setURI(new StringBuffer().append(this.localpart).append(uri).toString());
this.request.setHeader("Lock-Token", new StringBuffer().append("<").append(lock.get(k)).append(">").toString());
response = this.requester.perform(this.request);
}

// Depth Infinity removes a member collection with its contents; 204 and 404 both count as done,
// and any other status fails with the serialized response body if there is one.
this.request.clear();
this.request.setMethod("DELETE");
this.request.setURI(new StringBuffer().append(this.localpart).append(uri).toString());
this.request.setHeader("Depth", "Infinity");
this.request.setHeader("Apply-To-Redirect-Ref", "");
response = this.requester.perform(this.request);
if (response.getStatus() != 204 && response.getStatus() != 404)
{
Document ms = response.getDocument();
throw new WcmException(new StringBuffer()
.append("removing ")
.append(uri)
.append(" got status ")
.append(response.getStatus())
.append(ms != null ? DomSerializer.toString(ms, true) : "")
.toString());
}
}
}

public void copy(Resource r)
throws Exception
{
copy(r.getName(), r.getContentType(), r.getContent());
}

/**
 * Uploads content from memory to localpart + "/" + destURI, encoded by codec, with an explicit
 * Content-Length; the stream is closed even if perform throws. Only 201 or 200 count as success.
 */
private void copy(String destURI, ContentType ctype, byte[] content)
throws Exception
{
InputStream fis = new ByteArrayInputStream(content);
try
{
this.request.clear();
this.request.setMethod("PUT");
this.request.setURI(this.codec.encode(new StringBuffer().append(this.localpart).append("/").append(destURI).toString()));
if (ctype != null)
{
this.request.setHeader("Content-Type", ctype.getContentType());
}
this.request.setHeader("Content-Length", String.valueOf(content.length));
this.request.setBody(fis);
IResponse response = this.requester.perform(this.request);
int status = response.getStatus();
if (status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_OK)
{
throw new IOException(new StringBuffer()
.append("put on ")
.append(destURI)
.append(" returned ")
.append(status)
.toString());
}
}
finally
{
fis.close();
}
}

/**
 * For each href, strips a leading host, then a leading localpart, leaving the path relative to the
 * collection; e.g. with localpart "/c" an href "/c/r1" yields "/r1". Adds one token list per
 * accepted href, empty when the member has no lock.
 */
private void getURLs(Document doc, String ignore, List result, List resultTokens)
{
Node[] hrefs = DP_hrefs.matchNodes(doc);
for (int i = 0; i < hrefs.length; i++)
{
Element href = (Element) hrefs[i];

String url = DomElement.getText(href);
if (url.startsWith(this.host))
{
url = url.substring(this.host.length());
}
if (url.startsWith(this.localpart))
{
url = url.substring(this.localpart.length());
}
if (url.length() > 0 && ! url.equals(ignore))
{
result.add(url);
List tokenList = new ArrayList();

Node[] tokens = DP_locktoken_href.matchNodes(href);
// All lock tokens are kept; a member without one gets an empty list.
for (int j = 0; j < tokens.length; j++)
{
Element locktoken = (Element) tokens[j];
tokenList.add(DomElement.getText(locktoken));
}

resultTokens.add(tokenList);
}
}
}
}

//---------------------------------------------------------------------
private static class Getter
extends Thread
{
/**
 * Thread name captured at construction, used to tag each request.
 */
private final String id;
private final IRequester requester;
private final String localpart;
private final ResourceBag bag;
private final int requests;
private final boolean allowCacheRedirects;
/**
 * Written only by this thread while it runs; perform reads both totals after join.
 */
private long bytes;
private long redirectTime;

public Getter(IRequester requester,
              String localpart,
              ResourceBag bag,
              int requests,
              boolean allowCacheRedirects)
{
this.id = super.getName();
this.requester = requester;
this.localpart = localpart;
this.bag = bag;
this.requests = requests;
this.allowCacheRedirects = allowCacheRedirects;
}

/**
 * Sends requests GETs for random resources. When redirects are not allowed, Opt headers built from
 * HTTPEXT_N_NO_CACHE_REDIRECT are added and 200 is the expected answer; when allowed, a 200 prints
 * a note and a 301, 302 or 307 is followed. An exception in one request is printed and the loop
 * continues.
 */
public void run()
{
try
{
HttpRequest request = new HttpRequest();
for (int i = 0; i < this.requests; i++)
{
try
{
Resource r = this.bag.getRandom();

request.clear();
request.setHeader("x-greenbytes", new StringBuffer().append(new StringBuffer().append("GET [cT:").append(this.id).append("] - ").append(r.getName()).toString()).toString());
request.setHeader("User-Agent", "examplesoft GET stress 1.0");
if (! this.allowCacheRedirects)
{
request.setHeader("Opt", new StringBuffer().append('"').append(HTTPEXT_N_NO_CACHE_REDIRECT.getNamespaceUri()).append('"').append(" ;ns=00").toString());
request.setHeader(new StringBuffer().append("00-").append(HTTPEXT_N_NO_CACHE_REDIRECT.getLocalName()).toString(), "");
}
request.setMethod("GET");
request.setURI(new StringBuffer().append(this.localpart).append("/").append(r.getName()).toString());
request.expectsResponseStream(true);
// Redirect time spans from here to the redirect response, excluding the follow-up GET.
long start = System.currentTimeMillis();
IResponse response = this.requester.perform(request);
InputStream is = response.getStream();
try
{
switch (response.getStatus())
{
case 200:
if (this.allowCacheRedirects)
{
System.out.println(new StringBuffer()
.append("redirect not happening on ")
.append(r.getName())
.toString());
}
r.checkContent(is);
// Counts the expected length, which checkContent has just confirmed equals what was read.
this.bytes += r.getContent().length;
break;
case 301:
case 302:
case 307:
{
this.redirectTime += (System.currentTimeMillis() - start);
if (! this.allowCacheRedirects)
{
System.out.println(new StringBuffer()
.append("unexpected redirect ")
.append(response.getStatus())
.append(" on ")
.append(r.getName())
.append(" to ")
.append(response.getHeader("location"))
.toString());
}
// The Location is followed with one more redirect still allowed.
follow(response.getHeader("location"), r, true);
}
break;
default:
System.out.println(new StringBuffer()
.append("unexpected answer on ")
.append(r.getName())
.append(": ")
.append(response.getStatus())
.toString());
}
}
finally
{
// The stream is closed whatever the status, including statuses whose body is never read.
if (is != null)
{
is.close();
}
}
}
catch (Exception ex)
{
ex.printStackTrace(System.out);
StringWriter sw = new StringWriter();
ex.printStackTrace(new PrintWriter(sw));
System.out.println(sw.getBuffer().toString());
}
}
}
finally
{
// Releases the requester after all requests, even if the loop ends with an Error.
this.requester.release();
}
}

public long getBytesRead() { return this.bytes; }

public long getRedirectTime() { return this.redirectTime; }

/**
 * GETs the redirect target through a pooled requester for the target's root, sending the path
 * relative to that root. With follow true, a further 301/302/307 is printed and followed once with
 * follow false, where another redirect falls into default and is only printed, so at most two hops
 * in all.
 */
private void follow(String location, Resource r, boolean follow)
throws Exception
{
IHierarchicalUri locuri = UriFactory.parseHierarchicalUri(location);
if (! (locuri instanceof HttpUrl))
{
throw new Exception(new StringBuffer()
.append("redirect location is not a http url: ")
.append(location)
.toString());
}

HttpUrl uri = (HttpUrl) locuri;
// root serves both as the Pool key and as the base the target is made relative to.
HttpUrl root = (HttpUrl) uri.getRoot();

IRequester requester = Pool.getRequester(root);
String redirect = null;
try
{
IUriReference href = root.unresolve(uri, null);

HttpRequest request = new HttpRequest();
request.setURI(href);
request.setMethod("GET");
request.setHeader("x-greenbytes", new StringBuffer().append("GET [cT:").append(this.id).append("] - ").append(r.getName()).toString());
request.setHeader("User-Agent", "examplesoft GET stress 1.0");
request.expectsResponseStream(true);

IResponse response = requester.perform(request);

InputStream is = response.getStream();
try
{
switch (response.getStatus())
{
case 200:
r.checkContent(is);
this.bytes += r.getContent().length;
break;
case 301:
case 302:
case 307:
if (follow)
{
redirect = response.getHeader("location");
break;
}

default:
System.out.println(new StringBuffer()
.append("unexpected answer on ")
.append(r.getName())
.append(": ")
.append(response.getStatus())
.toString());
}
}
finally
{
if (is != null)
{
is.close();
}
}
}
finally
{
// Released before any further follow, so a redirect chain never holds two pooled requesters at
// once.
requester.release();
}

if (follow && redirect != null)
{
System.out.println(new StringBuffer()
.append("unexpected redirect (again) to ")
.append(redirect)
.toString());
follow(redirect, r, false);
}
}
}

//---------------------------------------------------------------------
private static class Pool
{
/**
 * One requester factory per root URL, shared by all Getter threads; getRequester is synchronized
 * because HashMap is not.
 */
private static final Map map = new HashMap();

public static synchronized IRequester getRequester(HttpUrl url)
throws Exception
{
IRequesterFactory factory = (IRequesterFactory) map.get(url);
if (factory == null)
{
factory = RequesterFactory.newInstance();
factory.setBaseURL(url.toExternalForm());
factory.setSoTimeout(1000 * 30);
map.put(url, factory);
}

return factory.getRequester(null);
}
}

//---------------------------------------------------------------------
}
