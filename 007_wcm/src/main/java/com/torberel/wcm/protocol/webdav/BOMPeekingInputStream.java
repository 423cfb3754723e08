package com.torberel.wcm.protocol.webdav;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Peek at the Byte Order Mark (BOM) from which the encoding can be determined. <code>
 *  IO io = ...;
 *  BOMPeekingInputStream stream= new BOMPeekingInputStream(io.getInputStream());
 *  String encoding = stream.getEncoding();
 * </code>
 *
 */

public class BOMPeekingInputStream extends BufferedInputStream {
   /**
    * Peek at the BOM-
    *
    * @param in the stream whose first bytes are inspected
    */
   public BOMPeekingInputStream(InputStream in) {
      // BufferedInputStream supports mark, so the first bytes are normally captured. If mark were
      // unsupported, startbytes stays null and getEncoding returns null.
      super(in);

      // mark the front of the stream for 4 bytes
      byte[] bomBytes = null;
      if (super.markSupported()) {
         try {
            bomBytes = new byte[4];
            super.mark(bomBytes.length);
            // This may read fewer than 4 bytes, or return -1 on an empty stream. startcnt records
            // the count so getEncoding compares only bytes that were actually read.
            startcnt = super.read(bomBytes);
            // Rewinds so that callers still read the BOM bytes themselves.
            super.reset();
         } catch (IOException ioe) {
            startcnt = 0;
            bomBytes = null;
         }
      }

      startbytes = bomBytes;
   }

   private final byte[] startbytes;
   private int startcnt;

   private static byte[] utf8bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
   private static byte[] utf16bebom = {(byte) 0xfe, (byte) 0xff};
   private static byte[] utf16lebom = {(byte) 0xff, (byte) 0xfe};

   /**
    * @return 'UTF-8' or 'UTF-16' or null
    */
   public String getEncoding() {
      if (startbytes == null) {
         return null;
      } else if ((startcnt >= 3)
            && (startbytes[0] == utf8bom[0]) && (startbytes[1] == utf8bom[1]) && (startbytes[2] == utf8bom[2])) {
         return "UTF-8";
      } else if ((startcnt >= 2)
            && (startbytes[0] == utf16lebom[0]) && (startbytes[1] == utf16lebom[1])) {
         return "UTF-16";
      } else if ((startcnt >= 2)
            && (startbytes[0] == utf16bebom[0]) && (startbytes[1] == utf16bebom[1])) {
         return "UTF-16";
      }
      return null;
   }
}
