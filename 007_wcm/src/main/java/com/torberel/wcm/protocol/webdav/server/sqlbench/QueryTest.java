/*
 * Sends a DAV SEARCH request whose body is a basicsearch document, requires a 207 status, and
 * prints the response size and the elapsed time. runTest builds the where clause from small
 * helpers that each wrap content between the start and end tags of a Name, and passes it to
 * buildBasic. buildBasic lays out the select, the scope, the where clause and the optional orderby
 * and limit parts. The test number picks the scope depth: test 0 searches depth 1 and test 1
 * searches depth infinity.
 */
package com.torberel.wcm.protocol.webdav.server.sqlbench;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dasl.BasicSearch;
import com.torberel.wcm.util.http.IResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test the functionality of QUERY method
 */
public class QueryTest extends TestMember {
  private static final String[] fns = {"/", "/"};
  private static final String[] desc = {"00 QUERY DEPTH 1",
                                        "01 QUERY DEPTH infinity"
  };
  /**
   * The property compared by both range conditions; it is static, so every instance shares it.
   */
  private static com.torberel.wcm.protocol.webdav.Name pTime = new Name("greenbytes.de", "time");

  /** get the number of tests provided in this class	 */
  public static int NrOfTests = desc.length;

  /** constructor	 */
  public QueryTest(Integer nr) {
    super(nr, desc[nr.intValue()]);
  }

  /** run the test  */
  protected void runTest() {
    // The timing line after the try is reached only when nothing is thrown, since both Assert.fail
    // and a failed response check throw.
    long start = System.currentTimeMillis();
    try {
      // clear last request and create the SEARCH request
      clear(m_request);
      // buildBasic turns Integer.MAX_VALUE into "infinity"; a null orderby and a limit of 0 leave
      // those elements out.
      String kwd = buildBasic(
          "<resourcetype/>",
          m_localpart + fns[nr],
          nr == 0 ? 1 : Integer.MAX_VALUE,
          exprAnd(exprGreaterEq(pTime, "1062882678875"), exprLessEq(pTime, "1082882678875")),
          null,
          0
          );
      m_request.setMethod("SEARCH");
      m_request.setURI(m_localpart + fns[nr]);
      m_request.setBody(kwd);
      IResponse presponse = m_requester.perform(m_request);
      // Only 207 is accepted here, because the two unused expected codes are passed on as -1.
      checkResponseCode(presponse, 207);
      // The size is the length of the parsed document's string form, not the raw byte count of the
      // body.
      System.err.println("Response size=" + presponse.getDocument().toString().length());
    } catch (Exception ex) {
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Assert.fail(sw.getBuffer().toString());
    }
    System.err.println(this.getName() + " took " + (System.currentTimeMillis() - start) + "msec.");
  }

  //////////////////////////////////////////////////////////////////////////////////////
  //
  // building DASL queries
  //
  private String exprGreaterEq(Name propname, String lit) {
    // For example, exprGreaterEq(pTime, "5") gives the gte start tag, a prop element holding
    // pTime's empty tag, a literal element holding 5, and then the gte end tag.
    return nestString(BasicSearch.N_gte, prop(propname) + literal(lit));
  }

  private String exprLessEq(Name propname, String lit) {
    return nestString(BasicSearch.N_lte, prop(propname) + literal(lit));
  }

  /**
   * The two operands are joined side by side, so each one must already be a complete element.
   */
  private String exprAnd(String cont1, String cont2) {
    return nestString(BasicSearch.N_and, cont1 + cont2);
  }

  private String nestString(Name name, String contents) {
    return name.getStartTag() + contents + name.getEndTag();
  }

  private String prop(Name propname) {
    return nestString(Consts.N_prop, propname.getEmptyTag());
  }

  private String literal(String lit) {
    return nestString(BasicSearch.N_literal, lit);
  }

  private static String buildBasic(String select, String href, int depth, String where, String orderby, int limit) {
    StringBuffer sb = new StringBuffer();
    // 1 maps to "1" and 0 maps to "0"; every other value, negatives included, becomes "infinity".
    String depthString = depth == 1 ? "1" : depth == 0 ? "0" : "infinity";
    sb.append("<searchrequest xmlns='DAV:'>");
    sb.append("  <basicsearch>");
    sb.append("    <select>");
    // A null select asks for all properties instead of a named list.
    if (select != null) {
      sb.append("      <prop>");
      sb.append("        ").append(select);
      sb.append("      </prop>");
    }
    else {
      sb.append("<allprop/>");
    }
    sb.append("    </select>");
    sb.append("    <from>");
    sb.append("      <scope>");
    sb.append("        <href>").append(href).append("</href>");
    sb.append("        <depth>").append(depthString).append("</depth>");
    sb.append("      </scope>");
    sb.append("    </from>");
    if (where != null) {
      sb.append("    <where>");
      sb.append("      ").append(where);
      sb.append("    </where>");
    }
    if (orderby != null) {
      sb.append("    <orderby>");
      sb.append("      ").append(orderby);
      sb.append("    </orderby>");
    }
    if (limit > 0) {
      sb.append("    <limit>");
      sb.append("      <nresults>").append(limit).append("</nresults>");
      sb.append("    </limit>");
    }
    sb.append("  </basicsearch>");
    sb.append("</searchrequest>");
    return sb.toString();
  }
}
