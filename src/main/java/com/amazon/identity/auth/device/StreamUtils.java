/*
 * Stream helpers for closing without throwing, reading a stream to its end into a byte array, and
 * writing an array then closing.
 */
package com.amazon.identity.auth.device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
   public static final String TAG = "com.amazon.identity.auth.device.hw";

   private StreamUtils() {
   }

   /**
    * Null is ignored and an IOException from close is logged, not rethrown.
    */
   public static void closeQuietly(Closeable closeable) {
      if (closeable == null) {
         return;
      }

      try {
         closeable.close();
      } catch (IOException e) {
         Logger2.logError(TAG, "IOException thrown closing input stream");
      }
   }

   /**
    * Reads 1024 bytes at a time until read returns -1, so 2500 bytes take reads of 1024, 1024 and
    * 452; the stream is left open.
    */
   public static byte[] readAllBytes(InputStream stream) throws IOException {
      if (stream == null) {
         return null;
      } else {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         int read;
         while((read = stream.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
         }

         return output.toByteArray();
      }
   }

   /**
    * The stream is closed even when write throws, and that write exception still propagates.
    */
   public static void writeBytesAndClose(OutputStream stream, byte[] bytes) throws IOException {
      try {
         stream.write(bytes);
      } finally {
         closeQuietly(stream);
      }
   }
}
