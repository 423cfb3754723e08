/*
 * Uploads generated content of one repeated byte value to a single test path with PUT, reads it
 * back with GET and compares it byte by byte, and finally deletes the file. Each instance runs the
 * step given by its number, and each verify step depends on the PUT just before it. DataGenerator
 * yields the content as a stream computed on demand, so even the 10MB body is never held in
 * memory. A new generator with the same arguments yields the expected bytes for verification.
 * Later PUTs overwrite the file that step 0 creates.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.util.http.IResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class ContentTest extends TestMember
{

    /**
     * Indexed by step number; the last entry is the cleanup run by the default branch.
     */
    private static final String[] desc =
    {
       "00 CT create test resource pattern 0xff / length 1MB",
       "01 CT verify test resource pattern 0xff / length 1MB",
       "02 CT create test resource pattern 0xe5 / length 1234567",
       "03 CT verify test resource pattern 0xe5 / length 1234567",
       "04 CT create test resource pattern 0x5e / length 10MB",
       "05 CT verify test resource pattern 0x5e / length 10MB",
       "   CT cleanup"        
    };

    /**
     * Here 7, so instance 6 deletes the resource.
     */
    public static int NrOfTests = desc.length;

    public ContentTest(Integer nr)
    {
        super(nr, desc[nr.intValue()]);
    }

    protected void runTest()
    {
        if(nr == 0)
        {
            logIdentifier("CT");
        }

        final String testdoc = "/content-test.bin";
        // Size in bytes of the buffer that sits between the requester and the generator.
        int bufferSize = 65536;

        try
        {
            int length;
            IResponse response;
            DataGenerator dg;
            
            clear(request);
            
            switch (nr)
            {
                case 0 :
                {
                    // 1024 * 1024 = 1048576 bytes; the Content-Length is set to the same value the
                    // generator produces, so the declared and sent lengths match.
                    length = 1024 * 1024;

                    clear(request);
                    request.setMethod("PUT");
                    setRelativeURI(testdoc);
                    request.setContentLength(length);
                    dg = new DataGenerator(255, length);
                    request.setBody(new BufferedInputStream(dg, bufferSize));
                    response = requester.perform(request);
                    // The first PUT creates the resource, hence 201; later PUTs replace it and
                    // expect 200.
                    checkResponseCode(response, 201);
                    break;
                }

                case 1 :
                {
                    length = 1024 * 1024;

                    clear(request);
                    request.setMethod("GET");
                    setRelativeURI(testdoc);
                    // Asks for the body as a stream so compare can read it directly.
                    request.expectsResponseStream(true);
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    compare(response.getStream(),
                        new DataGenerator(255, 1024 * 1024));
                    break;
                }

                case 2 :
                {
                    length = 1234567;

                    clear(request);
                    request.setMethod("PUT");
                    setRelativeURI(testdoc);
                    request.setContentLength(length);
                    dg = new DataGenerator(0xe5, length);
                    request.setBody(new BufferedInputStream(dg, bufferSize));
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    break;
                }

                case 3 :
                {
                    length = 1234567;

                    clear(request);
                    request.setMethod("GET");
                    setRelativeURI(testdoc);
                    request.expectsResponseStream(true);
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    compare(response.getStream(),
                    new DataGenerator(0xe5, length));
                    break;
                }

                case 4 :
                {
                    length = 10 * 1024 * 1024;

                    clear(request);
                    request.setMethod("PUT");
                    setRelativeURI(testdoc);
                    request.setContentLength(length);
                    dg = new DataGenerator(0xe5, length);
                    request.setBody(new BufferedInputStream(dg, bufferSize));
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    break;
                }

                case 5 :
                {
                    length = 10 * 1024 * 1024;

                    clear(request);
                    request.setMethod("GET");
                    setRelativeURI(testdoc);
                    request.expectsResponseStream(true);
                    response = requester.perform(request);
                    checkResponseCode(response, 200);
                    compare(response.getStream(),
                    new DataGenerator(0xe5, length));
                    break;
                }

                default :
                {
                    clear(request);
                    request.setMethod("DELETE");
                    setRelativeURI(testdoc);
                    // No status check, so cleanup does not fail if the resource is already gone.
                    requester.perform(request);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // The trace goes to standard error and also becomes the failure message.
            ex.printStackTrace(System.err);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Reads both streams one byte at a time and asserts equality at each position, stopping after
     * the first -1 from either. Because the assertion comes first, both must end at the same
     * position: if the server returned 1048575 bytes against 1048576 expected, position 1048575
     * compares -1 with 255 and fails there.
     */
    private void compare(InputStream x1, InputStream x2) throws IOException
    {
        InputStream s1 = new BufferedInputStream(x1);
        InputStream s2 = new BufferedInputStream(x2);

        int c1;
        int c2;
        int pos = 0;
        boolean done = false;
        
        while (!done)
        {
            try
            {
                c1 = s1.read();
                c2 = s2.read();
                Assert.assertTrue("mismatch at position " + pos, c1 == c2);
                done = (c1 == -1 || c2 == -1);
                pos++;
            }
            catch (java.io.IOException ex)
            {
                // Logs the position of the failed read before rethrowing.
                System.out.println(ex.getMessage() + " + at position " + pos);
                throw ex;
            }
        }
    }

    /**
     * Input stream that yields length copies of the pattern byte and then end of stream; pattern
     * should lie in 0..255, since read must return a byte value or -1.
     */
    private static class DataGenerator extends InputStream
    {
        private int pattern;
        private int length;
        private int position;

        public DataGenerator(int pattern, int length)
        {
            this.pattern = pattern;
            this.length = length;
            this.position = 0;
        }

        public int read()
        {
            // position increments on every call, even past the end, so with length 2 the calls
            // return pattern, pattern, -1, -1.
            return (position++ < length) ? pattern : -1;
        }
    }
}
