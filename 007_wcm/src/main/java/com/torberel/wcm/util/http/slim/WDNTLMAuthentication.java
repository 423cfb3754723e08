/*
 * Runs NTLM HTTP authentication as an ICredentials strategy and keeps one ConnectionState per
 * IRequester in a synchronized map. setup is fed each server authentication header. In the fresh
 * state it builds a type 1 message from the local host name; on the next challenge it pulls the
 * 8-byte nonce out of the server's type 2 message and builds a type 3 message from the UserInfo
 * credentials. apply writes the pending message into the request as "NTLM <base64>", and got moves
 * the state on once the type 3 message has gone out. The nested NTLMMessageHandler does all byte
 * layout, DES and MD4 work.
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
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The state-changing methods are synchronized on this instance; startUse and endUse are not, so
 * they rely on the map's own synchronization.
 */
final class WDNTLMAuthentication implements ICredentials
{
	private static final Location log = Location.getLocation(WDNTLMAuthentication.class);
	
	/**
	 * States advance in numeric order: setup moves FRESH to RETRIEVING_CHALLENGE and then to
	 * CHALLENGE_RECEIVED, and got moves CHALLENGE_RECEIVED to AUTHENTICATION_SENT, or back to
	 * FRESH when there is no type 3 message.
	 */
	private static final int STATE_FRESH					= 0;
	private static final int STATE_RETRIEVING_CHALLENGE	= 1;
	private static final int STATE_CHALLENGE_RECEIVED	= 2;
	private static final int STATE_AUTHENTICATION_SENT	= 3;

	
	private final UserInfo m_info;
	/**
	 * Keyed by the IRequester instance itself, so each connection runs its own handshake; getState
	 * creates entries on demand and removeState deletes them.
	 */
	private final Map		states;

	public WDNTLMAuthentication(UserInfo ui) throws WcmException
	{
		m_info = ui;
		states = Collections.synchronizedMap(new HashMap(17));
	}
	public  String getName()
	{
		return "NTLM";
	}
	/**
	 * Adds the message that matches the connection's current state and returns whether
	 * authentication is still usable; a state already marked invalid is refused at once.
	 */
	public synchronized boolean apply(IRequester con, String uri, IRequest r, String headerName) throws WcmException
	{
		ConnectionState cs = getState(con);		
		if (!cs.valid)
			return false;
		
		switch (cs.state)
		{
			case STATE_FRESH:		
				// if we get here, the last request indicated not to use the internal authentication
				// therefore, we just don't apply any credentials at the moment
				cs.valid = false;
				break;
			
			case STATE_RETRIEVING_CHALLENGE:		
				if (cs.message1!=null)
					r.setHeader(headerName, "NTLM "+cs.message1);
				else
					endUse(con);
				break;
			case STATE_CHALLENGE_RECEIVED:
				if (cs.message3!=null)
					r.setHeader(headerName, "NTLM "+cs.message3);
				else
					endUse(con);
				break;
			
			case STATE_AUTHENTICATION_SENT:
				// if we already send the authentication, we don't do it again
				break;
			default: 
				// this should never happen!
				endUse(con);
		}
		return cs.valid;
	}
	public synchronized boolean setup(IRequester con, String header) throws WcmException
	{
		// Delegates to the three-argument variant with retry set to false.
		return setup(con, header, false);
	}
	/**
	 * Advances the handshake by one step per server challenge: the first header moves FRESH to
	 * RETRIEVING_CHALLENGE and produces the type 1 message, and the second header, which carries
	 * the type 2 message, yields the type 3 message.
	 */
	public synchronized boolean setup(IRequester con, String header,
												 boolean retry) throws WcmException
	{
		ConnectionState cs = getState(con);
		
		if (log.beDebug())
			log.debugT("setup(145)", "SETUP in state("+cs.state+"): "+header);
			
		switch (cs.state)
		{
			case STATE_FRESH:
				// having no credentials yet, this is the 1st challenge
				cs.valid = generateMessage1(cs);
				if (cs.valid)
					cs.state = STATE_RETRIEVING_CHALLENGE;
				break;
			case STATE_RETRIEVING_CHALLENGE:
				// this is the 2nd challenge, carrying the server's nonce
				cs.message3 = generateMessage3(header, cs.hostname, cs.ntDomain);
				cs.valid = (cs.message3!=null);
				if (cs.valid)
					cs.state = STATE_CHALLENGE_RECEIVED;
				break;
			case STATE_CHALLENGE_RECEIVED:
				// just provide the previously computed authentication
				break;
			case STATE_AUTHENTICATION_SENT:
				// just return OK
				cs.valid=true;
				break;
			default:
				// this should never happen!
				cs.valid=false;
				cs.state = STATE_FRESH;
		}
		
		return cs.valid;
	}
	/**
	 * Only the step out of CHALLENGE_RECEIVED happens here; because apply sends nothing in
	 * AUTHENTICATION_SENT, the type 3 message goes out at most once per handshake.
	 */
	public synchronized void got(IRequester con, IResponse r) throws WcmException
	{
		ConnectionState cs = getState(con);
		
		if (cs.state==STATE_CHALLENGE_RECEIVED)
		{
			// the type 3 message has been sent if there was one
			if (cs.message3!=null)
				cs.state = STATE_AUTHENTICATION_SENT;
			else
				cs.state = STATE_FRESH;
		}
		
		String value = r.getHeader("Authentication-Info");
		if (value == null)
			return;
	}
	/**
	 * Only touches a state that already exists; an unknown connection gets its state later, from
	 * getState.
	 */
	public void startUse(IRequester con)
	{
		resetState(con);
	}
	public void endUse(IRequester con)
	{
		removeState(con);
	}
	public boolean canTriggerAuthentication(IRequester con)
	{
		return true;
	}
	
