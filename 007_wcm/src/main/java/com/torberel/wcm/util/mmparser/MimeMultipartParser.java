/*
 * Reads a multipart/form-data body part by part, from either a servlet request or an
 * HttpURLConnection. Each constructor copies the headers into HeaderFields, checks the content
 * type, reads content-length, wraps the body in an MMInputStream and calls init. init derives the
 * boundary and consumes the first delimiter line. Callers then call nextPart repeatedly: it reads
 * one part's header lines with nextLine and hands the shared stream and boundary to a ParamPart or
 * FilePart. It returns null once no further header lines arrive.
 */
package com.torberel.wcm.util.mmparser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class MimeMultipartParser {
  private String m_contentType;
  private int m_contentLength;
  private String m_boundary;
  private MMInputStream m_inputStream;
  private HeaderFields m_headers;
  private FilePart m_lastFilePart;
  /**
   * Shared line buffer for nextLine, so a single header line must stay below 8192 bytes.
   */
  private byte [] m_buf = new byte [8192];


  
  public MimeMultipartParser(HttpServletRequest req) throws IOException {
    m_headers = new HeaderFields();
    for (Enumeration en = req.getHeaderNames(); en.hasMoreElements(); ) {
      String name = (String) en.nextElement();
      String value = req.getHeader(name);
      m_headers.setHeaderField(name, value);
    }
    
    // The lower-case key works because HeaderFields lower-cases names when storing them, however
    // the request spelled them.
    m_contentType = m_headers.getHeaderField("content-type");
    if (m_contentType == null) {
      throw new IOException("Content type is not multipart/form-data");
    }
    if (!m_contentType.toLowerCase().startsWith("multipart/form-data")) {
      throw new IOException("Content type is not multipart/form-data");
    }
    // A missing or non-numeric content-length gives -1.
    try {
      m_contentLength = Integer.parseInt(m_headers.getHeaderField("content-length"));
    } catch (NumberFormatException e) {
      m_contentLength = -1;
    }

    m_inputStream = new MMInputStream(((ServletRequest) req).getInputStream());
    init();
  }


  public MimeMultipartParser(HttpURLConnection con) throws IOException {
    m_headers = new HeaderFields();
    // Starts at index 1 because index 0 can hold the status line with a null key, which would end
    // the loop at once.
    for (int i=1; ; i++) {
      String headerFieldKey = con.getHeaderFieldKey(i);
      if (headerFieldKey == null) {
        break;
      }
      String value = con.getHeaderField(i);
      m_headers.setHeaderField(headerFieldKey, value);
    }
    
    m_contentType = m_headers.getHeaderField("content-type");
    if (m_contentType == null) {
      throw new IOException("Content type is not multipart/form-data");
    }
    if (!m_contentType.toLowerCase().startsWith("multipart/form-data")) {
      throw new IOException("Content type is not multipart/form-data");
    }
    try {
      m_contentLength = Integer.parseInt(m_headers.getHeaderField("content-length"));
    } catch (NumberFormatException e) {
      m_contentLength = -1;
    }

    m_inputStream = new MMInputStream(con.getInputStream());
    init();
  }

  
  
  private void init() throws IOException {
    // Example: "multipart/form-data; boundary=abc" gives "--abc", which the first body line must
    // start with. Surrounding quotes and any following parameter are dropped.
    m_boundary = findBoundary(m_headers.getHeaderField("content-type"));
    if (m_boundary == null) {
      throw new IOException("No mime-multipart bondary was found in the content type.");
    }
  
    // The first line must be the opening delimiter, so a body with preamble text before it is
    // rejected; reading it here leaves the stream at the first part's headers.
    String line = nextLine();
    if (line ==null) {
      throw new IOException("Invalid multipart form data received.");
    }
    if (!line.startsWith(m_boundary)) {
      throw new IOException("Invalid multipart form data received.");
    }
  }




  /**
   * Reads header lines until a blank line or end of stream; lines without a colon are skipped.
   */
  public AbstractPart nextPart() throws IOException {
    // All parts read from one stream, so the previous file part's stream is closed before its body
    // could be mistaken for headers.
    if (m_lastFilePart != null) {
      m_lastFilePart.getInputStream().close();
      m_lastFilePart = null;
    }
    HeaderFields header = new HeaderFields();
    while (true) {
      String line = nextLine();
      int pos;
      if ((line == null) || line.equals("")) {
        if (header.size() == 0) {
          // No headers before the blank line or end of stream means there are no more parts.
          return null;
        }
        String name=null;
        String filename = null;
        String dispinfo = header.getHeaderField("content-disposition");
        if (dispinfo != null) {
          pos = dispinfo.indexOf("name=\"");
          int pos2 = dispinfo.lastIndexOf(";");
          if (pos == -1) {
            throw new IOException("Malformed content-disposition in multipart header: " + dispinfo);
          }
          if (pos2 < pos) {
            name = dispinfo.substring(pos + 6, dispinfo.length() - 1);
          }
          else {
            // Example: for form-data; name="file1"; filename="a.txt", pos2 is the last ";", and
            // pos2 - 1 drops the closing quote, giving file1; for form-data; name="x" the ";"
            // comes first, so the name runs to the final quote.
            name = dispinfo.substring(pos + 6, pos2 - 1);
          }
          pos = dispinfo.indexOf("filename=\"", pos2);
          if (pos > -1) {
            // Example: filename="C:\dir\a.txt" yields C:\dir\a.txt, then a.txt after the directory
            // is stripped below; "/" is tried first, then "\".
            filename = dispinfo.substring(pos + 10, dispinfo.length() - 1);
            pos = filename.lastIndexOf("/");
            if (pos == -1) {
              pos = filename.lastIndexOf("\\");
            }
            if (pos > -1) {
              // strip the client's directory path, including the separator
              filename = filename.substring(pos + 1);
            }
          }
        } // if (dispinfo != null)
        else {
          filename = header.getHeaderField("x-compid");
          if (filename == null) {
            throw new IOException("Multipart header contains no content-diposition or x-compid.");
          }
          // Without a content-disposition, the x-compid value serves as the file name under this
          // fixed field name.
          name = "sap_contentserver_component";
        }
        String contentType = header.getHeaderField("content-type");
        if (contentType == null) {
          // The default is stored in the part's own header map, which reaches only a FilePart.
          header.setHeaderField("content-type", "text/plain");
        }
        if (filename == null) {
          return new ParamPart(name, m_inputStream, m_boundary);
        }
        else {
          if (filename.equals("")) {
            // An empty filename, as sent for a file field left blank, still yields a FilePart, but
            // with a null name.
            filename = null;
          }
          m_lastFilePart = new FilePart(name, m_inputStream, m_boundary, filename, header);
          return m_lastFilePart;
        }
        
      } // if ((line == null) || line.equals(""))
      pos = line.indexOf(":");
      if (pos > -1) {
        String hname = line.substring(0,pos);
        String hvalue = line.substring(pos+1).trim();
        header.setHeaderField(hname, hvalue);
      }
    } // while (true)
  } // nextPart()



  private String findBoundary(String line) {
    // Takes the last boundary= in the header; the +9 below skips exactly those nine characters.
    int index = line.lastIndexOf("boundary=");
    if (index == -1) {
      return null;
    }
    String value = line.substring(index + 9).trim();
    if (value.startsWith("\"")) {
      int end = value.indexOf('"', 1);
      // An unclosed quote keeps everything after the opening quote.
      value = (end == -1) ? value.substring(1) : value.substring(1, end);
    }
    else {
      int end = value.indexOf(';');
      if (end != -1) {
        value = value.substring(0, end).trim();
      }
    }
    return "--" + value;
  }


  private String nextLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    // Example: Content-Type: text/plain followed by CRLF returns 26 bytes and the line
    // Content-Type: text/plain; a bare CRLF gives the empty string that ends a header block.
    int bytesRead = m_inputStream.readLine(m_buf, 0, m_buf.length);
    if (bytesRead != -1) {
      // ISO-8859-1 maps each byte to one char, so string length equals bytes read.
      sb.append(new String(m_buf, 0, bytesRead, "ISO-8859-1"));
    }
    // A read that fills the whole buffer is treated as a line too long to hold, rather than being
    // split across calls.
    if (bytesRead == m_buf.length) {
      throw new IOException("Malformed mime multipart header (buffer overrun).");
    }
    if (sb.length() == 0) {
      return null;
    }
    // Removes the last two characters, taken as the CRLF ending of the line.
    sb.setLength(sb.length()-2);
    return sb.toString();
  }
  
}
