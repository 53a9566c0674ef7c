package com.amazon.ihm.richard.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.amazon.ihm.fence.CheckAppVersionInput;
import com.amazon.ihm.fence.CheckAppVersionOutput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async task for checking current app version integrity with fence.
 */
public class AppVersionCheckTask
        extends ExceptionHandlingAsyncTask<Void, Void, CheckAppVersionOutput> {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(AppVersionCheckTask.class);

    private final String updateChannel;
    private final FenceClient fenceClient;
    private final RichardApplication context;

    /**
     * C'tor.
     *
     * @param context The activity context this task is launched from.
     * @param updateChannel The update channel to check for.
     * @param callback The callback for any external listeners.
     * @param fenceClient Fence client instance.
     */
    public AppVersionCheckTask(Context context, String updateChannel,
            CancellableCallback<CheckAppVersionOutput> callback, FenceClient fenceClient) {
        super(callback);
        this.context = RichardApplication.fromContext(context);
        this.updateChannel = updateChannel;
        this.fenceClient = fenceClient;
    }

    @Override
    protected CheckAppVersionOutput doInBackgroundInternal(Void... params) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationVersion = AndroidUtils.getAppVersion(context);
        return checkAppVersionSync(updateChannel, applicationVersion, fenceClient, prefs);
    }

    /**
     * Blocking/synchronous method that checks the app version with fence and caches
     * the result.
     *
     * @param context The activity listening for a version update.
     * @return Version service check output dto.
     */
    public static CheckAppVersionOutput checkAppVersionSync(Context context) {
        RichardApplication richardApplication = RichardApplication.fromContext(context);
        FenceClient fenceClient = richardApplication.getFenceClient();
        String updateChannel = richardApplication.getDebugSettingsPreferences().getUpdateChannel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationVersion = AndroidUtils.getAppVersion(context);
        return checkAppVersionSync(updateChannel, applicationVersion, fenceClient, prefs);
    }

    public static CheckAppVersionOutput checkAppVersionSync(String updateChannel,
            int applicationVersion, FenceClient fenceClient,
            SharedPreferences prefs) {
        // This is a blocking network call, so it must run off the main thread. noteSlowCall lets
        // StrictMode report it as a slow call.
        StrictMode.noteSlowCall("Fence call to check app version.");
        CheckAppVersionOutput result = fenceClient.newCheckAppVersionV2Call()
                .call(new CheckAppVersionInput(updateChannel));

        String updateStatus = result.getAppVersionCheckResult();

        // The key is per app version, so a new version starts with no cached status. For example,
        // version 42 gives "pref_last_version_status_for_42". Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale.
        prefs.edit()
                .putString(String.format(Locale.ENGLISH,
                        "pref_last_version_status_for_%d", applicationVersion),
                        updateStatus)
                .apply();

        // apply() writes asynchronously, so the result may return before the status reaches disk.
        // Call failures are not caught here and propagate to the caller.
        return result;
    }
}
