/*
 * Converts hour and minute counts to any TimeUnit, and stores Dates as epoch-millisecond strings.
 */
package com.amazon.identity.auth.device;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {
   public static long fromHours(long hours, TimeUnit unit) {
      return fromMinutes(hours * 60L, unit);
   }

   public static long fromMinutes(long minutes, TimeUnit unit) {
      long seconds = 60L * minutes;
      TimeUnit sourceUnit = TimeUnit.SECONDS;
      // Conversion truncates: fromHours(2, MINUTES) gives 120, but fromMinutes(1, HOURS) is 60
      // seconds, which gives 0.
      return unit.convert(seconds, sourceUnit);
   }

   public static String dateToString(Date date) {
      return date == null ? null : Long.toString(date.getTime());
   }

   public static Date parseDate(String value) {
      Long millis = NumberParser.parseLongOrNull(value);
      // Null or non-numeric input gives null, and dateToString output parses back to the same
      // instant.
      return millis == null ? null : new Date(millis);
   }
}
