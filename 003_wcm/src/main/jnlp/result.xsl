<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the results written by XMLHandler (results/link, description, start, end, test) as HTML.
     AwtTestApplet copies this file from its codebase beside the result files and into the saved zip. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/results">
    <html>
      <head><title>Environment Test Results</title></head>
      <body>
        <h2><xsl:value-of select="description"/></h2>
        <p>
          <xsl:if test="start">Started: <xsl:value-of select="start"/><br/></xsl:if>
          <xsl:if test="end">Finished: <xsl:value-of select="end"/><br/></xsl:if>
          <xsl:for-each select="link">
            <a href="{@linkdst}"><xsl:value-of select="."/></a><br/>
          </xsl:for-each>
        </p>
        <table border="1" cellpadding="3" cellspacing="0">
          <tr><th>Test</th><th>Result</th><th>Start</th><th>End</th><th>Message</th></tr>
          <xsl:apply-templates select="test">
            <xsl:with-param name="indent" select="''"/>
          </xsl:apply-templates>
        </table>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="test">
    <xsl:param name="indent"/>
    <tr valign="top">
      <td><xsl:value-of select="$indent"/><xsl:value-of select="name"/></td>
      <td>
        <xsl:choose>
          <xsl:when test="testresult/result = 0">Not started</xsl:when>
          <xsl:when test="testresult/result = 1">Running</xsl:when>
          <xsl:when test="testresult/result = 2"><font color="green">OK</font></xsl:when>
          <xsl:when test="testresult/result = 3"><font color="red">Initialization failed</font></xsl:when>
          <xsl:when test="testresult/result = 4"><font color="red">Test failed</font></xsl:when>
          <xsl:when test="testresult/result = 5"><font color="red">Finish failed</font></xsl:when>
          <xsl:otherwise><xsl:value-of select="testresult/result"/></xsl:otherwise>
        </xsl:choose>
      </td>
      <td><xsl:value-of select="testresult/start"/></td>
      <td><xsl:value-of select="testresult/end"/></td>
      <td>
        <xsl:copy-of select="testresult/message/node()"/>
        <xsl:if test="testresult/throwable">
          <pre><xsl:apply-templates select="testresult/throwable/node()" mode="pre"/></pre>
        </xsl:if>
      </td>
    </tr>
    <xsl:apply-templates select="subtests/test">
      <xsl:with-param name="indent" select="concat($indent, '&#160;&#160;&#160;&#160;')"/>
    </xsl:apply-templates>
  </xsl:template>

  <!-- inside a stack trace XMLHandler writes each newline as <br/> -->
  <xsl:template match="br" mode="pre"><xsl:text>&#10;</xsl:text></xsl:template>
  <xsl:template match="text()" mode="pre"><xsl:value-of select="."/></xsl:template>
</xsl:stylesheet>
