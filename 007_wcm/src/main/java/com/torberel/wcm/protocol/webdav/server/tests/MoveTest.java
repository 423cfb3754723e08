/*
 * Runs a WebDAV server's MOVE handling as a numbered sequence of checks, one check per instance,
 * chosen by the number given to the constructor. runTest configures the request object inherited
 * from the superclass, sends it through requester and checks the status code and, in some cases,
 * the multistatus body or a property. The cases share server state and must run in ascending
 * order: cases 2 to 8 shuffle ANSI.TXT and the leer collection around and put them back, and cases
 * 16 to 21 build on whatever /xxxdir the previous case left. The last description has no case of
 * its own and reaches the default branch, which deletes /xxxdir. Any exception thrown while a case
 * runs becomes a test failure whose message is the stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MoveTest extends TestMember
{


    /**
     * Descriptions indexed by test number. The array length also sets NrOfTests, so a new case
     * needs both an entry here and a matching switch branch. The final entry, at index 22, has no
     * case and runs the default cleanup branch.
     */
    private static final String[] desc =
    {
        "00 MOVE with improper URI",
        "01 MOVE with unknown file",
        "02 MOVE with known file",
        "03 MOVE with known file to root",
        "04 MOVE with known file in root",
        "05 MOVE with known file from root",
        "06 MOVE with collection",
        "07 MOVE collection back",
        "08 MOVE file back",
        "09 MOVE do HEAD on moved resource",
        "10 MOVE rename file (in same collection)",
        "11 MOVE undo rename",
        "12 MOVE to external destination",
        "13 MOVE onto existing file",
        "14 MOVE onto existing collection",
        "15 MOVE collection onto existing file",
        "16 MOVE resource into parent collection",
        "17 MOVE collection into parent collection",
        "18 MOVE resource onto itself",
        "19 MOVE rename to almost same name A->a",
        "20 MOVE rename and validate child list",
        "21 MOVE to destination with trailing blanks"
        ,"   MOVE cleanup"
    };

    /**
     * Count of valid test numbers, 0 to NrOfTests-1, including the cleanup entry. A larger number
     * makes the constructor's desc lookup throw ArrayIndexOutOfBoundsException.
     */
    public static int NrOfTests = desc.length;

    /**
     * Hands the number and its description to the superclass. Unboxing nr means a null argument
     * throws NullPointerException.
     */
    public MoveTest(Integer nr)
    {
        super(nr,desc[nr.intValue()]);
    }

    /**
     * Runs the single case selected by nr. The request object is reused between cases, so every
     * case relies on the reset steps at the top plus the clear calls inside multi-request cases.
     */
    protected void runTest()
    {
        // The log header is written once, by the first case of the series.
        if (nr==0)
        {
            // write log header
            logIdentifier("MOVE");
        }
        try
        {
            // Name built from the test number, formatted by THREEDIGITS. Only the checkMultistatus
            // calls in cases 14 and 15 use it.
            String respfile = "MOVE-"+THREEDIGITS.format(nr)+".txt";
            // initializations for this request
            request.setMethod("MOVE");
            // Overwrite and Depth are removed because an earlier case may have set them on the
            // shared request. A leftover Overwrite F would turn later 204 expectations into 412.
            request.removeHeader("Overwrite");
            request.removeHeader("Depth");

            IResponse response;
            switch (nr)
            {
                // The source is the test's own base path, and the destination lies below it, so
                // this is a collection moved into its own descendant. It must be refused with 403.
                case 0: 
                    // move with improper URI
                    request.setHeader("Destination",getBaseAndLocalpart()+"/123");
                    request.setURI(getLocalpart());
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_FORBIDDEN);
                    break;
                // The source zyx.cba does not exist, so 404 is expected before the destination is
                // considered.
                case 1: 
                    // move with unknown file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/cba");
                    request.setURI(getLocalpart()+"/zyx.cba");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NOT_FOUND);
                    break;
                // Moves ANSI.TXT into the leer collection under the new name abc. 201 is expected
                // because nothing exists at the destination yet.
                case 2: 
                    // move with known file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/leer/abc");
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                // Moves the resource from inside leer up to the test root, as cba.
                case 3: 
                    // move with known file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/cba");
                    request.setURI(getLocalpart()+"/leer/abc");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                // A rename inside the test root, from cba to def.
                case 4: 
                    // move with known file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/def");
                    request.setURI(getLocalpart()+"/cba");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                // Puts the resource back at leer/abc, where case 6 expects to find it with HEAD.
                case 5: 
                    // move with known file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/leer/abc");
                    request.setURI(getLocalpart()+"/def");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                // Confirms abc is present, then moves the whole leer collection to testcol. A HEAD
                // on the old member path must now give 404, proving the source was removed. A
                // Depth 1 PROPFIND on testcol must list the collection itself and abc, proving the
                // member moved with its parent.
                case 6: 
                    // move with collection
                    clear(request);
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart()+"/leer/abc");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_OK);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("overwrite","f");
                    request.setHeader("Destination",getBaseAndLocalpart()+"/testcol");
                    request.setURI(getLocalpart()+"/leer");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    request.clear();
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart()+"/leer/abc");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NOT_FOUND);

                    request.clear();
                    request.setMethod("PROPFIND");
                    request.setHeader("Depth","1");
                    request.setURI(getLocalpart()+"/testcol");
                    // An empty prop element is enough here, because checkResultSet looks at which
                    // resources are listed, not at property values.
                    request.setBody("<propfind xmlns='DAV:'><prop/></propfind>");
                    response = requester.perform(request);
                    // 207 is Multi-Status, written as a literal because the servlet constant set
                    // used here has no name for it.
                    checkResponseCode(response,207);
                    checkResultSet(response, new String[]{getLocalpart()+"/testcol/",getLocalpart()+"/testcol/abc"});
                    break;
                // Reverses case 6, so leer exists again and still holds abc.
                case 7: 
                    // move collection back
                    request.setHeader("Destination",getBaseAndLocalpart()+"/leer");
                    request.setURI(getLocalpart()+"/testcol");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                // Restores ANSI.TXT. Every later case copies from it, so it must be back at the
                // root before case 13.
                case 8: 
                    // move file back
                    request.setHeader("Destination",getBaseAndLocalpart()+"/ANSI.TXT");
                    request.setURI(getLocalpart()+"/leer/abc");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                case 9: 
                    // do HEAD on moved resource
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_OK);
                    break;
                // The destination contains a percent-encoded space. Overwrite F is harmless
                // because nothing exists there yet, so 201 is expected.
                case 10:
                {
                    // rename file
                    request.setHeader("Destination",getBaseAndLocalpart()+"/umbenannte%20Datei");
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    request.setHeader("Overwrite","F");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                }
                case 11:
                {
                    // undo rename
                    request.setHeader("Destination",getBaseAndLocalpart()+"/ANSI.TXT");
                    // The source URI repeats the encoded form used as the destination in case 10,
                    // so the server must decode it to the same name.
                    request.setURI(getLocalpart()+"/umbenannte%20Datei");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);
                    break;
                }
                // The destination is on another host. The expected answer is 502 Bad Gateway,
                // which leaves ANSI.TXT in place for the following cases.
                case 12:
                {
                    // move to external destination
                    request.setHeader("Destination","http://www.external-host.example/foo/bar/ANSI.TXT");
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_BAD_GATEWAY);
                    break;
                }
                // Makes a copy at /xxx and tries to move it onto ANSI.TXT. With Overwrite F this
                // must fail with 412. Without the header it must succeed with 204, because WebDAV
                // treats a missing Overwrite header as T and 204 signals an existing target was
                // replaced. Afterwards /xxx is gone and ANSI.TXT holds the copied content.
                case 13: // move onto existing file
                {
                    String xxxfile = "/xxx";

                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxfile);
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+"/ANSI.TXT");
                    request.setHeader("Overwrite","F");
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_PRECONDITION_FAILED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+"/ANSI.TXT");
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT);

                    break;
                }
                // Moves a plain resource onto an existing collection. F gives 412, and T replaces
                // the collection, giving 204. The Depth 0 resourcetype PROPFIND then checks what
                // now sits at /xxxdir, and the DELETE removes it; /xxx no longer exists after the
                // move.
                case 14: // move onto existing collection
                {
                    String xxxfile = "/xxx";
                    String xxxdir = "/xxxdir";

                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxfile);
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","F");
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_PRECONDITION_FAILED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","T");
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT);

                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setHeader("Depth","0");
                    request.setURI(getLocalpart()+xxxdir);
                    // checkMultistatus receives the body and the respfile name. It uses the
                    // method, Depth header and URI already set on the request just above.
                    checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>",respfile);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT);
                    break;
                }
                // The reverse of case 14: a collection is moved onto an existing resource. After
                // the T move, /xxxdir is gone and /xxx is the collection. Both DELETEs therefore
                // accept 404 as well as 204, which keeps the cleanup valid whichever way the
                // server resolved the move.
                case 15:
                {
                    // move collection onto existing file
                    String xxxfile = "/xxx";
                    String xxxdir = "/xxxdir";

                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxfile);
                    request.setURI(getLocalpart()+"/ANSI.TXT");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxfile);
                    request.setURI(getLocalpart()+xxxdir);
                    request.setHeader("Overwrite","F");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_PRECONDITION_FAILED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxfile);
                    request.setHeader("Overwrite","T");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT);

                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setHeader("Depth","0");
                    request.setURI(getLocalpart()+xxxfile);
                    checkMultistatus("<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>",respfile);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);
                    break;
                }
                // Builds /xxxdir holding ANSI.TXT, ANSI2.TXT and subdir/ANSI3.TXT, then moves
                // xxxdir/ANSI.TXT onto its own parent. With F the existing parent gives 412. With
                // T the server may either replace the parent (204) or refuse (403). The branch
                // below checks that the state matches whichever outcome it chose.
                case 16: // move resource into parent collection
                {
                    String xxxfile = "/ANSI.TXT";
                    String xxxdir = "/xxxdir";
                    String xxxfile2 = "/ANSI2.TXT";
                    String xxxfile3 = "/subdir/ANSI3.TXT";

                    // MKCOL must return 201, so /xxxdir must not exist here. Case 15 ends by
                    // deleting it.
                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir+"/subdir");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile2);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile3);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","F");
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_PRECONDITION_FAILED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","T");
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_FORBIDDEN);
                    if (response.getStatus()==HttpServletResponse.SC_NO_CONTENT)
                    {
                        // A resourcetype with no collection child means /xxxdir is now the moved
                        // plain resource, so the parent was replaced.
                        Element resourcetype= getProperty(getLocalpart()+xxxdir,Consts.N_resourcetype);
                        Assert.assertTrue(DomElement.getChildren(resourcetype,Consts.N_collection).isEmpty()); // expect not to be a collection
                    }
                    else
                    {
                        // On refusal, the parent must still be a collection and the source must
                        // still be a plain resource at its old path.
                        Element resourcetype= getProperty(getLocalpart()+xxxdir,Consts.N_resourcetype);
                        Assert.assertTrue(!DomElement.getChildren(resourcetype,Consts.N_collection).isEmpty()); // expect to be a collection
                        resourcetype= getProperty(getLocalpart()+xxxdir+xxxfile,Consts.N_resourcetype); // use xxxdir as destination was not overwriten
                        Assert.assertTrue(DomElement.getChildren(resourcetype,Consts.N_collection).isEmpty()); // expect not to be a collection
                    }
                    break;
                }
                // Same tree as case 16, but here the collection subdir is moved onto its parent.
                // The leading DELETE accepts 404 because case 16 may have left /xxxdir either as a
                // collection or as a plain resource, or removed it. No follow-up state check is
                // made after the T move.
                case 17:
                {
                    // move collection into parent collection

                    String xxxdir = "/xxxdir";
                    String xxxfile = "/ANSI.TXT";
                    String xxxfile2 = "/ANSI2.TXT";
                    String xxxfile3 = "/subdir/ANSI3.TXT";

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir+"/subdir");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile2);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile3);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","F");
                    request.setURI(getLocalpart()+xxxdir+"/subdir");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_PRECONDITION_FAILED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir);
                    request.setHeader("Overwrite","T");
                    request.setURI(getLocalpart()+xxxdir+"/subdir");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_FORBIDDEN);
                    break;
                }
                // The source and destination are the same URI. Both with Overwrite F and with no
                // header, the server must answer 403 with the error element named by
                // DavConditions.N_SAP_source_and_destination_must_differ. Because the move is
                // refused, xxxdir/ANSI.TXT survives into case 19.
                case 18: // move resource onto itself
                {
                    String xxxdir = "/xxxdir";
                    String xxxfile = "/ANSI.TXT";

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    request.setHeader("Overwrite","F");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_FORBIDDEN);
                    checkErrorElement(response,DavConditions.N_SAP_source_and_destination_must_differ);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_FORBIDDEN);
                    checkErrorElement(response,DavConditions.N_SAP_source_and_destination_must_differ);
                    break;
                }
                // The new name differs from the old one only in letter case. MKCOL accepts 405
                // because /xxxdir survives case 18. COPY accepts 200 or 204 because
                // xxxdir/ANSI.TXT already exists from case 18. MOVE accepts 204 in case the server
                // sees the lowercase name as an existing resource.
                case 19: // rename to almost same name A->a
                {
                    String xxxdir = "/xxxdir";
                    String xxxfile = "/ANSI.TXT";
                    String yyyfile = "/ansi.TXT";

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED,HttpServletResponse.SC_METHOD_NOT_ALLOWED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,
                        HttpServletResponse.SC_OK, // resource overwritten (accepted)
                        HttpServletResponse.SC_CREATED,
                        HttpServletResponse.SC_NO_CONTENT // resource overwritten (accepted)
                    );

                    clear(request);
                    request.setMethod("MOVE");
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+yyyfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED,HttpServletResponse.SC_NO_CONTENT);

                    clear(request);
                    request.setMethod("HEAD");
                    request.setURI(getLocalpart()+xxxdir+yyyfile);
                    response = requester.perform(request);
                    // The resource must be reachable under the exact new lowercase name.
                    checkResponseCode(response,HttpServletResponse.SC_OK); // resource exists!
                    // Requires no Content-Location header, so the HEAD response does not name a
                    // different location for the resource.
                    Assert.assertTrue(response.getHeader("content-location")==null);
                    break;
                }
                // Starts from an empty /xxxdir holding one copied file. The collection listing
                // must show an href ending in /ANSI.TXT before the rename and one ending in
                // /ANSI2.TXT after it. 201 is expected because the Overwrite F target does not
                // exist yet.
                case 20: // rename and validate child list
                {
                    String xxxdir = "/xxxdir";
                    String xxxfile = "/ANSI.TXT";
                    String yyyfile = "/ANSI2.TXT";

                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("COPY");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile);
                    request.setURI(getLocalpart()+xxxfile);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setURI(getLocalpart()+xxxdir);
                    request.setHeader("Depth","1");
                    request.setBody("<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>");
                    // Asks for the 207 body to come back as a parsed Document. The null assertion
                    // below stops assertHrefEnding from receiving null.
                    request.expectsResponseDocument(true);
                    response = requester.perform(request);
                    checkResponseCode(response,207);
                    Document doc = response.getDocument();
                    Assert.assertTrue("response document is null",doc!=null);
                    assertHrefEnding(xxxfile, doc);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+yyyfile);
                    request.setURI(getLocalpart()+xxxdir+xxxfile);
                    request.setHeader("Overwrite","F");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED); 

                    clear(request);
                    request.setMethod("PROPFIND");
                    request.setURI(getLocalpart()+xxxdir);
                    request.setHeader("Depth","1");
                    request.setBody("<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>");
                    request.expectsResponseDocument(true);
                    response = requester.perform(request);
                    checkResponseCode(response,207);
                    doc = response.getDocument();
                    Assert.assertTrue("response document is null",doc!=null);
                    assertHrefEnding(yyyfile, doc);
                    break;
                }
                // The source is xxxdir/ANSI2.TXT, left by case 20's rename. Each destination name
                // ends in an encoded blank, once directly in /xxxdir and once in a freshly created
                // subdir, and each must be refused with 403. MKCOL expects 201 because case 20
                // recreated /xxxdir without a subdir.
                case 21: // destination contains blanks at the end
                {
                    String xxxdir = "/xxxdir";
                    String xxxfile = "/ANSI.TXT";
                    String xxxfile2 = "/ANSI2.TXT";

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+xxxfile+"%20");
                    request.setURI(getLocalpart()+xxxdir+xxxfile2);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_FORBIDDEN);

                    clear(request);
                    request.setMethod("MKCOL");
                    request.setURI(getLocalpart()+xxxdir+"/subdir");
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_CREATED);

                    clear(request);
                    request.setMethod("MOVE");
                    request.setHeader("Destination",getBaseAndLocalpart()+xxxdir+"/subdir"+xxxfile+"%20");
                    request.setURI(getLocalpart()+xxxdir+xxxfile2);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_FORBIDDEN);
                    break;
                }
                // Reached only by the last description, index 22. It deletes /xxxdir, accepting
                // 404 in case it is already gone.
                default: 
                {
                    String xxxdir = "/xxxdir";
                    // clean up
                    clear(request);
                    request.setMethod("DELETE");
                    request.setURI(getLocalpart()+xxxdir);
                    response = requester.perform(request);
                    checkResponseCode(response,HttpServletResponse.SC_NO_CONTENT,HttpServletResponse.SC_NOT_FOUND);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // The stack trace goes into the failure message so the report shows where the request
            // failed. Assertion failures are JUnit AssertionFailedError, an Error rather than an
            // Exception, so they pass through this catch unchanged.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Assert.fail(sw.getBuffer().toString());
        }
    }

    /**
     * Matches every href element at any depth, with the D prefix resolved through
     * DomPath.DEFAULT_NAMESPACE_BINDINGS. It is shared by every call of assertHrefEnding.
     */
    private final static DomPath DP_href = new DomPath("//D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS);

    /**
     * Fails unless some href text ends with ref; the loop stops at the first match. This is a
     * suffix test, so ref "/ANSI.TXT" matches ".../xxxdir/ANSI.TXT" but not
     * ".../xxxdir/ANSI2.TXT". The leading slash also keeps it from matching ".../XANSI.TXT". A
     * document with no href nodes fails.
     */
    private void assertHrefEnding(final String ref, final Document doc)
        throws Exception
    {
        Node[] nodes = DP_href.matchNodes(doc);
        boolean found = false;
        for (int i=0; i<nodes.length && !found; i++)
        {
            String text = DomElement.getText(nodes[i]);
            if (text.endsWith(ref)) found = true;
        }
        // The failure message includes the whole serialized response, so the listing the server
        // actually returned is visible in the report.
        if (!found)
            Assert.assertTrue("href ending in "+ref+" not found in response: "+DomSerializer.toString(doc,true),false);
    }





}
