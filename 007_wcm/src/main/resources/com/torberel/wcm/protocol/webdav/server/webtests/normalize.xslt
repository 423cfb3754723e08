<?xml version="1.0" encoding="UTF-8"?>
<!--
  Normalizes a WebDAV response body before it is compared with a reference result
  (server/webtests/Xslt): hrefs lose scheme and authority and name the test base and the web
  repository paths of the external site (extprefix, extbase) by placeholders; values that change
  on every run (dates, entity tags, lock tokens) are replaced by a marker; elements are written
  with the default namespace of their own namespace, so server prefixes don't count; responses (if
  sortResponses), propstats and properties are sorted.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:D="DAV:">

  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:param name="base"/>
  <xsl:param name="sortResponses" select="true()"/>
  <xsl:param name="extbase"/>
  <xsl:param name="extprefix"/>

  <xsl:template match="/">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="D:multistatus">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:choose>
        <xsl:when test="string($sortResponses) = 'true'">
          <xsl:apply-templates select="D:response">
            <xsl:sort select="D:href"/>
          </xsl:apply-templates>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="D:response"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="*[not(self::D:response)]"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="D:response">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:apply-templates select="*[not(self::D:propstat)]"/>
      <xsl:apply-templates select="D:propstat">
        <xsl:sort select="D:status"/>
      </xsl:apply-templates>
    </xsl:element>
  </xsl:template>

  <xsl:template match="D:prop">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:apply-templates select="*">
        <xsl:sort select="namespace-uri()"/>
        <xsl:sort select="local-name()"/>
      </xsl:apply-templates>
    </xsl:element>
  </xsl:template>

  <!-- values that differ from run to run -->
  <xsl:template match="D:getlastmodified | D:creationdate | D:getetag | D:locktoken/D:href">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:if test="normalize-space(.) != ''">(volatile)</xsl:if>
    </xsl:element>
  </xsl:template>

  <xsl:template match="D:href">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:call-template name="placeholders">
        <xsl:with-param name="uri">
          <xsl:call-template name="path">
            <xsl:with-param name="uri" select="normalize-space(.)"/>
          </xsl:call-template>
        </xsl:with-param>
      </xsl:call-template>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*">
    <xsl:element name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:apply-templates select="@*"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="@*">
    <xsl:attribute name="{local-name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="."/>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="text()">
    <xsl:value-of select="normalize-space(.)"/>
  </xsl:template>

  <!-- an absolute URI loses scheme and authority -->
  <xsl:template name="path">
    <xsl:param name="uri"/>
    <xsl:choose>
      <xsl:when test="contains($uri, '://')">
        <xsl:value-of select="concat('/', substring-after(substring-after($uri, '://'), '/'))"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$uri"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the external site's paths (longest first) and the test base as placeholders -->
  <xsl:template name="placeholders">
    <xsl:param name="uri"/>
    <xsl:choose>
      <xsl:when test="$extprefix != '' and starts-with($uri, $extprefix)">
        <xsl:value-of select="concat('{extprefix}', substring-after($uri, $extprefix))"/>
      </xsl:when>
      <xsl:when test="$extbase != '' and starts-with($uri, $extbase)">
        <xsl:value-of select="concat('{extbase}', substring-after($uri, $extbase))"/>
      </xsl:when>
      <xsl:when test="$base != '' and starts-with($uri, $base)">
        <xsl:value-of select="concat('{base}', substring-after($uri, $base))"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$uri"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
