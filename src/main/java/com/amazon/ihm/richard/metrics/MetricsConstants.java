/*
 * Holds the fixed strings used as metric event names, one-time event names, feature-source names
 * and metric or dimension keys, grouped into nested holder classes inside one outer class that
 * cannot be instantiated. Every field is a static final String set from a literal, so each is a
 * compile-time constant that javac copies into any class reading it; a changed value reaches a
 * caller only when that caller is recompiled. Several distinct constants share one value, so a
 * consumer that sees only the emitted string cannot tell which constant produced it. Many dotted
 * feature values, such as "Receipt.Detail.Image", extend a shorter sibling value by one segment.
 */
package com.amazon.ihm.richard.metrics;

@SuppressWarnings("checkstyle:hideutilityclassconstructor")
public final class MetricsConstants {
    /**
     * Declaring this private constructor removes Java's implicit public one, so no instance can be
     * made from outside the class; with final also set, callers can only reach the static fields.
     */
    private MetricsConstants() {}

    /**
     * Stores event strings used by the MetricsService.
     */
    public static final class Events {
        /**
         * Values in this group are undotted mixed-case words, unlike Features, where many values
         * carry dotted segments. Names such as AUTH_*, CALL_CS_*, RECEIPT_EDIT_* and SIGN_IN_*
         * read as children of a nearby entry, but each is a separate literal, not built from its
         * parent.
         */
        public static final String APPLICATION = "Application";
        /**
         * Same string as the top-level APP_FOREGROUND and SOURCE_APP_FOREGROUND. All three compare
         * equal with equals, and because identical literals are interned by the JVM they are also
         * the same String instance, so == between them is true.
         */
        public static final String APP_FOREGROUND = "AppForeground";
        public static final String AUTH_BIOMETRIC = "Biometrics";
        public static final String AUTH_DISABLE = "Disable";
        public static final String AUTH_ENABLE = "Enable";
        public static final String AUTH_FINGERPRINT = "Fingerprint";
        public static final String AUTH_PIN = "PIN";
        public static final String AUTH_TRIGGER = "AuthTrigger";
        /**
         * The value has no AuthTrigger prefix, so the string "AppLaunch" does not by itself name
         * the trigger group. It is also distinct from SOURCE_APP_START_TO_KEY, which holds
         * "AppLaunchToKey".
         */
        public static final String AUTH_TRIGGER_APP_FOREGROUND = "AppLaunch";
        public static final String AUTH_TRIGGER_PAYMENT_ONLY = "PaymentOnly";

        /**
         * Equal to Features.CALL_CS; the event and the feature source share the string "CallCS",
         * so a string comparison cannot tell one from the other.
         */
        public static final String CALL_CS = "CallCS";
        public static final String CALL_CS_ABUSE = "Abuse";
        public static final String CALL_CS_CANCELLED = "Cancelled";
        public static final String CALL_CS_CONNECTED = "Connected";
        public static final String CALL_CS_DIALED = "Dialed";
        /**
         * Equal to the top-level ERROR ("Error"), so an emitted "Error" may come from either
         * constant.
         */
        public static final String CALL_CS_ERROR = "Error";

        /**
         * Same value as SOURCE_CARD_CHALLENGE, while Features.Payments.CARD_CHALLENGE is the
         * dotted "Payments.CardChallenge", which is not equal to either.
         */
        public static final String CARD_CHALLENGE = "CardChallenge";

        /**
         * Same string as the top-level ABANDONED, so an emitted "Abandoned" may come from either
         * constant.
         */
        public static final String EMAIL_ABANDONED = "Abandoned";
        public static final String EMAIL_SENT = "Sent";

        /**
         * These values start with "OOBE", so they never equal the top-level
         * VIDEO_PLAYED_TO_COMPLETION ("VideoPlayedToCompletion") or VIDEO_REPLAY ("VideoReplay").
         */
        public static final String OOBE_VIDEO_COMPLETE = "OOBEVideoComplete";
        public static final String OOBE_VIDEO_REPLAY = "OOBEVideoReplay";

        /**
         * Differs from Features.Promotions.PROMOTION_DETAILS, which adds the "Promotions."
         * segment; the two are not interchangeable in equality checks.
         */
        public static final String PROMOTION_DETAILS_VIEWED = "PromotionDetails";

        /**
         * Shares the value "ReceiptEdit" with SOURCE_RECEIPT_EDIT, while Features.Receipt.EDIT is
         * the dotted "Receipt.Edit".
         */
        public static final String RECEIPT_EDIT = "ReceiptEdit";
        /**
         * These three values drop the ReceiptEdit word their field names carry; only the short
         * string, for example "IneligibleWindow", is stored.
         */
        public static final String RECEIPT_EDIT_BLOCKED = "RemovalBlocked";
        public static final String RECEIPT_EDIT_INELIGIBLE_UNITS = "IneligibleUnits";
        public static final String RECEIPT_EDIT_INELIGIBLE_WINDOW = "IneligibleWindow";
        public static final String RECEIPT_VIEW = "ReceiptView";

        /**
         * "SignIn" here differs from Features.Auth.SIGN_IN ("Auth.SignIn") and from
         * OneTimeEvent.FIRST_SIGN_IN ("FIRST_SIGN_IN"); String equality is case-sensitive and
         * exact, so none of the three match each other.
         */
        public static final String SIGN_IN = "SignIn";
        public static final String SIGN_IN_NO_SSO = "NoSSO";
        public static final String SIGN_IN_SSO_OPT_IN = "SSOOptIn";
        public static final String SIGN_IN_SSO_OPT_OUT = "SSOOutOut";
    }

    /**
     * Stores one time (firstTimeEvent) event strings used by the MetricsService.
     */
    public static final class OneTimeEvent {
        /**
         * The private constructor hides the implicit public one, leaving only the static constants
         * reachable.
         */
        private OneTimeEvent(){}

        /**
         * Values in this group repeat their field names in upper snake case, while Events and
         * Features use mixed-case values, so a case-sensitive match such as
         * "FIRST_SIGN_IN".equals("SignIn") is false.
         */
        public static final String FIRST_APP_START = "FIRST_APP_START";
        public static final String FIRST_KEY = "FIRST_KEY";
        public static final String FIRST_SIGN_IN = "FIRST_SIGN_IN";
    }

    /**
     * Stores feature source strings used by the MetricsService.
     * <p>
     * Keep this sorted, with the possible exception of keeping sub-features grouped together.
     */
    public static final class Features {
        /**
         * The private constructor hides the implicit public one; the nested groups below are
         * static, so reaching them needs no Features instance.
         */
        private Features() {}

        /**
         * Top-level Features values are single names, and the nested groups below add dotted
         * segments. The top-level FEATURE_SOURCE_PREFIX is a separate constant: joining it with +
         * to BUSINESS_METRICS would give "Feature.BusinessMetrics".
         */
        public static final String BUSINESS_METRICS = "BusinessMetrics";
        /**
         * Equal to Events.CALL_CS, so the feature source and the event emit the same "CallCS".
         */
        public static final String CALL_CS = "CallCS";
        /**
         * Same value as Key.CUSTOMER_NAME below, while SSO.CUSTOMER_NAME and
         * AppUpdate.CUSTOMER_NAME carry their group's dotted prefix and differ.
         */
        public static final String CUSTOMER_NAME = "CustomerName";
        public static final String EMAIL_FEEDBACK = "EmailFeedback";
        /**
         * Same string as the top-level SOURCE_FEATURE_FLAGS.
         */
        public static final String FEATURE_FLAGS = "FeatureFlags";
        public static final String FG_NO_NETWORK = "ForegroundNoNetwork";
        /**
         * The value is "GCM", not the field name; SOURCE_FIREBASE at top level holds the same
         * string.
         */
        public static final String FIREBASE = "GCM";
        public static final String IMAGE_PREFETCH = "ImagePrefetch";
        /**
         * Dotted under a "Logs" root; ErrorLogs.CLEANUP below uses the separate root "ErrorLogs",
         * so a prefix match on "Logs." does not select it.
         */
        public static final String LOG_UPLOAD = "Logs.Upload";
        public static final String MARKETING_PUSH_NOTIFICATION = "MarketingPushNotification";
        /**
         * Starts with a dot, so it is a suffix rather than a full name: VERSION_CHECK +
         * SUBFEATURE_SSL yields "VersionCheck.SSL". Used on its own it produces the bare ".SSL".
         */
        public static final String SUBFEATURE_SSL = ".SSL";
        public static final String UNSPECIFIED = "Unspecified";
        public static final String VERSION_CHECK = "VersionCheck";

        public static final class DeprecationModal {
            /**
             * Values in this group are undotted, so none embeds FEATURE_NAME;
             * "DeprecationModalShown" begins with the same text as FEATURE_NAME only as part of
             * its literal.
             */
            public static final String DEPRECATION_MODAL_SHOWN = "DeprecationModalShown";
            public static final String FEATURE_NAME = "DeprecationModal";
            /**
             * Distinct from the top-level DEEP_LINK_LOAD_FAILED, whose value is "DeepLinkError".
             */
            public static final String MSHOP_DEEP_LINK_LOAD_FAILED = "MshopDeeplinkLoadFailed";
            public static final String TAP_CLOSE_DEPRECATION_MODAL = "TapCloseDeprecationModal";
            public static final String TAP_OPEN_MSHOP_DEPRECATION_MODAL = "TapOpenMshopDeprecationModal";
        }

