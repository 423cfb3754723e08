/*
 * Runs a numbered chain of WebDAV cross-repository checks, one per instance, where the
 * constructor's index selects both the description and the branch in runTest. The steps depend on
 * server state left by earlier ones: step 1 empties and fills the target collection named by the
 * "base2" system property, step 2 overwrites it, step 3 moves the source tree there, and step 4
 * inspects the source afterwards. Requests are built on the inherited request object, sent through
 * requester and checked against status codes or response files named "CR-" plus the formatted step
 * number. Any Exception raised during a step becomes a test failure carrying its stack trace.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.util.http.IResponse;

import java.util.List;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CrossRepositoryTest extends TestMember {

  /* *****************************
  * Properties
  ********************************/
  private final static String[] desc = {
    "00 CR setup",
    "01 CR COPY complete test tree to target",
    "02 CR COPY/overwrite complete test tree to target",
    "03 CR MOVE tree including versioned resource",
    "04 CR PROPFIND on source namespace after move",
    "05 CR attempt BIND to other namespace",
    "06 CR move resource with ACL",
    "   CR cleanup"
  };

  /** target collection (namespace) used for tests */
  static String targetCollection = null;

  static{
    // Read once when the class loads; if "base2" is not set the target collection stays null.
    targetCollection = System.getProperty("base2", null);
  }

  /**
   * Equals the eight entries of desc, so the final "cleanup" index 7 is also run and lands in the
   * default branch.
   */
  public static int NrOfTests=desc.length;

  public CrossRepositoryTest (Integer nr){
	// nr indexes desc directly, so it must lie between 0 and NrOfTests-1 or the array access
	// throws.
	super(nr, desc[nr.intValue()]);
  }

  protected void runTest() {
    
    // fix resource identifier
    if (nr == 0){
      // Only step 0 registers "CR" as the log identifier for the whole sequence.
      super.logIdentifier("CR");
    }

    // we assume if a file "CR-xxx.txt" exists
    // it contains the expected respone
    String respfile = "CR-"+THREEDIGITS.format(nr)+".txt";
    try {
      IResponse response = null;
      switch (nr)
      {        
      
        // Test 0: setup, nothing to do here
        case 0:
          break;
          
        // Test 1: copy collection to other namespace
        case 1:
          clear(request);
          request.setMethod("DELETE");
          request.setURI (targetCollection);
          response = requester.perform(request);
          // Both 204 and 404 pass, so the step works whether or not an earlier run left the target
          // behind; afterwards the COPY must create it and answer 201.
          checkResponseCode(response, 204, 404);
          
          clear(request);
          request.setMethod("COPY");
          request.setURI(getLocalpart());
          // The request URI is the local part while Destination is absolute, built from the base
          // plus the target path.
          request.setHeader( "Destination", getBase()+targetCollection);
          response = requester.perform(request);
          checkResponseCode(response, 201);
          break;

        // Test 2: copy collection to other namespace again (overwrite)
        case 2:
          clear(request);
          request.setMethod("COPY");
          request.setURI(getLocalpart());
          request.setHeader( "Overwrite", "T");
          request.setHeader( "Destination", getBase()+targetCollection);
          response = requester.perform(request);
          // The target exists since step 1, so with Overwrite "T" the expected answer is 204
          // rather than 201.
          checkResponseCode(response, 204);
          break;
                                
        // Test 3: MOVE collection to other namespace again (overwrite)
        case 3:
          // version-control member
          clear(request);
          // Putting Worddatei.doc under version control first makes the following MOVE carry a
          // versioned member; 200 and 201 are both accepted.
          request.setMethod("VERSION-CONTROL");
          request.setURI( getLocalpart()+"/Worddatei.doc");
          response = requester.perform(request);
          checkResponseCode(response, 200, 201);
          
          clear(request);
          request.setMethod("MOVE");
          request.setURI(getLocalpart());
          request.setHeader( "Overwrite", "T");
          request.setHeader( "Destination", getBase()+targetCollection);
          response = requester.perform(request);
          // A 207 multistatus is required and its body is compared with the step's response file.
          checkResponseCode(response, 207);
          checkResponseDocument(response, respfile, null);
          break;
                                
        // Test 4: PROPFIND on old namespace after move
        case 4:
          clear(request);
          request.setMethod("PROPFIND");
          request.setURI(getLocalpart());
          request.setHeader( "Depth", "1");
          // An empty prop element with Depth 1 lists the collection and its direct members as they
          // are after the move.
          request.setBody("<propfind xmlns='DAV:'><prop/></propfind>");
          response = requester.perform(request);
          checkResponseCode(response, 207);
          checkResponseDocument(response, respfile, null);
          break;
                                
        // Test 5: BIND resource to another namespace; if the server
        // accepts it, the parent set must reflect the new binding
        case 5:
          clear(request);
          request.setMethod("BIND");
          // This header is sent along with the request to ask the server to accept the BIND
          // method.
          request.setHeader( "x-greenbytes-resource-context", "allow-bind-method=yes");
          request.setURI(targetCollection);
          // The body binds the new segment "testbind" inside the target collection to the absolute
          // href of Worddatei.doc under the source.
          request.setBody("<bind xmlns='DAV:'><segment>testbind</segment><href>"+getBaseAndLocalpart()+"/Worddatei.doc"+"</href></bind>");
          response = requester.perform(request);
          // Only a 2xx status counts as an accepted bind; any other status ends the step without
          // further checks.
          if ((response.getStatus() < 300) && (response.getStatus() >= 200)){
            // is bind, must change result, cleanup
            Element pset = getProperty(getLocalpart()+"/Worddatei.doc",Consts.N_parent_set);
            List parents = DomElement.getChildren(pset, Consts.N_parent);
            // After the bind the resource has two parents: its original collection and the new
            // binding in the target.
            Assert.assertTrue(parents.size() == 2);
            
            clear(request);
            request.setMethod("DELETE");
            // Deletes only the "testbind" binding, so the resource stays at its original path and
            // its parent set drops back to one.
            request.setURI (getBase()+targetCollection+"/testbind");
            response = requester.perform(request);
            checkResponseCode(response, 204);
            
            pset = getProperty(getLocalpart()+"/Worddatei.doc",Consts.N_parent_set);
            parents = DomElement.getChildren(pset, Consts.N_parent);
            Assert.assertTrue(parents.size() == 1);
          }
          break;
          
        // Test 6: move resource with ACL, check ACL on the targets
        case 6:
          // create resource
          clear(request);
          request.setMethod("PUT");
          request.setURI(getLocalpart()+"/acltest");
          request.setBody("testcontent");
          response = requester.perform(request);
          checkResponseCode(response, 201);

          // set ACL
          request.setMethod("ACL");
          request.setURI( getLocalpart()+"/acltest");
          request.setBody( "<acl xmlns='DAV:'>"+
              "<ace><principal><all/></principal>  <grant><privilege><read/></privilege></grant></ace>"+
              "<ace><principal><all/></principal>  <grant><privilege><write/></privilege></grant></ace>"+
              "<ace><principal><all/></principal>  <grant><privilege><write-acl/></privilege></grant></ace>"+
              "</acl>");
          response = requester.perform(request);
          // allow 403 and 501 as well
          checkResponseCode(response, 200, 403, 501);
          // A 403 must carry a protected-ace-conflict precondition element in its body; a 501
          // passes with no further checks.
          if (response.getStatus()==403){
        	    // if forbidden: check preconditon error body
                NodeList elements = DomElement.getElements(response.getDocument().getDocumentElement(),Consts.N_protected_ace_conflict);
                Assert.assertTrue(elements.getLength()>0);          
          }
          else if (response.getStatus() == 200){
        	// PROPFIND on ACL
            clear(request);
            request.setMethod("PROPFIND");
            request.setURI(getLocalpart()+"/acltest");
            request.setHeader( "Depth", "0");
            response = requester.perform(request);
            // All three ACL PROPFINDs compare against the same response file, each passing a
            // DomPath on the response href.
            checkMultistatus("<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
                             respfile,
                             new DomPath("/D:multistatus/D:response/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS));
            
            // MOVE
            //
            clear(request);
            request.setMethod("MOVE");
            request.setURI(getLocalpart()+"/acltest");
            request.setHeader( "Overwrite", "T");
            // The first move stays in the same namespace, renaming acltest to acltest2.
            request.setHeader( "Destination", getBaseAndLocalpart()+"/acltest2");
            response = requester.perform(request);
            checkResponseCode(response, 201);

            
            // PROPFIND on ACL
            //
            clear(request);
            request.setMethod("PROPFIND");
            request.setURI(getLocalpart()+"/acltest2");
            request.setHeader( "Depth", "0");
            response = requester.perform(request);
            checkMultistatus("<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
                             respfile,
                             new DomPath("/D:multistatus/D:response/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS));
            
            // MOVE (overwrite with ACL)
            //
            clear(request);
            request.setMethod("MOVE");
            request.setURI(getLocalpart()+"/acltest2");
            request.setHeader( "Overwrite", "T");
            // The second move crosses into the target collection; 403 is accepted and then the ACL
            // check on the target is skipped.
            request.setHeader( "Destination", getBase()+targetCollection+"/acltest");
            response = requester.perform(request);
            checkResponseCode(response, 201, 403);
                        
            if (response.getStatus() == 201){
                // PROPFIND on ACL
                //
                clear(request);
                request.setMethod("PROPFIND");
                // As with the DELETE in step 1, the target path is used without the base.
                request.setURI(targetCollection+"/acltest");
                request.setHeader( "Depth", "0");
                response = requester.perform(request);
                checkMultistatus("<propfind xmlns='DAV:'><prop><acl/></prop></propfind>",
                               respfile,
                               new DomPath("/D:multistatus/D:response/D:href",DomPath.DEFAULT_NAMESPACE_BINDINGS));
            }
          }
          break;
          
        // Reached by the cleanup index 7 and any other number, and does nothing.
        default:
          
      }
    }
    catch (Exception x)
    {
      java.io.StringWriter sw = new java.io.StringWriter();
      // The stack trace is written into a string so the failure message shows where the exception
      // arose.
      x.printStackTrace( new java.io.PrintWriter( sw ) );
      Assert.fail (sw.getBuffer().toString());
    }
  }
}
