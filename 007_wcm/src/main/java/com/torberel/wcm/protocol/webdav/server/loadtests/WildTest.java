/*
 * Runs concurrent WebDAV load tests against a server. Each of the fourteen numbered variants
 * starts a group of Worker threads, and each worker repeatedly takes a random Operation from a
 * shared OperationGenerator and applies it to a random Resource from a fixed tree of files and
 * collections. Operations send HEAD, PUT, MKCOL, GET, DELETE, MOVE, LOCK, UNLOCK or PROPPATCH
 * requests, accept only listed outcomes and otherwise fail through Assert. A failure thrown inside
 * a worker is collected instead of stopping it, and when the run time is over execute raises all
 * of them as one MultipleException. The state shared across threads is the static RANDOM, the
 * Content bodies that later GET responses are compared against, and the static ETag map that
 * rejects any ETag seen twice for one resource.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.HttpRequest;
import com.torberel.wcm.util.http.HttpStatus;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WildTest extends TestMember {
    /**
     * Descriptions are indexed by test number. Entries 0 to 6 are the plain scenarios and entries
     * 7 to 13 repeat them with autoversioning, matching the nr % 7 and nr > 6 logic in runTest.
     */
    private static final String[] desc = {
            "00 WILD testing DELETE",
            "01 WILD testing PUT/MKCOL",
            "02 WILD testing GET",
            "03 WILD testing PUT/MKCOL/GET",
            "04 WILD testing DELETE/PUT/MKCOL",
            "05 WILD testing DELETE/PUT/MKCOL/MOVE",
            "06 WILD testing LOCK/UNLOCK",
            "07 WILD testing DELETE with autoversioncontrol",
            "08 WILD testing PUT/MKCOL with autoversioncontrol",
            "09 WILD testing GET with autoversioncontrol",
            "10 WILD testing PUT/MKCOL/GET with autoversioncontrol",
            "11 WILD testing DELETE/PUT/MKCOL with autoversioncontrol",
            "12 WILD testing DELETE/PUT/MKCOL/MOVE with autoversioncontrol",
            "13 WILD testing LOCK/UNLOCK with autoversioncontrol"};

    /**
     * Equals 14, one test per description. The constructor accepts 0 to NrOfTests - 1; a larger nr
     * makes the desc lookup throw ArrayIndexOutOfBoundsException.
     */
    public static int NrOfTests = desc.length;

    public WildTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }

    protected void runTest() throws Exception {
        // Tests 7 to 13 set this flag, and it reaches every operation as its enhanced argument.
        // For example, nr 9 gives true, and 9 % 7 = 2 selects the GET scenario.
        boolean autoversioncontrol = super.nr > 6;
        clear(super.request);
        switch (super.nr % 7) {
            case 0:
                // Only the autoversioning delete variant waits three seconds before its setup
                // requests.
                if (autoversioncontrol)
                    Thread.sleep(3000);
                // HEAD and MKCOL on the test root run before the workers start. Their responses
                // are ignored, so any status they return does not affect the test.
                super.request.setMethod("HEAD");
                super.request.setURI(super.localpart);
                super.requester.perform(super.request);
                super.request.setMethod("MKCOL");
                super.request.setURI(super.localpart);
                super.requester.perform(super.request);
                // Four workers issue only deletes for five seconds, after which every resource in
                // the table is deleted one by one.
                execute(4, Operations.Delete, 5000, autoversioncontrol);
                super.request.setMethod("DELETE");
                // These DELETE responses are not checked. The request keeps the DELETE method
                // while only its URI changes on each pass.
                for (int i = 0; i < Resource.RESOURCES.length; i++) {
                    super.request.setURI(new StringBuffer().append(super.localpart).append(Resource.RESOURCES[i].getRID()).toString());
                    super.requester.perform(super.request);
                }
                break;
            case 1:
                execute(8, Operations.Create, 10000, autoversioncontrol);
                break;
            case 2:
                execute(8, Operations.Get, 5000, autoversioncontrol);
                break;
            case 3:
                execute(8, Operations.CreateAndGet, 5000, autoversioncontrol);
                break;
            case 4:
                execute(8, Operations.CreateAndDelete, 20000, autoversioncontrol);
                break;
            case 5:
                execute(8, Operations.CreateDeleteMove, 20000, autoversioncontrol);
                break;
            case 6:
                execute(8, Operations.Lock, 5000, autoversioncontrol);
                break;
        }
    }

    /**
     * Each worker gets its own requester from the factory, while all of them share the one
     * generator. After duration milliseconds every worker's abort flag is set. The method then
     * polls each worker every 250 ms until its loop has ended, so the error lists are read only
     * after their threads have stopped adding to them.
     */
    private void execute(int workerCount, OperationGenerator generator, long duration, boolean enhanced) throws Exception {
        Worker[] workers = new Worker[workerCount];
        for (int i=0; i < workers.length; i++) {
            workers[i] = new Worker(super.m_factory.getRequester(super.m_context), super.m_base, super.localpart, generator, enhanced);
        }
        for (int i=0; i < workers.length; i++) {
            workers[i].start();
        }
        Thread.sleep(duration);
        for (int i=0; i < workers.length; i++) {
            workers[i].abort();
        }
        for (int i=0; i < workers.length; i++) {
            while (!workers[i].aborted()) {
                Thread.sleep(250);
            }
        }
        // Errors are gathered in worker order. If there is any error, the single MultipleException
        // fails the test and carries all of them.
        List errors = new LinkedList();
        for (int i=0; i < workers.length; i++) {
            errors.addAll(workers[i].getErrors());
        }
        if (errors.size() > 0) {
            throw new MultipleException("Exception(s) in Worker Thread(s) caught.", errors);
        }
    }

    /**
     * A thread that runs random operations until aborted and keeps every Throwable they raise.
     */
    private static final class Worker extends Thread {
        private final OperationGenerator gen;
        private final IRequester requester;
        private final String prefix;
        private final String base;
        /**
         * The test thread writes abort and the worker loop reads it, so volatile makes the stop
         * visible without locking. aborted is written last in run; reading it as true in execute
         * also makes the worker's earlier additions to errors visible.
         */
        private volatile boolean abort = false;
        private volatile boolean aborted = false;
        private boolean enhanced = false;
        /**
         * Only the worker thread adds to this list; execute reads it after aborted turns true.
         */
        private List errors = new LinkedList();
        public Worker(IRequester requester, String base, String prefix, OperationGenerator gen, boolean enhanced) {
            this.requester = requester;
            this.base = base;
            this.prefix = prefix;
            this.gen = gen;
            this.enhanced = enhanced;
        }
        /**
         * Each pass picks an operation and a resource independently, so any operation can hit any
         * resource. The abort flag is tested only at the top of the loop, so an operation already
         * in progress finishes first.
         */
        public void run() {
            while (!abort) {
                try {
                    Operation op = gen.next();
                    op.perform(Resource.getRandom(), requester, base, prefix, enhanced);
                }
                catch (Throwable t) {
                    errors.add(t);
                }
            }
            aborted = true;
        }
        public void abort() {
            abort = true;
        }
        public boolean aborted() {
            return aborted;
        }
        public List getErrors() {
            return errors;
        }
    }

    /**
     * An AssertionFailedError that carries the Throwables collected from all workers, so the test
     * fails once but reports each cause.
     */
    private static class MultipleException extends AssertionFailedError {
        private List errors;
        public MultipleException(String message, List errors) {
            super(message);
            this.errors = errors;
        }
        /**
         * Returns the plain message unchanged.
         */
        public String getLocalizedMessage() {
            return getMessage();
        }
        /**
         * Sends output to standard error, so the no-argument form also lists the contained
         * failures.
         */
        public void printStackTrace() {
            printStackTrace(System.err);
        }
        /**
         * Prints this exception's own trace first. Each collected Throwable follows, prefixed #0,
         * #1 and so on in list order.
         */
        public void printStackTrace(PrintStream s) {
            super.printStackTrace(s);
            s.println("Contained exceptions are:");
            int i = 0;
            Iterator it = errors.iterator();
            while (it.hasNext()) {
                s.print(new StringBuffer().append("#").append(i++).append(" ").toString());
                Throwable t = (Throwable)it.next();
                t.printStackTrace(s);
            }
        }
        /**
         * Same output as the PrintStream variant, written to a PrintWriter.
         */
        public void printStackTrace(PrintWriter s) {
            super.printStackTrace(s);
            s.println("Contained exceptions are:");
            int i = 0;
            Iterator it = errors.iterator();
            while (it.hasNext()) {
                s.print(new StringBuffer().append("#").append(i++).append(" ").toString());
                Throwable t = (Throwable)it.next();
                t.printStackTrace(s);
            }
        }
    }

    /**
     * A stateless singleton shared by all workers. It creates the resource with PUT or MKCOL,
     * accepts the outcomes listed below and records any ETag. In autoversioning runs it also sets
     * a property on created collections.
     */
    private static final class CreateOp implements Operation {
        private static final CreateOp INSTANCE = new CreateOp();
        public static CreateOp getInstance() {
            return INSTANCE;
        }
        public void perform(
                Resource resource,
                IRequester requester,
                String base,
                String uriPrefix, boolean enhanced) throws Exception {
            IResponse response;
            // The URI is the test prefix joined with the resource id. For example, prefix "/root"
            // and id "/dir1/file11" give "/root/dir1/file11".
            HttpRequest request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
            // This labels the request. getInvocationCounter reads a response header of the same
            // name back into failure messages.
            request.setHeader("x-greenbytes", "WILD-CREATE");
            // check if exists
            request.setMethod("HEAD");
            // The HEAD response is not inspected. The same request object is reused for the
            // create, so it keeps its URI and label header.
            requester.perform(request);
            // prepare create request
            switch (resource.getType()) {
                case Resource.PLAIN:
                    request.setMethod("PUT");
                    // One of four fixed bodies is chosen at random. Its byte count becomes
                    // Content-Length, and these same bytes are what GetOp compares a later 200
                    // response against.
                    Content c = Content.getRandom();
                    request.setContentType(c.getType());
                    request.setContentLength(c.getLength());
                    request.setBody(c.getStream());
                    break;
                case Resource.COLLECTION:
                    request.setMethod("MKCOL");
                    break;
                default:
                    throw new IllegalArgumentException(new StringBuffer().append("CREATEOP: unknown resource type: ").append(resource.getType()).toString());
            }
            // check response
            response = requester.perform(request);
            // The condition is read from an error body. Only the 409 and 403 cases use it.
            Name cond = getCondition(response);
            boolean isok = false;
            // Accepted outcomes are 200, 201, 204, any 405, a 207 whose entries are all 423 or
            // 424, and 409 or 403 only with the named conditions. Any other status, including one
            // not listed, leaves isok false.
            switch (response.getStatus()) {
                case 201:            // 201 Created
                case 204:            // 204 No Content
                case 200:            // 200 Ok
                    isok = true;
                    break;
                case 207:            // 207 Multi Status
                    // The method passed is PUT or MKCOL, so a failing entry's message names the
                    // request that produced it.
                    assertMultiStatus(response.getDocument(), new int[] {423}, request.getMethod(), getInvocationCounter(response));
                    isok = true;
                    break;
                case 409:            // 409 Conflict
                    isok = DavConditions.N_SAP_parent_collection_must_exist.equals(cond)
                            || DavConditions.N_SAP_resource_supports_entity_body.equals(cond)
                            || DavConditions.N_must_be_checked_out.equals(cond);
                    break;
                case 405:            // 405 Method Not Allowed
                    isok = true;
                    break;
                case 403:            // 403 Forbidden
                    isok = DavConditions.N_checkout_of_checked_out_version_is_discouraged.equals(cond)
                            || DavConditions.N_checkout_of_version_with_descendant_is_discouraged.equals(cond);
                    break;
            }
            // dumpResponse always ends in Assert.fail, so the else branch runs only for accepted
            // responses.
            if (!isok) {
                dumpResponse(request, response);
            } else {
                String etag = response.getHeader("ETag");
                if (etag != null) {
                    // An accepted error status (405, 409 or 403) must not carry an ETag.
                    if (response.getStatus() >= 400) {
                        Assert.fail(new StringBuffer().append("got unexpected ETag on response status ").append(response.getStatus()).append(" ").append(getInvocationCounter(response)).toString());
                    } else {
                        // For example, two PUTs to /file1 that return the same ETag fail in
                        // recordETag, because the map keeps every ETag ever seen for each
                        // resource.
                        recordETag(resource.getRID(), etag);
                    }
                }
                // This runs only in autoversioning variants and only for collections. It also runs
                // when the MKCOL outcome was an accepted 405 or 409, since isok covers those too.
                if (enhanced && resource.getType() == Resource.COLLECTION) {
                    // set enhanced collection property
                    request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
                    request.setHeader("x-greenbytes", "WILD-CREATE-SETENHANCED");
                    request.setMethod("PROPPATCH");
                    request.setBody(getEcProppatchBody(true));
                    response = requester.perform(request);
                    // 207, 404 and 501 are accepted; any other status fails through dumpResponse.
                    switch (response.getStatus()) {
                        case 207:            // 207 Multi Status
                            break;
                        case 404:            // 404 Not Found
                            break;
                        case 501:            // 501 Not Implemented
                            break;
                        default:
                            dumpResponse(request, response);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds a PROPPATCH body that sets the enhancedcollection property as an xsd:boolean. The
     * argument only decides the text value, so true yields "true".
     */
    private static String getEcProppatchBody(boolean enhanced) {
        String s = "<propertyupdate xmlns='DAV:'>";
        s = new StringBuffer().append(s).append("<set><prop>").append("<enhancedcollection xmlns='http://torberel.com/xmlns/cm' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xsi:type='xsd:boolean'>").append(Boolean.valueOf(enhanced)).append("</enhancedcollection>").append("</prop></set>").toString();
        s = new StringBuffer().append(s).append("</propertyupdate>").toString();
        return s;
    }

    /**
     * A stateless singleton that GETs a plain resource and checks a 200 body byte by byte against
     * the Content that was PUT.
     */
    private static final class GetOp implements Operation {
        private static final GetOp INSTANCE = new GetOp();
        public static GetOp getInstance() {
            return INSTANCE;
        }
        public void perform(
                Resource resource,
                IRequester requester,
                String base,
                String uriPrefix, boolean enhanced) throws Exception {
            // Collections return at once without sending any request.
            if (resource.getType() != Resource.PLAIN) { return; }
            IResponse response;
            HttpRequest request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
            // The Man header binds the prefix 01 to the namespace of HTTPEXT_N_NO_CACHE_REDIRECT.
            // The next header uses that prefix with the name's local part and an empty value.
            request.setHeader("Man", new StringBuffer().append('"').append(HTTPEXT_N_NO_CACHE_REDIRECT.getNamespaceUri()).append('"').append(" ;ns=01").toString());
            request.setHeader(new StringBuffer().append("01-").append(HTTPEXT_N_NO_CACHE_REDIRECT.getLocalName()).toString(), "");
            request.setHeader("x-greenbytes", "WILD-GET");
            request.setMethod("GET");
            request.setHeader("Translate", "F");
            // The body arrives as a stream. The non-200 branches close it only when it is present.
            request.expectsResponseStream(true);
            response = requester.perform(request);
            InputStream stream = response.getStream();
            switch (response.getStatus()) {
                case 200:            // 200 Ok
                    boolean ok = false;
                    // A negative length means unknown. Only lengths below Integer.MAX_VALUE are
                    // narrowed to int for Content.check.
                    long length = response.getContentLength();
                    if (length < 0) {      // unknown length
                        stream.close();     // don't test it
                    } else if (length < Integer.MAX_VALUE) {    // long -> int
                        try {
                            // check finds which body was sent from the length alone, since all
                            // four lengths differ, and then compares the bytes.
                            ok = Content.check((int)length, stream, getInvocationCounter(response));
                        }
                        catch (Exception e) {
                            Assert.fail(new StringBuffer().append("GET content check failed: ").append(e.getMessage()).toString());
                        }
                    } else {
                        stream.close();     // don't test it
                    }
                    if (!ok) {
                        Assert.fail(new StringBuffer().append("GET unexpected/incomplete content on ").append(resource.getRID()).append(" length ").append(length).append(" invocation: ").append(getInvocationCounter(response)).toString());
                    }
                    break;
                // These statuses are accepted without reading the body.
                case 405:            // 405 Method Not Allowed
                case 409:            // 409 Conflict
                case 404:            // 404 not found
                    if (stream != null) { stream.close(); }
                    break;
                default:
                    if (stream != null) { stream.close(); }
                    dumpResponse(request, response);
                    break;
            }
        }
    }

    /**
     * A stateless singleton that takes a short exclusive lock and, when a token comes back,
     * releases it half a second later.
     */
    private static final class LockOp implements Operation {
        private static final LockOp INSTANCE = new LockOp();
        public static LockOp getInstance() {
            return INSTANCE;
        }
        public void perform(
                Resource resource,
                IRequester requester,
                String base,
                String uriPrefix, boolean enhanced) throws Exception {
            IResponse response;
            HttpRequest request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
            request.setMethod("LOCK");
            request.setHeader("x-greenbytes", "WILD-LOCK");
            // The lock uses Depth 0, an exclusive write scope and a 2-second timeout. The owner
            // text names the worker thread, for example "WILD-Thread-3" for a default thread name.
            request.setHeader("Depth", "0");
            request.setHeader("Timeout", "Second-2");
            request.setContentType("text/xml");
            request.setBody(makeLockInfo(new StringBuffer().append("WILD-").append(Thread.currentThread().getName()).toString()));
            response = requester.perform(request);
            String locktoken = null;
            // Only a 200 or 201 yields a token. Every other accepted status, including a 207 whose
            // entries are all 423 or 424, skips the UNLOCK.
            switch (response.getStatus()) {
                case 200:            // 200 Ok
                case 201:            // 201 Created
                    // response body is lock-discovery property. Get locktoken from within
                    // response header.
                    locktoken = response.getHeader("Lock-Token");
                    break;
                case 207:            // 207 Multi Status
                    Document doc = response.getDocument();
                    assertMultiStatus(doc, new int[] {423}, "LOCK", getInvocationCounter(response));
                    break;
                case 405:            // 405 Method Not Allowed
                case 409:            // 409 Conflict
                case 423:            // 423 Locked
                case 404:            // 404 Not Found
                case 501:            // 501
                    break;
                default:
                    dumpResponse(request, response);
                    break;
            }
            // The lock is held for 500 ms, a quarter of its timeout, and then released. The URI is
            // set again after clear. A 204 or 403 on the UNLOCK is accepted.
            if (locktoken != null) {
                Thread.sleep(500);
                request.clear();
                request.setURI(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
                request.setMethod("UNLOCK");
                request.setHeader("x-greenbytes", "WILD-UNLOCK");
                request.setHeader("Lock-Token", locktoken);
                response = requester.perform(request);
                switch (response.getStatus()) {
                    case 204:            // 204
                        break;
                    case 403:            // 403
                        break;
                    default:
                        dumpResponse(request, response);
                        break;
                }
            }
        }
        /**
         * Builds the lockinfo body. The owner element is added only for a non-null owner, and
         * perform always passes one.
         */
        private String makeLockInfo(String owner) {
            String res = "<lockinfo xmlns='DAV:'>";
            if (owner != null) {
                res = new StringBuffer().append(res).append("<owner>").append(owner).append("</owner>").toString();
            }
            res = new StringBuffer().append(res).append("<lockscope><exclusive /></lockscope><locktype><write /></locktype></lockinfo>").toString();
            return res;
        }
    }

    /**
     * A stateless singleton that deletes a resource and anything below it. A 207 passes only when
     * every entry is 404 or 424, and a 404 or 409 is accepted.
     */
    private static final class DeleteOp implements Operation {
        private static final DeleteOp INSTANCE = new DeleteOp();
        public static DeleteOp getInstance() {
            return INSTANCE;
        }
        public void perform(
                Resource resource,
                IRequester requester,
                String base,
                String uriPrefix, boolean enhanced) throws Exception {
            IResponse response;
            HttpRequest request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
            request.setHeader("x-greenbytes", "WILD-DELETE");
            request.setMethod("DELETE");
            request.setHeader("Depth", "infinity");
            // check response
            response = requester.perform(request);
            switch (response.getStatus()) {
                case 204:            // 204 No Content
                    break;
                case 207:            // 207 Multi Status
                    assertMultiStatus(response.getDocument(), new int[] {404}, "DELETE", getInvocationCounter(response));
                    break;
                case 409:            // 409 Conflict
                case 404:            // 404
                    break;
                default:
                    dumpResponse(request, response);
                    break;
            }
        }
    }

    /**
     * A stateless singleton that moves a resource onto another random resource outside its own
     * subtree.
     */
    private static final class MoveOp implements Operation {
        private static final MoveOp INSTANCE = new MoveOp();
        public static MoveOp getInstance() {
            return INSTANCE;
        }
        public void perform(
                Resource resource,
                IRequester requester,
                String base,
                String uriPrefix, boolean enhanced) throws Exception {
            IResponse response;
            // Candidates whose id starts with the source id are excluded. For example, source
            // "/dir1" can move neither to itself nor to "/dir1/file11", while a file source
            // excludes only itself, since no other id starts with a file's id.
            Resource destination = Resource.getRandom(resource.getRID());
            while (destination == null) {
                destination = Resource.getRandom(resource.getRID());
            }
            HttpRequest request = new HttpRequest(new StringBuffer().append(uriPrefix).append(resource.getRID()).toString());
            request.setHeader("x-greenbytes", new StringBuffer().append("WILD-MOVE to ").append(destination.getRID()).toString());
            request.setMethod("MOVE");
            request.setHeader("Depth", "infinity");
            // The Destination header is absolute (base, then prefix, then id), while the request
            // URI is only prefix and id.
            request.setHeader("Destination", new StringBuffer().append(base).append(uriPrefix).append(destination.getRID()).toString());
            // check response
            response = requester.perform(request);
            Name cond = getCondition(response);
            boolean isok = false;
            // 201, 204, 404 and 409 are accepted, and 403 is accepted only with the two named
            // conditions. Anything else fails.
            switch (response.getStatus()) {
                case 201:            // 201
                case 204:            // 204
                case 404:
                case 409:
                    isok = true;
                    break;
                case 403:            // 403
                    isok = DavConditions.N_SAP_destination_may_not_be_ancestor_of_source.equals(cond)
                            || DavConditions.N_SAP_destination_must_be_in_collection.equals(cond);
            }
            if (!isok) {
                dumpResponse(request, response);
            }
        }
    }

    /**
     * Returns the first child element of the response's root as a Name, but only when that root is
     * the element named by Consts.N_error. A missing body, a different root or a root with no
     * child element all return null.
     */
    private static Name getCondition(IResponse response) {
        Document doc = response.getDocument();
        if ((doc != null)
                && Consts.N_error.equalsNode(doc.getDocumentElement())) {    // get error element
            for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    return new Name(c);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Echoes the response's label header, or the empty string when absent, so callers never get
     * null.
     */
    private static String getInvocationCounter(IResponse response) {
        String invoc = response.getHeader("x-greenbytes");
        return (invoc == null) ? "" : invoc;
    }

    /**
     * Builds a failure message from the method, URI, status, condition, label and serialized body,
     * then always throws through Assert.fail. invoc is never null here, so the invocation part is
     * always appended, possibly with empty text.
     */
    private static void dumpResponse(HttpRequest request, IResponse response) {
        Name cond = getCondition(response);
        String invoc = getInvocationCounter(response);
        StringBuffer buf = new StringBuffer();
        buf.append(request.getMethod()).append(" on ");
        buf.append(request.getURI()).append(" returned: ").append(response.getStatus());
        buf.append(" ");
        buf.append(response.getStatusDescription());
        buf.append((cond == null) ? "" : (", condition: " + cond.toString()));
        buf.append((invoc == null) ? "" : (", invocation: " + invoc));
        if (response.hasDocument()) {
            buf.append("\n");
            buf.append("response body is: ");
            buf.append(DomSerializer.toString(response.getDocument(), true));
        }
        Assert.fail(buf.toString());
    }

    /**
     * Supplies the next operation a worker should run.
     */
    private interface OperationGenerator {
        Operation next();
    }

    /**
     * Each constant fixes a set of operations, and next picks one uniformly. For example,
     * CreateDeleteMove gives each of its three with probability 1/3. Every worker using the same
     * constant shares its Random, and java.util.Random is thread-safe.
     */
    private static class Operations implements OperationGenerator {
        public static final Operations Delete = new Operations(new Operation[] {DeleteOp.getInstance()});
        public static final Operations Create = new Operations(new Operation[] {CreateOp.getInstance()});
        public static final Operations Get = new Operations(new Operation[] {GetOp.getInstance()});
        public static final Operations Lock = new Operations(new Operation[] {LockOp.getInstance()});
        public static final Operations CreateAndGet = new Operations(new Operation[] {CreateOp.getInstance(), GetOp.getInstance()});
        public static final Operations CreateAndDelete = new Operations(new Operation[] {CreateOp.getInstance(), DeleteOp.getInstance()});
        public static final Operations CreateDeleteMove = new Operations(new Operation[] {CreateOp.getInstance(), DeleteOp.getInstance(), MoveOp.getInstance()});
        // members
        private final Operation[] ops;
        private final Random r;
        private Operations(Operation[] ops) {
            this.ops = ops;
            // Each generator is seeded from the clock when its constant is initialized.
            this.r = new Random(System.currentTimeMillis());
        }
        public Operation next() {
            int index = r.nextInt(ops.length);
            return ops[index];
        }
    }

    private interface Operation {
        void perform(Resource resource, IRequester requester, String base, String uriPrefix, boolean enhanced) throws Exception;
    }

    /**
     * A fixed random body that is PUT to the server and later used to verify GET responses.
     */
    private static final class Content {
        /**
         * The four lengths are all distinct, which check relies on to map a length back to exactly
         * one body.
         */
        private static final Content[] CONTENTS= new Content[] {
                new Content("application/octet-stream", 32890),
                new Content("text/plain", 13709),
                new Content("text/plain;charset=UTF-8", 8734),
                new Content("application/octet-stream", 280987)};
        public static final Content getRandom() {
            int i = RANDOM.nextInt(CONTENTS.length);
            return CONTENTS[i];
        }
        /**
         * Reads exactly length bytes and compares each with the matching body. The first EOF or
         * mismatch fails with its offset, and so does a length that matches no body. The stream is
         * closed in the finally block in every case, and close errors are ignored.
         */
        public static boolean check(int length, InputStream stream, String invocation) throws IOException {
            Content c = null;
            for (int i=0; i < CONTENTS.length; i++) {
                if (length == CONTENTS[i].getLength()) {
                    c = CONTENTS[i];
                    break;
                }
            }
            boolean result = false;
            try {
                if (c != null) {
                    result = true;
                    for (int i=0; i < length; i++) {
                        int b = stream.read();
                        // read returns 0 to 255 or -1, so the stored signed byte is masked to
                        // compare them. For example, stored (byte)0xF0 is -16, which masks to 240
                        // and matches a read of 240.
                        if (b != (c.bytes[i] & 0xff)) {
                            if (b == -1) {
                                Assert.fail(new StringBuffer().append("unexpected EOF at offset ").append(i).append(", invocation: ").append(invocation).toString());
                            } else {
                                Assert.fail(new StringBuffer().append("unexpected bytes at offset ").append(i).append(": ").append(b).append(" instead of: ").append(c.bytes[i] & 0xff).append(", invocation: ").append(invocation).toString());

                            }
                            result = false;
                            break;
                        }
                    }
                } else {
                    Assert.fail(new StringBuffer().append("unexpected content length: ").append(length).toString());
                    result = false;
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException ioe) {}
            }
            return result;
        }
        private final String type;
        private final byte[] bytes;
        /**
         * The bytes are drawn once, when the class initializes. Every PUT and GET in one JVM run
         * therefore uses the same bodies, but bodies differ between runs.
         */
        public Content(String type, int length) {
            this.type = type;
            this.bytes = new byte[length];
            for (int i=0; i < length; i++) {
                bytes[i] = (byte)RANDOM.nextInt();
            }
        }
        public String getType() {
            return type;
        }
        public int getLength() {
            return bytes.length;
        }
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }
    }

    /**
     * One fixed resource path with its kind, PLAIN or COLLECTION.
     */
    private static final class Resource {
        public static final int PLAIN = 0;
        public static final int COLLECTION = 1;

        /**
         * There are 29 entries: nine top-level files, four collections and four files inside each
         * collection. Creates, gets and moves below a collection therefore depend on whether
         * another worker has just removed or moved that collection.
         */
        private static final Resource[] RESOURCES = new Resource[] {
                new Resource("/file1", PLAIN),
                new Resource("/file2", PLAIN),
                new Resource("/file3", PLAIN),
                new Resource("/file4", PLAIN),
                new Resource("/file5", PLAIN),
                new Resource("/file6", PLAIN),
                new Resource("/file7", PLAIN),
                new Resource("/file8", PLAIN),
                new Resource("/file9", PLAIN),
                new Resource("/dir1", COLLECTION),
                new Resource("/dir2", COLLECTION),
                new Resource("/dir3", COLLECTION),
                new Resource("/dir4", COLLECTION),
                new Resource("/dir1/file11", PLAIN),
                new Resource("/dir1/file12", PLAIN),
                new Resource("/dir1/file13", PLAIN),
                new Resource("/dir1/file14", PLAIN),
                new Resource("/dir2/file21", PLAIN),
                new Resource("/dir2/file22", PLAIN),
                new Resource("/dir2/file23", PLAIN),
                new Resource("/dir2/file24", PLAIN),
                new Resource("/dir3/file31", PLAIN),
                new Resource("/dir3/file32", PLAIN),
                new Resource("/dir3/file33", PLAIN),
                new Resource("/dir3/file34", PLAIN),
                new Resource("/dir4/file41", PLAIN),
                new Resource("/dir4/file42", PLAIN),
                new Resource("/dir4/file43", PLAIN),
                new Resource("/dir4/file44", PLAIN)
        };

        /**
         * Picks an entry uniformly from the table using the shared RANDOM.
         */
        public static final Resource getRandom() {
            int i = RANDOM.nextInt(RESOURCES.length);
            return RESOURCES[i];
        }

        /**
         * Redraws until the id does not start with the given prefix; a null argument gives a plain
         * random pick. The argument must not be a prefix of every id, such as "/", or the loop
         * never ends.
         */
        public static final Resource getRandom(String excludeNamespace) {
            Resource r = Resource.getRandom();
            if (excludeNamespace != null) {
                while ((r != null) && (r.getRID().startsWith(excludeNamespace))) {
                    r = Resource.getRandom();
                }
            }
            return r;
        }

        private final String rid;
        private final int type;
        public Resource(String rid, int type) {
            this.rid = rid;
            this.type = type;
        }
        public String getRID() {
            return this.rid;
        }
        public int getType() {
            return type;
        }
    }

    /**
     * Shared by Content and Resource, and called concurrently from worker threads through the
     * getRandom methods.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());
    /**
     * DP_status matches every status element under each response of a multistatus body. DP_href
     * goes from one such status to the href of its parent response.
     */
    private static final DomPath DP_status = new DomPath("/D:multistatus/D:response/D:status", DomPath.DEFAULT_NAMESPACE_BINDINGS);
    private static final DomPath DP_href = new DomPath("../D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

    /**
     * Checks every status in a multistatus body against okCodes. The first entry that is not
     * accepted fails at once, and a body with no status entries passes.
     */
    private static void assertMultiStatus(Document doc, int[] okCodes, String method, String invocation) throws Exception {
        Node[] nodes = DP_status.matchNodes(doc);
        int status;
        int n = nodes.length;
        boolean ok;
        for (int i = 0; i < n; i++) {
            // The status text is parsed by HttpStatus into its numeric code, which is then
            // compared with okCodes.
            status = new HttpStatus(DomElement.getText(nodes[i])).getCode();
            ok = false;
            // 424 is always accepted, whatever okCodes holds. For example, with okCodes {423},
            // both 423 and 424 pass but 403 fails.
            if (status != 424) {
                for (int j=0; j < okCodes.length; j++) {
                    ok |= (status == okCodes[j]);
                }
            } else {
                // 424 = Failed Dependency
                ok = true;
            }
            if (!ok) {
                // The message names the failing entry's href when it has one. Otherwise it
                // includes the whole serialized body.
                Node href = DP_href.matchFirst(nodes[i]);
                if (href != null) {
                    Assert.fail(new StringBuffer().append(method).append(" multistatus unexpected: ").append(status).append(" on ").append(DomElement.getText(href)).append(", invocation: ").append(invocation).toString());
                } else {
                    Assert.fail(new StringBuffer().append(method).append(" multistatus unexpected: ").append(DomSerializer.toString(doc, true)).toString());
                }
            }
        }
    }

    /**
     * Maps each resource id to the set of ETags seen for it. The map is static, so it is shared by
     * all workers and by every test in the JVM. It is only accessed through the synchronized
     * recordETag.
     */
    private static Map etagmap = new HashMap();

    /**
     * Synchronized on the class because workers call it concurrently and HashMap is not
     * thread-safe. The first ETag for an id creates its set, and a repeat of any earlier ETag for
     * the same id fails.
     */
    private synchronized static void recordETag(String rid, String etag) {
        Set etags = (Set)etagmap.get(rid);
        if (etags == null) {
            etags = new HashSet();
            etags.add(etag);
            etagmap.put(rid, etags);
        } else if (!etags.add(etag)) {
            Assert.fail(new StringBuffer().append("duplicate ETag ").append(etag).append(" on RID ").append(rid).toString());
        }
    }
}
