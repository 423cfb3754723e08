package com.torberel.wcm.util.cron;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.URL;
import com.torberel.wcm.util.urlcontentaccess.IURLContent;
import com.torberel.wcm.util.urlcontentaccess.URLContentAccess;

import java.io.InputStream;
import java.util.Date;

/**
 * Crontab data from a URL; the content object is obtained once, in the constructor.
 */
public class CrontabDataURL implements ICrontabData {
  
  /**
   * Stores the <code>URL</code> where the <code>CrontabData</code>-<code>InputStream</code> comes from
   */
  private URL m_URL;

  /**
   * Stores the <code>URLContent</code> to access the <code>CrontabData</code>-content
   */
  private IURLContent m_Content = null;
  
  /**
   * Stores the CrontabData's <code>lastModified()</code>-time
   */
  private long m_LastModified = 0;

  /**
   * Constructor: Creates a new <code>CrontabData</code> from a <code>URL</code>
   * @param url
   * @throws WcmException if <code>CrontabData<code>-<code>URL</code> is unable to get <code>Content</code>
   */
  public CrontabDataURL( URL url ) throws WcmException {
    m_URL = url;
    
		try {
      // Any failure here is rethrown as a WcmException.
      m_Content = URLContentAccess.getInstance().readContent( url.toString(), true );
		} 
		catch (Exception e) {
      throw new WcmException ( e );
    }

  }
  
  
  /**
   * @see com.torberel.wcm.util.cron.ICrontabData#getName()
   */
  public String getName() {
    return m_URL.toString();
  }

  /**
   * @see com.torberel.wcm.util.cron.ICrontabData#getInputStream()
   */
  public InputStream getInputStream() throws WcmException {
    if ( m_Content != null ) {
      Date now = new Date();
      // lastModified reports when a stream was last handed out, not when the source changed. It is
      // 0 until the first call.
      m_LastModified = now.getTime();
      return m_Content.getInputStream();
    }
    else
    {
      throw new WcmException( "CrontabDataURL: unable to access " + getName() );
    }
  }

  /**
   * @see com.torberel.wcm.util.cron.ICrontabData#lastModified()
   */
  public long lastModified() throws WcmException {
    return m_LastModified;
  }

}