	/**
	 * A connection seen for the first time gets a FRESH state with valid false, so its handshake
	 * begins from the start.
	 */
	private ConnectionState getState(IRequester con)
	{
		ConnectionState cs=(ConnectionState)states.get(con);
		if (cs==null)
		{
			cs = new ConnectionState();
			states.put(con, cs);
		}
		return cs;
	}
	
	private void removeState(IRequester con)
	{
		states.remove(con);
	}

	/**
	 * prepares the state of a connection for reusing it:
	 * if a valid type 1 message exists, it is kept and the challenge is
	 * requested again; otherwise the state is reset completely
	 */
	private void resetState(IRequester con)
	{
		ConnectionState cs=(ConnectionState)states.get(con);
		if (cs!=null)
		{
			// the type 1 message can be reused, only the type 3 message depends on the nonce
			if (cs.valid && cs.message1!=null)
			{
				cs.state		= STATE_RETRIEVING_CHALLENGE;
				cs.message3	= null;
			}
			else
			{
				cs.state		= STATE_FRESH;
				cs.message1	= null;
				cs.message3	= null;
				cs.valid		= false;
			}
		}
	}
	/**
	 * Derives the workstation and domain names from the local host name and stores both in cs for
	 * generateMessage3. Any exception, for example when the local host cannot be resolved, is
	 * logged and yields false.
	 */
	private boolean generateMessage1(ConnectionState cs)
	{
		log.debugT("generateMessage1(256)", "generating message type 1");
		
		try
		{
			cs.hostname	= InetAddress.getLocalHost().getHostName();
			cs.ntDomain	= "";
			
			if (log.beDebug())
				log.debugT("generateMessage1(262)", "hostname: "+cs.hostname);
			
			// the part after the first dot of the hostname is taken as NT domain
			int index = cs.hostname.indexOf('.');
			if (index>0)
			{
				if (index<cs.hostname.length()-1)
					cs.ntDomain = cs.hostname.substring(index+1);
					
				cs.hostname = cs.hostname.substring(0, index);
			}
	
			
			cs.message1 = NTLMMessageHandler.getMessage1(cs.hostname, cs.ntDomain);
			return (cs.message1!=null);
		}
		catch (Exception e)
		{
			log.warningT("generateMessage1(277)", "determining local host/domain information - "+ LoggingFormatter.extractCallstack(e));
		}
		return false;
	}
	
