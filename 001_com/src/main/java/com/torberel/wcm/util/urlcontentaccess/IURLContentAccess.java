package com.torberel.wcm.util.urlcontentaccess;

import java.io.InputStream;
import java.util.Properties;

/**
 * Through URLContentAccess, the two-argument readContent passes cacheID as the url too, so
 * implementations reached that way see only the three-argument form.
 */
public interface IURLContentAccess
{
  /**
   * @param  cacheID
   * @return IURLContent
   * */
  public IURLContent readContent(String cacheID, boolean withMimeMultiparts)
      throws URLContentAccessException;

  /*
   * @param cacheID       the cacheID
   * @param url           The url
   * @return the IURLContent
   **/
  public IURLContent readContent(String cacheID, String url, boolean withMimeMultiparts)
      throws  URLContentAccessException;

  /**
   * Called to store the content in the underlying system.
   */
  public void storeContent(String cacheID, InputStream content, String mimeType, long length, String ifilename, Properties properties, Properties structureProperties, boolean withMimeMultiparts, String sid, String userid)
      throws
      URLContentAccessException;
}
