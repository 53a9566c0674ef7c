/*
 * Parses decimal strings into int or long, turning any unparseable input into 0 or null instead of
 * throwing.
 */
package com.amazon.identity.auth.device;

public final class NumberParser {
   /**
    * Null, empty, non-numeric or out-of-range input all give 0, so "abc" and "3000000000" both
    * return 0, the same as a parsed "0".
    */
   public static int parseIntOrZero(String value) {
      int result;
      try {
         result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
         result = 0;
      }

      return result;
   }

   /**
    * Null on failure lets callers tell bad input apart from a real "0".
    */
   public static Integer parseIntOrNull(String value) {
      Integer result;
      try {
         result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
         return null;
      }

      return result;
   }

   public static Long parseLongOrNull(String value) {
      Long result;
      try {
         result = Long.parseLong(value);
      } catch (NumberFormatException e) {
         return null;
      }

      return result;
   }

   public static long parseLongOrZero(String value) {
      long result;
      try {
         result = Long.parseLong(value);
      } catch (NumberFormatException e) {
         result = 0L;
      }

      return result;
   }
}
