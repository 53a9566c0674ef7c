/*
 * Converts a short numeric date such as month/day/two-digit-year into a long form with the full
 * month name, day and four-digit year. Input that does not match M/d/yy makes parseDateTime throw
 * IllegalArgumentException.
 */
package com.amazon.ihm.richard.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateUtils {
  private DateUtils() {}

  private static final DateTimeFormatter DATE_FORMAT_SHORT = DateTimeFormat.forPattern("M/d/yy");
  private static final DateTimeFormatter DATE_FORMAT_FULL = DateTimeFormat.forPattern("MMMMM d yyyy");

  public static String getLongDateStringFromShortFormat(String shortDate)
      throws IllegalArgumentException {
    DateTime parsed = DATE_FORMAT_SHORT.parseDateTime(shortDate);
    return DATE_FORMAT_FULL.print(parsed);
  }
}
