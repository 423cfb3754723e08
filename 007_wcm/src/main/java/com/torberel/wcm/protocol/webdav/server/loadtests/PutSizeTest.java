/*
 * Finds the largest body size, out of a fixed ascending list, that the server accepts by PUT and
 * returns intact by GET and HEAD. It does this with a binary search over list indices. Test 0
 * sends an explicit Content-Length, while test 1 sends none. Each probe first deletes any earlier
 * resource, PUTs a generated body, reads it back while counting bytes, and compares the HEAD
 * content-length. It then deletes the resource in a finally block. Any exception thrown during a
 * probe marks that size as failing, and the final answer is written through logComment.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IResponse;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

/**
 * Basic Check on largest possible PUT size
 */
public class PutSizeTest extends TestMember {
    private static long KB = 1024;
    private static long MB = KB * KB;
    /** sizes to test in binary search */
    private static long[] sizes = new long[] {
        64*KB, 128*KB, 256*KB, 512*KB,
        1*MB, 2*MB, 4*MB, 8*MB, 16*MB, 32*MB, 64*MB, 128*MB, 256*MB, 512*MB,
        1024*MB, 2048*MB, 4192*MB
    };

    /** binary mode ? */
    private static final boolean BMODE = true;

    private static final String[] desc = new String[] {
        "0 PS search maximum puttable content length",
        "1 PS search maximum puttable content length (chunked)"
    };

    public static int NrOfTests = desc.length;

    public PutSizeTest(Integer nr) {
        super(nr, desc[nr.intValue()]);
    }


    protected void runTest() {
        boolean showStats = "yes".equals(System.getProperty("statistics", "yes"));
        try {
            boolean chunked = (nr == 1);
            // The search keeps workingIndex as the last size known to succeed and nonWorkingIndex
            // as the first size known to fail, and it stops once the two are adjacent. This
            // assumes that every size above a failing one also fails.
            int workingIndex = -1;
            int nonWorkingIndex = sizes.length; // no size known to fail yet
            while(workingIndex + 1 < nonWorkingIndex) {
                // With 17 sizes, the first probe is -1 + 18/2 = 8 (16MB). On success the next
                // probe is 8 + 9/2 = 12 (256MB). On failure it is -1 + 9/2 = 3 (512KB).
                int index = workingIndex + (nonWorkingIndex - workingIndex) / 2;
                try {
                    putSizeTest(sizes[index], chunked, showStats);
                    workingIndex = index;
                } catch(Throwable t) {
                    t.printStackTrace(System.out);
                    nonWorkingIndex = index;
                }
            }
            // NONE is reported when every probed size failed, so workingIndex never moved past -1.
            String result = workingIndex >= 0 ? pretty(sizes[workingIndex]) : "NONE";
            super.logComment("largest working PUT size(chunked=" + chunked + "): " + result);
        } catch(Exception e) {
            e.printStackTrace(System.err);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Integer division truncates, so 64*KB gives "64KB" and 2048*MB gives "2048MB". A size between
     * units is rounded down.
     */
    private static String pretty(long size) {
        return size >= MB
            ? (size / MB) + "MB"
            : (size / KB) + "KB";
    }

    private void putSizeTest(long size, boolean chunked, boolean showStats) throws Exception {
        String uri = super.localpart + "/" + "sizetest-" + pretty(size);

        IResponse resp;
        try {
            // cleanup
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(uri);
            resp = super.requester.perform(super.request);
            checkResponseCode(resp, 204, 404); // 404 expected the first time

            // PUT ...
            long ts = System.currentTimeMillis();
            clear(super.request);
            super.request.setMethod("PUT");
            super.request.setURI(uri);
			// Only the non-chunked variant declares the length up front. The chunked variant sends
			// the same generated body with no Content-Length header.
			if(!chunked) {
                super.request.setHeader("Content-Length", Long.toString(size));
            }
            super.request.setBody(new DataGenerator(0, size));
            resp = super.requester.perform(super.request);
            checkResponseCode(resp, 201);
            long duration = System.currentTimeMillis() - ts;
            // The rate is 1000*size/KB/ms. For example, 1MB in 500 ms gives 1000*1048576/1024/500
            // = 2048 KB/s. Math.max keeps a 0 ms duration from dividing by zero.
            if (showStats) {
                System.out.println("PUT: "
                    + (size >= MB ? (size / MB) + " MB" : (size / KB) + " KB")
                    + " in "
                    + (duration / 1000f) + "s"
                    + " (" + (1000 * size / KB / Math.max(duration, 1)) + " KB/s)");
            }

            // GET ...
            ts = System.currentTimeMillis();
            clear(super.request);
            super.request.setMethod("GET");
            super.request.setURI(uri);
            super.request.expectsResponseStream(true);
            resp = super.requester.perform(super.request);
            // On a non-200 status, any body stream is closed before the status check, since it
            // will not be read by checkContentLength.
            if (resp.getStatus() != 200 && resp.getStream() != null)
                resp.getStream().close();
            checkResponseCode(resp, 200);
            checkContentLength(resp, size);
            duration = System.currentTimeMillis() - ts;
            if (showStats) {
                System.out.println("GET: "
                    + (size >= MB ? (size / MB) + " MB" : (size / KB) + " KB")
                    + " in "
                    + (duration / 1000f) + "s"
                    + " (" + (1000 * size / KB / Math.max(duration, 1)) + " KB/s)");
            }


            clear(super.request);
            super.request.setMethod("HEAD");
            super.request.setURI(uri);
            resp = super.requester.perform(super.request);
            checkResponseCode(resp, 200);
            // The length HEAD reports must match the PUT size exactly, compared as decimal
            // strings.
            Assert.assertEquals(Long.toString(size), resp.getHeader("content-length"));
        } finally {
            // Cleanup runs whether the probe passed or threw, and its response status is not
            // checked.
            clear(super.request);
            super.request.setMethod("DELETE");
            super.request.setURI(uri);
            resp = super.requester.perform(super.request);
        }
    }

    /**
     * Reads the whole body in 64KB blocks, counting bytes until end of stream. It closes the
     * stream even if a read throws, then requires the count to equal the PUT size.
     */
    private void checkContentLength(IResponse resp, long expectedSize) throws Exception {
        InputStream is = resp.getStream();
        Assert.assertTrue("input stream missing", is != null);
        long length = 0;
        int read = 0;
        byte[] buffer = new byte[0x10000];
        try {
            while((read = is.read(buffer)) >= 0) {
                length += read;
            }
        } finally {
            is.close();
        }
        Assert.assertEquals(expectedSize, length);
    }

    /** the upstream generator for the PUT streams */
    private class DataGenerator extends InputStream {
        private int pattern;
        private long length;
        private long position;
        public DataGenerator(int pattern, long length) {
            this.pattern = pattern;
            this.length = length;
            position = 0;
        }
        public int read() {
            if(position++ < length)
                return pattern;
            return -1;
        }
        public int read(byte[] b) {
            return read(b, 0, b.length);
        }

        /**
         * The bulk read only advances the position and returns a count, so large bodies need no
         * memory of their own. For example, with length 100 and position 96, a 64-byte request
         * returns 4 and the next call returns -1.
         */
        public int read(byte[] b, int off, int bufLen) {
            if(position >= length)
                return -1;
            
            if (bufLen + position > length) {
                int remaining = (int)(length - position);
                position = length;
                return remaining;
            }
            position += bufLen;
            return bufLen;
        }
    }
}