        public static final class Permissions {
            public static final String FEATURE_NAME = "Permissions";
            /**
             * LOCATION_PERMISSION_GRANTED is this value with "Granted" appended and no dot, so a
             * prefix match on "LocationPermission" selects both.
             */
            public static final String LOCATION_PERMISSION = "LocationPermission";
            public static final String LOCATION_PERMISSION_GRANTED = "LocationPermissionGranted";
        }

        public static final class Location {
            /**
             * This group has no FEATURE_NAME; LOCATION_SERVICES_ENABLED is this value plus
             * "Enabled", in the same undotted style as Permissions.
             */
            public static final String LOCATION_SERVICES = "LocationServices";
            public static final String LOCATION_SERVICES_ENABLED = "LocationServicesEnabled";
        }

        public static final class Promotions {
            /**
             * FEATURE_NAME is also the first dotted segment of the two entries below: FEATURE_NAME
             * + ".PromotionList" equals PROMOTIONS. The field PROMOTIONS is therefore
             * "Promotions.PromotionList", not "Promotions".
             */
            public static final String FEATURE_NAME = "Promotions";
            public static final String PROMOTIONS = "Promotions.PromotionList";
            public static final String PROMOTION_DETAILS = "Promotions.PromotionDetails";
        }

        public static final class NotificationOptOut {
            public static final String FEATURE_NAME = "NotificationOptOut";
            /**
             * Both result names share the "UpdateResult" stem and differ only in the suffix, so a
             * prefix match on "UpdateResult" selects both.
             */
            public static final String UPDATE_RESULT_MISMATCH = "UpdateResultMismatch";
            public static final String UPDATE_RESULT_NOTFOUND = "UpdateResultNotFound";
        }

        public static final class BagFees {
            public static final String AOH_BAG = "EligibleBagsAOHBags";
            /**
             * Begins with the same "AddBags" text as SOURCE_BAG_ADDITION but is a separate
             * literal; a prefix match on "AddBags" would catch both.
             */
            public static final String BAG_FEES_EVENT_ID_DIFF = "AddBagsEventIdDifferent";
            /**
             * The group's values are not built from FEATURE_NAME; none of the other six strings
             * begins with "BagFees".
             */
            public static final String FEATURE_NAME = "BagFees";
            public static final String SHOW_BAG_OFFERS_ENABLED = "ShowBagOffersEnabled";
            public static final String SOURCE_BAG_ADDITION = "AddBags";
            public static final String SOURCE_BAG_ELIGIBILITY = "GetEligibleBags";
            public static final String SOURCE_BAG_MANAGER = "BagManager";
        }

        public static final class Store {
            /**
             * Values form a dot-separated tree under "Store": Details, List, Main, Map and
             * Summary, where Details has three children and List and Map one each. For example,
             * STORE_DETAILS + ".DirectionsOpened" equals STORE_DETAILS_DIRECTIONS_OPENED.
             */
            public static final String STORE_DETAILS = "Store.Details";
            public static final String STORE_DETAILS_DIRECTIONS_OPENED =
                    "Store.Details.DirectionsOpened";
            public static final String STORE_DETAILS_DISCOVER_OPENED = "Store.Details.DiscoverOpened";
            public static final String STORE_DETAILS_SET_PREFERRED_STORE =
                    "Store.Details.SetPreferredStore";
            public static final String STORE_LIST = "Store.List";
            public static final String STORE_LIST_VERSION_UPDATED = "Store.List.VersionUpdated";
            public static final String STORE_MAIN = "Store.Main";
            public static final String STORE_MAP = "Store.Map";
            public static final String STORE_MAP_GO_TO_USER_POSITION =
                    "Store.Map.GoToUserPosition";
            /**
             * Distinct from the top-level SOURCE_STORE_SUMMARY_VIEW, whose value is the undotted
             * "StoreSummaryView".
             */
            public static final String STORE_SUMMARY = "Store.Summary";
        }

        public static final class ErrorLogs {
            /**
             * Distinct from the top-level SOURCE_ERROR_LOGS_CLEANUP_INITIALIZER, whose value is
             * "SourceErrorLogsCleanupInitializer".
             */
            public static final String CLEANUP = "ErrorLogs.Cleanup";
        }

        public static final class AppUpdate {
            private AppUpdate() {};

            /**
             * CHECK, CUSTOMER_NAME and DOWNLOAD sit under the "AppUpdate." root, while the three
             * store-opening and failure values here are undotted and carry no group prefix.
             */
            public static final String AMAZON_APPSTORE_OPENED = "AmazonAppstoreOpened";
            public static final String APPSTORE_OPEN_FAILED = "AppstoreOpenFailed";
            public static final String CHECK = "AppUpdate.Check";
            /**
             * Differs from Features.CUSTOMER_NAME and Key.CUSTOMER_NAME, which are both the bare
             * "CustomerName".
             */
            public static final String CUSTOMER_NAME = "AppUpdate.CustomerName";
            /**
             * Differs from the top-level DOWNLOAD, which is the bare "Download".
             */
            public static final String DOWNLOAD = "AppUpdate.Download";
            public static final String GOOGLE_PLAYSTORE_OPENED = "GooglePlaystoreOpened";
        }

        public static final class MessageQueue {
            private MessageQueue() {}
            /**
             * The only member of this group; the value has the same "Group.Step" shape as the
             * other dotted groups.
             */
            public static final String PREPARE = "MessageQueue.Prepare";
        }

        public static final class SSO {
            private SSO() {}
            /**
             * Values use the upper-case "SSO." root, while the top-level SSO_OPT_IN is "SsoOptIn"
             * and Events.SIGN_IN_SSO_OPT_IN is "SSOOptIn". These differ in letter case, so they
             * never compare equal.
             */
            public static final String ACCOUNT_POOL_CHECK =
                    "SSO.AccountPoolCheck";
            public static final String CUSTOMER_NAME =
                    "SSO.CustomerName";
        }

        public static final class Key {
            private Key() {}
            /**
             * Unlike LOAD and MARK_SHOWN, this value has no "Key." prefix and equals
             * Features.CUSTOMER_NAME, so both constants emit the same "CustomerName".
             */
            public static final String CUSTOMER_NAME = "CustomerName";
            public static final String LOAD = "Key.Load";
            public static final String MARK_SHOWN = "Key.MarkShown";
        }

        public static final class Help {
            private Help() {}
            /**
             * All three values share the "Help." root; the top-level SOURCE_HELP is the bare
             * "Help", equal to that root segment without the dot.
             */
            public static final String FETCH = "Help.Fetch";
            public static final String LOAD = "Help.Load";
            public static final String WEBVIEW = "Help.Webview";
        }

        public static final class Notification {
            private Notification() {}
            /**
             * The value is "Notification.TripPrefetch", which differs from the field name and from
             * the top-level PREFETCH ("Prefetch").
             */
            public static final String PREFETCH = "Notification.TripPrefetch";
            public static final String RECEIPT_READY = "Notification.ReceiptReady";
            public static final String STATUS = "Notification.Status";
            public static final String ZERO_ITEM_TRIP = "Notification.ZeroItemTrip";
        }

        public static final class Payments {
            private Payments() {}
            /**
             * Dotted under "Payments", so it differs from Events.CARD_CHALLENGE and
             * SOURCE_CARD_CHALLENGE ("CardChallenge").
             */
            public static final String CARD_CHALLENGE = "Payments.CardChallenge";
            public static final String MANAGE_PAYMENT_OPTIONS = "Payments.ManagePaymentOptions";
            /**
             * PayBalance, Preference and UpdatePreference each have Auth and Load leaves;
             * PayBalance adds Pay and Preference adds Set. Every value in this group shares the
             * "Payments.<Flow>.<Step>" shape except the two-part ones.
             */
            public static final String PAY_BALANCE_AUTH = "Payments.PayBalance.Auth";
            public static final String PAY_BALANCE_LOAD = "Payments.PayBalance.Load";
            public static final String PAY_BALANCE_PAY = "Payments.PayBalance.Pay";
            public static final String PREFERENCE_AUTH = "Payments.Preference.Auth";
            public static final String PREFERENCE_LOAD = "Payments.Preference.Load";
            public static final String PREFERENCE_SET = "Payments.Preference.Set";
            public static final String UPDATE_PREFERENCE_AUTH = "Payments.UpdatePreference.Auth";
            public static final String UPDATE_PREFERENCE_LOAD = "Payments.UpdatePreference.Load";
            public static final String WEBVIEW_COOKIES = "Payments.WebviewCookies";
        }

        public static final class Receipt {
            private Receipt() {}
            /**
             * DETAIL_IMAGE and LINEITEM_CHARGES nest under "Receipt.Detail", and
             * FAILED_PAYMENT_SUMMARY nests under "Receipt.List"; for example, LIST +
             * ".FailedPaymentSummary" equals FAILED_PAYMENT_SUMMARY.
             */
            public static final String DETAIL = "Receipt.Detail";
            public static final String DETAIL_IMAGE = "Receipt.Detail.Image";
            public static final String EDIT = "Receipt.Edit";
            public static final String FAILED_PAYMENT_SUMMARY = "Receipt.List.FailedPaymentSummary";
            public static final String LINEITEM_CHARGES = "Receipt.Detail.LineItem.Charges";
            public static final String LIST = "Receipt.List";
        }

