/*
 * Parses one HTML start or end tag from an HTMLInput into a private char buffer, then lets callers
 * read and edit the tag's name and attributes in place. parse copies the raw tag text into
 * m_buffer and records the name and each attribute name and value as start/length offsets into it.
 * Attribute data sits in parallel arrays indexed by attribute number, and names and values become
 * Strings only on demand, then are cached. Edits go through replace, which splices the buffer and
 * shifts stored offsets lying after the edit, so toString, copyTo and writeTo return the edited
 * text. parse must run before the accessors, and each call clears the previous tag.
 */
package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.Writer;

class HTMLElementImpl implements IHTMLElementStart
{
  private final static Location log = Location.getLocation(HTMLElementImpl.class);
  /**
   * Attribute arrays grow by ATTR_INC slots when full; the text buffer grows by at least
   * BUFFER_INC chars.
   */
  private final static int ATTR_INC = 10;
  private final static int ATTR_START = 10;
  private final static int BUFFER_INC = 1280;
  /**
   * Holds the raw tag text beginning at the '<'; every start offset below indexes into it.
   */
  private char[] m_buffer = new char[16384];
  private int m_length;
  private String m_name;
  private int m_nameStart;
  private int m_nameLength;
  /**
   * Number of used slots in the parallel attribute arrays; slot i of each array describes
   * attribute i.
   */
  private int m_attrCount;
  private int[] m_attrNStart = new int[ATTR_START];
  private int[] m_attrNLength = new int[ATTR_START];
  /**
   * A value start of 0 means the attribute has no '=value' part; position 0 holds the '<', so it
   * can't be a real value start.
   */
  private int[] m_attrVStart = new int[ATTR_START];
  private int[] m_attrVLength = new int[ATTR_START];
  /**
   * Lazy caches: null means the text must still be cut out of m_buffer.
   */
  private String[] m_attrName = new String[ATTR_START];
  private String[] m_attrValue = new String[ATTR_START];
  private boolean m_isEmpty;
  private boolean m_isEndTag;

  public HTMLElementImpl()
  {
  }

  // assumes that the initial '<' is already consumed
  public void parse(HTMLInput in)
      throws HTMLException, IOException
  {
    reset();

    int len = in.getLength();

    // A length of 2 with '/' at index 1 means the caller consumed "</", so this is an end tag and
    // its name begins after the slash.
    if (len == 2 && in.charAt(1) == '/')
    {
      m_isEndTag = true;
    }

    // Offsets come from the input's running length, which counts from the '<'; because the whole
    // input text is copied into m_buffer at the end, they index m_buffer directly.
    m_nameStart = len;

    if (!in.readNonWSUntil('>', '/'))
    {
      throw new HTMLException("cannot parse tag name: " + in.location());
    }

    m_nameLength = in.getLength() - m_nameStart;

    in.readWS();

    if (!m_isEndTag)
    {
      for (;;)
      {
        int c = in.next();

        if (c == -1)
        {
          //didnt find tag end
          throw new HTMLException("element unexpected end of input: " + in.location());
        }
        if (Character.isWhitespace((char)c))
        {
          in.readWS();
          continue;
        }

        switch (c)
        {
          case '>':
            break;

          // '/>' marks an empty element; a '/' followed by anything else is dropped together with
          // that next character.
          case '/':
            c = in.next();

            if (c == '>')
            {
              m_isEmpty = true;

              break;
            }
            continue;

          default:
            in.pushBack();

            // When no name is found, parseAttribute pushes back the stopping character, so the
            // next pass handles it as '>' or '/'.
            if (parseAttribute(in))
            {
              in.readWS();

              continue;
            }

            if (log.beDebug())
            {
              log.debugT("parse(117)", "did not parse attribue at: " + in.location());
            }
            continue;
        }

        break;
      }
    }
    else
    {
      // End tags keep no attributes: everything up to '>' is skipped, then the '>' is consumed; a
      // missing '>' is only logged.
      in.readUntil('>');

      int c = in.next();

      switch (c)
      {
        case -1:
          if (log.beInfo())
          {
            log.infoT("parse(137)", "unexpected end of input: " + in.location());
          }
          break;

        case '>':
          break;

        default:
          if (log.beInfo())
          {
            log.infoT("parse(142)", "should not happen in end tag " + in.location());
          }
      }
    }

    len = in.getLength();

    // m_length is 0 after reset, so growing here copies nothing before the input text overwrites
    // the buffer.
    ensureWriteable(len);

    in.copyTo(m_buffer, 0);

    m_length = len;
  }

  public String getName()
  {
    if (m_name == null)
    {
      // A start of 0 is treated as having no name.
      if (m_nameStart > 0)
      {
        m_name = new String(m_buffer, m_nameStart, m_nameLength);
      }
      else
      {
        m_name = "";
      }
    }

    return m_name;
  }

