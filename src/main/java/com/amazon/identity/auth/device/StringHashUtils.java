/*
 * String emptiness tests plus UTF-8 encoding and an uppercase hex SHA-256 digest built on it.
 */
package com.amazon.identity.auth.device;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringHashUtils {
   public static boolean isEmpty(String value) {
      // True only for a non-null zero-length string; null gives false, unlike isBlank.
      return value != null && value.length() == 0;
   }

   public static boolean isBlank(String value) {
      // Whitespace-only strings such as "  " also count as blank.
      return value == null || value.trim().length() == 0;
   }

   public static byte[] toUtf8Bytes(String value) {
      try {
         byte[] bytes = value.getBytes("UTF-8");
         return bytes;
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   public static String sha256Hex(String value) throws NoSuchAlgorithmException {
      byte[] input = toUtf8Bytes(value);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(input);
      byte[] hash = digest.digest();
      StringBuilder builder = new StringBuilder(hash.length * 2);
      byte[] bytes = hash;
      int length = hash.length;

      for(int i = 0; i < length; ++i) {
         int b = bytes[i];
         // Masking with 255 turns a signed byte into 0 to 255, so -1 becomes 255 and prints "FF";
         // the 32 digest bytes give 64 hex characters.
         builder.append(String.format("%02X", 255 & b));
      }

      return builder.toString();
   }
}
