package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;

public class IndexDoesNotExistOnServerException extends WcmException
{
  /**
   * Kept so callers can read the id without parsing the message. It may be null, since the
   * constructor accepts any value.
   */
  private final String m_indexId;

  public IndexDoesNotExistOnServerException(String indexId)
  {
    super("Index "+indexId+" doesn't exist on the index server.", false);
    m_indexId = indexId;
  }
  
  /**
   * Get the indexId of the not yet existing Index.
   * 
   * @return the indexId 
   */
  public String getIndexId()
  {
    return m_indexId;
  }
}
