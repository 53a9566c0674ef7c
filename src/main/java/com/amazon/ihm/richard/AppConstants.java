package com.amazon.ihm.richard;

import java.util.Locale;

/**
 * This is a repository for any generic constants used throughout the codebase.
 */
public final class AppConstants {

    /**
     * The class holds only constants, and this private constructor keeps it from being
     * instantiated.
     */
    private AppConstants() { }

    /** Default locale for an individual that speaks American English in the US. */
    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    /** Category for Notifications. */
    public static final String INTENT_CATEGORY_NOTIFICATIONS = "com.amazon.ihm.richard.NOTIFICATIONS";

    /** Default flags. */
    public static final int INTENT_NO_FLAG = 0;

    /**
     * Android notification channel ids.
     * */
    public static final class NotificationChannelIds {

        /**
         * Channel used by the generic notifications.
         */
        @Deprecated
        public static final String GENERAL = "com.amazon.ihm.richard.notification.channel.general";

        /**
         * Channel used by the receipt notifications.
         */
        @Deprecated
        public static final String RECEIPT = "com.amazon.ihm.richard.notification.channel.receipt";

        /**
         * Channel used by the account state notifications.
         */
        @Deprecated
        public static final String ACCOUNT = "com.amazon.ihm.richard.notification.channel.account";

        /**
         * Channel used by all the other notifications.
         */
        public static final String NOTIFICATIONS = "com.amazon.ihm.richard.notification.channel.notifications";

    }

    /**
     * Android job services identifiers.
     * */
    public static final class JobIds {
        /**
         * These are job ids for JobIntentService.enqueueWork. Each service class needs one fixed
         * id used on every call, so the two values must stay distinct from each other and from any
         * other job id in the app.
         */
        public static final int BACKGROUND_REFRESH_SERVICE = 19001;
        public static final int VERSION_CHECK_SERVICE = 19002;
    }
}
