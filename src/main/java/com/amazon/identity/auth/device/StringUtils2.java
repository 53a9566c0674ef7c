/*
 * Null-tolerant wrappers over TextUtils for emptiness checks, joining and splitting strings.
 */
package com.amazon.identity.auth.device;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class StringUtils2 {
   public static boolean isNullOrEmpty(String value) {
      return TextUtils.isEmpty(value);
   }

   public static String joinStrings(String delimiter, Collection<String> values) {
      return values == null ? null : TextUtils.join(delimiter, values);
   }

   /**
    * TextUtils.split treats the delimiter as a regular expression; duplicates collapse, so "a,b,a"
    * with "," gives {a, b}, and null or empty input gives an empty set.
    */
   public static Set<String> splitToSet(String value, String delimiter) {
      String[] parts;
      if (TextUtils.isEmpty(value)) {
         parts = new String[0];
      } else {
         parts = TextUtils.split(value, delimiter);
      }

      return new HashSet(Arrays.asList(parts));
   }
}
