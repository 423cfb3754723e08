/*
 * Implements NTLM credentials for an HTTP requester as a per-connection handshake. It first sends
 * a type 1 message built from the local host and domain, then answers the server's type 2
 * challenge with a type 3 message holding DES responses derived from the user's password. Each
 * requester gets its own ConnectionState in a shared map, created on first access and dropped by
 * endUse. setup advances the state when a challenge header arrives, apply writes the pending
 * message into the request, and got marks the type 3 message as sent once a response comes back.
 * apply only adds a header after setup has produced a message; NTLMMessageHandler does the byte
 * layout, Base64 coding and key derivation.
 */
package com.torberel.wcm.util.http.slim;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.http.Base64;
import com.torberel.wcm.util.http.ICredentials;
import com.torberel.wcm.util.http.IRequest;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.net.InetAddress;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

final class WDNTLMAuthentication
  implements ICredentials
{
  private static final Location log = Location.getLocation(WDNTLMAuthentication.class);

  /**
   * Handshake states: FRESH has no message yet, RETRIEVING_CHALLENGE holds the type 1 message,
   * CHALLENGE_RECEIVED holds the type 3 message, and AUTHENTICATION_SENT means that message went
   * out.
   */
  private static final int STATE_FRESH = 0;

  private static final int STATE_RETRIEVING_CHALLENGE = 1;

  private static final int STATE_CHALLENGE_RECEIVED = 2;

  private static final int STATE_AUTHENTICATION_SENT = 3;
  private final UserInfo m_info;
  /**
   * Maps each requester to its ConnectionState; wrapped so that the unsynchronized startUse and
   * endUse can use it alongside the synchronized methods.
   */
  private final Map states;

  public WDNTLMAuthentication(UserInfo ui)
    throws WcmException
  {
    this.m_info = ui;
    this.states = Collections.synchronizedMap(new HashMap(17));
  }

  public String getName()
  {
    return "NTLM";
  }

  /**
   * Writes the pending NTLM message into headerName and returns whether these credentials stay
   * usable for the requester. A missing message in either sending state drops the state via
   * endUse, but the result is still read from the detached cs object.
   */
  public synchronized boolean apply(IRequester requester, String uri, IRequest request, String headerName)
    throws WcmException
  {
    ConnectionState cs = getState(requester);
    if (!cs.valid)
      return false;
    switch (cs.state)
    {
    // No message exists yet, so marking the state invalid makes this and every later apply return
    // false until setup builds the type 1 message.
    case STATE_FRESH:
      cs.valid = false;
      break;
    case STATE_RETRIEVING_CHALLENGE:
      if (cs.message1 != null)
        request.setHeader(headerName, "NTLM " + cs.message1);
      else
        endUse(requester);
      break;
    case STATE_CHALLENGE_RECEIVED:
      if (cs.message3 != null)
        request.setHeader(headerName, "NTLM " + cs.message3);
      else
        endUse(requester);
      break;
    // The type 3 message was already sent, so no header is added and the earlier valid flag is
    // returned.
    case STATE_AUTHENTICATION_SENT:
      break;
    default:
      endUse(requester);
    }

    return cs.valid;
  }

  public synchronized boolean setup(IRequester requester, String header)
    throws WcmException
  {
    return setup(requester, header, false);
  }

  /**
   * Advances the handshake on a server header. From FRESH it builds the type 1 message, and from
   * RETRIEVING_CHALLENGE it parses the challenge in header and builds the type 3 message. The
   * returned valid flag is what apply checks before adding a header.
   */
  public synchronized boolean setup(IRequester requester, String header, boolean retry)
    throws WcmException
  {
    ConnectionState cs = getState(requester);
    if (log.beDebug())
      log.debugT("setup(145)", "SETUP in state(" + cs.state + "): " + header);

    switch (cs.state)
    {
    case STATE_FRESH:
      cs.valid = generateMessage1(cs);
      if (cs.valid)
        cs.state = STATE_RETRIEVING_CHALLENGE;
      break;
    case STATE_RETRIEVING_CHALLENGE:
      // hostname and ntDomain were stored by generateMessage1, so the type 3 message names the
      // same workstation as the type 1 message.
      cs.message3 = generateMessage3(header, cs.hostname, cs.ntDomain);
      cs.valid = (cs.message3 != null);
      if (cs.valid)
        cs.state = STATE_CHALLENGE_RECEIVED; break;
    case STATE_CHALLENGE_RECEIVED:
      break;
    case STATE_AUTHENTICATION_SENT:
      cs.valid = true;
      break;
    default:
      // An unknown state value is reset to FRESH and marked invalid.
      cs.valid = false; cs.state = STATE_FRESH;
    }

    return cs.valid;
  }

  public synchronized void got(IRequester requester, IResponse response)
    throws WcmException
  {
    ConnectionState cs = getState(requester);
    // Only the state reached after building the type 3 message changes here: a present message
    // counts as sent, otherwise the handshake restarts from FRESH.
    if (cs.state == STATE_CHALLENGE_RECEIVED)
    {
      if (cs.message3 != null)
        cs.state = STATE_AUTHENTICATION_SENT;
      else
        cs.state = STATE_FRESH;
    }
    String value = response.getHeader("Authentication-Info");
    if (value == null)
      return;
  }

  /**
   * Only affects a requester that already has state; others get a fresh one lazily from getState.
   */
  public void startUse(IRequester requester)
  {
    resetState(requester);
  }

  public void endUse(IRequester requester)
  {
    removeState(requester);
  }

  public boolean canTriggerAuthentication(IRequester requester)
  {
    return true;
  }

  /**
   * Returns the requester's state, creating and registering an empty FRESH one when absent; the
   * synchronized callers hold the instance lock across the get and put.
   */
  private ConnectionState getState(IRequester requester)
  {
    ConnectionState cs = (ConnectionState)this.states.get(requester);
    if (cs == null)
    {
      cs = new ConnectionState();
      this.states.put(requester, cs);
    }
    return cs;
  }

  private void removeState(IRequester requester)
  {
    this.states.remove(requester);
  }

  /**
   * A valid state that still holds a type 1 message rewinds to RETRIEVING_CHALLENGE and discards
   * only the type 3 message, so the cached type 1 can be resent; anything else is wiped back to
   * FRESH and invalid.
   */
  private void resetState(IRequester requester)
  {
    ConnectionState cs = (ConnectionState)this.states.get(requester);
    if (cs != null)
    {
      if ((cs.valid) && (cs.message1 != null))
      {
        cs.state = STATE_RETRIEVING_CHALLENGE;
        cs.message3 = null;
      }
      else
      {
        cs.state = STATE_FRESH;
        cs.message1 = (cs.message3 = null);
        cs.valid = false;
      }
    }
  }

  /**
   * Splits the local host name at its first dot. For example, pc1.dept.example gives hostname pc1
   * and ntDomain dept.example, pc1. keeps an empty domain, and a name starting with a dot is left
   * whole. Any exception, such as an unresolvable local host, is logged and yields false.
   */
  private boolean generateMessage1(ConnectionState cs)
  {
    log.debugT("generateMessage1(256)", "generating message type 1");
    try
    {
      cs.hostname = InetAddress.getLocalHost().getHostName();
      cs.ntDomain = "";
      if (log.beDebug())
        log.debugT("generateMessage1(262)", "hostname: " + cs.hostname);
      int index = cs.hostname.indexOf('.');
      if (index > 0)
      {
        if (index < cs.hostname.length() - 1)
          cs.ntDomain = cs.hostname.substring(index + 1);
        cs.hostname = cs.hostname.substring(0, index);
      }
      cs.message1 = NTLMMessageHandler.getMessage1(cs.hostname, cs.ntDomain);
      return cs.message1 != null;
    }
    catch (Exception ex)
    {
      log.warningT("generateMessage1(277)", "determining local host/domain information - " + LoggingFormatter.extractCallstack(ex));
      return false;
    }
  }

  /**
   * Returns null when the header holds no NTLM token, the token is not a valid type 2 message, or
   * building fails. A null header makes StringTokenizer throw, and the general catch turns that
   * into null.
   */
  private String generateMessage3(String header, String hostname, String ntDomain)
  {
    if (log.beDebug())
      log.debugT("generateMessage3(284)", "generating message type 3 from header: " + header);
    try
    {
      String param = extractToken(header);
      if (param == null) return null;

      byte[] nonce = NTLMMessageHandler.getNonce(param);
      if (nonce == null) return null;
      return NTLMMessageHandler.getMessage3(hostname, ntDomain, this.m_info, nonce);
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Reached when neither DES transformation requested in getMessage3 is available.
      log.warningT("generateMessage3(300)", "could not obtain cipher for DES/ECB, NTLM authentication not available: " + " - " + LoggingFormatter.extractCallstack(ex));
    }
    catch (Exception ex)
    {
      log.warningT("generateMessage3(300)", "retrieving nonce from NTLM header - " + LoggingFormatter.extractCallstack(ex));
    }return null;
  }

  /**
   * Splits on commas and returns the text after the first trimmed entry that starts with NTLM and
   * a space. For example, Negotiate, NTLM abc= yields abc=. A bare NTLM entry loses its trailing
   * space when trimmed and is skipped.
   */
  public static String extractToken(String headers)
  {
    StringTokenizer tokenizer = new StringTokenizer(headers, ",");

    while (tokenizer.hasMoreTokens())
    {
      String pair = tokenizer.nextToken();
      pair = pair.trim();

      if (pair.startsWith("NTLM "))
        try
        {
          return pair.substring("NTLM ".length());
        }
        catch (Exception e)
        {
          if (log.beDebug())
            log.debugT("extractToken(...)", "exception " + e.getMessage() + " is thrown while parsing: " + headers);
        }
    }
    return null;
  }

  /**
   * Handshake state for one requester; valid starts false and is changed only by setup, apply and
   * resetState.
   */
  private static final class ConnectionState
  {
    public int state = STATE_FRESH;
    /**
     * Workstation and domain computed by generateMessage1 and reused for the type 3 message.
     */
    public String hostname;
    public String ntDomain;
    /**
     * Base64 message texts; message1 survives resetState while valid so that it can be resent.
     */
    public String message1;
    public String message3;
    public boolean valid;
  }

  /**
   * Multi-byte fields are written little-endian, and each variable field is described by a length,
   * a repeated length and an offset into the message.
   */
  private static final class NTLMMessageHandler
  {
    /**
     * Signature that starts every message, compared byte by byte in isNTLMMessage2.
     */
    private static final byte[] MSG_HEADER = { 78, 84, 76, 77, 83, 83, 80, 0 };
    private static final int MSG_POS_TYPE = 8;
    private static final byte[] MSG1_TEMPLATE = { 78, 84, 76, 77, 83, 83, 80, 0, 1, 0, 0, 0, 3, -78, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 0, 0 };

    /**
     * The repeated length fields at 18 and 26 are written by literal offset in getMessage1.
     */
    private static final int MSG1_POS_DOMAIN_OFFSET = 20;
    private static final int MSG1_POS_DOMAIN_LENGTH = 16;
    private static final int MSG1_POS_HOST_LENGTH = 24;
    private static final byte[] MSG3_TEMPLATE = { 78, 84, 76, 77, 83, 83, 80, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -126, 0, 0 };

    private static final int MSG3_POS_LMRESP_LENGTH = 12;
    private static final int MSG3_POS_LMRESP_OFFSET = 16;
    private static final int MSG3_POS_NTRESP_LENGTH = 20;
    private static final int MSG3_POS_NTRESP_OFFSET = 24;
    private static final int MSG3_POS_DOMAIN_LENGTH = 28;
    private static final int MSG3_POS_DOMAIN_OFFSET = 32;
    private static final int MSG3_POS_USER_LENGTH = 36;
    private static final int MSG3_POS_USER_OFFSET = 40;
    private static final int MSG3_POS_HOST_LENGTH = 44;
    private static final int MSG3_POS_HOST_OFFSET = 48;
    private static final int MSG3_MSG_LENGTH = 56;
    private static final String UCS2LE = "UnicodeLittleUnmarked";

    /**
     * Upper-cases with Locale.ENGLISH so the default locale cannot change letters. For example,
     * PC1 and DEPT.EXAMPLE give 32 + 3 + 12 = 47 bytes, with the host at 32 and the domain offset
     * field set to 35. ISO-8859-1 gives one byte per char, so char counts equal byte counts.
     */
    public static String getMessage1(String hostname, String ntDomain)
      throws Exception
    {
      hostname = hostname.toUpperCase(Locale.ENGLISH);
      ntDomain = ntDomain.toUpperCase(Locale.ENGLISH);

      int msgLen = MSG1_TEMPLATE.length + hostname.length() + ntDomain.length();
      byte[] buffer = new byte[msgLen];
      System.arraycopy(MSG1_TEMPLATE, 0, buffer, 0, MSG1_TEMPLATE.length);
      putShort(buffer, MSG1_POS_HOST_LENGTH, hostname.length());
      putShort(buffer, 26, hostname.length());
      putShort(buffer, MSG1_POS_DOMAIN_LENGTH, ntDomain.length());
      putShort(buffer, 18, ntDomain.length());
      putShort(buffer, MSG1_POS_DOMAIN_OFFSET, MSG1_TEMPLATE.length + hostname.length());
      putBytes(buffer, MSG1_TEMPLATE.length, hostname.getBytes("ISO-8859-1"));
      putBytes(buffer, MSG1_TEMPLATE.length + hostname.length(), ntDomain.getBytes("ISO-8859-1"));

      return Base64.encode(buffer, Integer.MAX_VALUE);
    }

    /**
     * Returns the 8-byte challenge at bytes 24 to 31. A message shorter than 40 bytes, or one
     * without the signature and a type byte of 2, gives null and is dumped in hex at debug level.
     */
    public static byte[] getNonce(String base64message2)
      throws Exception
    {
      byte[] buffer = Base64.decode(base64message2);
      if (buffer.length < 40)
      {
        if (WDNTLMAuthentication.log.beDebug())
          WDNTLMAuthentication.log.debugT("getNonce(413)", "unexpected type 2 message length: " + buffer.length + ", buffer=" + printBuffer(buffer));

        return null;
      }

      if (isNTLMMessage2(buffer))
      {
        byte[] nonce = new byte[8];
        System.arraycopy(buffer, 24, nonce, 0, nonce.length);
        return nonce;
      }
      return null;
    }

    /**
     * Appends domain, user and host in UTF-16LE after the 64-byte template, then the two 24-byte
     * responses, filling in each one's length and offset fields.
     */
    public static String getMessage3(String hostname, String ntDomain, UserInfo user, byte[] nonce)
      throws Exception
    {
      // Prefers unpadded DES in ECB mode; if that transformation is unknown, the provider's
      // default DES transformation is requested.
      Cipher c = null;
      try
      {
        c = Cipher.getInstance("DES/ECB/NoPadding");
      } catch (NoSuchAlgorithmException ex) {
        if (WDNTLMAuthentication.log.beInfo())
          WDNTLMAuthentication.log.infoT("DES/ECB/NoPadding cipher not found, trying plain DES");
        c = Cipher.getInstance("DES");
      }

      if (WDNTLMAuthentication.log.beInfo())
        WDNTLMAuthentication.log.infoT("DES courtesy of " + c.getProvider().getName());
      byte[] nt_response = getNTResponse(c, user.getPassword(), nonce);
      byte[] lm_response = nt_response;
      String userID = user.getUser();
      // A user id with a domain prefix overrides the host-derived domain. If the first separator
      // found (code 92, else 47) is neither the first nor the last char, the part before it
      // becomes ntDomain and the rest becomes the user name.
      int index = userID.indexOf(92);
      if (index < 0)
        index = userID.indexOf(47);
      if ((index > 0) && (index < userID.length() - 1))
      {
        ntDomain = userID.substring(0, index);
        userID = userID.substring(index + 1);
      }
      // Each name costs two bytes per char. For example, DOM, bob and pc1 give 64 + 9 * 2 + 24 +
      // 24 = 130 bytes, with names at 64, 70 and 76 and responses at 82 and 106.
      int msg_length = MSG3_TEMPLATE.length + (ntDomain.length() + userID.length() + hostname.length()) * 2 + lm_response.length + nt_response.length;

      byte[] message = new byte[msg_length];
      System.arraycopy(MSG3_TEMPLATE, 0, message, 0, MSG3_TEMPLATE.length);
      int offset = MSG3_TEMPLATE.length;
      putShort(message, MSG3_MSG_LENGTH, message.length);

      offset = putBytes(message, offset, MSG3_POS_DOMAIN_LENGTH, MSG3_POS_DOMAIN_OFFSET, ntDomain.getBytes("UnicodeLittleUnmarked"));

      offset = putBytes(message, offset, MSG3_POS_USER_LENGTH, MSG3_POS_USER_OFFSET, userID.getBytes("UnicodeLittleUnmarked"));

      offset = putBytes(message, offset, MSG3_POS_HOST_LENGTH, MSG3_POS_HOST_OFFSET, hostname.getBytes("UnicodeLittleUnmarked"));

      offset = putBytes(message, offset, MSG3_POS_LMRESP_LENGTH, MSG3_POS_LMRESP_OFFSET, lm_response);
      offset = putBytes(message, offset, MSG3_POS_NTRESP_LENGTH, MSG3_POS_NTRESP_OFFSET, nt_response);

      return Base64.encode(message, Integer.MAX_VALUE);
    }

    private static final byte[] LM_MAGIC = { 75, 71, 83, 33, 64, 35, 36, 37 };

    private static byte[] getLMResponse(Cipher c, String password, byte[] nonce)
      throws Exception
    {
      byte[] lm_password = new byte[14];
      byte[] lm_hashedpw = new byte[21];

      int n = password.length();
      for (int i = 0; (i < n) && (i < lm_password.length); i++) {
        lm_password[i] = (byte)Character.toUpperCase(password.charAt(i));
      }
      Key k = getDESKey(lm_password, 0);
      c.init(1, k);
      c.doFinal(LM_MAGIC, 0, LM_MAGIC.length, lm_hashedpw, 0);
      k = getDESKey(lm_password, 7);
      c.init(1, k);
      c.doFinal(LM_MAGIC, 0, LM_MAGIC.length, lm_hashedpw, 8);
      return calculateResponse(c, lm_hashedpw, nonce);
    }

    /**
     * The digest of the UTF-16LE password from MD4.getInstance() fills the start of a 21-byte
     * buffer whose remaining bytes stay zero, which calculateResponse needs for its three 7-byte
     * keys.
     */
    private static byte[] getNTResponse(Cipher c, String password, byte[] nonce)
      throws Exception
    {
      byte[] nt_password = password.getBytes("UTF-16LE");
      byte[] nt_hashedpw = new byte[21];
      MD4 md = MD4.getInstance();
      byte[] hash = md.digest(nt_password);
      System.arraycopy(hash, 0, nt_hashedpw, 0, hash.length);
      return calculateResponse(c, nt_hashedpw, nonce);
    }

    /**
     * Bytes 0-6, 7-13 and 14-20 of keys form three DES keys. Each one encrypts (mode 1,
     * ENCRYPT_MODE) the first 8 bytes of plain into its own 8-byte slice of the 24-byte response.
     */
    private static byte[] calculateResponse(Cipher c, byte[] keys, byte[] plain)
      throws Exception
    {
      byte[] response = new byte[24];
      Key k = getDESKey(keys, 0);
      c.init(1, k);
      c.doFinal(plain, 0, 8, response, 0);
      k = getDESKey(keys, 7);
      c.init(1, k);
      c.doFinal(plain, 0, 8, response, 8);
      k = getDESKey(keys, 14);
      c.init(1, k);
      c.doFinal(plain, 0, 8, response, 16);
      return response;
    }

    // spreads 7 bytes of key material over the 8 bytes of a DES key
    private static Key getDESKey(byte[] buffer, int offset)
      throws Exception
    {
      // Each output byte takes the next 7 bits of the material in order, leaving the low bit,
      // which DES treats as parity; offset + 6 must lie inside buffer.
      byte[] key = new byte[8];
      key[0] = buffer[offset];
      key[1] = ((byte)(buffer[offset + 0] << 7 & 0xFF | (buffer[(offset + 1)] & 0xFF) >> 1));

      key[2] = ((byte)(buffer[(offset + 1)] << 6 & 0xFF | (buffer[(offset + 2)] & 0xFF) >> 2));

      key[3] = ((byte)(buffer[(offset + 2)] << 5 & 0xFF | (buffer[(offset + 3)] & 0xFF) >> 3));

      key[4] = ((byte)(buffer[(offset + 3)] << 4 & 0xFF | (buffer[(offset + 4)] & 0xFF) >> 4));

      key[5] = ((byte)(buffer[(offset + 4)] << 3 & 0xFF | (buffer[(offset + 5)] & 0xFF) >> 5));

      key[6] = ((byte)(buffer[(offset + 5)] << 2 & 0xFF | (buffer[(offset + 6)] & 0xFF) >> 6));

      key[7] = ((byte)(buffer[(offset + 6)] << 1 & 0xFF));
      DESKeySpec ks = new DESKeySpec(key);
      SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
      return skf.generateSecret(ks);
    }

    /**
     * Checks the 8-byte signature, then that the type byte at position 8 equals 2; a mismatch in
     * the signature is logged with its offset.
     */
    private static boolean isNTLMMessage2(byte[] buffer) {
      if (buffer.length >= MSG_HEADER.length)
      {
        for (int i = 0; i < MSG_HEADER.length; i++)
        {
          if (buffer[i] != MSG_HEADER[i])
          {
            if (WDNTLMAuthentication.log.beDebug())
              WDNTLMAuthentication.log.debugT("isNTLMMessage2(551)", "type 2 message differs at offset " + i + ": got " + buffer[i] + " instead of " + MSG_HEADER[i]);

            return false;
          }
        }
        if (WDNTLMAuthentication.log.beDebug())
          WDNTLMAuthentication.log.debugT("isNTLMMessage2(557)", "type 2 message header OK");

        if (buffer.length > MSG_POS_TYPE)
        {
          return buffer[MSG_POS_TYPE] == 2;
        }
        return false;
      }
      return false;
    }

    /**
     * Writes the low 16 bits of value little-endian, so 300 becomes 0x2C then 0x01; higher bits
     * are dropped.
     */
    private static void putShort(byte[] buffer, int offset, int value) {
      byte b1 = (byte)(value & 0xFF);
      byte b2 = (byte)(value >> 8 & 0xFF);
      buffer[offset] = b1;
      buffer[(offset + 1)] = b2;
    }

    private static void putBytes(byte[] buffer, int offset, byte[] value) {
      System.arraycopy(value, 0, buffer, offset, value.length);
    }

    /**
     * Copies value to offset, stores its length at lenOffset and again at lenOffset + 2, and
     * stores its position at offsetOffset. It returns the offset just past the copy, so calls
     * chain.
     */
    private static int putBytes(byte[] buffer, int offset, int lenOffset, int offsetOffset, byte[] value)
    {
      putBytes(buffer, offset, value);
      putShort(buffer, lenOffset, value.length);
      putShort(buffer, lenOffset + 2, value.length);
      putShort(buffer, offsetOffset, offset);
      return offset + value.length;
    }

    /**
     * Renders each byte as two lowercase hex digits, comma-separated and 16 per line; for example,
     * -1 and 5 become ff, 05.
     */
    public static String printBuffer(byte[] buffer) {
      StringBuffer sb = new StringBuffer();
      sb.append("[\n");
      int col = 0;
      for (int i = 0; i < buffer.length; i++)
      {
        if (col == 16)
        {
          sb.append("\n");
          col = 0;
        }

        if (col != 0)
        {
          sb.append(", ");
        }

        String hex = Integer.toString(buffer[i] & 0xFF, 16);
        if (hex.length() == 1)
        {
          sb.append('0');
        }
        sb.append(hex);

        col++;
      }
      sb.append("\n]");
      return sb.toString();
    }
  }
}