  public int getNameLength()
  {
    return m_nameLength;
  }

  public boolean hasName(String name)
  {
    if (m_name != null)
    {
      return m_name.equalsIgnoreCase(name);
    }

    // Compares against the buffer so no String is created while the name isn't cached yet.
    return equalsIgnoreCase(name, m_nameStart, m_nameLength);
  }

  public int copyTo(char[] ch, int offset)
  {
    System.arraycopy(m_buffer, 0, ch, offset, m_length);

    return m_length;
  }

  public int writeTo(Writer writer)
      throws IOException
  {
    writer.write(m_buffer, 0, m_length);

    return m_length;
  }

  public int length()
  {
    return m_length;
  }

  public boolean isEmpty()
  {
    return m_isEmpty;
  }

  public int getNumberOfAttributes()
  {
    return m_attrCount;
  }

  public void setValueOf(int index, String value)
  {
    checkIndex(index);

    m_attrValue[index] = value;

    int pos = m_attrVStart[index];
    int len = m_attrVLength[index];

    // Example: for 'checked' at 10 with length 7, setting "x" inserts ="x" at 17, so the value
    // starts at 19 with length 1.
    if (pos == 0)
    {
      // currently no value, add one
      pos = m_attrNStart[index] + m_attrNLength[index];

      value = quote(value, "=");

      replace(pos, 0, value);

      m_attrVStart[index] = pos + 2; // skip = and quote
      m_attrVLength[index] = value.length() - 3; // quotes + =
    }
    else
    {
      // current value is quoted by " or '
      if (m_buffer[pos - 1] == '"')
      {
        if (value.indexOf('"') >= 0)
        {
          m_buffer[pos - 1] = '\''; // new quote

          if (m_buffer[pos + len] == '"')
          {
            m_buffer[pos + len] = '\''; // new end quote
          }
        }

        replace(pos, len, value);

        m_attrVLength[index] = value.length();
      }
      else if (m_buffer[pos - 1] == '\'')
      {
        if (value.indexOf('\'') >= 0)
        {
          m_buffer[pos - 1] = '"'; // new quote

          if (m_buffer[pos + len] == '\'')
          {
            m_buffer[pos + len] = '"'; // new end quote
          }
        }

        replace(pos, len, value);

        m_attrVLength[index] = value.length();
      }
      else
      {
        // The old value was unquoted, so the new text is wrapped in quotes and the start moves
        // past the opening one.
        value = quote(value);

        replace(pos, len, value);

        m_attrVStart[index] = pos + 1; // quote
        m_attrVLength[index] = value.length() - 2; // quotes
      }
    }
  }

  public int getIndexOf(String attributeName)
  {
    for (int i = 0; i < m_attrCount; i++)
    {
      String name = m_attrName[i];

      if (name != null)
      {
        if (name.equalsIgnoreCase(attributeName))
        {
          return i;
        }
      }
      else
      {
        if (equalsIgnoreCase(attributeName, m_attrNStart[i], m_attrNLength[i]))
        {
          return i;
        }
      }
    }

    return -1;
  }

  public String getNameOf(int index)
  {
    checkIndex(index);

    String name = m_attrName[index];

    if (name == null)
    {
      name = new String(m_buffer, m_attrNStart[index], m_attrNLength[index]);

      m_attrName[index] = name;
    }

    return name;
  }

  public void removeAttribute(int index)
  {
    checkIndex(index);

    int pos = m_attrNStart[index];
    int len;

    if (m_attrVStart[index] > 0)
    {
      // The span runs from the name start to the value end, plus a closing quote if present, then
      // trailing whitespace; e.g. name at 5, value at 9 with length 1 and the quote at 10 gives 6
      // chars before whitespace.
      len = (m_attrVStart[index] - pos) + m_attrVLength[index];

      char c = m_buffer[pos + len];

      if ((c == '\'') || (c == '"'))
      {
        len++;
      }
    }
    else
    {
      len = m_attrNLength[index];
    }

    for (int i = pos + len; i < m_length && Character.isWhitespace(m_buffer[i]); i++)
    {
      len++;
    }

    // replace shifts the offsets of later attributes while this slot is still counted; the arrays
    // are compacted afterwards.
    replace(pos, len, "");

    if (index < m_attrCount - 1)
    {
      int csrc = index + 1;
      int clen = m_attrCount - csrc;

      System.arraycopy(m_attrNStart, csrc, m_attrNStart, index, clen);
      System.arraycopy(m_attrNLength, csrc, m_attrNLength, index, clen);
      System.arraycopy(m_attrVStart, csrc, m_attrVStart, index, clen);
      System.arraycopy(m_attrVLength, csrc, m_attrVLength, index, clen);
      System.arraycopy(m_attrName, csrc, m_attrName, index, clen);
      System.arraycopy(m_attrValue, csrc, m_attrValue, index, clen);
    }

    m_attrCount--;
  }

