package com.torberel.wcm.util.urlcontentaccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Protocol plugin for http: and https: URLs: a GET of the URL; the reply's header fields (names in
 * lower case, repeated fields joined by commas). A reply other than 2xx fails.
 */
public class HttpProtocolPlugin implements IProtocolPlugin
{
  private HttpURLConnection m_connection;

  public void init(String urlString) throws IOException
  {
    m_connection = (HttpURLConnection)new URL(urlString).openConnection();
    m_connection.setRequestMethod("GET");
    int status = m_connection.getResponseCode();
    if (status < 200 || status >= 300)
    {
      m_connection.disconnect();
      throw new IOException("GET " + urlString + ": " + status + " " + m_connection.getResponseMessage());
    }
  }

  public InputStream getInputStream() throws IOException
  {
    return m_connection.getInputStream();
  }

  public HeaderFields getHeaderFields() throws IOException
  {
    HashMap fields = new HashMap();
    for (Iterator it = m_connection.getHeaderFields().entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry)it.next();
      // the status line comes without a name
      if (entry.getKey() == null)
      {
        continue;
      }
      StringBuffer value = new StringBuffer();
      for (Iterator values = ((List)entry.getValue()).iterator(); values.hasNext();)
      {
        if (value.length() > 0)
        {
          value.append(", ");
        }
        value.append(values.next());
      }
      fields.put(entry.getKey(), value.toString());
    }
    return new HeaderFields(fields);
  }
}
