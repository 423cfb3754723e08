package com.torberel.wcm.repository;

import java.io.InputStream;

/**
 * Implementation class for IVaryingContent.
 */
public class VaryingContent extends Content implements IVaryingContent {

  /**
   * Fixed at construction; there is no setter.
   */
  private boolean isVarying;

  /**
   * Constructor
   * @param inputStream stream of the content
   * @param mediaType Type of the content
   * @param contentLength length of the content
   * @param encoding encoding of the content
   * @param language language of the content
   * @param isVarying whether the content is varying
   */
  public VaryingContent(InputStream inputStream, String mediaType, long contentLength, String encoding, String language, boolean isVarying) {
    // Stream, type, length, encoding and language are all kept by Content, and only the flag is
    // held here.
    super(inputStream, mediaType, contentLength, encoding, language);
    this.isVarying = isVarying;
  }

  public boolean isVarying() {
    return this.isVarying;
  }
}