	/**
	 * Expects the header as "<scheme> <base64 type 2>" and decodes the text after the last space.
	 * Returns null when there is no such token, the nonce cannot be read, or building the message
	 * throws.
	 */
	private String generateMessage3(String header, String hostname, String ntDomain)
	{
		if (log.beDebug())
			log.debugT("generateMessage3(284)", "generating message type 3 from header: "+header);
		
		String	msg3=null;
				
		try
		{
			byte[] nonce;
			
			header = header.trim();
			int index = header.lastIndexOf(' ');
			// index>0 requires text before the space, and index<length-1 requires a non-empty
			// token; after trimming, a bare "NTLM" has no space and yields null.
			if ((index>0) && (index<header.length()-1))
			{
				String base64message2 = header.substring(index+1);
				nonce = NTLMMessageHandler.getNonce(base64message2);
				if (nonce!=null)
				{
					// assemble the message to send
					msg3 = NTLMMessageHandler.getMessage3(hostname, ntDomain, m_info, nonce);
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			// Caught before the general Exception handler so that a missing cipher algorithm gets
			// its own log message.
			log.warningT("generateMessage3(300)", "could not obtain cipher for DES/ECB, NTLM authentication not available: " +" - "+LoggingFormatter.extractCallstack(e));
		}
		catch (Exception e)
		{
			log.warningT("generateMessage3(300)", "retrieving nonce from NTLM header - "+ LoggingFormatter.extractCallstack(e));
		}

		return msg3;
	}

	/**
	 * Handshake data for one connection; valid starts false, so apply refuses to add anything
	 * until setup has succeeded.
	 */
	private static final class ConnectionState
	{
		public boolean	valid;
		public int		state;
		public String	hostname;
		public String	ntDomain;
		public String	message1;
		public String	message3;
		
		public ConnectionState()
		{
			state = STATE_FRESH;
		}
	}

	/**
	 * Stateless helpers that build the type 1 and type 3 messages, parse type 2, and compute the
	 * responses. Each name or response field is described by its length written twice (at pos and
	 * pos+2) followed by a little-endian offset.
	 */
	private static final class NTLMMessageHandler
	{
		private static final byte[] MSG_HEADER = new byte[] {
			'N', 'T', 'L', 'M', 'S', 'S', 'P', 0
		};
		/**
		 * Byte 8 holds the message type code that follows the signature.
		 */
		private static final int MSG_POS_TYPE = 8;
		
		// message template #1
		private static final byte[] MSG1_TEMPLATE = new byte[] {
			'N', 'T', 'L', 'M', 'S', 'S', 'P', 0,   //   0: fixed NTLM header
			 1,  0,  0,  0,  								//   8: 32bit message code
			 3,  (byte)0xb2, 0, 0, 						//  12: flags
			 0,  0,  0,  0,									//  16: length of domain
			 0,  0,  0,  0,									//  20: offset of domain
			 0,  0,  0,  0,									//  24: length of workstation
			32, 0,  0,  0									//  28: workstation data starts at pos. 32
		};
		/**
		 * The host offset keeps the template's value of 32 because host data directly follows the
		 * 32-byte template; the domain follows the host.
		 */
		private static final int MSG1_POS_DOMAIN_OFFSET 	= 20;
		private static final int MSG1_POS_DOMAIN_LENGTH 	= 16;
		private static final int MSG1_POS_HOST_LENGTH		= 24;

		// message template #3
		private static final byte[] MSG3_TEMPLATE = new byte[] {
			'N',  'T', 'L', 'M', 'S', 'S', 'P', 0,		//   0: fixed NTLM header
			 3,    0,   0,   0,  							//   8: 32bit message code
			 0,    0,   0,   0,  							//  12: length of LM response
			 0,    0,   0,   0,  							//  16: offset of LM response
			 0,    0,   0,   0,  							//  20: length of NT response
			 0,    0,   0,   0,  							//  24: offset of NT response
			 0,    0,   0,   0,  							//  28: length of domainname
			 0,    0,   0,   0,  							//  32: offset of domainname
			 0,    0,   0,   0,								//  36: length of user name
			 0,    0,   0,   0,  							//  40: offset of user name
			 0,    0,   0,   0,  							//  44: length of workstation name
			 0,    0,   0,   0,  							//  48: offset of workstation name
			 0,    0,   0,   0,  							//  52: left empty
			 0,    0,   0,   0,  							//  56: length of overall message, filled in later
			 1,   (byte)0x82, 0, 0							//  60: flags
		};
		private static final int MSG3_POS_LMRESP_LENGTH		= 12;
		private static final int MSG3_POS_LMRESP_OFFSET		= 16;
		private static final int MSG3_POS_NTRESP_LENGTH		= 20;
		private static final int MSG3_POS_NTRESP_OFFSET		= 24;
		private static final int MSG3_POS_DOMAIN_LENGTH		= 28;
		private static final int MSG3_POS_DOMAIN_OFFSET 	= 32;
		private static final int MSG3_POS_USER_LENGTH 		= 36;
		private static final int MSG3_POS_USER_OFFSET 		= 40;
		private static final int MSG3_POS_HOST_LENGTH		= 44;
		private static final int MSG3_POS_HOST_OFFSET 		= 48;
		private static final int MSG3_MSG_LENGTH 				= 56;

		/**
		 * Java charset name for UTF-16 little-endian without a byte order mark, so each character
		 * becomes two bytes; getMessage3 sizes its buffer on that basis.
		 */
		private static final String UCS2LE = "UnicodeLittleUnmarked";
		
		/**
		 * Example: host "PC7" with domain "DOM" gives 38 bytes, with the host at 32..34 and the
		 * domain at 35..37, so the domain offset is 35.
		 */
		public static String getMessage1(String hostname, String ntDomain) throws Exception
		{
			// we must send capital letters
			hostname	= hostname.toUpperCase();
			ntDomain	= ntDomain.toUpperCase();
			
			// Character counts equal byte counts here because ISO-8859-1 encodes each character as
			// one byte.
			int msgLen = MSG1_TEMPLATE.length + hostname.length() + ntDomain.length();
			byte[] buffer = new byte[msgLen];

			System.arraycopy(MSG1_TEMPLATE, 0, buffer, 0, MSG1_TEMPLATE.length);

			// lengths of the host and domain strings and the domain offset
			putShort(buffer, MSG1_POS_HOST_LENGTH,		hostname.length());
			putShort(buffer, MSG1_POS_HOST_LENGTH+2,	hostname.length());
			putShort(buffer, MSG1_POS_DOMAIN_LENGTH,	ntDomain.length());
			putShort(buffer, MSG1_POS_DOMAIN_LENGTH+2,ntDomain.length());
			putShort(buffer, MSG1_POS_DOMAIN_OFFSET,	MSG1_TEMPLATE.length+hostname.length());
			
			// domain/host name data
			putBytes(buffer, MSG1_TEMPLATE.length, 
										 hostname.getBytes("ISO-8859-1"));
			putBytes(buffer, MSG1_TEMPLATE.length+hostname.length(), 
										 ntDomain.getBytes("ISO-8859-1"));
			
			return Base64.encode(buffer, Integer.MAX_VALUE);
		}
		/**
		 * Needs at least 40 decoded bytes and a valid type 2 header, then copies the 8-byte server
		 * nonce from offset 24; otherwise it returns null. Decoding exceptions propagate to the
		 * catch in generateMessage3.
		 */
		public static byte[] getNonce(String base64message2) throws Exception
		{
			byte[] buffer = Base64.decode(base64message2);
			if (buffer.length<40)
			{
				if (log.beDebug())
					log.debugT("getNonce(413)", "unexpected type 2 message length: "+buffer.length+", buffer="+printBuffer(buffer));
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
		public static String getMessage3(String hostname, String ntDomain,
													UserInfo user, byte[] nonce) throws Exception
		{
			Cipher c = null;
			
			try
			{
				c = Cipher.getInstance("DES/ECB/NoPadding");
			}
			catch (NoSuchAlgorithmException e)
			{
				if (log.beInfo())
					log.infoT("DES/ECB/NoPadding cipher not found, trying plain DES");
				c = Cipher.getInstance("DES");
			}
			if (log.beInfo())
				log.infoT("DES courtesy of "+c.getProvider().getName());
			
			// calculate the authorization data
			byte[] lm_response = getLMResponse(c, user.getPassword(), nonce);
			byte[] nt_response = getNTResponse(c, user.getPassword(), nonce);
			
			String userID = user.getUser();
			int index = userID.indexOf('\\');
			if (index<0)
				index=userID.indexOf('/');
				
			if (index>0 && index<userID.length()-1)
			{
				ntDomain = userID.substring(0, index);
				userID   = userID.substring(index+1);
			}
			
			// get domain data onto the rope
			int msg_length = MSG3_TEMPLATE.length + 
								  (ntDomain.length()+userID.length()+hostname.length())*2 +
								  lm_response.length+nt_response.length;

			// Size is the 64-byte template, plus two bytes per character of domain, user and host,
			// plus 24+24 response bytes; with "DOM", "u1" and "PC7" that is 64+16+48=128.
			byte[] message = new byte[msg_length];
			System.arraycopy(MSG3_TEMPLATE, 0, message, 0, MSG3_TEMPLATE.length);

			int offset = MSG3_TEMPLATE.length;
			// The total length is already known from the array, so it is written before the data.
			putShort(message, MSG3_MSG_LENGTH, message.length);
			
			// The call order fixes the layout; in the 128-byte example the domain sits at 64, the
			// user at 70, the host at 74, the LM response at 80 and the NT response at 104.
			offset = putBytes(message, offset, 
									MSG3_POS_DOMAIN_LENGTH, MSG3_POS_DOMAIN_OFFSET, 
									ntDomain.getBytes(UCS2LE));
			offset = putBytes(message, offset, 
									MSG3_POS_USER_LENGTH, MSG3_POS_USER_OFFSET, 
									userID.getBytes(UCS2LE));
			offset = putBytes(message, offset, 
									MSG3_POS_HOST_LENGTH, MSG3_POS_HOST_OFFSET, 
									hostname.getBytes(UCS2LE));
			offset = putBytes(message, offset, 
									MSG3_POS_LMRESP_LENGTH, MSG3_POS_LMRESP_OFFSET, 
									lm_response);
			offset = putBytes(message, offset, 
									MSG3_POS_NTRESP_LENGTH, MSG3_POS_NTRESP_OFFSET, 
									nt_response);
			
			
			return Base64.encode(message, Integer.MAX_VALUE);
		}
		private final static byte[] LM_MAGIC = {'K', 'G', 'S', '!', '@', '#', '$', '%'};
		/**
		 * Takes at most 14 password characters, uppercases them, truncates each to one byte and
		 * zero-pads shorter passwords. Each 7-byte half keys a DES encryption of LM_MAGIC, giving
		 * 16 bytes that, zero-padded to 21, feed calculateResponse.
		 */
		private static byte[] getLMResponse(Cipher c, String password, byte[] nonce) throws Exception
		{
			byte[] lm_password	= new byte[14]; // LM password is uppercase
			byte[] lm_hashedpw	= new byte[21]; // password hash filled with 0 on the right
	
			// create the required hashes as described in the NTLM-spec
			int n = password.length();
			for (int i=0; i<n && i<lm_password.length; i++)
				lm_password[i] = (byte)Character.toUpperCase(password.charAt(i));

			Key k = getDESKey(lm_password, 0);
			c.init(Cipher.ENCRYPT_MODE, k);
			c.doFinal(LM_MAGIC, 0, LM_MAGIC.length, lm_hashedpw, 0);
			k = getDESKey(lm_password, 7);
			c.init(Cipher.ENCRYPT_MODE, k);
			c.doFinal(LM_MAGIC, 0, LM_MAGIC.length, lm_hashedpw, 8);
		
			return calculateResponse(c, lm_hashedpw, nonce);
		}
		/**
		 * The MD4 digest of the UTF-16LE password fills the start of a 21-byte buffer, and
		 * calculateResponse turns that buffer into the NT response.
		 */
		private static byte[] getNTResponse(Cipher c, String password, byte[] nonce) throws Exception
		{
			byte[] nt_password	= password.getBytes("UTF-16LE"); 
			byte[] nt_hashedpw	= new byte[21]; // password hash filled with 0 on the right
			
			MD4		md			= MD4.getInstance();
			byte[]	hash		= md.digest(nt_password);
	
			// the remaining bytes stay 0
			System.arraycopy(hash, 0, nt_hashedpw, 0, hash.length);

			return calculateResponse(c, nt_hashedpw, nonce);
		}
		
		/**
		 * Splits the 21 key bytes into three 7-byte keys at offsets 0, 7 and 14 and encrypts the
		 * same first 8 bytes of plain under each, giving 24 bytes; keys needs at least 21 bytes
		 * and plain at least 8.
		 */
		private static byte[] calculateResponse(Cipher c, byte[] keys, byte[] plain) throws Exception
		{
			byte[] response = new byte[24];
			Key k = getDESKey(keys, 0);
	
			c.init(Cipher.ENCRYPT_MODE, k);
			c.doFinal(plain, 0, 8, response, 0);
			
			k = getDESKey(keys, 7);
			c.init(Cipher.ENCRYPT_MODE, k);
			c.doFinal(plain, 0, 8, response, 8);

			k = getDESKey(keys, 14);
			c.init(Cipher.ENCRYPT_MODE, k);
			c.doFinal(plain, 0, 8, response, 16);
			
			return response;
		}
		/**
		 * Spreads 56 bits over 8 bytes, seven bits per byte in the upper positions. key[0] keeps
		 * the whole first byte, but its lowest bit lands in the parity position that DES ignores.
		 * Example: seven 0xFF bytes give FF FF FF FF FF FF FF FE.
		 */
		private static Key getDESKey(byte[] buffer, int offset) throws Exception
		{
			byte[] key = new byte[8];
	
			key[0] = buffer[offset];
			key[1] = (byte)(((buffer[offset+0]<<7)&0xff) | ((buffer[offset+1]&0xff)>>1));
			key[2] = (byte)(((buffer[offset+1]<<6)&0xff) | ((buffer[offset+2]&0xff)>>2));
			key[3] = (byte)(((buffer[offset+2]<<5)&0xff) | ((buffer[offset+3]&0xff)>>3));
			key[4] = (byte)(((buffer[offset+3]<<4)&0xff) | ((buffer[offset+4]&0xff)>>4));
			key[5] = (byte)(((buffer[offset+4]<<3)&0xff) | ((buffer[offset+5]&0xff)>>5));
			key[6] = (byte)(((buffer[offset+5]<<2)&0xff) | ((buffer[offset+6]&0xff)>>6));
			key[7] = (byte)((buffer[offset+6]<<1)&0xff);
			
			DESKeySpec	ks= new DESKeySpec(key);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			return skf.generateSecret(ks);
		}
		/**
		 * Compares the 8 signature bytes and then only the low byte of the 32-bit type field,
		 * which must be 2.
		 */
		private static boolean isNTLMMessage2(byte[] buffer)
		{
			if (buffer.length>=MSG_HEADER.length)
			{
				for (int i=0; i<MSG_HEADER.length; i++)
				{
					if (buffer[i]!=MSG_HEADER[i])
					{
						if (log.beDebug())
						{
							log.debugT("isNTLMMessage2(551)", "type 2 message differs at offset "+i+": got "+buffer[i]+" instead of "+MSG_HEADER[i]);
						}
					
						return false; 
					}
				}
				
				if (log.beDebug())
					log.debugT("isNTLMMessage2(557)", "type 2 message header OK");
				
				// after the header we need to find the type 2 code
				if (buffer.length>8)
					return (buffer[MSG_POS_TYPE]==2); 
				
				return false;
			}
			return false;
		}
		/**
		 * Writes the low 16 bits little-endian, so higher bits are dropped; for example, 300
		 * becomes 0x2C then 0x01.
		 */
		private static void putShort(byte[] buffer, int offset, int value)
		{
			// the lsb comes first
			byte b1 = (byte)(value&0x00ff);
			byte b2 = (byte)((value>>8)&0x00ff);
			
			buffer[offset]	 = b1;
			buffer[offset+1] = b2;
		}
		private static void putBytes(byte[] buffer, int offset, byte[] value)
		{
			System.arraycopy(value, 0, buffer, offset, value.length);
		}
		/**
		 * Copies value to offset, writes its length into both length slots and the offset into
		 * offsetOffset, then returns the next free position so calls can be chained.
		 */
		private static int	putBytes(byte[] buffer, int offset, 
											  int lenOffset, int offsetOffset, byte[] value)
		{
			putBytes(buffer, offset, value);
			putShort(buffer, lenOffset, value.length);
			putShort(buffer, lenOffset+2, value.length);
			putShort(buffer, offsetOffset, offset);
			return offset + value.length;
		}
		
		/**
		 * Formats each byte as two-digit lowercase hex, sixteen per line, separated by commas;
		 * {0x0A, 0xFF} becomes "[\n0a, ff\n]".
		 */
		public static String printBuffer(byte[] buffer)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[\n");
			int lineOffset=0;
			for (int i=0; i<buffer.length; i++)
			{
				if (lineOffset==16)
				{
					sb.append("\n");
					lineOffset=0;
				}
				if (lineOffset!=0)
					sb.append(", ");
				String hex=Integer.toString((int)buffer[i]&0x00FF, 16);
				if (hex.length()==1) sb.append('0');
				sb.append(hex);
				lineOffset++;
			}
			sb.append("\n]");
			return sb.toString();
		}
	}
}
