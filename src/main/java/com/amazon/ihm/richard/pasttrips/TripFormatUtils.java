/*
 * Turns trip data into display text: currency amounts, dates and clock times from Unix epoch
 * seconds, and durations in compact, zero-padded and spoken forms. Date and time text comes from
 * fixed US English formatters bound to one time zone and held by a lazily created singleton.
 * resetLocalTimeZone drops that singleton, so the next call rebuilds it from the current default
 * zone. Duration methods choose which of hours, minutes and seconds to show from the length
 * through getPeriodType. The spoken formatter is built from localized plural resources and cached
 * until the configured locale changes.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.richard.R;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static methods are public; the private constructor is reached only through getInstance.
 */
public final class TripFormatUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TripFormatUtils.class);

    /**
     * Fixed so that date, time and currency text come out in US English whatever the device
     * locale.
     */
    private static final Locale EN_US_LOCALE = new Locale("en", "US");
    /**
     * printZeroIfSupported prints a zero field whenever the period type includes it. For example,
     * 3605 seconds with the hours-minutes-seconds type gives "1h 0m 5s", and 65 seconds with the
     * minutes-seconds type gives "1m 5s".
     */
    private static final PeriodFormatter SHORT_DURATION_FORMATTER =
        new PeriodFormatterBuilder()
            .printZeroIfSupported()
            .appendHours()
            .appendSuffix("h")
            .appendSeparator(" ")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeparator(" ")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();
    /**
     * Same layout padded to two digits per field; for example, 65 seconds with the
     * hours-minutes-seconds type prints "00h 01m 05s".
     */
    private static final PeriodFormatter LONG_DURATION_FORMATTER =
            new PeriodFormatterBuilder()
                    .minimumPrintedDigits(2)
                    .printZeroIfSupported()
                    .appendHours()
                    .appendSuffix("h")
                    .appendSeparator(" ")
                    .appendMinutes()
                    .appendSuffix("m")
                    .appendSeparator(" ")
                    .appendSeconds()
                    .appendSuffix("s")
                    .toFormatter();

    /**
     * volatile so that a formatter built on one thread is fully visible to other threads that read
     * it.
     */
    private static volatile PeriodFormatter accessibleDurationFormatter;
    /**
     * Locale seen at the previous call, compared against the current one to decide whether to
     * rebuild.
     */
    private static Locale locale;

    private static final PeriodType HOURS_MINUTES_SECONDS_PERIOD_TYPE = PeriodType.forFields(
            new DurationFieldType[]{
                    DurationFieldType.hours(),
                    DurationFieldType.minutes(),
                    DurationFieldType.seconds()
            }
    );
    private static final PeriodType MINUTES_SECONDS_PERIOD_TYPE = PeriodType.forFields(
            new DurationFieldType[]{
                    DurationFieldType.minutes(),
                    DurationFieldType.seconds()
            }
    );
    private static final PeriodType SECONDS_PERIOD_TYPE = PeriodType.forFields(
            new DurationFieldType[]{
                    DurationFieldType.seconds()
            }
    );

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread never sees a
     * partly built instance.
     */
    private static volatile TripFormatUtils INSTANCE;

    /**
     * Joda picks the singular suffix when a field's value is 1 and the plural one otherwise, so
     * each suffix pair is read from the quantity strings for 1 and 2.
     */
    private static PeriodFormatter getAccessibilityDurationFormatter(final Context context) {
        final Resources res = context.getApplicationContext().getResources();

        // Spoken duration formatter built from localized resources; rebuilt whenever the configured locale changes.
        final boolean localeChanged = context.getResources().getConfiguration().locale != locale;
        // The stored locale is overwritten before the rebuild check, which relies on the flag
        // computed from the old value. That comparison is by reference, so a different but equal
        // Locale instance also causes a rebuild.
        locale = context.getResources().getConfiguration().locale;
        if (accessibleDurationFormatter == null || localeChanged) {
            final PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
            // Hours are left out when zero (printZeroNever), while minutes and seconds print zero
            // when the period type includes them. For example, 3725 seconds yields one hour, two
            // minutes, the separator word and five seconds, and 45 seconds yields only the seconds
            // part because the seconds-only type has no minutes field.
            accessibleDurationFormatter = builder
                .printZeroNever()
                .appendHours().appendSuffix(" " +
                        res.getQuantityString(R.plurals.content_description_triptime_hour, 1),
                    " " + res.getQuantityString(R.plurals.content_description_triptime_hour, 2))
                .appendSeparator(", ")
                .printZeroIfSupported()
                .appendMinutes().appendSuffix(" " +
                        res.getQuantityString(R.plurals.content_description_triptime_minute, 1),
                    " " + res.getQuantityString(R.plurals.content_description_triptime_minute, 2))
                .appendSeparator(" " + res.getString(R.string.content_description_triptime_separator) + " ")
                .appendSeconds().appendSuffix(" " +
                        res.getQuantityString(R.plurals.content_description_triptime_second, 1),
                    " " + res.getQuantityString(R.plurals.content_description_triptime_second, 2))
                .toFormatter();
        }
        return accessibleDurationFormatter;
    }

    /**
     * Captured from TimeZone.getDefault at construction and never updated, so a device zone change
     * is picked up only after resetLocalTimeZone.
     */
    private final DateTimeZone dateTimeZone;
    private final DateTimeFormatter dayOfWeekFormatter;
    private final DateTimeFormatter dateFormatter;
    private final DateTimeFormatter shortDayDateFormatter;
    private final DateTimeFormatter longDayDateFormatter;
    private final DateTimeFormatter longDayShortDateFormatter;
    private final DateTimeFormatter timeFormatter;

    /**
     * Every formatter shares one zone and the US locale. "EE" and "EEE" print the abbreviated
     * weekday, "EEEE" the full weekday, "MMM" the abbreviated month and "MMMM" the full month.
     */
    private TripFormatUtils() {
        this.dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        this.dayOfWeekFormatter = DateTimeFormat.forPattern("EE")
            .withZone(this.dateTimeZone)
            .withLocale(EN_US_LOCALE);
        this.dateFormatter = DateTimeFormat.forPattern("MMM d")
                .withZone(this.dateTimeZone)
                .withLocale(EN_US_LOCALE);
        this.shortDayDateFormatter = DateTimeFormat.forPattern("EEE, MMM d")
                .withZone(this.dateTimeZone)
                .withLocale(EN_US_LOCALE);
        this.longDayDateFormatter = DateTimeFormat.forPattern("EEEE, MMMM d")
                .withZone(this.dateTimeZone)
                .withLocale(EN_US_LOCALE);
        this.longDayShortDateFormatter = DateTimeFormat.forPattern("EEEE, MMM d")
                .withZone(this.dateTimeZone)
                .withLocale(EN_US_LOCALE);
        this.timeFormatter = DateTimeFormat.forPattern("h:mm a")
                .withZone(this.dateTimeZone)
                .withLocale(EN_US_LOCALE);
    }

    /**
     * The unlocked check skips the lock once an instance exists. The second check inside the lock
     * stops two threads that both saw null from each building an instance.
     */
    private static TripFormatUtils getInstance() {
        if (INSTANCE == null) {
            synchronized (TripFormatUtils.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TripFormatUtils();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Sometimes the device TimeZone changes, and the formatters configured against the old TimeZone
     *  won't work to show times relative to the new TimeZone. This flushes and rebuilds the TripFormatUtils
     *  with a new set of TimeZone-specific formatters
     *
     */
    public static void resetLocalTimeZone() {
        synchronized (TripFormatUtils.class) {
            // Only clears the instance; the next formatting call builds fresh formatters from
            // whatever the default zone is then.
            INSTANCE = null;
        }
    }

    public static String formatCurrency(final Currency currency) {
        // A null amount prints as zero US dollars, "$0.00".
        if (currency == null) {
            final NumberFormat formatter = NumberFormat.getCurrencyInstance(EN_US_LOCALE);
            LOGGER.debug("TripSummary <total> is null...");
            return formatter.format(0);
        }
        return formatCurrency(currency.getUnit(), currency.getValue());
    }

    public static String formatCurrency(final String unit, final BigDecimal value) {
        // Throws IllegalArgumentException if unit is not a currency code the JDK knows. value must
        // be non-null because its signum is read below.
        java.util.Currency currency = java.util.Currency.getInstance(unit);
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance(EN_US_LOCALE);
        formatter.setCurrency(currency);
        // For example, -12.5 USD prints "-$12.50". Negative amounts in other currencies keep the
        // default negative pattern of the US currency format.
        if (value.signum() == -1 && "USD".equals(unit)) {
            // Negative USD amounts get a leading minus sign before the symbol instead of the default negative format.
            formatter.setNegativePrefix("-" + formatter.getCurrency().getSymbol(EN_US_LOCALE));
            formatter.setNegativeSuffix("");
            return formatter.format(value);
        } else {
            return formatter.format(value);
        }
    }

    public static String getLocalDayString(final long unixEpochTimestampSec) {
        // Multiplies by 1000, so 1500 seconds becomes 1,500,000 ms; TimeUnit.convert clamps to
        // Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        // getInstance is called on every use so that a reset takes effect on the next call.
        return getInstance().dayOfWeekFormatter.print(epochMillis);
    }

    public static String getLocalDateString(final long unixEpochTimestampSec) {
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        return getInstance().dateFormatter.print(epochMillis);
    }

    public static String getLocalShortDayDateString(final long unixEpochTimestampSec) {
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        return getInstance().shortDayDateFormatter.print(epochMillis);
    }

    public static String getLocalLongDayDateString(final long unixEpochTimestampSec) {
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        return getInstance().longDayDateFormatter.print(epochMillis);
    }

    public static String getLocalLongDayShortDateString(final long unixEpochTimestampSec) {
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        return getInstance().longDayShortDateFormatter.print(epochMillis);
    }

    public static String getLocalTimeString(final long unixEpochTimestampSec) {
        // Passing null makes getTimeString fall back to the singleton's device zone.
        return getTimeString(unixEpochTimestampSec, null);
    }

    /**
     * Formats a timestamp expressed in seconds/epoch with a provided time zone.
     * If the timezone is null, then the device timezone is used.
     *
     * @param unixEpochTimestampSec the timestamp to format.
     * @param dateTimeZone The timezone that should be used for the timestamp. Can be null.
     * @return The timestamp formatted within the specified time zone.
     */
    public static String getTimeString(final long unixEpochTimestampSec, final DateTimeZone dateTimeZone) {
        long epochMillis = TimeUnit.MILLISECONDS.convert(unixEpochTimestampSec, TimeUnit.SECONDS);
        // withZone returns a new formatter and leaves the shared timeFormatter on its own zone.
        // "h:mm a" gives 12-hour text such as "9:05 PM".
        final DateTimeZone tzToUse = MoreObjects.firstNonNull(dateTimeZone, getInstance().dateTimeZone);
        return getInstance().timeFormatter.withZone(tzToUse).print(epochMillis);
    }

    /**
     * The caller chooses the fields, and time that belongs to a field missing from periodType is
     * folded into smaller fields. For example, 3725 seconds with the minutes-seconds type prints
     * "62m 05s".
     */
    public static String getLongDurationString(final PeriodType periodType, final long durationSeconds) {
        long durationMillis = TimeUnit.MILLISECONDS.convert(durationSeconds, TimeUnit.SECONDS);
        return LONG_DURATION_FORMATTER.print(new Period(durationMillis, periodType));
    }

    public static String getAccessibilityDurationString(final Context context, final long durationSeconds) {
        // Fails fast with NullPointerException, because the context supplies both the resources
        // and the locale.
        Preconditions.checkNotNull(context);
        final PeriodType periodType = getPeriodType(durationSeconds);
        long durationMillis = TimeUnit.MILLISECONDS.convert(durationSeconds, TimeUnit.SECONDS);
        return getAccessibilityDurationFormatter(context).print(new Period(durationMillis, periodType));
    }

    /**
     * For example, 3725 seconds selects hours-minutes-seconds and prints "1h 2m 5s", and 0 selects
     * seconds only and prints "0s".
     */
    public static String getShortDurationString(final long durationSeconds) {
        final PeriodType periodType = getPeriodType(durationSeconds);
        long durationMillis = TimeUnit.MILLISECONDS.convert(durationSeconds, TimeUnit.SECONDS);
        return SHORT_DURATION_FORMATTER.print(new Period(durationMillis, periodType));
    }

    /**
     * The thresholds are inclusive: 3600 gives hours-minutes-seconds, 60 through 3599 gives
     * minutes-seconds, and anything below 60, including zero or negative values, gives seconds
     * only.
     */
    public static PeriodType getPeriodType(final long durationSeconds) {
        if (durationSeconds >= 60 * 60) {
            return HOURS_MINUTES_SECONDS_PERIOD_TYPE;
        } else if (durationSeconds >= 60) {
            return MINUTES_SECONDS_PERIOD_TYPE;
        } else {
            return SECONDS_PERIOD_TYPE;
        }
    }
}