        public static final class Menu {
            private Menu() {}
            /**
             * The tree under "Menu" has Categories, Discover, LinesOfTrade, Merch, ProductDetail
             * and ProductList. Image leaves are ".Image", or ".Image_<kind>" under Merch, where
             * the underscore stays inside a single segment.
             */
            public static final String CATEGORIES = "Menu.Categories";
            public static final String CATEGORY_IMAGE = "Menu.Categories.Image";
            public static final String DISCOVER = "Menu.Discover";
            public static final String LINES_OF_TRADE = "Menu.LinesOfTrade";
            public static final String LINE_OF_TRADE_IMAGE = "Menu.LinesOfTrade.Image";
            public static final String MERCH = "Menu.Merch";
            public static final String MERCH_IMAGE_4PACK = "Menu.Merch.Image_4Pack";
            public static final String MERCH_IMAGE_BILLBOARD = "Menu.Merch.Image_Billboard";
            /**
             * The value ends in "Image_Featured", not the FeaturedProduct wording of the field
             * name, so build any match on this constant rather than on the name.
             */
            public static final String MERCH_IMAGE_FEATURED_PRODUCT = "Menu.Merch.Image_Featured";
            public static final String MERCH_IMAGE_PROMOTION = "Menu.Merch.Image_Promotion";
            public static final String MERCH_NAVIGATION = "Menu.Merch.Navigation";
            public static final String MERCH_STANDALONE = "Menu.Merch.Standalone";
            public static final String PRODUCT_DETAIL = "Menu.ProductDetail";
            public static final String PRODUCT_DETAIL_IMAGE = "Menu.ProductDetail.Image";
            public static final String PRODUCT_LIST = "Menu.ProductList";
            public static final String PRODUCT_LIST_IMAGE = "Menu.ProductList.Image";
        }

        public static final class Auth {
            private Auth() {}
            /**
             * Differs from SSO.ACCOUNT_POOL_CHECK ("SSO.AccountPoolCheck"); the two share no
             * prefix.
             */
            public static final String ACCOUNT_POOL_LOOKUP = "Auth.AccountPoolLookup";
            public static final String CHECK = "Auth.Check";
            public static final String PIN = "Auth.PIN";
            public static final String REAUTH = "Auth.Reauth";
            public static final String SIGN_IN = "Auth.SignIn";
            public static final String SIGN_OUT = "Auth.SignOut";
            /**
             * Nested one level below SIGN_OUT, so a prefix match on "Auth.SignOut" selects both.
             */
            public static final String SIGN_OUT_FORCED = "Auth.SignOut.Forced";
        }
    }

