/*
 * Runs a numbered sequence of WebDAV DELETE checks against a server, one step per instance, with
 * each step sending requests through the inherited requester and asserting the status codes. Step
 * 0 copies fixture resources and collections, and later steps delete those copies and then expect
 * 404 when they delete them again, so the steps only pass when run in ascending order. Two static
 * fields carry state between instances: an open response stream and a flag recording whether the
 * "delete-test" collection is already gone. The last step is a cleanup that runs without checking
 * its result.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class DeleteTest extends TestMember {
    /**
     * Step descriptions indexed by step number; there are 17 entries, and the last one (index 16)
     * falls through to the default cleanup branch of the switch.
     */
    private static final String[] desc = {
            "00 DEL setting up duplicate resources",
            "01 DEL DELETE readonly resource",
            "02 DEL DELETE unknown resource",
            "03 DEL DELETE root resource",
            "04 DEL DELETE resource in collection",
            "05 DEL DELETE deleted root resource",
            "06 DEL DELETE deleted resource in collection",
            "07 DEL DELETE empty collection",
            "08 DEL DELETE deleted empty collection",
            "09 DEL DELETE full collection",
            "10 DEL DELETE deleted full collection",
            "11 DEL OPTIONS repository root should not allow DELETE",
            "12 DEL DELETE full collection including one 'open' resource",
            "13 DEL visibility check for another user after DELETE",
            "14 DEL very deep delete",
            "15 DEL remove FS content, then delete",
            "   DEL cleanup"
    };


    /**
     * Equals desc.length (17), so callers can create steps numbered 0 to 16.
     */
    public static int NrOfTests = desc.length;

    /**
     * The step number indexes desc directly, so any value outside 0..16 throws
     * ArrayIndexOutOfBoundsException here.
     */
    public DeleteTest(Integer num) {
        super(num, desc[num]);
    }

    /**
     * Static so that a GET stream left open by step 12 is still reachable from the cleanup step in
     * a different instance; step 12 resets it to null in its finally block.
     */
    private static InputStream responseStream = null;
    /**
     * Static flag shared across instances: true once "delete-test" has been removed. Steps 13, 14
     * and 15 first delete the collection when this is false, so each of them starts from a missing
     * collection.
     */
    private static boolean wasDeleted = false;

    protected void runTest() {
        // Logs the "DEL" identifier only for the step numbered 0.
        if (nr == 0) {
            logIdentifier("DEL");
        }

        // Any exception from the steps, including IO failures, reaches the catch at the end and
        // becomes a test failure carrying the stack trace.
        try {

            IResponse response;

            // clear request context
            clear(request);

            // set common header values: method
            request.setMethod("DELETE");

            // Position of the last '/' in the local part; only step 11 uses it.
            int I;
            String repositoryRoot;

            switch (nr) {

                case 0: // set up duplicate resources
                    request.setMethod("COPY");
                    // Destination headers use the base plus local part, while request URIs use the
                    // local part alone.
                    String destBase = getBaseAndLocalpart();

                    // copy ANSI.TXT
                    request.setURI(getLocalpart() + "/ANSI.TXT");
                    request.setHeader("Destination", destBase + "/ANSI3.TXT");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // Clears the reused request before each new COPY so the previous Destination
                    // header does not carry over.
                    clear(request);
                    request.setMethod("COPY");

                    // copy Worddatei.doc
                    request.setURI(getLocalpart() + "/Worddatei.doc");
                    request.setHeader("Destination", destBase + "/xxx.doc");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("COPY");

                    // copy a full collection
                    request.setURI(getLocalpart() + "/voll");
                    request.setHeader("Destination", destBase + "/voll2");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("COPY");

                    // copy an empty collection
                    request.setURI(getLocalpart() + "/leer");
                    request.setHeader("Destination", destBase + "/leer2");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    break;

                case 1: // DELETE readonly resource
                    request.setURI(getLocalpart() + "/xxx.doc");

                    response = requester.perform(request);
                    checkResponseCode(response, 204);
                    break;

                case 2: // DELETE unknown resource
                    // Same URI as step 1, which already deleted it, so a 404 is expected.
                    request.setURI(getLocalpart() + "/xxx.doc");

                    response = requester.perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 3: // DELETE root resource
                    request.setURI(getLocalpart() + "/ANSI3.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response, 204);

                    break;

                case 4: // DELETE resource in collection
                    // The %20 escapes encode the spaces in the collection name inside the copied
                    // voll2 tree.
                    request.setURI(getLocalpart() + "/voll2/ist%20was%20drin/office.zip");
                    response = requester.perform(request);
                    checkResponseCode(response, 204);

                    break;

                case 5: // DELETE deleted root resource
                    // Repeats step 3's delete; the resource is gone, so the server must answer
                    // 404.
                    request.setURI(getLocalpart() + "/ANSI3.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 6: // DELETE deleted resource in collection
                    request.setURI(getLocalpart() + "/voll2/ist%20was%20drin/office.zip");
                    response = requester.perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 7: // DELETE empty collection
                    request.setURI(getLocalpart() + "/leer2");

                    response = requester.perform(request);
                    checkResponseCode(response, 204);

                    break;

                case 8: // DELETE deleted empty collection
                    request.setURI(getLocalpart() + "/leer2");

                    response = requester.perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 9: // DELETE full collection
                    request.setURI(getLocalpart() + "/voll2");

                    response = requester.perform(request);
                    checkResponseCode(response, 204);

                    break;

                case 10: // DELETE deleted full collection
                    request.setURI(getLocalpart() + "/voll2");

                    response = requester.perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 11: // OPTIONS repository root should not allow DELETE
                    I = getLocalpart().lastIndexOf('/');
                    Assert.assertTrue("strange uri: " + getLocalpart(), I > 0);
                    repositoryRoot = getLocalpart().substring(0, I);
                    request.setMethod("OPTIONS");
                    request.setURI(repositoryRoot);

                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    String allows = response.getHeader("Allow");
                    Assert.assertTrue(allows != null);
                    // The check is a substring search, so any Allow value containing the text
                    // "DELETE" fails it.
                    Assert.assertTrue(allows.indexOf("DELETE") < 0);

                    break;

                case 12: // DELETE full collection including one 'open' resource
                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart() + "/delete-test");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("PUT");
                    request.setURI(getLocalpart() + "/delete-test/testresource");
                    // Uploads 1,048,576 zero bytes (1024 * 1024) generated by DataGenerator.
                    request.setBody(new BufferedInputStream(new DataGenerator(0, 1024 * 1024)));

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    // The GET stream is kept open and unread while a second requester deletes the
                    // parent collection. This checks that DELETE succeeds with 204 while a
                    // download of a member is still in progress.
                    try {
                        clear(request);
                        request.setMethod("GET");
                        request.expectsResponseStream(true);
                        request.setURI(getLocalpart() + "/delete-test/testresource");

                        response = requester.perform(request);
                        checkResponseCode(response, 200);

                        responseStream = response.getStream();

                        IRequester requester2 = getSecondRequester();
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(getLocalpart() + "/delete-test");
                        // Limits the second requester to 10,000 ms on socket reads, so a server
                        // that blocks the DELETE until the stream closes fails the step instead of
                        // hanging.
                        requester2.setSoTimeout(10000);

                        response = requester2.perform(request);
                        checkResponseCode(response, 204);
                        wasDeleted = true;

                    } finally {
                        // Runs whether or not the DELETE succeeded, so the first connection's
                        // stream is always drained and closed before the next step.
                        readEmptyAndClose(responseStream);
                        responseStream = null;
                    }

                    break;


                case 13: // visibility check for another user after DELETE
                    // Step 12 may have failed before deleting "delete-test"; deleting it here lets
                    // the MKCOL below expect 201.
                    if (!wasDeleted) {
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(getLocalpart() + "/delete-test");

                        response = requester.perform(request);
                        checkResponseCode(response, 204);
                    }

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart() + "/delete-test");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);
                    // The collection exists again from this point, so later steps must delete it
                    // before recreating it.
                    wasDeleted = false;

                    clear(request);
                    request.setMethod("PUT");
                    request.setURI(getLocalpart() + "/delete-test/testresource");
                    request.setBody(new BufferedInputStream(new DataGenerator(0, 1024)));

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart() + "/delete-test/testresource");

                    // check visibility through the second requester
                    response = getSecondRequester().perform(request);
                    checkResponseCode(response, 200);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart() + "/delete-test/testresource");

                    response = requester.perform(request);
                    checkResponseCode(response, 204);

                    clear(request);
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart() + "/delete-test/testresource");

                    response = getSecondRequester().perform(request);
                    checkResponseCode(response, 404);

                    break;

                case 14: // very deep delete
                {
                    if (!wasDeleted) {
                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(getLocalpart() + "/delete-test");

                        response = requester.perform(request);
                        checkResponseCode(response, 204);
                    }

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart() + "/delete-test");

                    response = requester.perform(request);
                    checkResponseCode(response, 201);
                    wasDeleted = false;

                    String longuri = getLocalpart() + "/delete-test";
                    // Builds a chain 25 collections deep, "/delete-test/0/1/.../24", with one
                    // MKCOL per level because each parent must exist before its child is created.
                    for (int i = 0; i < 25; i++) {
                        longuri += "/" + i;

                        clear(request);
                        request.setMethod("MKCOL");
                        request.setURI(longuri);

                        response = requester.perform(request);
                        checkResponseCode(response, 201);
                    }

                    clear(request);
                    request.setMethod("PUT");
                    request.setURI(longuri + "/testresource");
                    request.setBody(new BufferedInputStream(new DataGenerator(0, 1024)));

                    response = requester.perform(request);
                    checkResponseCode(response, 201);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart() + "/delete-test");

                    response = requester.perform(request);
                    // A single DELETE on the top collection must remove all 25 nested levels and
                    // the resource at the bottom.
                    checkResponseCode(response, 204);

                    wasDeleted = true;
                    break;
                }

                case 15: // remove FS content, then delete
                    // Runs only when FSInteractionTest reports that content is stored in the file
                    // system; otherwise the step does nothing.
                    if (FSInteractionTest.storesContentInFS()) {
                        if (!wasDeleted) {
                            clear(request);
                            request.setMethod("DELETE");
                            request.setURI(getLocalpart() + "/delete-test");

                            response = requester.perform(request);
                            checkResponseCode(response, 204);
                        }

                        clear(request);
                        request.setMethod("PUT");
                        // "delete-test" is recreated as a plain resource rather than a collection,
                        // holding a short text body.
                        request.setURI(getLocalpart() + "/delete-test");
                        request.setBody("this is a test content to be removed");

                        response = requester.perform(request);
                        checkResponseCode(response, 201);
                        wasDeleted = false;

                        // Removes the resource's stored content directly in the file system,
                        // behind the server's back.
                        Assert.assertTrue("unable to remove in file system: delete-test", FSInteractionTest.removeFSContent("delete-test"));

                        clear(request);
                        request.setMethod("DELETE");
                        request.setURI(getLocalpart() + "/delete-test");

                        response = requester.perform(request);
                        // Passes both 204 and 404 as codes to check, because the server may answer
                        // either once the backing content is gone.
                        checkResponseCode(response, 204, 404);

                        wasDeleted = true;
                    }
                    break;

                default:
                    // cleanup in case some tests have not completed

                    if (responseStream != null) {
                        // Closes a stream left over from an unfinished step 12 and then pauses
                        // 1000 ms before issuing the DELETE.
                        responseStream.close();
                        // wait a moment after closing the stream
                        Thread.sleep(1000);
                    }

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart() + "/delete-test");

                    // The status is not checked, so cleanup goes through whether or not
                    // "delete-test" still exists.
                    response = requester.perform(request);
                    break;
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }

    }


    /**
     * Reads the stream to its end in 16,384-byte chunks and then closes it. Read and close errors
     * are both swallowed, and a null argument only produces caught exceptions.
     */
    private void readEmptyAndClose(InputStream in) {
        try {
            byte[] buffer = new byte[16384];
            while (in.read(buffer) >= 0) ;
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }


    /**
     * An InputStream that returns the value of pattern for the first length reads and then -1. For
     * example, DataGenerator(0, 1024) yields 1024 zero bytes. Only the single-byte read is
     * overridden, so bulk reads go through InputStream's per-byte default, which the callers wrap
     * in a BufferedInputStream. By the InputStream contract, pattern must lie between 0 and 255.
     */
    private static class DataGenerator extends InputStream {
        private int pattern;
        private int length;
        private int position;

        public DataGenerator(int pattern, int length) {
            this.pattern = pattern;
            this.length = length;
            position = 0;
        }

        public int read() {
            // The post-increment compares first, so with length 2 the reads at position 0 and 1
            // return pattern and every later read returns -1.
            if (position++ < length) {
                return pattern;
            }

            return -1;
        }
    }
}