  public void addAttribute(String name, String value)
      throws HTMLException
  {
    // Names that already exist, compared case-insensitively, are rejected.
    if (getIndexOf(name) >= 0)
    {
      throw new HTMLException("addAttribute: attribute " + name + " already exists");
    }

    ensureAttributeSpace();

    int nlen = name.length();
    int vlen = value.length();
    StringBuffer sb = new StringBuffer(nlen + vlen + 5);

    sb.append(' ').append(name).append('=');

    if (value.indexOf('"') >= 0)
    {
      sb.append('\'').append(value).append('\'');
    }
    else
    {
      sb.append('"').append(value).append('"');
    }

    // The new text goes right after the last attribute, past its closing quote, or after the
    // element name when there are no attributes.
    int offset;

    if (m_attrCount > 0)
    {
      int i = m_attrCount - 1;

      if (m_attrVStart[i] > 0)
      {
        offset = m_attrVStart[i] + m_attrVLength[i];

        int c = m_buffer[offset];

        if ((c == '\'') || (c == '"'))
        {
          offset++;
        }
      }
      else
      {
        offset = m_attrNStart[i] + m_attrNLength[i];
      }
    }
    else
    {
      offset = m_nameStart + m_nameLength;
    }

    replace(offset, 0, sb.toString());

    // The count is raised only after replace, so the new slot isn't shifted by the splice.
    int index = m_attrCount++;

    // In ' name="value"' the name follows the leading space, and the value follows space, name,
    // '=' and quote; offset 4 and name 'id' give starts 5 and 9.
    m_attrNStart[index] = offset + 1;
    m_attrNLength[index] = nlen;
    m_attrVStart[index] = offset + nlen + 3;
    m_attrVLength[index] = vlen;

    m_attrName[index] = name;
    m_attrValue[index] = value;
  }

  public String getValueOf(int index)
  {
    checkIndex(index);

    String value = m_attrValue[index];

    if (value == null)
    {
      value = new String(m_buffer, m_attrVStart[index], m_attrVLength[index]);

      m_attrValue[index] = value;
    }

    return value;
  }

  public String toString()
  {
    return new String(m_buffer, 0, m_length);
  }

  private void reset()
  {
    m_isEmpty = false;
    m_length = 0;
    m_name = null;
    m_nameLength = 0;
    m_nameStart = 0;
    m_isEndTag = false;

    // Drops the cached strings of the old attributes; their offset slots are overwritten as the
    // next parse fills them.
    for (int i = 0; i < m_attrCount; i++)
    {
      m_attrName[i] = null;
      m_attrValue[i] = null;
    }

    m_attrCount = 0;
  }

  private void checkIndex(int index)
  {
    if ((index < 0) || (index >= m_attrCount))
    {
      throw new IndexOutOfBoundsException();
    }
  }

  private boolean equalsIgnoreCase(String s, int offset, int len)
  {
    if (s.length() != len)
    {
      return false;
    }

    for (int i = 0; i < len; i++)
    {
      char c1 = m_buffer[offset + i];
      char c2 = s.charAt(i);

      if (c1 == c2)
      {
        continue;
      }

      // Both upper and lower case are compared, to cover characters whose case mapping isn't
      // one-to-one.
      if (Character.toUpperCase(c1) == Character.toUpperCase(c2))
      {
        continue;
      }

      if (Character.toLowerCase(c1) == Character.toLowerCase(c2))
      {
        continue;
      }

      return false;
    }

    return true;
  }

