package com.amazon.ihm.richard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.notification.InAppNotification;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only. The private constructor keeps the class from being instantiated.
 */
public final class AndroidUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidUtils.class);

    public static final String AMAZON_APP_STORE = "com.amazon.venezia";

    /**
     * Matches the Chrome 53/54 user agents of WebViews with a known certificate issue.
     */
    private static final Pattern INSECURE_CHROMIUM_REGEX = Pattern.compile("Chrome/5[34]");

    /**
     * Bound to the main looper when the class loads, so it can be used from any thread to reach
     * the UI thread.
     */
    private static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    private AndroidUtils() {
    }

    /**
     * Returns the time since boot in milliseconds. This timer should be used for profiling and other times that need to be monotonic.
     *
     * @return long the number of milliseconds since boot.
     */
    public static long monotonicallyIncreasingTimestamp() {
        // uptimeMillis is not wall-clock time and pauses during deep sleep. Only differences
        // between two readings are meaningful.
        return SystemClock.uptimeMillis();
    }

    /**
     * Handle an {@link android.util.AndroidRuntimeException}.
     * <p/>
     * If the cause of the exception is a {@link PackageManager.NameNotFoundException} (usually a transient WebView update being actively
     * installed), then this method returns without re-throwing. If the {@link android.util.AndroidRuntimeException} is something else, then this
     * method re-throws the original exception.
     *
     * @param ex the original exception
     */
    public static void handleAndroidRuntimeException(@NonNull final AndroidRuntimeException ex) {
        // Only a NameNotFoundException cause is absorbed. Anything else is rethrown as the same
        // instance, so the original stack trace is kept.
        if (ex.getCause() instanceof PackageManager.NameNotFoundException) {
            // This is usually transient, caused by a webview update being actively installed
            LOGGER.warn("Absorbing exception since it is usually transient, caused by a webview update being actively installed", ex);
        } else {
            // re-throw the original exception
            throw ex;
        }
    }

    public static void cancel(@Nullable final AsyncTask<?, ?, ?> task) {
        if (task == null) {
            return;
        }

        // Passing false never interrupts a running doInBackground. The task sees the flag through
        // isCancelled, and onCancelled runs instead of onPostExecute.
        task.cancel(false);
    }

    public static boolean isActivityValid(@Nullable final Activity activity) {
        if (activity == null) {
            return false;
        }
        // isDestroyed exists only from API 17. Older devices are judged by isFinishing alone.
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
            return false;
        }
        return !activity.isFinishing();
    }

    /**
     * Uses several indicators to make a best-effort determination of whether the fragment is usable.
     *
     * @param fragment Fragment to check.
     * @return true if the fragment is added, not detached and not being removed.
     */
    public static boolean isFragmentValid(@NonNull final Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
    }

    /**
     * Gets the package name from a context, throws a RuntimeException if this somehow fails.
     *
     * @param context Android Context
     * @return package name, ex: com.amazon.ihm.richard
     */
    @NonNull
    public static String getAppPackageName(@NonNull Context context) {
        try {
            // Looking up the app's own package should not fail, so NameNotFoundException is
            // wrapped as unchecked rather than handled by callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name", e);
        }
    }

    /**
     * Gets the application version name from a context. version name is a human-readable name, for example: 1.2.3.456789
     *
     * @param context Android Context
     * @return version, will not return <code>null</code>
     */
    @NonNull
    public static String getAppVersionName(@NonNull final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name", e);
        }
    }

    /**
     * Gets the application version code from a context. will not return <code>null</code>
     *
     * @param context Android Context
     * @return version code, will not return <code>null</code>
     */
    @NonNull
    public static int getAppVersion(@NonNull final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name", e);
        }
    }

    /**
     * Builds the application version in a format suitable for metrics reporting.
     *
     * @param context Android Context
     * @return version string, for example: 1.2.3_456789
     */
    @NonNull
    public static String getAppVersionMetric(@NonNull Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return getAppVersionMetric(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name", e);
        }
    }

    @NonNull
    public static String getAppVersionMetric(@NonNull final PackageInfo packageInfo) {
        // English/US formatting keeps the digits ASCII whatever the device locale. For example,
        // versionName "1.2.3" with versionCode 456789 gives "1.2.3_456789", and a null versionName
        // gives "null_456789".
        return String.format(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()), "%s_%d", packageInfo.versionName,
                packageInfo.versionCode);
    }

    public static boolean isAmazonAppstoreClient(@NonNull Context context) {
        String installerPackageName = getInstallerPackageName(context);
        // Returns false when the installer is unknown (null).
        return (AMAZON_APP_STORE.equals(installerPackageName));
    }

    public static void hideSoftInput(@NonNull Activity activity) {
        InputMethodManager inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            // With no focused view there is no window token to use, so the keyboard is left as it
            // is.
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void restartApplication(@NonNull Activity currentActivity) {
        // The splash flag is reset before the splash screen starts, so that screen runs its full
        // initialization again.
        SplashActivity.setInitialized(false);
        Intent intent = new Intent(currentActivity, SplashActivity.class);
        // setFlags replaces any existing flags, and NEW_TASK is then added. finishAffinity closes
        // the rest of the current activities after the start has been requested.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);
        currentActivity.finishAffinity();
    }

    /**
     * Logs the message at error level.
     */
    @SuppressWarnings("unused")
    public static void dCheck(@NonNull Logger logger, @NonNull String message, @Nullable Object... args) {
        logger.error(message, args);
    }

    public static boolean isTaskActive(@Nullable final AsyncTask task) {
        if (task == null) {
            return false;
        }
        if (task.isCancelled()) {
            return false;
        }
        // PENDING or RUNNING, and not cancelled, counts as active. Null counts as inactive.
        return !AsyncTask.Status.FINISHED.equals(task.getStatus());
    }

    public static void cancelTask(@Nullable final AsyncTask task, final boolean mayInterruptIfRunning) {
        if (task == null) {
            return;
        }
        task.cancel(mayInterruptIfRunning);
    }

    /**
     * Marks an intent as a new task. The intent must be dispatched using Context.startActivity().
     *
     * @param intent {@link Intent} Intent to mark for a new task.
     * @return The same intent, with flags set.
     */
    public static Intent markIntentForNewTask(@NonNull final Intent intent) {
        // CLEAR_TASK only takes effect together with NEW_TASK. Existing flags are kept, and the
        // passed intent itself is modified.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @UiThread
    public static void dismissProgressDialogIfShowing(@Nullable final ProgressDialog progress) {
        StricterMode.expectMainThread();
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @UiThread
    public static void immediatelyShowSnackbar(@NonNull final Activity activity, @StringRes final int textResId, final int duration) {
        StricterMode.expectMainThread();
        // This overload always uses the confirmation text color and the default background.
        final InAppNotification.Message message = new InAppNotification.Message(textResId, R.color.snackbar_confirmation_text);
        new InAppNotification.Builder(activity, R.color.snackbar_default_background, message)
                .withDuration(duration)
                .showImmediatelyWithNoRegardForOthers();
    }

    @UiThread
    public static void immediatelyShowSnackbar(@NonNull final Activity activity, final int bgColor, final int textColor, @StringRes final int textResId,
                                               final int duration, final InAppNotification.Action action) {
        StricterMode.expectMainThread();
        final InAppNotification.Message message = new InAppNotification.Message(textResId, textColor);
        InAppNotification.Builder builder;
        // With a null action the builder that takes no background color is used, so bgColor is
        // ignored in that case.
        if (action != null) {
            builder = new InAppNotification.Builder(activity, bgColor, message).withAction(action).withDuration(duration);
        } else {
            builder = new InAppNotification.Builder(activity, message).withDuration(duration);
        }
        builder.showImmediatelyWithNoRegardForOthers();
    }

    @NonNull
    public static View getAndroidContentView(@NonNull final Activity activity) {
        return activity.getWindow().findViewById(android.R.id.content);
    }

    public static void applyCustomFont(@NonNull final Context context, @NonNull final AttributeSet attrs, @NonNull final TextView textView) {
        // Index 0 is the first attribute of the TextViewWithFont styleable. The finally block
        // recycles the array even when the font attribute is missing and the exception is thrown.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
        if (array == null) {
            // Should never happen.
            throw new IllegalStateException("Could not find styled attributes");
        }

        try {
            final String fontName = array.getString(0);
            if (fontName == null) {
                throw new IllegalStateException("Missing 'fontName' attribute");
            }

            // applies font attribute
            Fonts.apply(context, textView, fontName);
        } finally {
            array.recycle();
        }
    }

    public static void applyCustomTextStyle(@NonNull final TextView textView, @NonNull final AttributeSet attrs) {
        final String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        if (textStyle != null) {
            // The attribute may arrive as hex with or without "0x" and is parsed as base 16 either
            // way. For example, "0x3" gives 3 (bold and italic), while "bold" fails to parse, is
            // logged, and leaves the typeface unchanged.
            String styleType = textStyle.startsWith("0x") ? textStyle.substring(2) : textStyle;
            try {
                int style = Integer.parseInt(styleType, 16);
                textView.setTypeface(textView.getTypeface(), style);
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid style for textView {}: {}", textView.getId(), textStyle);
            }
        }
    }

    public static int getStatusBarHeight(@NonNull final Context context) {
        StricterMode.expectMainThread();
        int result = 0;
        // Reads the platform dimension by name. The result is 0 when the platform does not define
        // it.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(@NonNull final Activity context) {
        StricterMode.expectMainThread();
        int width;
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // In landscape the height of the metrics is reported as the width.
            final int rotation = context.getResources().getConfiguration().orientation;
            final boolean isLandscape = rotation == Configuration.ORIENTATION_LANDSCAPE;
            // In both orientations the result is the portrait width. Returns -1 if the display
            // metrics cannot be read.
            width = isLandscape ? metrics.heightPixels : metrics.widthPixels;
        } catch (Exception ex) {
            LOGGER.error("Could not determine screen width, returning -1");
            width = -1;
        }
        return width;
    }

    public static boolean canHandleIntent(@NotNull PackageManager pm, @NotNull Intent intent) {
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo r : resolveInfos) {
            // Only exported activities count. An empty result, or matches that are all
            // non-exported, gives false.
            if (r.activityInfo != null && r.activityInfo.exported) {
                return true;
            }
        }
        return false;
    }

    public static boolean canHandleEmailIntent(@NotNull Context context) {
        // The recipient and subject exist only for resolution, which ignores extras. No mail is
        // sent.
        Uri uri = Uri.fromParts("mailto", "support@helpdesk.example", null);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
        return canHandleIntent(context.getPackageManager(), emailIntent);
    }

    public static View.OnClickListener getSendEmailOnClickHandler(@NotNull final Activity activity, @NotNull final String emailAddress) {
        if (!canHandleEmailIntent(activity)) {
            LOGGER.debug("Cannot handle email intent, not adding send email action in notification");
            // Returns null when no mail app exists, so callers must handle a missing listener.
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = getEmailIntent(new String[]{emailAddress}, "", "");
                // Checked again at click time because mail apps can change between building the
                // listener and the tap.
                if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(emailIntent);
                }
            }
        };
    }

    public static View.OnClickListener contactCustomerSupportOnClickHandler(@NotNull final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), RichardActivity.class);
                // Contact-us is routed through the main activity's URI handling rather than opened
                // directly.
                intent.setData(Uri.parse("richard://settings/contactus"));
                activity.startActivity(intent);
            }
        };
    }

    public static Intent getEmailIntent(@NotNull String[] emailTo, @NotNull String subject, @NotNull String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" limits resolution to mail apps. Recipients go
        // through EXTRA_EMAIL instead of the URI.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        return emailIntent;
    }

    public static void intentHandlerQuery(@NotNull PackageManager pm,
                                          @NotNull final Intent intent,
                                          @NotNull final IntentHandlerQueryCallback callback) {
        // The query runs on the AsyncTask thread pool by default.
        intentHandlerQuery(pm, intent, callback, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void intentHandlerQuery(@NotNull final PackageManager pm,
                                          @NotNull final Intent intent,
                                          @NotNull final IntentHandlerQueryCallback callback,
                                          @NotNull Executor executor) {
        // The callback runs on the executor's thread, not the UI thread. Callers must post any UI
        // work themselves.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (canHandleIntent(pm, intent)) {
                    callback.onHasHandler(intent);
                } else {
                    callback.onNotSupported();
                }
            }
        });
    }

    @SuppressWarnings("Deprecated")
    public static void removeAllCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // From API 21 removal is asynchronous, and its result arrives later in the callback.
            // Older APIs clear synchronously.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LOGGER.debug("Calling removeAllCookies");
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        LOGGER.debug("Cookies removed {}", value);
                    }
                });
            } else {
                LOGGER.debug("Calling removeAllCookie");
                cookieManager.removeAllCookie();
            }
        } catch (AndroidRuntimeException e) {
            LOGGER.error("Failed to clear cookies", e);
            // Rethrows unless the cause is a NameNotFoundException.
            handleAndroidRuntimeException(e);
        }
    }

    public static boolean isConnectedToWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean hasActiveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            LOGGER.debug("NetworkInfo {}", activeNetworkInfo.getDetailedState());
        }
        // A network that reports connected but is SUSPENDED is treated as having no connection.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && !NetworkInfo.DetailedState.SUSPENDED.equals(activeNetworkInfo.getDetailedState());
    }

    public static boolean isConnectingOrConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm.getActiveNetworkInfo();
        if (active != null) {
            LOGGER.debug("NetworkInfo {}", active.getDetailedState());
        }
        return active != null && active.isConnectedOrConnecting();
    }

    public static NetworkInfo.DetailedState getDetailedNetworkState(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // Null when there is no active network.
        NetworkInfo.DetailedState state = (activeNetworkInfo == null) ? null : activeNetworkInfo.getDetailedState();
        LOGGER.debug("Detailed network state = {}", state);
        return state;
    }

    @Nullable
    private static String getInstallerPackageName(@NonNull Context context) {
        final PackageManager pm = context.getPackageManager();
        // Null when the installer is not recorded, for example for a sideloaded install.
        return pm.getInstallerPackageName(context.getPackageName());
    }

    /**
     * Animates the visibility of a view. For the duration of the animation, the view will be VISIBLE. If the visibility specified is VISIBLE, the
     * view fades in; otherwise the view fades out and then changes visibility.
     *
     * @param view       View to set visibility on.
     * @param visibility Visibility to use after the animation.
     * @param duration   Duration of the animation in milliseconds.
     * @param startDelay Delay to use before this animation in milliseconds.
     */
    public static void animateVisibility(@NonNull final View view, final int visibility, final int duration, final int startDelay) {
        // Fading in goes from alpha 0 to 1. Any other target visibility fades from 1 to 0.
        final float start = visibility == View.VISIBLE ? 0f : 1f;
        final float end = 1f - start;

        view.setAlpha(start);
        // The view is made visible first so a fade-out can be seen. The target visibility is
        // applied only when the animation ends.
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setStartDelay(startDelay)
                .setDuration(duration)
                .alpha(end)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reset alpha to full before applying the final visibility.
                        view.setAlpha(1f);
                        // Because alpha was reset to 1, a later plain setVisibility(VISIBLE) shows
                        // the view fully rather than transparent.
                        view.setVisibility(visibility);
                    }
                }).start();
    }

    /**
     * launch default external browser
     *
     * @param url     the url to load in browser
     * @param context context
     * @return true if success, false if no browser can handle the url
     */
    public static boolean launchExternalBrowser(@NonNull final Uri url, @NonNull final Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(url);
        // Checking for an exported handler first avoids ActivityNotFoundException. Returns false
        // without starting anything.
        if (canHandleIntent(context.getPackageManager(), intent)) {
            context.startActivity(intent);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Attempt to launch a geo: URI for location in maps.
     *
     * @param address     Address to send to maps.
     * @param context     Any context.
     * @param eventSource For metric recording.
     * @return true if at least one app could handle the request.
     */
    public static boolean launchMaps(@NonNull final String address, @NonNull final Context context, @NonNull final String eventSource) {
        final Intent mapsIntent = createLaunchMapsIntent(address);
        final MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
        final MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "MapsIntent");
        // One counter is keyed by the caller's source. Success records 1 or 0, and the event is
        // recorded whether or not maps launched.
        event.addCounter(eventSource, 1.0);
        final boolean result = mapsIntent.resolveActivity(context.getPackageManager()) != null;
        if (result) {
            context.startActivity(mapsIntent);
        }
        event.addCounter("Success", result ? 1.0 : 0.0);
        metricsFactory.record(event);
        return result;
    }

    /**
     * Creates an Intent for a zero-latitude-longitude {@link android.content.Intent#ACTION_VIEW}, and sets the data to an appropriate geo: URI.
     *
     * @param address String the address to launch in maps.
     * @return Intent the Intent that launches maps.
     */
    public static Intent createLaunchMapsIntent(String address) {
        // Coordinates 0,0 leave the position open, so the q query drives the search. ROOT locale
        // keeps the formatting locale-independent.
        final Uri mapsUri = Uri.parse(String.format(Locale.ROOT, "geo:0,0?q=%s", Uri.encode(address)));
        final Intent launchMapsIntent = new Intent(Intent.ACTION_VIEW, mapsUri);
        launchMapsIntent.setData(mapsUri);
        return launchMapsIntent;
    }

    /**
     * Checks if any app in the installed device can handle a maps intent. If not, then it is unlikely any apps that use maps will work.
     *
     * @param context Any context.
     * @return true if there is at least one app on the device that can handle a maps intent.
     */
    public static boolean canHandleMapsIntent(@NonNull Context context) {
        // The sample address is used only to resolve a handler. Nothing is launched.
        final Intent mapIntent = createLaunchMapsIntent("100 Sample Street, Exampleton");
        return mapIntent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Presents a Dialog to the user explaining the condition and requesting they resolve it. The Dialog takes the form of either: 1. Advising the
     * user to update the System Webview or 2. A generic SSL error message, after the error has been reported.
     *
     * @param activity       Any Activity.
     * @param source         String source of SSL error (used for error log)
     * @param platformIssue  Whether this is a platform issue or not.
     * @param ex             Optional exception (for error reporting)
     * @param onCancelAction Optional action to run when the dialog is cancelled.
     * @param handler        Optional SSL error handler to cancel.
     * @return Dialog in case of "don't upgrade system-webview", Alert Dialog in case of "upgrade system webview" Null in case of Beta environment
     */
    @Nullable
    @UiThread
    public static Dialog handleWebviewSslError(@NonNull final Activity activity, @NonNull final String source, final boolean platformIssue, @Nullable final Throwable ex,
                                               @Nullable final DialogInterface.OnCancelListener onCancelAction,
                                               @Nullable final SslErrorHandler handler) {
        StricterMode.expectMainThread();
        if (platformIssue) {
            // Above API 23 the message and store link point to Chrome. On API 23 and below they
            // point to the System WebView package.
            final boolean isAboveMarshmallow = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
            final int dialogText = isAboveMarshmallow ? R.string.chrome_webview_outdated_message : R.string.system_webview_outdated_message;
            final String updateUrlString = isAboveMarshmallow ? "market://details?id=com.android.chrome" : "market://details?id=com.google.android.webview";
            final Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrlString));
            // The positive button's label and action depend on whether the store link resolves.
            // Without it, the button acts as OK.
            final boolean canHandleUpdate = canHandleIntent(activity.getPackageManager(), updateIntent);
            final ProxyAlertDialogBuilder builder = new ProxyAlertDialogBuilder(activity).setTitle(R.string.error_dialog_general_header)
                    .setMessage(dialogText)
                    .setPositiveButton(canHandleUpdate ? R.string.update_button : R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialog callbacks can arrive after the activity is finishing or
                            // destroyed, so each one checks validity first.
                            if (!isActivityValid(activity)) {
                                LOGGER.debug("Activity no longer valid in Chrome SSL error dialog onPositiveButtonClick.");
                                return;
                            }
                            if (canHandleUpdate) {
                                activity.startActivity(updateIntent);
                            } else if (onCancelAction != null) {
                                onCancelAction.onCancel(dialog);
                            } else {
                                activity.finish();
                            }
                        }
                    })
                    .setCancelable(onCancelAction != null);
            if (onCancelAction != null) {
                // A separate Cancel button is added only when the positive button opens the store.
                // Otherwise the positive button already runs the cancel action.
                if (canHandleUpdate) {
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isActivityValid(activity)) {
                                LOGGER.debug("Activity no longer valid in Chrome SSL error dialog onNegativeButtonClick.");
                                return;
                            }
                            onCancelAction.onCancel(dialog);
                        }
                    });
                }
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isActivityValid(activity)) {
                            LOGGER.debug("Activity no longer valid in Chrome SSL error dialog onCancel.");
                            return;
                        }
                        onCancelAction.onCancel(dialog);
                    }
                });
            }
            // The SSL request is cancelled before the dialog shows, so the page load stops
            // whatever the user chooses.
            if (handler != null) {
                handler.cancel();
            }
            return builder.show();
        } else if ("beta".equals("prod")) {
            LOGGER.debug("Ignoring generic SSL error in beta.");
            if (handler != null) {
                handler.proceed();
            }
            return null;
        } else {
            if (handler != null) {
                handler.cancel();
            }
            // A placeholder exception is made when none is given, so the report always carries a
            // throwable. The source is suffixed ".SSL".
            final Throwable actualEx = ex == null ? new SSLHandshakeException("SSL error callback") : ex;
            new ErrorReporter(activity, actualEx, source + ".SSL").report();
            return new ProxyAlertDialogBuilder(activity).setTitle(R.string.error_dialog_general_header)
                    .setMessage(R.string.webview_ssl_error_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isActivityValid(activity)) {
                                LOGGER.debug("Activity no longer valid in generic SSL error dialog onPositiveButtonClick.");
                                return;
                            }
                            // Without a cancel action the activity is finished, since the dialog
                            // then cannot be dismissed any other way.
                            if (onCancelAction != null) {
                                onCancelAction.onCancel(dialog);
                            } else {
                                activity.finish();
                            }
                        }
                    })
                    .setOnCancelListener(onCancelAction)
                    .setCancelable(onCancelAction != null)
                    .show();
        }
    }

    /**
     * Checks if the webview is outdated. This is done by checking for a Chrome version that refers to a known certificate issue.
     *
     * @param activity Any Activity.
     * @return true if webview is outdated, false if webview is okay or version cannot be determined.
     */
    public static boolean doesSystemWebviewHasCertIssue(@NonNull final Activity activity) {
        StricterMode.expectMainThread();
        try {
            //noinspection deprecation
            return doesSystemWebviewHasCertIssue(new WebView(activity));
        } catch (AndroidRuntimeException e) {
            LOGGER.warn("Failed to check webview version", e);
            handleAndroidRuntimeException(e);
            // An absorbed exception is reported as no cert issue.
            return false;
        }
    }

    public static boolean doesSystemWebviewHasCertIssue(@NonNull final WebView webView) {
        final String userAgentString = webView.getSettings().getUserAgentString();
        final Matcher matcher = INSECURE_CHROMIUM_REGEX.matcher(userAgentString);
        // find looks for the pattern anywhere in the user agent. For example, "...
        // Chrome/53.0.2785.124 ..." gives true and "Chrome/55.0" gives false.
        return matcher.find();
    }

    public static boolean linkifyText(@NonNull String linkString, @NonNull String fullString, @NonNull SpannableString spannableStr,
                                      @NonNull ClickableSpan clickableSpan, @Nullable Integer colorId) {
        // Only the first occurrence is linked. INCLUSIVE_EXCLUSIVE means text inserted at the
        // span's start joins the link, and text inserted at its end does not.
        int index = fullString.indexOf(linkString);
        if (index >= 0) {
            spannableStr.setSpan(clickableSpan, index, index + linkString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            if (colorId != null) {
                // colorId is passed straight to ForegroundColorSpan, which treats it as an ARGB
                // color value.
                spannableStr.setSpan(new ForegroundColorSpan(colorId), index, index + linkString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs a runnable on the UI thread.
     *
     * @param runnable The runnable to run.
     */
    public static void runOnUiThread(@NonNull final Runnable runnable) {
        // Already on the main thread, the runnable runs synchronously before this returns.
        // Otherwise it is queued.
        if (Thread.currentThread() != UI_THREAD_HANDLER.getLooper().getThread()) {
            UI_THREAD_HANDLER.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Post a runnable on the UI thread.
     *
     * @param runnable The runnable to post.
     */
    public static void postOnUiThread(@NonNull final Runnable runnable) {
        // Always queued, even from the main thread, so it runs after the current message finishes.
        UI_THREAD_HANDLER.post(runnable);
    }

    /**
     * Sets whether nested scrolling is enabled for this view.
     *
     * @param recyclerView   RecyclerView
     * @param nestedScrollEnabled Whether nested scrolling is enabled for this view.
     */
    @SuppressLint("NewApi")
    public static void setNestedScrollingEnabled(@NonNull final RecyclerView recyclerView, final boolean nestedScrollEnabled) {
        recyclerView.setNestedScrollingEnabled(nestedScrollEnabled);
    }

    @Nullable
    public static <T> T safeCast(@NonNull final Class<T> clazz, @Nullable final Object object) {
        // Returns null for null or a wrong type instead of throwing ClassCastException.
        return object == null ? null : (!clazz.isInstance(object) ? null : clazz.cast(object));
    }

    @Nullable
    public static View findAncestorViewWithTagId(final int tagId, @NonNull final View view) {
        // The view itself is checked before its parents.
        if (view.getTag(tagId) != null) {
            return view;
        }
        final ViewParent parent = view.getParent();
        // The walk stops at the first parent that is not a View, such as the window root.
        // Recursion depth equals the view's depth in the hierarchy.
        if (parent instanceof View) {
            return findAncestorViewWithTagId(tagId, (View) parent);
        }
        return null;
    }

    /**
     * Sync cookies to persistent cookie jar.
     */
    public static void syncCookies() {
        // CookieManager.flush is used from API 22. API 21 and below use CookieSyncManager, which
        // requires CookieSyncManager.createInstance to have been called first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public static boolean areLocationServicesEnabled(@NonNull final Context context) {
        final android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as enabled.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    @UiThread
    public static Dialog requestEnableLocationServices(@NonNull final Context context, @Nullable final DialogInterface.OnClickListener onClickListener) {
        final ProxyAlertDialogBuilder alertDialogBuilder = new ProxyAlertDialogBuilder(context);
        alertDialogBuilder.setMessage(context.getString(R.string.location_services_explanation))
                .setPositiveButton(context.getString(R.string.location_services_enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Settings open first, then the caller's listener runs. The metric records
                        // the tap, not whether the user actually enables location.
                        final Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(callGPSSettingIntent);
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, i);
                        }
                        MetricsHelper.recordCounter(context, "LocationServices", "LocationServicesEnabled", 1.0);
                    }
                })
                .setNegativeButton(context.getString(R.string.location_services_deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deny and back/outside cancel both record 0. The positive button records
                        // 1.
                        MetricsHelper.recordCounter(context, "LocationServices", "LocationServicesEnabled", 0.0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MetricsHelper.recordCounter(context, "LocationServices", "LocationServicesEnabled", 0.0);
                    }
                });
        Dialog alert = alertDialogBuilder.show();
        return alert;
    }

    /**
     * Exactly one method is called per query, on the executor's thread.
     */
    public interface IntentHandlerQueryCallback {
        void onHasHandler(@NotNull Intent intent);

        void onNotSupported();
    }
}
