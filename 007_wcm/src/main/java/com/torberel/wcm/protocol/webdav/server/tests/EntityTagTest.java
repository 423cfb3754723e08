/*
 * Checks a WebDAV server's entity tags through a numbered series of HTTP requests, one step per
 * test instance chosen by nr. Step 0 creates an etags collection, steps 1 to 4 create, overwrite
 * and move resources under it and compare the ETag headers or DAV:getetag values they get back,
 * and the last step deletes the collection. The steps share server state, so they only work when
 * run in number order against one server. The put helper writes a body and fetches its tag, and
 * checkEntityTagSyntax checks the quoting of the tags obtained.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;

public class EntityTagTest extends TestMember
{
   /**
    * One label per test number. Its length sets NrOfTests, so a new step needs both a label here
    * and a case in runTest. The last label maps to the default cleanup case.
    */
   private final static String[] desc = new String[] {
      "00 ETAG (setup)",
      "01 ETAG compare tags from PUT / HEAD / PROPFIND",
      "02 ETAG subsequent PUTs must create distinct etags",
      "03 ETAG unique by URI after MOVE",
      "04 ETAG create dir1/a dir2/a, then MOVE and compare etags",
      "   ETAG cleanup of created resources",
   };

   /**
    * FSTestSuite.suite reads this by reflection to decide how many instances to build: 6 here,
    * numbered 0 to 5.
    */
   public static int NrOfTests = desc.length;

   public EntityTagTest(Integer nr)
   {
      // A number outside 0 to NrOfTests-1 throws ArrayIndexOutOfBoundsException here, and a null
      // Integer throws NullPointerException.
      super(nr, desc[nr.intValue()]);
   }

   protected void runTest()
   {
      // Only step 0 calls logIdentifier, so it is called once for the whole group.
      if (nr == 0)
      {
         logIdentifier("ETAG");
      }

      try
      {
         IResponse response;

         switch (nr)
         {
            case 0:
               // Creates the collection that every later step writes under. Any status other than
               // 201 fails this step, and the later steps depend on it.
               clear(request);
               request.setMethod("MKCOL");
               request.setURI(getLocalpart() + "/etags");
               response = requester.perform(request);
               checkResponseCode(response, 201);
               break;
            case 1:
               clear(request);
               request.setMethod("PUT");
               request.setURI(getLocalpart() + "/etags/file");
               request.setBody("foobar");
               response = requester.perform(request);
               checkResponseCode(response, 201);
               // PUT need not return an ETag. A null here is tolerated and is compared further
               // down only when present.
               String etagFromPut = response.getHeader("etag");
               checkEntityTagSyntax(etagFromPut);

               clear(request);
               request.setMethod("HEAD");
               request.setURI(getLocalpart() + "/etags/file");
               request.setHeader("Translate", "f");
               response = requester.perform(request);
               checkResponseCode(response, 200);
               String etagFromHead = response.getHeader("etag");
               checkEntityTagSyntax(etagFromHead);

               // Reads the text of the DAV:getetag property through the inherited getProperty
               // helper. It must match the HEAD header exactly as a string.
               String etagFromPropfind = DomElement.getText(getProperty(getLocalpart() + "/etags/file", Consts.N_getetag));
               checkEntityTagSyntax(etagFromPropfind);

               // The syntax checks above skip null, so presence is asserted separately before
               // equals is called on etagFromHead.
               Assert.assertTrue("must return ETag from HEAD", etagFromHead != null);
               Assert.assertTrue("must return DAV:getetag", etagFromPropfind != null);

               Assert.assertTrue("HEAD/PROPFIND must agree on ETag", etagFromHead.equals(etagFromPropfind));
               if (etagFromPut != null)
               {
                  Assert.assertTrue(
                     "PUT (" + etagFromPut + ")/PROPFIND(" + etagFromPropfind + ") must agree on ETag when it was returned upon PUT",
                     etagFromPut.equals(etagFromPropfind)
                     );
               }
               break;
            case 2:
               clear(request);
               request.setMethod("HEAD");
               request.setURI(getLocalpart() + "/etags/file");
               request.setHeader("Translate", "f");
               response = requester.perform(request);
               checkResponseCode(response, 200);

               // This is the tag of the body written in step 1. The two PUTs then overwrite the
               // same URI with different bodies, and all three tags must differ pairwise.
               String etag1 = response.getHeader("etag");
               String etag2 = put(getLocalpart() + "/etags/file", "foobar2");
               String etag3 = put(getLocalpart() + "/etags/file", "foobar23");

               Assert.assertTrue("etag1 present", etag1 != null);
               Assert.assertTrue("etag2 present", etag2 != null);
               Assert.assertTrue("etag3 present", etag3 != null);
               Assert.assertTrue("etag1 != etag2: " + etag1 + ", " + etag2, !etag1.equals(etag2));
               Assert.assertTrue("etag1 != etag3: " + etag1 + ", " + etag3, !etag1.equals(etag3));
               Assert.assertTrue("etag2 != etag3: " + etag2 + ", " + etag3, !etag2.equals(etag3));

               checkEntityTagSyntax(etag1);
               checkEntityTagSyntax(etag2);
               checkEntityTagSyntax(etag3);
               break;
            case 3:
               // Two distinct files are created so that fileb exists when filea is moved onto it.
               // 204 is expected because an existing destination is overwritten.
               String etaga = put(getLocalpart() + "/etags/filea", "foobar234");
               String etagb = put(getLocalpart() + "/etags/fileb", "foobar235");

               clear(request);
               request.setMethod("MOVE");
               request.setURI(getLocalpart() + "/etags/filea");
               request.setHeader("destination", getLocalpart() + "/etags/fileb");
               response = requester.perform(request);
               checkResponseCode(response, 204);

               clear(request);
               request.setMethod("HEAD");
               request.setURI(getLocalpart() + "/etags/fileb");
               request.setHeader("Translate", "f");
               response = requester.perform(request);
               checkResponseCode(response, 200);

               String etagb2 = response.getHeader("etag");

               Assert.assertTrue("etaga present", etaga != null);
               Assert.assertTrue("etagb present", etagb != null);
               Assert.assertTrue("etagb2 present", etagb2 != null);
               // After the move, fileb must report a tag that differs from the one it had before
               // the move.
               Assert.assertTrue("etags on fileb not changed", !etagb.equals(etagb2));

               checkEntityTagSyntax(etaga);
               checkEntityTagSyntax(etagb);
               break;
            case 4:
               clear(request);
               request.setMethod("MKCOL");
               request.setURI(getLocalpart() + "/etags/dir1");
               response = requester.perform(request);
               checkResponseCode(response, 201);

               clear(request);
               request.setMethod("MKCOL");
               request.setURI(getLocalpart() + "/etags/dir2");
               response = requester.perform(request);
               checkResponseCode(response, 201);

               // Both directories hold a file named a. Moving dir1 over dir2 replaces dir2/a with
               // the former dir1/a, whose tag is not kept; the tag then read from dir2/a must
               // differ from the one dir2/a had before.
               put(getLocalpart() + "/etags/dir1/a", "foobar2346");
               String etaga2 = put(getLocalpart() + "/etags/dir2/a", "foobar2357");

               clear(request);
               request.setMethod("MOVE");
               request.setURI(getLocalpart() + "/etags/dir1");
               request.setHeader("destination", getLocalpart() + "/etags/dir2");
               response = requester.perform(request);
               checkResponseCode(response, 204);

               clear(request);
               request.setMethod("HEAD");
               request.setURI(getLocalpart() + "/etags/dir2/a");
               request.setHeader("Translate", "f");
               response = requester.perform(request);
               checkResponseCode(response, 200);

               String etaga2b = response.getHeader("etag");

               Assert.assertTrue("etaga2b present", etaga2b != null);
               Assert.assertTrue("etags on dir2/a must have changed", !etaga2.equals(etaga2b));

               checkEntityTagSyntax(etaga2);
               checkEntityTagSyntax(etaga2b);
               break;
            default:
               // Runs for the last label and for any other number. Deleting the collection removes
               // everything the earlier steps created under it, and 204 is required.
               clear(request);
               request.setMethod("DELETE");
               request.setURI(getLocalpart() + "/etags");
               response = requester.perform(request);
               checkResponseCode(response, 204);
         }
      }
      catch (Exception ex)
      {
         // Assertion failures are Errors and pass through unchanged. Only exceptions, such as
         // WcmException from put, become a test failure whose message is the full stack trace.
         ex.printStackTrace(System.err);
         StringWriter sw = new StringWriter();
         ex.printStackTrace(new PrintWriter(sw));
         Assert.fail(sw.getBuffer().toString());
      }
   }

   /**
    * Writes body to uri and returns its tag, or null if neither the PUT response nor a follow-up
    * HEAD carries one. It reuses the shared request object, so it clears any request the caller
    * was building.
    */
   private String put(String uri, String body)
      throws WcmException
   {
      clear(request);
      request.setMethod("PUT");
      request.setURI(uri);
      request.setBody(body);
      IResponse response = requester.perform(request);
      // Accepts 200 as well as 201 because the same URI is PUT more than once across the steps.
      checkResponseCode(response, 200, 201);
      String etag = response.getHeader("etag");
      if (etag == null)
      {
         // PUT returned no ETag, ask for it with HEAD
         clear(request);
         request.setMethod("HEAD");
         request.setURI(uri);
         request.setHeader("Translate", "f");
         response = requester.perform(request);
         checkResponseCode(response, 200);

         etag = response.getHeader("etag");
      }
      return etag;
   }

   /**
    * Accepts a quoted tag, optionally prefixed with W/ for a weak tag, with at least one character
    * inside the quotes. For example, W/"x" leaves "x" of length 3 and passes, while "" or a lone
    * quote fails the length check. Null is not checked at all.
    */
   public void checkEntityTagSyntax(String etag)
   {
      if (etag == null)
         return;
      if (etag.startsWith("W/"))
      {
         String t = etag.substring(2);
         Assert.assertTrue("W/ must be followed by double quote", t.startsWith("\""));
         Assert.assertTrue("W/ must be end in double quote", t.endsWith("\""));
         Assert.assertTrue("quoted section may not be empty", t.length() > 2);
      }
      else
      {
         Assert.assertTrue("must start with double quote", etag.startsWith("\""));
         Assert.assertTrue("be end in double quote", etag.endsWith("\""));
         Assert.assertTrue("quoted section may not be empty", etag.length() > 2);
      }
   }
}