    // Event, metric, and dimension name strings used by the MetricsService.
    public static final String ABANDONED = "Abandoned";
    public static final String ACCESSIBILITY_ENABLED = "AccessibilityEnabled";
    public static final String ACCOUNT_IN_VALID_POOL = "AccountInValidPool";
    public static final String ACCOUNT_MANAGER_ERROR_CODE = "AccountManagerErrorCode";
    public static final String ACTION_BAR_KEY_CLICKED = "ActionBarKeyClicked";
    public static final String ADAPTIVE_BRIGHTNESS = "AdaptiveBrightness";
    public static final String ADDED_TRIPS = "AddedTrips";
    public static final String AMABOT_METRIC_FAILED = "AmabotMetricFailed";
    public static final String AMAZON_COOKIES_FOUND = "AmazonCookiesFound";
    /**
     * Third constant holding "AppForeground", alongside Events.APP_FOREGROUND and
     * SOURCE_APP_FOREGROUND.
     */
    public static final String APP_FOREGROUND = "AppForeground";
    /**
     * With STATIC_INIT_TO_APP_ONCREATE_START_TIME, MAP_INIT_START_TO_MAP_INIT_END_TIME and
     * MAP_INIT_TO_APP_ONCREATE_END_TIME, these values name a chain of adjoining spans: StaticInit
     * to AppOnCreateStart, to MAPInitStart, to MAPInitEnd, to AppOnCreateEnd.
     */
    public static final String APP_ONCREATE_START_TO_MAP_INIT_START_TIME =
            "AppOnCreateStartToMAPInitStartTime";
    /**
     * Same string as SOURCE_APP_VERSION.
     */
    public static final String APP_VERSION = "AppVersion";
    public static final String ASIN = "Asin";
    public static final String AUTHENTICATED = "Authenticated";
    public static final String AUTHENTICATOR_RESUMED = "AuthenticatorResumed";
    /**
     * Several AUTH_ constants store values without an Auth prefix: this one,
     * AUTH_CURRENT_ACCOUNT_MAPPING_CLEARED and AUTH_SIGN_IN_HANDLER. A search of emitted names for
     * "Auth" therefore misses them.
     */
    public static final String AUTH_ACCOUNT_MAPPING_REMOVED = "AccountMappingRemoved";
    public static final String AUTH_CREDENTIAL_ERROR_HAS_ID = "AuthCredentialErrorHasID";
    public static final String AUTH_CURRENT_ACCOUNT_MAPPING_CLEARED =
            "CurrentAccountMappingCleared";
    public static final String AUTH_ERROR = "AuthError";
    public static final String AUTH_POOL_LOOKUP_SUCCESS = "AuthPoolLookupSuccess";
    public static final String AUTH_SIGN_IN_HANDLER = "SignInHandler";
    public static final String AUTH_SIGN_IN_SSO_MERGED = "SignInSsoMerged";
    public static final String AUTH_TOKEN_DECORATION_FAILURE = "AuthTokenDecorationFailure";
    /**
     * The value is the shortened "AuthOutcome", so it matches neither the field name nor
     * AUTHENTICATED.
     */
    public static final String AUTHENTICATION_OUTCOME = "AuthOutcome";
    /**
     * The five AWS_ values share the "Aws" prefix, and no other value in this class starts with
     * it, so a prefix filter on "Aws" selects exactly these.
     */
    public static final String AWS_ERROR_CODE = "AwsErrorCode";
    public static final String AWS_ERROR_MESSAGE = "AwsErrorMessage";
    public static final String AWS_ERROR_TYPE = "AwsErrorType";
    public static final String AWS_REQUEST_ID = "AwsRequestId";
    public static final String AWS_SERVICE_NAME = "AwsServiceName";
    /**
     * Same string as SOURCE_BACKGROUND.
     */
    public static final String BACKGROUND = "Background";
    /**
     * Reports as "BackgroundDeviceClockOffsetSuccess", so any lookup by emitted name needs that
     * exact string rather than one built from the field name.
     */
    public static final String BACKGROUND_REFRESH_DEVICE_CLOCK_OFFSET_SUCCESS = "BackgroundDeviceClockOffsetSuccess";
    public static final String BACKGROUND_REFRESH_KEY_SUCCESS = "BackgroundRefreshKeySuccess";
    /**
     * The total uses the base "BandwidthConsumed", and the mobile and other variants append
     * "_Mobile" and "_Other". All three are separate literals, so renaming the base does not
     * rename the variants.
     */
    public static final String BANDWIDTH_CONSUMED_MOBILE = "BandwidthConsumed_Mobile";
    public static final String BANDWIDTH_CONSUMED_OTHER = "BandwidthConsumed_Other";
    public static final String BANDWIDTH_CONSUMED_TOTAL = "BandwidthConsumed";
    public static final String BANDWIDTH_TRACKING_UNSUPPORTED = "BandwidthTrackingUnsupported";
    public static final String BROWSER_URL = "BrowserURL";
    public static final String CACHED = "Cached";
    /**
     * Distinct from DISK_CACHED ("DiskCached"); the word order differs, so the two never compare
     * equal.
     */
    public static final String CACHED_TRIP_TO_DISK = "CachedTripToDisk";
    public static final String CACHED_TRIP_TO_MEMORY = "CachedTripToMemory";
    public static final String CACHE_CHECK_SERVICE = "CacheCheckService";
    public static final String CACHE_OLD_VERSION = "CacheOldVersion";
    public static final String CACHE_SIZE = "CacheSize";
    public static final String CANCEL_SCHEDULE = "CancelSchedule";
    public static final String CANCEL_SETUP_SIGN_OUT = "CancelSetupSignOut";
    /**
     * The five CARD_CHALLENGE_ values share the "CardChallenge" stem, so a prefix filter on it
     * also matches Events.CARD_CHALLENGE and SOURCE_CARD_CHALLENGE.
     */
    public static final String CARD_CHALLENGE_ABANDONED = "CardChallengeAbandoned";
    public static final String CARD_CHALLENGE_ATTEMPT = "CardChallengeAttempt";
    public static final String CARD_CHALLENGE_LOOP = "CardChallengeLoop";
    public static final String CARD_CHALLENGE_PRESENTED = "CardChallengePresented";
    public static final String CARD_CHALLENGE_SUCCESS = "CardChallengeSuccess";
    /**
     * The value is the bare "Style", with no category wording, so the string alone does not tie it
     * to categories.
     */
    public static final String CATEGORIES_STYLE = "Style";
    public static final String CATEGORY_ID = "CategoryId";
    /**
     * The three pinning outcomes share the "CertificatePin" stem, which differs from
     * SOURCE_CERTIFICATE_PINNING ("CertificatePinning") in its last word.
     */
    public static final String CERTIFICATE_PINNING_MISMATCH = "CertificatePinMismatch";
    public static final String CERTIFICATE_PINNING_PRIMARY_MATCH = "CertificatePinPrimaryMatch";
    public static final String CERTIFICATE_PINNING_SECONDARY_MATCH = "CertificatePinSecondaryMatch";
    public static final String CHECK_FOR_UPDATE = "CheckForUpdate";
    /**
     * The five CHECK_KEY_CACHE_ values begin with "InMemoryCache", not "CheckKey", so searching
     * emitted names needs that prefix.
     */
    public static final String CHECK_KEY_CACHE_INVALIDATED = "InMemoryCacheInvalidated";
    public static final String CHECK_KEY_CACHE_PRESENT = "InMemoryCachePresent";
    public static final String CHECK_KEY_CACHE_TOO_OLD = "InMemoryCacheTooOld";
    public static final String CHECK_KEY_CACHE_USED = "InMemoryCacheUsed";
    public static final String CHECK_KEY_CACHE_WAS_EXCEPTION = "InMemoryCacheWasException";
    public static final String CHROME_WEB_VIEW_HAS_CERT_ISSUE = "ChromeWebViewHasCertIssue";
    public static final String CILO_INITIATED = "CiloInitiated";
    public static final String CILO_NOTIFICATION_WITHOUT_PURCHASE_ID = "CiloNotificationWithoutPurchaseId";
    public static final String CILO_SUBMITTED = "CiloSubmitted";
    public static final String CLICKED_INTERNATIONAL_NUMBER = "ClickedInternationalNumber";
    /**
     * The same word ends SOURCE_COLD_START_TO_KEY after a slash ("AppLaunchToKey/ColdStart"), but
     * that is a separate literal.
     */
    public static final String COLD_START = "ColdStart";
    public static final String CONNECT = "Connect";
    public static final String CONNECTION_DETAILED_STATE = "ConnectionDetailedState";
    public static final String CONNECTION_STATE = "ConnectionState";
    public static final String CONNECTION_SUB_TYPE = "ConnectionSubType";
    public static final String CONNECTION_TYPE = "ConnectionType";
    public static final String CONTAINS_SUB_CATEGORIES = "ContainsSubCategories";
    public static final String COUNT = "Count";
    /**
     * Same string as SOURCE_CRASH.
     */
    public static final String CRASH = "Crash";
    public static final String CUSTOMER_EMAIL_ADDRESS_LOAD_FAILURE = "CustomerEmailAddressLoadFailure";
    public static final String CUSTOMER_EXIT_SYSTEM_NOTIFICATION_DISPLAYED = "CustomerExitSystemNotificationDisplayed";
    public static final String CUSTOMER_NAME_FOUND = "CustomerNameFound";
    public static final String CUSTOMER_NAME_LOAD_FAILURE = "CustomerNameLoadFailure";
    public static final String CUSTOMER_REMOTELY_LOGGED_OUT = "CustomerRemotelyLoggedOut";
    /**
     * Its value begins in lower case, like METADATA_MISSING_FOR_REMOVAL and several *_KEY values
     * such as ORDER_ID_KEY. Because equality is case-sensitive, "DecrementEligibilityStatus" would
     * not match.
     */
    public static final String DECREMENT_ELIGIBILITY_STATUS = "decrementEligibilityStatus";
    /**
     * The value is "DeepLinkError", which differs from the field name and from
     * DeprecationModal.MSHOP_DEEP_LINK_LOAD_FAILED.
     */
    public static final String DEEP_LINK_LOAD_FAILED = "DeepLinkError";
    public static final String DEFAULT_PAYMENT_INSTRUMENT_UPDATED_NOTIFICATION_DISPLAYED = "DefaultPaymentInstrumentUpdatedNotificationDisplayed";
    public static final String DESTINATION_TYPE = "DestinationType";
    public static final String DESTINATION_URI = "DestinationUri";
    public static final String DETAILED_TRIP_LOAD_MISSING_PURCHASE_ID = "TripLoadMissingPurchaseId";
    /**
     * One of the few top-level values written in upper snake case; it never equals a mixed-case
     * spelling of the same words.
     */
    public static final String DEVICE_CLOCK_OFFSET = "DEVICE_CLOCK_OFFSET";
    public static final String DEVICE_CLOCK_OFFSET_DIFF_OVER_THRESHOLD =
            "DeviceClockOffsetChangedDramatically";
    public static final String DEVICE_ID = "DeviceId";
    public static final String DEVICE_ID_CHANGE_ON_SIGN_IN = "DeviceIdChangeOnSignIn";
    public static final String DEVICE_MODEL = "DeviceModel";
    /**
     * Same string as SOURCE_DEVICE_PLATFORM_VERSION, "AndroidSdkVersion".
     */
    public static final String DEVICE_PLATFORM_VERSION = "AndroidSdkVersion";
    public static final String DIRECTED_ID_AVAILABLE = "DirectedIdAvailable";
    public static final String DIRECTED_ID_MISMATCH = "DirectedIdMismatch";
    public static final String DIRECTED_ID_SUPPRESSED = "DirectedIdSuppressed";
    public static final String DISK_CACHED = "DiskCached";
    public static final String DOUBLE_LOOKUP = "DoubleLookup";
    public static final String DOWNLOAD = "Download";
    public static final String DRAWER_DISCOVER_CLICKED = "DrawerDiscoverClicked";
    public static final String DRAWER_OPENED = "DrawerOpened";
    public static final String DUPLICATE_TRIPS = "DuplicateTrips";
    public static final String EMPTY_FAILED_ORDER_LIST = "EmptyFailedOrderList";
    public static final String ENTRY_BLOCKED_MESSAGE_HIDDEN = "BlockedAtGateMessageHidden";
    public static final String ENTRY_BLOCKED_MESSAGE_SHOWN = "BlockedAtGateMessageShown";
    /**
     * Same string as Events.CALL_CS_ERROR.
     */
    public static final String ERROR = "Error";
    /**
     * ERROR_MSG_KEY below holds the same "ErrorMessage". Used as keys in one map, they count as
     * one key, so the second put would replace the first.
     */
    public static final String ERROR_MESSAGE = "ErrorMessage";
    /**
     * ERROR_MESSAGE plus "Immediate", mirrored by EXCEPTION_IMMEDIATE, which is EXCEPTION plus
     * "Immediate"; both are written as literals rather than built by concatenation.
     */
    public static final String ERROR_MESSAGE_IMMEDIATE = "ErrorMessageImmediate";
    public static final String ERROR_MSG_KEY = "ErrorMessage";
    public static final String EVALUATE_CUSTOMER_CACHED_NEGATIVE_RESULT =
            "EvaluateCustomerCachedNegativeResult";
    public static final String EVALUATE_CUSTOMER_CACHE_AGE = "EvaluateCustomerCacheAge";
    public static final String EVALUATE_CUSTOMER_CACHE_EXPIRES_IN = "EvaluateCustomerCacheExpiresIn";
    public static final String EVALUATE_CUSTOMER_UNKNOWN_REASON = "EvaluateCustomerUnknownReason";
    public static final String EXCEPTION = "Exception";
    public static final String EXCEPTION_IMMEDIATE = "ExceptionImmediate";
    public static final String EXPECTED_DIRECTED_ID_AVAILABLE = "ExpectedDirectedIdAvailable";
    public static final String EXTRA = "Extra";
    public static final String FAILED_ORDER_LIST_SIZE = "FailedOrderListSize";
    public static final String FAILED_TO_HANDLE_NOTIFICATION = "FailedToHandleNotification";
    public static final String FALLBACK = "Fallback";
    public static final String FCSKU_KEY = "fcsku";
    /**
     * Ends with a dot, so prepending it to a Features value makes a longer dotted name; for
     * example, FEATURE_SOURCE_PREFIX + Features.Receipt.DETAIL_IMAGE gives
     * "Feature.Receipt.Detail.Image".
     */
    public static final String FEATURE_SOURCE_PREFIX = "Feature.";
    public static final String FETCH_LATEST_VERSION = "FetchLatestVersion";
    public static final String FINGERPRINT_AUTH_FAILURE = "FingerprintAuthFailure";
    public static final String FINGERPRINT_HELP = "FingerprintHelp";
    public static final String FINGERPRINT_SCAN_FAILURE = "FingerprintScanFailure";
    public static final String FINGERPRINT_SCAN_SUCCESS = "FingerprintScanSuccess";
    /**
     * A String.format pattern with one %s slot: String.format(FINISHING_REAUTH_ACTIVITY_FORMAT,
     * "X") gives "FinishingReauthActivity_X", and a null argument prints as "null".
     */
    public static final String FINISHING_REAUTH_ACTIVITY_FORMAT = "FinishingReauthActivity_%s";
    public static final String FIRST_NAME_FOUND = "FirstNameFound";
    public static final String FOREGROUND = "Foreground";
    public static final String FOREGROUND_INVALID_SIGN_IN_STATE = "ForegroundInvalidSignInState";
    public static final String FOREGROUND_REAUTH_CANCELLED = "ForegroundReauthCancelled";
    public static final String FOREGROUND_REAUTH_SUCCESS = "ForegroundReauthSuccess";
    public static final String FULL_NAME_FOUND = "FullNameFound";
    public static final String GET_COOKIES_ERROR = "GetCookiesError";
    /**
     * The seven HELP_CONTENT_CACHE_MANAGER_ values and
     * HELP_CONTENT_NODE_QUESTION_ANSWER_PAIRING_FAILURE start with "HelpContent". The first seven
     * also begin with the full SOURCE_HELP_CONTENT_CACHE_MANAGER value.
     */
    public static final String HELP_CONTENT_CACHE_MANAGER_EMPTY_CATEGORY_NODES = "HelpContentCacheManagerEmptyCategoryNodes";
    public static final String HELP_CONTENT_CACHE_MANAGER_FILE_PARSE_FAILURE = "HelpContentCacheManagerFileParseFailure";
    public static final String HELP_CONTENT_CACHE_MANAGER_FILE_READ_FAILURE = "HelpContentCacheManagerFileReadFailure";
    public static final String HELP_CONTENT_CACHE_MANAGER_INVALID_QUESTION_CONTENT = "HelpContentCacheManagerInvalidQuestionContent";
    public static final String HELP_CONTENT_CACHE_MANAGER_TIME_FETCH = "HelpContentCacheManagerTimeFetch";
    public static final String HELP_CONTENT_CACHE_MANAGER_TIME_FILE_READ = "HelpContentCacheManagerTimeFileRead";
    public static final String HELP_CONTENT_NODE_QUESTION_ANSWER_PAIRING_FAILURE = "HelpContentNodeQuestionAnswerPairingFailure";
    public static final String HOURS_OF_OPERATION_LOAD_FAILURE = "HoursOfOperationLoadFailure";
    public static final String IMAGES_PREFETCHED_COUNT = "PrefetchedImageCount";
    public static final String INFINITE_PAGINATION_LOOP = "InfinitePaginationLoop";
    /**
     * The value is the short "InitTime", so any match must use that string rather than the field
     * name.
     */
    public static final String INITIALIZATION_TIME = "InitTime";
    public static final String IN_FLIGHT = "InFlight";
    public static final String INITIAL_LOAD_FROM_CACHE = "InitialLoadFromCache";
    public static final String INTENT_ACTION = "IntentAction";
    public static final String INVALID_AUTH_COOKIES = "InvalidAuthCookie";
    public static final String INVALID_CATEGORY = "InvalidCategory";
    public static final String INVALID_EDIT_EXCEPTION_DIALOG_DISPLAYED = "InvalidEditExceptionDialogDisplayed";
    public static final String INVALID_PIN_CHECK = "InvalidPinCheck";
    public static final String INVALID_VERSION_STATUS = "InvalidVersionStatus";
    /**
     * These three values join "IsAuthenticated" to the detail with an underscore, a separator no
     * other top-level value uses after that stem.
     */
    public static final String IS_AUTHENTICATED_ACCOUNT_MISMATCH = "IsAuthenticated_AccountMismatch";
    public static final String IS_AUTHENTICATED_EXPECTED_ACCOUNT_PRESENT = "IsAuthenticated_ExpectedAccountPresent";
    public static final String IS_AUTHENTICATED_SSO_SELECTED = "IsAuthenticated_SsoSelected";
    /**
     * A lower camel case key, like ORDER_ID_KEY, PURCHASE_ID_KEY and the session keys, while
     * STORE_ID_KEY, ERROR_MSG_KEY and KILL_SWITCH_REASON_KEY start with upper case.
     */
    public static final String ITEM_COUNT_ELIGIBLE_FOR_REMOVAL_KEY = "itemCountEligibleForRemoval";
    public static final String JSON_PARSE_ERROR = "JsonParseError";
    public static final String JSON_SERIALIZATION_ERROR = "JsonSerializationError";
    /**
     * The failure and exception values differ only in their last word, so they stay separate in
     * any count keyed by name.
     */
    public static final String KEYSTORE_SIGNING_FAILURE = "KeystoreSigningFailure";
    public static final String KEYSTORE_SIGNING_EXCEPTION = "KeystoreSigningException";
    public static final String KEY_BRIGHTNESS_ENABLED = "KeyBrightnessEnabled";
    public static final String KEY_ERROR_CACHE_POPULATED = "KeyErrorCachePopulated";
    public static final String KEY_ERROR_CACHE_TOO_OLD = "KeyErrorCacheTooOld";
    public static final String KEY_ERROR_FROM_CACHE = "KeyErrorFromCache";
    public static final String KEY_REFRESH = "KeyRefresh";
    public static final String KEY_FORCED_REFRESH_WITH_CACHE_AVAILABLE = "KeyForcedRefreshWithCacheAvailable";
    public static final String KEY_GENERATION = "KeyGeneration";
    /**
     * The value is "SubsequentKeyRefreshInterval", which differs from REFRESH_INTERVAL
     * ("RefreshInterval"); the two never compare equal.
     */
    public static final String KEY_SUBSEQUENT_REFRESH_INTERVAL = "SubsequentKeyRefreshInterval";
    public static final String KILL_SWITCH_REASON_KEY = "KillSwitchReason";
    public static final String LINE_ITEM_ID_KEY = "lineItemId";
    public static final String LOG_DELETION_SUCCESS = "LogDeletionSuccess";
    public static final String LOG_EVICTION_REASON = "LogEvictionReason";
    public static final String LOG_SIZE = "LogSize";
    /**
     * Distinct from ACCOUNT_MANAGER_ERROR_CODE ("AccountManagerErrorCode") because of the "MAP"
     * prefix.
     */
    public static final String MAP_ACCOUNT_MANAGER_ERROR_CODE = "MAPAccountManagerErrorCode";
    public static final String MAP_DEVICE_ID_NOT_FOUND = "MAPDeviceIdNotFound";
    public static final String MAP_GET_ACCOUNT_TIME = "MAPGetAccountTime";
    public static final String MAP_INIT_START_TO_MAP_INIT_END_TIME = "MAPInitStartToMAPInitEndTime";
    public static final String MAP_INIT_TO_APP_ONCREATE_END_TIME = "MAPInitEndToAppOnCreateEndTime";
    /**
     * The base "OAuthTokenGenerationTime" and its "_Failure" and "_Success" variants are three
     * separate literals, so renaming the base does not rename the variants.
     */
    public static final String MAP_OAUTH_TOKEN_GENERATION_TIME = "OAuthTokenGenerationTime";
    public static final String MAP_OAUTH_TOKEN_GENERATION_TIME_FAILURE = "OAuthTokenGenerationTime_Failure";
    public static final String MAP_OAUTH_TOKEN_GENERATION_TIME_SUCCESS = "OAuthTokenGenerationTime_Success";
    public static final String MARKED_INVALID_KEY_SHOWN = "MarkedInvalidKeyShown";
    public static final String MARKETING_PUSH_CATEGORY = "MarketingPushCategory";
    /**
     * The four MARKETING_PUSH_INVALID_ values share the "MarketingPushInvalid" stem and differ
     * only in the last word.
     */
    public static final String MARKETING_PUSH_INVALID_DESTINATION = "MarketingPushInvalidDestination";
    public static final String MARKETING_PUSH_INVALID_MESSAGE = "MarketingPushInvalidMessage";
    public static final String MARKETING_PUSH_INVALID_SCHEME = "MarketingPushInvalidScheme";
    public static final String MARKETING_PUSH_INVALID_URI = "MarketingPushInvalidURI";
    public static final String MARKETING_PUSH_KEY_FALLBACK = "MarketingPushKeyFallback";
    public static final String MARKETING_PUSH_NAV = "MarkingPushNav";
    public static final String MARKETING_PUSH_PRODUCT_LIST = "MarkingPushProductList";
    public static final String MATCHING_CATEGORY_NOT_FOUND = "MatchingCategoryNotFound";
    public static final String MENU_CACHE_EMPTY = "MenuCacheEmpty";
    public static final String MENU_VERSION = "MenuVersion";
    public static final String MERCH_ENABLED = "MerchEnabled";
    public static final String MERCH_LOAD_SUCCESS = "MerchLoadSuccess";
    public static final String METADATA_MISSING_FOR_REMOVAL = "metadataMissingForRemoval";
    public static final String MISSING_ASIN = "MissingAsin";
    public static final String MISSING_CACHE_DATA = "MissingCacheData";
    public static final String MISSING_CATEGORY_IMAGE = "MissingCategoryImage";
    public static final String MISSING_ID = "MissingId";
    public static final String MISSING_IMPRESSION_REQUEST_ID = "MissingImpressionRequestId";
    public static final String MISSING_PAGE_ID = "MissingPageId";
    public static final String MISSING_PAYMENT_PREFERENCE = "MissingPaymentPreference";
    public static final String MISSING_PRODUCT_IMAGE = "MissingProductImage";
    public static final String MISSING_REF_ID = "MissingRefId";
    public static final String MISSING_RESULT = "MissingResult";
    public static final String MISSING_SELECTED_PAYMENT_INSTRUMENT = "MissingSelectedPaymentInstrument";
    public static final String MISSING_STORE_ID = "MissingStoreId";
    public static final String MOBILE_WEBLAB_CREATE_CLIENT_ERROR = "MobileWeblabCreatClientError";
    public static final String MOBILE_WEBLAB_GET_TREATMENT_AND_TRIGGER_ERROR = "MobileWeblabGetTreatmentAndTriggerError";
    /**
     * The six MOBILE_WEBLAB_ values begin with "MobileWeblab", which is also the full value of
     * SOURCE_MOBILE_WEBLAB, so a prefix filter on it catches all seven.
     */
    public static final String MOBILE_WEBLAB_INITIALIZATION = "MobileWeblabInitialization";
    public static final String MOBILE_WEBLAB_INVALID_APP_VERSION = "MobileWeblabInvalidAppVersion";
    public static final String MOBILE_WEBLAB_INVALID_WEBLAB = "MobileWeblabInvalidWeblab";
    public static final String MOBILE_WEBLAB_RECORD_TRIGGER_ERROR = "MobileWeblabRecordTriggerError";
    public static final String MSHOP_URL = "MShopURL";
    public static final String NAV_METHOD = "NavMethod";
    public static final String NETWORK_ERROR = "NetworkError";
    public static final String NETWORK_UNAVAILABLE = "NetworkUnavailable";
    public static final String NEW_VERSION_REQUESTED = "NewVersionRequested";
    public static final String NOOP_SQS_REQUEST = "NoOpSqsRequest";
    public static final String NOTIFICATION_ALREADY_SHOWN = "NotificaionAlreadyShown";
    public static final String NOTIFICATION_OPENED = "NotificationOpened";
    public static final String NOTIFICATION_RESCHEDULED = "NotificaionRescheduled";
    public static final String NOTIFICATION_SUPPRESSED_FOR_AVAILABLE = "NotificationSuppressedForAvailable";
    /**
     * The value is upper-case "NONE", so a comparison with "None" or "none" through equals is
     * false.
     */
    public static final String NO_CONNECTION = "NONE";
    public static final String NO_SCHEDULED_CONTENT = "NoScheduledContent";
    public static final String NULL_RESULT = "NullResult";
    public static final String OLD_DEVICE_ID = "OldDeviceId";
    public static final String OLD_VERSION_HIT = "OldVersionHit";
    public static final String ON_NETWORK_CONNECT_REFRESH_REQUIRED = "OnNetworkConnectRefreshRequired";
    /**
     * The value is the bare "StepNumber", with no OOBE wording.
     */
    public static final String OOBE_STEP_NUMBER = "StepNumber";
    public static final String ORDER_ID_KEY = "orderId";
    public static final String PAGE_ID = "PageId";
    public static final String PAGE_TYPE = "PageType";
    /**
     * The PAST_TRIPS_ values here carry no PastTrips prefix: "NumRequests", "NumResults",
     * "CutoffDate" and "TimeFirst".
     */
    public static final String PAST_TRIPS_COUNTER_NUM_REQUESTS = "NumRequests";
    public static final String PAST_TRIPS_COUNTER_NUM_RESULTS = "NumResults";
    public static final String PAST_TRIPS_CUTOFF_DATE = "CutoffDate";
    public static final String PAST_TRIPS_TIMER_FIRST_LOADED = "TimeFirst";
    public static final String PAYMENT_FAILURE_IN_APP_NOTIFICATION_DISPLAYED = "PaymentFailureInAppNotificationDisplayed";
    public static final String PAYMENT_FAILURE_SYSTEM_NOTIFICATION_DISPLAYED = "PaymentFailureSystemNotificationDisplayed";
    public static final String PAYMENT_INSTRUMENT_INVALID = "PaymentInstrumentInvalid";
    public static final String PAYMENT_INSTRUMENT_INVALID_REASON = "PaymentInstrumentInvalidReason";
    public static final String PAY_BALANCE_FAILURE = "PayBalanceFailure";
    public static final String PAY_BALANCE_SUCCESS_WITH_ISSUES = "PayBalanceSuccessWithIssues";
    public static final String PEEK_TUTORIAL_SHOWN = "PeekTutorialDisplayed";
    public static final String PIN_ENTRY_FAILURE = "PinEntryFailure";
    public static final String PIN_INITIAL_ACTION = "PinInitialAction";
    public static final String PIN_LOCKED_OUT = "PinLockedOut";
    public static final String PREFERENCE_ALREADY_SET = "PreferenceAlreadySet";
    public static final String PREFETCH = "Prefetch";
    public static final String PREFETCHED_TRIP_IMAGES = "DidPrefetchTripImages";
    /**
     * A single fixed literal; nothing in this class selects a different value, so every compiled
     * reader gets this one string.
     */
    public static final String PROGRAM = "IhmRichard-prod";
    public static final String PROMOTIONS_ATTEMPT = "PromotionDetailsAttempt";
    public static final String PURCHASE_ID_KEY = "purchaseId";
    public static final String QR_CODE_GENERATION = "QRCodeGeneration";
    public static final String REAUTHENTICATION_REQUIRED = "ReauthenticationRequired";
    public static final String REAUTH_RESUMED = "ReauthResumed";
    public static final String REAUTH_WORKFLOW_REQUEST_ID = "ReauthWorkflowRequestId";
    public static final String RECEIPT_READY_NOTIFICATION_PREFETCH = "ReceiptReadyNotificationPrefetch";
    public static final String RECEIVER_ALREADY_SIGNED_OUT = "ReceiverAlreadySignedOut";
    public static final String RECEIVER_EXTERNAL_SSO_LOG_OUT = "ExternalSSOLogOut";
    public static final String RECEIVER_REMOTE_DEREGISTRATION_MISMATCH = "ReceiverRemoteDeregistrationMismatch";
    public static final String RECEIVER_SSO_MODE_SELECTED = "ReceiverSsoModeSelected";
    public static final String RECEIPT_LIST_EMPTY = "ReceiptListEmpty";
    public static final String REFRESH_INTERVAL = "RefreshInterval";
    public static final String REFUND_INITIATED = "RefundInitiated";
    public static final String REFUND_SUBMITTED = "RefundSubmitted";
    public static final String REMOVAL_INELIGIBLE = "RemovalIneligible";
    public static final String RENEW_CACHE = "RenewCache";
    /**
     * The value differs from the field name and from AWS_REQUEST_ID and
     * REAUTH_WORKFLOW_REQUEST_ID, so the three request identifiers stay distinct keys.
     */
    public static final String REQUEST_ID = "FenceRequestId";
    public static final String REQUEST_SCOPE_MISMATCH = "RequestScopeMismatch";
    public static final String RESCHEDULE_OFFSET = "RescheduleOffset";
    public static final String RESCHEDULE_ON_ERROR = "RescheduleOnError";
    public static final String RETRIEVED_TRIPS = "RetrievedTrips";
    public static final String RETRYABLE = "Retryable";
    public static final String RISK_ASSESSMENT_FAILURE_NOTIFICATION_DISPLAYED = "RiskAssessmentFailureNotificationDisplayed";
    public static final String SCHEDULED = "Scheduled";
    public static final String SCREEN_WIDTH_DETECTION_FAILURE = "ScreenWidthDetectionFailure";
    /**
     * Lower camel case keys; "SessionId" or "SessionStartTime" would not match them under equals.
     */
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String SESSION_START_TIME_KEY = "sessionStartTime";
    public static final String SHOPPING_TRIP_REVIEW_STATE_NULL = "ShoppingTripReviewStateNull";
    public static final String SHOPPING_TRIP_STATE_NULL = "ShoppingTripStateNull";
    /**
     * The network variants below are "Silent" prefixed onto NETWORK_ERROR and NETWORK_UNAVAILABLE
     * values, for example "Silent" + "NetworkError", but each is its own literal.
     */
    public static final String SILENT_FATAL = "SilentFatal";
    public static final String SILENT_NETWORK_ERROR = "SilentNetworkError";
    public static final String SILENT_NETWORK_UNAVAILABLE = "SilentNetworkUnavailable";
    public static final String SLOTS = "Slots";
    /**
     * SOURCE_ values drop the Source word from their field names; SOURCE_SPLASH, for example, is
     * just "Splash".
     */
    public static final String SOURCE_APPLICATION_INIT = "ApplicationInit";
    public static final String SOURCE_APP_FOREGROUND = "AppForeground";
    /**
     * The cold and warm variants append "/ColdStart" and "/WarmStart" to this value with a slash,
     * not a dot, so splitting on "." does not separate them.
     */
    public static final String SOURCE_APP_START_TO_KEY = "AppLaunchToKey";
    public static final String SOURCE_APP_VERSION = "AppVersion";
    public static final String SOURCE_AUTHENTICATION_MANAGER = "AuthManager";
    public static final String SOURCE_AUTH_PORTAL_REAUTH = "AuthPortalReauth";
    public static final String SOURCE_AUTH_PORTAL_SIGN_IN = "AuthPortalSignIn";
    public static final String SOURCE_BACKGROUND = "Background";
    public static final String SOURCE_BACKGROUND_REFRESH_SERVICE = "BackgroundRefreshService";
    public static final String SOURCE_BUILD_CATEGORY_MAP = "BuildCategoryMap";
    /**
     * Same string as Events.CARD_CHALLENGE.
     */
    public static final String SOURCE_CARD_CHALLENGE = "CardChallenge";
    public static final String SOURCE_CATEGORIES_MISSING_PROFILER = "CategoriesMissingProfiler";
    public static final String SOURCE_CATEGORY_LISTING = "CategoryListing";
    /**
     * Retry sources append "Retry" to a base source value without a separator: CategoryListing,
     * LinesOfTrade, ProductListing and ProductPopout each have such a pair.
     */
    public static final String SOURCE_CATEGORY_LISTING_RETRY = "CategoryListingRetry";
    public static final String SOURCE_CENTRAL_AUTHENTICATION_MANAGER = "CentralAuthManager";
    public static final String SOURCE_CERTIFICATE_PINNING = "CertificatePinning";
    /**
     * SOURCE_RECEIPT_DETAIL_CLICK_TO_ABOVE_THE_FOLD is the base value; this one adds "Charged" in
     * front, and SOURCE_PENDING_RECEIPT_DETAIL_CLICK_TO_ABOVE_THE_FOLD adds "Pending".
     */
    public static final String SOURCE_CHARGED_RECEIPT_DETAIL_CLICK_TO_ABOVE_THE_FOLD = "ChargedReceiptDetailClickToAboveTheFold";
    public static final String SOURCE_CHECK_PIN = "CheckPin";
    public static final String SOURCE_CILO_READY_PUSH_EVENT = "CiloReadyPushEvent";
    public static final String SOURCE_COLD_START_TO_KEY = "AppLaunchToKey/ColdStart";
    public static final String SOURCE_CONTACT_US_PAGE = "ContactUsPage";
    public static final String SOURCE_CRASH = "Crash";
    public static final String SOURCE_CUSTOMER_EXIT_PUSH_EVENT = "CustomerExitPushEvent";
    public static final String SOURCE_DEEP_LINK_MANAGER = "DeepLinkManager";
    public static final String SOURCE_DEVICE_CLOCK_MANAGER = "DeviceClockManager";
    /**
     * Same string as DEVICE_PLATFORM_VERSION.
     */
    public static final String SOURCE_DEVICE_PLATFORM_VERSION = "AndroidSdkVersion";
    public static final String SOURCE_DISCOVER = "Discover";
    public static final String SOURCE_ENTRY = "Entry";
    public static final String SOURCE_ERROR_BUILDER = "ErrorBuilder";
    /**
     * The only SOURCE_ value that keeps a "Source" prefix in its string; it also differs from
     * Features.ErrorLogs.CLEANUP ("ErrorLogs.Cleanup").
     */
    public static final String SOURCE_ERROR_LOGS_CLEANUP_INITIALIZER = "SourceErrorLogsCleanupInitializer";
    public static final String SOURCE_EVALUATE_CUSTOMER_CACHE_INVALIDATION = "EvaluateCustomerCacheInvalidation";
    public static final String SOURCE_EVALUATE_CUSTOMER_MANAGER_FOREGROUND = "EvaluateCustomerForeground";
    /**
     * Same string as Features.FEATURE_FLAGS.
     */
    public static final String SOURCE_FEATURE_FLAGS = "FeatureFlags";
    public static final String SOURCE_FINGERPRINT_AUTH = "FingerprintAuth";
    /**
     * The value ends in "Activity", as does SOURCE_PIN_WORKFLOW's "PinActivity", so neither
     * carries the Workflow wording of its field name.
     */
    public static final String SOURCE_FINGERPRINT_WORKFLOW = "FingerprintActivity";
    /**
     * Same "GCM" string as Features.FIREBASE.
     */
    public static final String SOURCE_FIREBASE = "GCM";
    public static final String SOURCE_FOREGROUND = "Foreground";
    public static final String SOURCE_GOOGLE_PLAY = "GooglePlay";
    public static final String SOURCE_HELP = "Help";
    public static final String SOURCE_HELP_CONTENT_CACHE_MANAGER = "HelpContentCacheManager";
    public static final String SOURCE_HELP_QUESTION_ANSWER = "HelpQuestionAnswer";
    public static final String SOURCE_INITIATE_CS_CALL = "InitiateCustomerServiceCall";
    public static final String SOURCE_KEY_BLOCKED = "KeyBlocked";
    public static final String SOURCE_KEY_CACHE_INVALIDATION = "KeyCacheInvalidation";
    public static final String SOURCE_KEY_FRAGMENT = "KeyFragment";
    public static final String SOURCE_KEY_NETWORK_CHANGE_REFRESH = "KeyNetworkChangeRefresh";
    public static final String SOURCE_KEY_PREFETCH = "KeyPrefetch";
    public static final String SOURCE_KEY_SHOWN = "KeyShown";
    public static final String SOURCE_KEY_MANAGER_ON_AUTHENTICATED_FOREGROUND = "KeyOnAuthenticatedForeground";
    public static final String SOURCE_KEY_TRIP_TIME = "KeyTripTime";
    public static final String SOURCE_KILL_SWITCH = "KillSwitch";
    public static final String SOURCE_LEGAL_PAGE = "LegalPage";
    public static final String SOURCE_LINES_OF_TRADE = "LinesOfTrade";
    public static final String SOURCE_LINES_OF_TRADE_RETRY = "LinesOfTradeRetry";
    public static final String SOURCE_LOAD_CALL_CS_PAGE = "CallCustomerServicePageLoad";
    public static final String SOURCE_LOAD_SUBMIT_FEEDBACK_PAGE = "SubmitFeedbackPageLoad";
    public static final String SOURCE_LOG_CLEANUP_MANAGER = "LogCleanupManager";
    /**
     * Differs from Features.Payments.MANAGE_PAYMENT_OPTIONS, which adds the "Payments." prefix.
     */
    public static final String SOURCE_MANAGE_PAYMENT_OPTIONS = "ManagePaymentOptions";
    /**
     * The value is upper-case "MAP", so it shares no case-sensitive prefix with SOURCE_MAPS_INTENT
     * ("MapsIntent").
     */
    public static final String SOURCE_MAP = "MAP";
    public static final String SOURCE_MAPS_INTENT = "MapsIntent";
    public static final String SOURCE_MAP_REAUTHENTICATION_LOAD_CX = "MAPReauthenticationLoadCX";
    /**
     * The value is "MarketingEvent", without the "PushEvent" ending that the other push-event
     * sources such as SOURCE_TRIPS_PUSH_EVENT carry.
     */
    public static final String SOURCE_MARKETING_PUSH_EVENT = "MarketingEvent";
    public static final String SOURCE_MENU_CACHE_MANAGER = "MenuCacheManager";
    public static final String SOURCE_MENU_FRAGMENT = "MenuFragment";
    public static final String SOURCE_MERCH_BILLBOARD = "MerchBillboard";
    public static final String SOURCE_MERCH_CACHE_MANAGER = "MerchCacheManager";
    public static final String SOURCE_MERCH_CACHE_MANAGER_FETCH = "MerchCacheManagerFetch";
    public static final String SOURCE_MERCH_CLICK_LISTENER = "MerchClickListener";
    public static final String SOURCE_MERCH_FEATURE_PRODUCT = "MerchFeaturedProduct";
    public static final String SOURCE_MERCH_FRAGMENT = "MerchFragment";
    public static final String SOURCE_MERCH_PRODUCT_FOUR_PACK = "MerchProductFourPack";
    public static final String SOURCE_MERCH_PROMOTION = "MerchPromotion";
    public static final String SOURCE_MOBILE_WEBLAB = "MobileWeblab";
    public static final String SOURCE_NATIVE = "Native";
    public static final String SOURCE_NAVIGATION = "Navigation";
    /**
     * A plain string that matches the nested class name OneTimeEvent only in text; it is not
     * linked to that class.
     */
    public static final String SOURCE_ONE_TIME_EVENT = "OneTimeEvent";
    public static final String SOURCE_OOBE_CAPTIVE = "CaptiveTutorial";
    public static final String SOURCE_OOBE_REPLAY = "ReplayTutorial";
    public static final String SOURCE_PAST_TRIPS_EXHAUSTED = "PastTripsExhausted";
    public static final String SOURCE_PAST_TRIPS_METRIC_BACKGROUND_REFRESH = "PastTripsBackgroundRefresh";
    public static final String SOURCE_PAST_TRIPS_METRIC_FETCH = "PastTripsFetch";
    public static final String SOURCE_PAST_TRIPS_METRIC_LIST_LOADED = "PastTripsListLoaded";
    public static final String SOURCE_PAST_TRIPS_METRIC_LIST_MANUAL_REFRESH = "PastTripsManualRefresh";
    public static final String SOURCE_PAST_TRIPS_METRIC_LOAD_MORE = "PastTripsLoadMore";
    public static final String SOURCE_PAST_TRIPS_PAYMENT_ERRORS_LOADED = "PastTripsPaymentErrorsLoaded";
    public static final String SOURCE_PAYMENTS_PORTAL = "PaymentsPortal";
    public static final String SOURCE_PAYMENT_FAILURE_PUSH_EVENT = "PaymentFailurePushEvent";
    public static final String SOURCE_PAYMENT_PREFERENCE = "PaymentPreference";
    public static final String SOURCE_PAYMENT_PREFERENCE_INITIALIZER = "PaymentPreferenceInitializer";
    public static final String SOURCE_PAY_BALANCE_FORM = "PayBalance";
    public static final String SOURCE_PENDING_RECEIPT_DETAIL_CLICK_TO_ABOVE_THE_FOLD = "PendingReceiptDetailClickToAboveTheFold";
    public static final String SOURCE_PIN_AUTH = "PinAuth";
    public static final String SOURCE_PIN_WORKFLOW = "PinActivity";
    public static final String SOURCE_PRODUCT_LISTING = "ProductListing";
    public static final String SOURCE_PRODUCT_LISTING_RETRY = "ProductListingRetry";
    public static final String SOURCE_PRODUCT_LISTING_SCROLL = "ProductListingScroll";
    public static final String SOURCE_PRODUCT_POPOUT = "ProductPopout";
    public static final String SOURCE_PRODUCT_POPOUT_RETRY = "ProductPopoutRetry";
    public static final String SOURCE_PROMOTIONS_PAGE = "PromotionsPage";
    public static final String SOURCE_PROMOTION_DETAILS = "PromotionDetailsPage";
    public static final String SOURCE_RECEIPT_AD_CLICK_LISTENER = "ReceiptAdClickListener";
    public static final String SOURCE_RECEIPT_AD_MANAGER = "ReceiptAdManager";
    public static final String SOURCE_RECEIPT_DETAIL_CLICK_TO_ABOVE_THE_FOLD = "ReceiptDetailClickToAboveTheFold";
    public static final String SOURCE_RECEIPT_DETAIL_FETCH = "ReceiptDetailFetch";
    public static final String SOURCE_RECEIPT_DETAIL_PAGE_LOAD = "ReceiptDetailPageLoad";
    public static final String SOURCE_RECEIPT_EDIT = "ReceiptEdit";
    public static final String SOURCE_RECEIPT_PRODUCT_IMAGE_DOWNLOAD = "ReceiptProductImageDownload";
    public static final String SOURCE_RECEIPT_PRODUCT_IMAGE_PREFETCH = "ReceiptProductImagePrefetch";
    /**
     * The SQS sources do not share one stem: "ReceiptReadySqsEvent", "SqsMessageEvent" and
     * "SqsQueue" have "Sqs" in different places.
     */
    public static final String SOURCE_RECEIPT_READY_SQS_EVENT = "ReceiptReadySqsEvent";
    public static final String SOURCE_RECEIPT_TRIP_TIME = "ReceiptTripTime";
    public static final String SOURCE_REMOVAL_ELIGIBILITY = "RemovalEligibility";
    public static final String SOURCE_SETTINGS = "Settings";
    public static final String SOURCE_SET_DEFAULT_PAYMENT_INSTRUMENT = "SetDefaultPaymentInstrument";
    public static final String SOURCE_SET_PIN = "SetPin";
    public static final String SOURCE_SHOPPING_SESSION_START = "ShoppingSessionStart";
    public static final String SOURCE_SPLASH = "Splash";
    public static final String SOURCE_SQS_MESSAGE_EVENT = "SqsMessageEvent";
    public static final String SOURCE_SQS_QUEUE = "SqsQueue";
    public static final String SOURCE_STORE_SUMMARY_VIEW = "StoreSummaryView";
    public static final String SOURCE_SUBMIT_FEEDBACK = "SubmitFeedback";
    public static final String SOURCE_SUBMIT_PAYMENT = "SubmitPayment";
    public static final String SOURCE_TLS_SOCKET_FACTORY = "TLSSocketFactory";
    public static final String SOURCE_TRIPS_PUSH_EVENT = "TripsPushEvent";
    public static final String SOURCE_TRIP_CACHE_MANAGER = "TripCacheManager";
    public static final String SOURCE_TRIP_PREFETCH = "TripPrefetch";
    public static final String SOURCE_UNKNOWN_PUSH_EVENT = "UnknownPushEvent";
    public static final String SOURCE_UPDATE_ACTIVITY = "UpdateActivity";
    public static final String SOURCE_USER_DEREGISTRATION_RECEIVER = "UserDeregisteredReceiver";
    public static final String SOURCE_USER_SESSION = "UserSession";
    public static final String SOURCE_VERSION_CHECK_SERVICE = "VersionCheckService";
    public static final String SOURCE_WARM_START_TO_KEY = "AppLaunchToKey/WarmStart";
    public static final String SOURCE_WELCOME = "Welcome";
    /**
     * These counts drop the SqsMessageEvent wording their names carry; "MessageCount", for
     * example, is all that is stored.
     */
    public static final String SQS_MESSAGE_EVENT_DUPLICATE_MESSAGE_COUNT = "DuplicateMessageCount";
    public static final String SQS_MESSAGE_EVENT_MESSAGE_COUNT = "MessageCount";
    public static final String SQS_MESSAGE_EVENT_MESSAGE_ID_CACHE_SIZE = "MessageIdCacheSize";
    /**
     * "SslError" is unrelated to Features.SUBFEATURE_SSL (".SSL") as a string: the case differs
     * and there is no leading dot.
     */
    public static final String SSL_ERROR = "SslError";
    /**
     * Mixed-case "Sso" here differs from Events.SIGN_IN_SSO_OPT_IN ("SSOOptIn"), so the two never
     * compare equal.
     */
    public static final String SSO_OPT_IN = "SsoOptIn";
    public static final String SSO_OPT_OUT = "SsoOptOut";
    public static final String STATIC_INIT_TO_APP_ONCREATE_START_TIME = "StaticInitToAppOnCreateStartTime";
    public static final String STATUS_CODE = "StatusCode";
    /**
     * STORE_ID and STORE_ID_KEY hold different strings, "StoreId" and "MarketplaceID", so swapping
     * them changes the emitted key.
     */
    public static final String STORE_ID = "StoreId";
    public static final String STORE_ID_KEY = "MarketplaceID";
    public static final String STORE_SUMMARY_FETCH_EXCEPTION = "StoreSummaryFetchException";
    public static final String SUCCESS = "Success";
    /**
     * Three literal cadence variants sharing the "TaskCadence_" stem, with the underscore kept
     * inside each value.
     */
    public static final String TASK_CADENCE_AGGRESSIVE = "TaskCadence_Aggressive";
    public static final String TASK_CADENCE_DISABLED = "TaskCadence_Disabled";
    public static final String TASK_CADENCE_RELAXED = "TaskCadence_Relaxed";
    /**
     * Most TIME_ values start with "Time", but TIME_DWELL is "DwellTime", so a prefix filter on
     * "Time" misses it.
     */
    public static final String TIME = "Time";
    public static final String TIMEOUT = "Timeout";
    public static final String TIME_ABANDONED = "TimeAbandoned";
    public static final String TIME_CACHE = "TimeCache";
    public static final String TIME_DOWNLOAD = "TimeDownload";
    public static final String TIME_DWELL = "DwellTime";
    public static final String TIME_ERROR = "TimeError";
    public static final String TIME_NO_ZDA = "TimeNoZda";
    public static final String TIME_SUCCESS = "TimeSuccess";
    public static final String TIME_ZDA = "TimeZda";
    public static final String TLS_SUPPORTS_11_OR_12 = "TLSSupports11Or12";
    /**
     * TRIP_FROM_DISK_AGE_UNAVAILABLE is this value plus "Unavailable", and a prefix match on
     * "TripFromDiskAge" selects both.
     */
    public static final String TRIP_FROM_DISK_AGE = "TripFromDiskAge";
    public static final String TRIP_FROM_DISK_AGE_UNAVAILABLE = "TripFromDiskAgeUnavailable";
    /**
     * The two cancel reasons append "_MobileNetwork" and "_NoNetwork" to a shared
     * "TripImagesPrefetchCancelled" stem.
     */
    public static final String TRIP_IMAGES_PREFETCH_CANCELLED_MOBILE_NETWORK = "TripImagesPrefetchCancelled_MobileNetwork";
    public static final String TRIP_IMAGES_PREFETCH_CANCELLED_NO_NETWORK = "TripImagesPrefetchCancelled_NoNetwork";
    /**
     * Neither TRIP_TIME_ value starts with "TripTime": one is "CacheHasNoDisplayableTrips" and the
     * other is "InvalidTripTime".
     */
    public static final String TRIP_TIME_CACHE_HAS_NO_DISPLAYABLE_TRIPS = "CacheHasNoDisplayableTrips";
    public static final String TRIP_TIME_INVALID = "InvalidTripTime";
    public static final String TUTORIAL_ORPHANED = "TutorialOrphaned";
    public static final String UNAUTHENTICATED_REQUEST = "UnauthenticatedRequest";
    public static final String UNEXPECTED_INTENT = "UnexpectedIntent";
    public static final String UNKNOWN_ACTION = "UnknownAction";
    public static final String UNKNOWN_CATEGORY = "UnknownCategory";
    public static final String UNKNOWN_DESTINATION = "UnknownDestination";
    public static final String UNKNOWN_GROUPING = "UnknownGrouping";
    public static final String UNKNOWN_MERCH_WIDGET = "UnknownMerchWidget";
    public static final String UNKNOWN_PROTOCOL = "UnknownProtocol";
    public static final String UNKNOWN_SCHEME = "UnknownScheme";
    public static final String UPDATE_CACHE = "UpdateCache";
    public static final String UPDATE_REQUIRED = "UpdateRequired";
    /**
     * The value is the generic "DialogShown", which carries no upgrade wording.
     */
    public static final String UPGRADE_DIALOG_SHOWN = "DialogShown";
    public static final String URL = "Url";
    /**
     * Distinct from SILENT_FATAL ("SilentFatal"); the two share only the "Fatal" ending.
     */
    public static final String UX_FATAL = "UXFatal";
    public static final String VIDEO_PLAYBACK_ERROR = "VideoPlaybackError";
    public static final String VIDEO_PLAYED_TO_COMPLETION = "VideoPlayedToCompletion";
    public static final String VIDEO_REPLAY = "VideoReplay";
    public static final String WIDGET_TYPE = "WidgetType";
    /**
     * The WIFI_ values carry no Wifi prefix: "LinkSpeed", "Rssi" and the upper-case "SSID".
     */
    public static final String WIFI_LINK_SPEED = "LinkSpeed";
    public static final String WIFI_RSSI = "Rssi";
    public static final String WIFI_SSID = "SSID";
    /**
     * HELP_CATEGORY_NAME is HELP_CATEGORY's value plus "Name", so a prefix match on "HelpCategory"
     * selects both.
     */
    public static final String HELP_CATEGORY_NAME = "HelpCategoryName";
    public static final String HELP_CATEGORY = "HelpCategory";
    public static final String HELP_CONTACT_US = "ContactUs";
    public static final String HELP_LEGAL_INFO = "LegalInformation";
    /**
     * The three LEGAL_ values are bare words, "PrivacyPolicy", "Attributions" and "Terms", with no
     * Legal prefix, and they differ from HELP_LEGAL_INFO ("LegalInformation") and
     * SOURCE_LEGAL_PAGE ("LegalPage").
     */
    public static final String LEGAL_PRIVACY_POLICY_ACCESSED = "PrivacyPolicy";
    public static final String LEGAL_THIRD_PARTY_ACCESSED = "Attributions";
    public static final String LEGAL_TERMS_ACCESSED = "Terms";
}
