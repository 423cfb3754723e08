package com.zalmefen.boot;

import java.io.IOException;
import java.io.InputStream;

/** 
 * This class reads data from System.in (from "keyboard") and stores them
 * in a local buffer.
 * This class is installed to System.in when framework starts working, so that
 * a restarted framework instance can keep reading console input.
 * PipedSystemInputStream will transfer data from keyboard (using actual reads from System.in)
 * into his internal buffer (without losing data). 
 * And when we shutdown framework and when restart framework, we give to new framework 
 * class instance the PipedSystemInputStream instance.
 */


public class PipedSystemInputStream extends InputStream implements Runnable
{
   /**
    * Ring buffer size. At most SIZE-1 bytes are held, so pos equal to count always means empty,
    * never full.
    */
   public static int SIZE = 1024;

   protected InputStream source;
   private byte[] buffer = new byte[SIZE];
   /**
    * pos is the next byte to read and count is the next slot to write; both wrap to 0 at SIZE.
    */
   private int pos = 0;
   private int count = 0;
   protected Thread thread;
   protected IOException exception = null;
   protected boolean eof = false;

   public PipedSystemInputStream () 
   {
      this (System.in);
   }
   public PipedSystemInputStream (InputStream source) 
   {
      this.source = source;
   }
   public void start ()
   {
      thread = new Thread(this);
      thread.setName ("System.in Thread");
      thread.start();
      // System.in is replaced only after the reader thread has started, so later reads come from
      // the buffer.
      System.setIn (this);
   }
   public synchronized int read() throws IOException
   {
      if (exception != null) throw exception;
      // Blocks until the reader thread stores data. An interrupt ends the wait and returns -1.
      while (available() <= 0)
      {
         if (exception != null) throw exception;
         if (eof) return -1;
         try
         {
            wait();
         }
         catch (InterruptedException inEx)
         {
            return -1;
         }
      }
      // Masked to the range 0 to 255, as InputStream.read requires.
      int res = buffer[pos] & 0xFF;
      pos++;
      if (pos >= SIZE)
         pos = 0; 
      // Wakes a writer that is waiting for free space.
      synchronized (buffer)
      {
         buffer.notify();
      }
      return res;
   }
   public synchronized int read (byte b[], int off, int len) throws IOException
   {
      if (exception != null) throw exception;
      while (available() == 0)
      {
         if (exception != null) throw exception;
         if (eof) return -1;
         try
         {
            wait();
         }
         catch (InterruptedException inEx)
         {
            return -1;
         }
      }
      // Returns at most len bytes and never more than are buffered.
      int cnt = (available() < len)?available():len;
      // Split copy when the run reaches the end of the ring. For example, SIZE 1024, pos 1000 and
      // cnt 50 copy 24 bytes, then 26 bytes, leaving pos at 26.
      if ((pos+cnt) >= SIZE)
      {
         System.arraycopy(buffer, pos, b, off, SIZE-pos);
         System.arraycopy(buffer, 0, b, off+(SIZE-pos), pos+cnt-SIZE);
         pos = pos+cnt-SIZE;
      }
      else
      {
         System.arraycopy(buffer, pos, b, off, cnt);
         pos += cnt;
      }
      synchronized (buffer)
      {
         buffer.notify();
      }
      return cnt;
   }
   public int available()
   {
      // Once the reader thread has failed, no bytes are reported and read rethrows the stored
      // exception.
      if (exception != null) return 0;
      if (count >= pos)
         return count - pos;
      else
         return SIZE - (pos - count);
   }
   public void close() throws IOException
   {
      // the stream stays open so that it can be reused
   }
   public void run()
   {
      byte buff[] = new byte[SIZE];
      int res;
      try
      {
         while ((res = source.read(buff, 0, SIZE)) > 0)
         {
            put (buff, res);
         }
         // At the end of input every read returns -1 once the buffer is empty; put with no bytes
         // wakes a waiting reader. A read failure below stores one byte, which wakes it too.
         eof = true;
         put (buff, 0);
      }
      catch (IOException ioEx) 
      {
         exception = ioEx;
         buff[0] = -1;
         put (buff, 1);
      }
   }
   private void put (byte b)
   {
      // Wakes a reader first when the ring is full, so it can free space.
      synchronized (this)
      {
         if (available() == SIZE-1)
            notify();
      }
      // first: wait for space in buffer when necessary
      synchronized (buffer)
      {
         try
         {
            // Waits while the ring holds SIZE-1 bytes.
            while (available() == SIZE-1)
            {
               buffer.wait();
            }
         }
         catch (InterruptedException inEx)
         {
            // An interrupt drops this byte.
            return;
         }
      }
      synchronized(this)
      {
         buffer[count] = b;
         count++;
         if (count >= SIZE)
            count = 0;
      }
   }
   private void put (byte b[], int count)
   {
      // put all and notify next
      for (int i=0; i < count; i++)
         put (b[i]);
      // One more wake-up once the whole chunk is stored.
      synchronized(this)
      {
         notify();  
      }
   }
}
