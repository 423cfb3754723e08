package com.torberel.wcm.protocol.webdav;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** Encoder and decoder for quoted printables. */
public final class QPCodec {

  /** Encode the provided String into quoted printables.
      If any specific characters need to be escaped, use the
      escape sequence, otherwise just copy the character.
      @return the encoded value. */
  public static String Encode(String value, String encoding) throws UnsupportedEncodingException {
    // Works on the encoded bytes, not on chars, so one non-ASCII char may become several escapes.
    var chars = value.getBytes(encoding);
    var sb = new StringBuffer(chars.length + 10); // try to avoid excessive copying around.
    var L = chars.length;
    for (var n = 0; n < L; ++n) {
      var c = chars[n];
      // Negative bytes are 128..255 unsigned and are always escaped. For example, byte -23 is 233,
      // which gives "=E9".
      if (c < 0)
        sb.append(getEncoding(chars[n]));
      else {
        // A null table entry means the byte is copied unchanged. Otherwise its escape is written.
        var seq = EscapeSequence[c];
        if (seq != null)
          sb.append(seq);
        else
          sb.append((char) c);
      }
    }
    return sb.toString();
  }

  /** Decode the provided String from quoted printables.
      @return the decoded value encoded with the given encoding. */
  public static String Decode(String value, String encoding) throws UnsupportedEncodingException, IOException {
    // Output never exceeds the input length, because each escape shrinks three chars to one byte.
    var chars = new byte[value.length()];
    var n2 = 0;
    var L = value.length();
    for (var n = 0; n < L; ++n) {
      char c = value.charAt(n);
      // Only 7-bit ASCII is accepted in the encoded form.
      if ((c < 0) || (c > 127))
        throw new IOException("character " + c + " is not valid in quoted printables at offset " + n + " in: " + value);
      if (c == '=') {
        // An '=' needs two more characters after it. "=4" at the end is rejected.
        if (L <= n + 2) {
          throw new IOException("unterminated escape sequence at offset " + n + " in: " + value);
        }
        var c1 = value.charAt(n + 1);
        var c2 = value.charAt(n + 2);
        // The sequence "=\r\n" is a soft line break and yields no byte.
        if (c1 == '\r' && c2 == '\n') {
          n += 2;
        } else {
          //we expect a hex byte escape sequence.
          int hnibble = Character.digit(c1, 16);
          int lnibble = Character.digit(c2, 16);
          if (hnibble < 0 || lnibble < 0)
            throw new IOException("invalid escape sequence at offset " + n + " in: " + value);
          // For example, "=41" gives nibbles 4 and 1, so 0x41 = 65. Hex digits may be upper or
          // lower case.
          chars[n2++] = (byte) ((hnibble << 4) | lnibble);
          n += 2;
        }
      } else {
        chars[n2++] = (byte) c;
      }
    }
    // Only the n2 filled bytes are decoded with the given charset.
    return new String(chars, 0, n2, encoding);
  }

  public static final String getEncoding(byte b) {
    // The mask maps signed bytes onto 0..255; without it, negative bytes would index out of
    // bounds.
    return encodedBytes[b & 0xff];
  }

  /**
   * Indexed by byte value 0..127; Encode never looks up negative bytes here.
   */
  private static final String[] EscapeSequence = {
                                                  "=00", "=01", "=02", "=03", "=04", "=05", "=06", "=07", "=08",
      "=09", "=0A", "=0B", "=0C", "=0D", "=0E", "=0F", "=10", "=11", "=12", "=13", "=14", "=15", "=16", "=17", "=18",
      "=19", "=1A", "=1B", "=1C", "=1D", "=1E", "=1F", "=20", // 20 = 32
      null, // 21 - !
      "=22", // 22 = 34
      "=23", "=24", "=25", "=26", "=27", // 23-27 = 35-39 - #$%&'
      null,
      null,
      null, // 28, 29, 2A = 40, 41, 42 -()*
      "=2B", "=2C", // 2B, 2C = 43, 44 - +,
      null, null, // 2D, 2E 45, 46 --.
      null, // 2F, 47 -/-
      null, null, // 30, 31 48, 49 -01
      null, //32, 50 -2-
      null, // 33, 51 -3-
      null, // 34, 52 -4-
      null, // 35, 53 -5-
      null, // 36, 54 -6-
      null, // 37, 55 -7-
      null, // 38, 56 -8-
      null, // 39, 57 -9-
      "=3A", // 3A, 58 :
      "=3B", // 3B, 59 ;
      "=3C", // 3C, 60 <
      "=3D", // 3D, 61 =
      "=3E", // 3E, 62 >
      "=3F", // 3F, 63 ?
      "=40", // 40, 64 @
      null, // 41 65 -A-
      null, // 42 66 -B-
      null, // 43 67 -C-
      null, // 44 68 -D-
      null, // 45 69 -E-
      null, // 46 70 -F-
      null, // 47 71 -G-
      null, // 48 72 -H-
      null, // 49 73 -I-
      null, // 4A 74 -J-
      null, // 4B 75 -K-
      null, // 4C 76 -L-
      null, // 4D 77 -M-
      null, // 4E 78 -N-
      null, // 4F 79 -O-
      null, // 50 80 -P-
      null, // 51 81 -Q-
      null, // 52 82 -R-
      null, // 53 83 -S-
      null, // 54 84 -T-
      null, // 55 85 -U-
      null, // 56 86 -V-
      null, // 57 87 -W-
      null, // 58 88 -X-
      null, // 59 89 -Y-
      null, // 5A 90 -Z-
      null, // [ 5B 91
      "=5C", // backslash 5C 92
      null, // ] 5D 93
      "=5E", // ^ 5E 94
      null, // _ 5F 95
      "=60", // ` 60 96
      null, // 61 97 -a-
      null, // 62 98 -b-
      null, // 63 99 -c-
      null, // 64 100 -d-
      null, // 65 101 -e-
      null, // 66 102 -f-
      null, // 67 103 -g-
      null, // 68 104 -h-
      null, // 69 105 -i-
      null, // 6A 106 -j-
      null, // 6B 107 -k-
      null, // 6C 108 -l-
      null, // 6D 109 -m-
      null, // 6E 110 -n-
      null, // 6F 111 -o-
      null, // 70 112 -p-
      null, // 71 113 -q-
      null, // 72 114 -r-
      null, // 73 115 -s-
      null, // 74 116 -t-
      null, // 75 117 -u-
      null, // 76 118 -v-
      null, // 77 119 -w-
      null, // 78 120 -x-
      null, // 79 121 -y-
      null, // 7A 122 -z-
      "=7B", // { 7B 123
      "=7C", // | 7C 124
      "=7D", // } 7D 125
      "=7E", // ~ 7E 126
      "=7F" // DEL 7F 127
  };

  private static final String[] encodedBytes;

  static {
    var tmp = new String[256];
    for (var n = 0; n < tmp.length; ++n) {
      // For example, n = 10 gives "a", which becomes "A" and then "=0A" after padding to two
      // digits.
      var hex = Integer.toHexString(n).toUpperCase();
      tmp[n] = "=" + (hex.length() == 1 ? "0" : "") + hex;
    }
    encodedBytes = tmp;
  }

}
