/*
 * Relays bytes one way between two sockets on its own thread, copying everything it forwards into
 * a shared cache and interrupting a parent thread to announce new data. The parent drains the
 * cache with getPendingData, which returns null when nothing is waiting. The finished flag turns
 * true only on a drain that finds the cache empty after the relay loop has ended, so a consumer
 * must keep draining until isSnoopFinished reports true.
 */
package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

public class OnewaySnooper implements Runnable
{
   private static final String moduleVersion = "1.0";

   private static Logger logger = PrinoniaLogHandler.getLogger();

   protected Thread parentThread = null;

   protected InputStream iStream = null;

   protected OutputStream oStream = null;

   public static final int bufferSize = 8192;

   /**
    * Guarded by this object's lock; filled by the relay thread and emptied by the consumer.
    */
   protected ByteArrayOutputStream cacheBuffer = null;

   protected boolean cacheEmpty      = true;

   protected boolean snoopFinished   = false;

   protected Socket toSocket         = null;

   protected Socket fromSocket       = null;

   /**
    * Cleared when the relay loop ends, whether by end of stream or by an I/O error.
    */
   protected boolean socketsOpen     = false;

   public OnewaySnooper(Socket fromSocket, Socket toSocket, Thread parentThread) throws IOException
   {
      // need two streams - in from one socket for reading, out to the other for writing
      this.iStream       = fromSocket.getInputStream();
      this.oStream       = toSocket.getOutputStream();

      this.parentThread  = parentThread;

      this.fromSocket    = fromSocket;
      this.toSocket      = toSocket;

      this.cacheBuffer   = new ByteArrayOutputStream(bufferSize);
      this.socketsOpen   = true;
   }

   protected synchronized void addToCache(byte[] buffer, int count)
   {
      cacheBuffer.write(buffer, 0, count);

      cacheEmpty = cacheBuffer.size() == 0;

      if(!cacheEmpty )
      {
         wakeParent();
      }
   }

   public synchronized byte[] getPendingData()
   {
      byte[] retval = cacheBuffer.toByteArray();

      cacheBuffer.reset();

      cacheEmpty = true;

      // Checked after the reset, so data that arrived before the loop ended is handed out on an
      // earlier drain before finished is reported.
      if(retval.length == 0)
      {
         snoopFinished = !socketsOpen;
         return null;
      }
      return retval;
   }

   public boolean isSnoopFinished()
   {
      return snoopFinished;
   }

   public void run()
   {
      try
      {
         logger.info("OneWaySnooper thread "+ Thread.currentThread()+ " starting");
         snoop();
      }
      finally
      {
         logger.info("thread "+ Thread.currentThread()+ " terminating");
         // Final wake-up so a parent waiting for data notices the relay has stopped.
         wakeParent();
      }
   }

   public void setParentThread(Thread thread)
   {
      parentThread = thread;
   }

   protected void snoop()
   {
      int bytesRead = 0;

      byte[] buffer;

      try
      {
         do
         {
            buffer = new byte[bufferSize];

            logger.info("thread "+ Thread.currentThread()+ " about to issue read");

            bytesRead = iStream.read(buffer, 0, bufferSize);

            logger.info("thread "+ Thread.currentThread()+ " read "+ bytesRead+ " bytes");

            // A zero-byte read forwards nothing and loops, while -1 at end of stream ends the
            // loop. Bytes are cached before being forwarded, so they are recorded even if the
            // write then fails.
            if(bytesRead > 0)
            {
               addToCache(buffer, bytesRead);
               oStream.write(buffer, 0, bytesRead);
            }

         }while(bytesRead >= 0);
      }
      catch(IOException e)
      {
         logger.info("thread "+ Thread.currentThread()+ " caught "+ e);
      }
      finally
      {
         socketsOpen = false;
      }
   }

   protected void wakeParent()
   {
      if(parentThread != null)
      {
         if(parentThread.isAlive())
         {
            parentThread.interrupt();
         }
      }
   }
}
