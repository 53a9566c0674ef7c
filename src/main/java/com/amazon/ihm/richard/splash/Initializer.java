package com.amazon.ihm.richard.splash;

/**
 * Initializers perform various optional pre-flight checks before splash hands off control
 * to landing activity.
 */
public interface Initializer {

    /**
     * Called by splash activity to take this check for launch pre-flight.
     *
     * @param callback callback from splash activity on success and failure
     */
    void initialize(InitializerCallback callback);

    /**
     * Some initializers, such as config check, only need to be run per install
     * instance instead of per launch instance.
     */
    boolean isOneTime();

    /**
     * Callback to pass back to splash activity.
     */
    interface InitializerCallback {
        /**
         * Launch the landing activity.
         */
        void onComplete();

        /**
         * Close the application completely.
         */
        void onApplicationExit();

        /**
         * Try to launch again.
         */
        void onRetry();

        /**
         * Called at the start of initializer execution to show status in progress dialog.
         *
         * @param configurationCategory string key to use to lookup i18n message.
         */
        void onConfigurationStart(String configurationCategory);

        /**
         * Called when preferences are missing.
         *
         * @param configurationCategory string key to use to lookup i18n message.
         */
        void onIncompleteConfiguration(String configurationCategory);

        /**
         * Called at the end of initializer execution.
         *
         * @param configurationCategory string key to use to lookup i18n message.
         */
        void onConfigurationEnd(String configurationCategory);
    }
}