  private boolean parseAttribute(HTMLInput in)
      throws HTMLException, IOException
  {
    // Grows the arrays first so the slot at m_attrCount can be written at the end.
    ensureAttributeSpace();

    int nstart = in.getLength();
    // The name stops at whitespace, '=', '>' or '/'.
    boolean gotName = in.readNonWSUntil("=>/");
    int nlen = in.getLength() - nstart;
    int vstart = 0;
    int vlen = 0;
    int c = in.next();

    // Without a name, only a bare '=' goes on, giving an attribute with an empty name; any other
    // character is pushed back for the caller's loop.
    if (!gotName)
    {
      if (c != '=')
      {
        if (c == -1)
        {
          throw new HTMLException("unexpected end of input: " + in.location());
        }

        in.pushBack();

        return false;
      }
    }

    if (Character.isWhitespace((char)c))
    {
      in.readWS();

      c = in.next();
    }

    // vstart is taken before the value's first character is read, so it points at that character;
    // a quoted value then skips its opening quote.
    if (c == '=')
    {
      vstart = in.getLength();
      c = in.next();

      if (Character.isWhitespace((char)c))
      {
        in.readWS();

        vstart = in.getLength();
        c = in.next();
      }

      switch (c)
      {
        case -1:
          return false;

        case '\'':
        case '"':
          vstart++;

          // Reads to the matching quote so the length excludes both quotes, then consumes the
          // closing one.
          in.readUntil((char)c);

          vlen = in.getLength() - vstart;

          in.next();
          break;

        case 32:
        case 9:
        case 10:
        case 13:
          in.pushBack();

          vlen = in.getLength() - vstart;
          break;

        default:
          // Unquoted values run to whitespace or '>'.
          in.readNonWSUntil('>');

          vlen = in.getLength() - vstart;
          break;
      }
    }
    else
    {
      // There is no '=': the character is left for the caller, and vstart stays 0 to mark a
      // valueless attribute.
      in.pushBack();
    }

    m_attrNStart[m_attrCount] = nstart;
    m_attrNLength[m_attrCount] = nlen;
    m_attrVStart[m_attrCount] = vstart;
    m_attrVLength[m_attrCount] = vlen;
    m_attrName[m_attrCount] = null;
    m_attrValue[m_attrCount] = null;

    m_attrCount++;

    return true;
  }

  private void replace(int pos, int len, String s)
  {
    int nlen = s.length();
    // Example: replacing 3 chars at 10 with 5 gives an offset of 2; the tail from 10 moves to 12
    // and m_length rises by 2.
    int offset = nlen - len;

    ensureWriteable(m_length + offset);

    if (offset != 0)
    {
      if (offset > 0)
      {
        System.arraycopy(m_buffer, pos, m_buffer, pos + offset, m_length - pos);
      }
      else
        if (offset < 0)
        {
          System.arraycopy(m_buffer, pos - offset, m_buffer, pos, (m_length - pos) + offset);
        }
    }

    m_length += offset;

    if (nlen > 0)
    {
      s.getChars(0, nlen, m_buffer, pos);
    }

    // Only starts strictly after pos move, so an attribute whose value starts exactly at pos, as
    // in setValueOf, keeps its start.
    for (int i = 0; i < m_attrCount; i++)
    {
      int opos = m_attrNStart[i];

      if (opos > pos)
      {
        m_attrNStart[i] = opos + offset;
      }

      opos = m_attrVStart[i];

      if (opos > pos)
      {
        m_attrVStart[i] = opos + offset;
      }
    }
  }

  private void ensureWriteable(int size)
  {
    if (m_buffer.length < size)
    {
      // Grows by BUFFER_INC, or straight to the needed size if that is larger; only the first
      // m_length chars are kept.
      int newsize = m_buffer.length + BUFFER_INC;

      if (newsize < size)
      {
        newsize = size;
      }

      char[] tmp = new char[newsize];

      if (m_length > 0)
      {
        System.arraycopy(m_buffer, 0, tmp, 0, m_length);
      }

      m_buffer = tmp;
    }
  }

  private void ensureAttributeSpace()
  {
    if (m_attrCount < m_attrName.length)
    {
      return;
    }

    // Adds ATTR_INC slots to all six arrays, keeping the first m_attrCount entries.
    int newSize = m_attrName.length + ATTR_INC;
    int[] attrNStart = new int[newSize];
    int[] attrNLength = new int[newSize];
    int[] attrVStart = new int[newSize];
    int[] attrVLength = new int[newSize];
    String[] attrName = new String[newSize];
    String[] attrValue = new String[newSize];

    for (int i = 0; i < m_attrCount; i++)
    {
      System.arraycopy(m_attrNStart, 0, attrNStart, 0, m_attrCount);
      System.arraycopy(m_attrNLength, 0, attrNLength, 0, m_attrCount);
      System.arraycopy(m_attrVStart, 0, attrVStart, 0, m_attrCount);
      System.arraycopy(m_attrVLength, 0, attrVLength, 0, m_attrCount);
      System.arraycopy(m_attrName, 0, attrName, 0, m_attrCount);
      System.arraycopy(m_attrValue, 0, attrValue, 0, m_attrCount);
    }

    m_attrNStart = attrNStart;
    m_attrNLength = attrNLength;
    m_attrVStart = attrVStart;
    m_attrVLength = attrVLength;
    m_attrName = attrName;
    m_attrValue = attrValue;
  }

  private String quote(String s)
  {
    return quote(s, "");
  }

  /**
   * Double quotes are used unless the text contains one; e.g. a"b with prefix "=" becomes ='a"b'.
   */
  private String quote(String s, String prefix)
  {
    if (s.indexOf('"') < 0)
    {
      return prefix + '"' + s + '"';
    }

    return prefix + '\'' + s + '\'';
  }
}
