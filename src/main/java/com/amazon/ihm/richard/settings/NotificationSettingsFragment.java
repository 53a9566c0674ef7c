/*
 * Shows the user's notification topics in a list and lets them toggle each one on or off. The base
 * class loads topics through createContentSupplier and hands them to onBindContent, which fills
 * the adapter. A tap on a modifiable topic flips its row at once, marks it as updating, then
 * schedules an UpdateNotificationTopicAsyncTask. The task's callback clears the updating mark on
 * success, or restores the old state on cancel or through an error dialog's cancel action. When
 * system notifications are off for the app, taps instead open a dialog that links to the system
 * settings, and onResume re-reads that state so returning from settings takes effect.
 */
package com.amazon.ihm.richard.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.NotificationTopic;
import com.amazon.ihm.fence.RetryableException;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.NotificationOptOutUsageInfo;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.notification.NotificationTopicManager;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.ContentLoadingRichardFragment;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.UiUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for any notification settings from Notification Topics.
 */
public class NotificationSettingsFragment extends ContentLoadingRichardFragment<List<NotificationTopic>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationSettingsFragment.class);

    /**
     * ButterKnife.bind in onCreateContentView fills this field, and it is package-private so the
     * view binder can assign and clear it.
     */
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    private MetricsFactory metricsFactory;
    private NotificationTopicManager notificationTopicManager;
    private NotificationManagerCompat notificationManagerCompat;
    private NotificationSettingsListAdapter notificationSettingsListAdapter;
    private AccessibilityHelper accessibilityHelper;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    /**
     * Holds whichever dialog is showing, either the notifications-off prompt or an update error;
     * replaceDialog swaps it and onStop dismisses it.
     */
    private Dialog errorDialog;
    private TaskScheduler taskScheduler;
    /**
     * Cached result of areNotificationsEnabled, refreshed in onCreate and onResume; the click
     * callback reads it to choose between toggling and showing the settings prompt.
     */
    private boolean areNotificationsEnabled;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RichardApplication application = RichardApplication.fromContext(getContext());
        metricsFactory = application.getMetricsFactory();
        notificationTopicManager = application.getNotificationTopicManager();
        accessibilityHelper = application.getAccessibilityHelper();
        clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        taskScheduler = application.getTaskScheduler();
        // The adapter is built before any view exists so onCreateContentView can attach it and
        // onBindContent can fill it; it routes row taps to onClickNotificationTopicCallback.
        notificationSettingsListAdapter = new NotificationSettingsListAdapter(onClickNotificationTopicCallback,
                accessibilityHelper);
        notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // This first read lets the adapter reflect the system state before the first resume.
        areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        notificationSettingsListAdapter.setAreNotificationsEnabled(areNotificationsEnabled);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.notification_settings_list, container, false);
        // Binding must come before the recyclerView calls below, which would otherwise hit a null
        // field.
        ButterKnife.bind(this, root);

        // Lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext(), 10));
        recyclerView.setAdapter(notificationSettingsListAdapter);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so coming back from the background counts as another page open.
        clickstreamMetricsHelper.logClickstreamMetric("NotificationOptOut",
                NotificationOptOutUsageInfo.notificationSettingsPageOpened());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume because the user may have changed the app's notification
        // permission in system settings, for example after navigateToSystemSettingsPage, while
        // this fragment was paused.
        areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if (areNotificationsEnabled) {
            // The notifications-off prompt is only dismissed once notifications are on; otherwise
            // it stays up.
            UiUtils.dismissIfPresent(errorDialog);
        }
        notificationSettingsListAdapter.setAreNotificationsEnabled(areNotificationsEnabled);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open dialog when the fragment stops; errorDialog takes the value that
        // dismissIfPresent returns.
        errorDialog = UiUtils.dismissIfPresent(errorDialog);
    }

    @Override
    public String getFeatureName() {
        // The same "NotificationOptOut" string tags clickstream metrics, the page load profiler
        // and the error builder in this class.
        return "NotificationOptOut";
    }

    @Override
    public int getHeader() {
        return R.string.notifications;
    }

    @Override
    public Supplier<List<NotificationTopic>> createContentSupplier() {
        return new Supplier<List<NotificationTopic>>() {
            @Override
            public List<NotificationTopic> get() {
                // Reads notificationTopicManager when get() runs, not when the supplier is
                // created, so it sees the manager set in onCreate.
                return notificationTopicManager.getNotificationTopics();
            }
        };
    }

    @Override
    public void onBindContent(List<NotificationTopic> notificationTopics) {
        // The toggle callbacks below address rows by their position in the list passed here.
        notificationSettingsListAdapter.setNotificationTopics(notificationTopics);
    }

    @Override
    public PageLoadProfiler onCreatePageLoadProfiler() {
        return new PageLoadProfiler(metricsFactory, "NotificationOptOut");
    }

    /**
     * A field initializer, so it already exists when onCreate builds the adapter with it.
     */
    private final NotificationSettingsListAdapter.OnClickNotificationTopicCallback onClickNotificationTopicCallback =
            new NotificationSettingsListAdapter.OnClickNotificationTopicCallback() {
        @Override
        public void onClickNotificationTopic(NotificationTopic notificationTopic, int position) {
            // Uses the value cached at the last resume rather than querying the system on each
            // tap.
            if (areNotificationsEnabled) {
                // Taps on non-modifiable topics are ignored: no state change, request or metric.
                if (notificationTopic.isModifiable()) {
                    // Example: a topic that is opted in (true) gives isOptedInAfterClick false, so
                    // the row shows off and updating while the opt-out request runs.
                    final boolean isOptedInAfterClick = !notificationTopic.isOptedIn();
                    // The row is updated before the request is even scheduled; the task callback
                    // later clears the updating flag or flips the row back.
                    notificationSettingsListAdapter
                            .setNotificationTopicIsOptedInAndIsUpdatingStatus(position, isOptedInAfterClick, true);
                    updateNotificationTopic(notificationTopic.getId(), position, isOptedInAfterClick);

                    clickstreamMetricsHelper.logClickstreamMetric("NotificationOptOut",
                            NotificationOptOutUsageInfo.notificationSettingTappedWhenSystemNotificationOn(
                            notificationTopic.getId(), isOptedInAfterClick));

                    LOGGER.debug("User Clicked Notification Settings, id: {} status changed to {}",
                            notificationTopic.getId(), isOptedInAfterClick);
                }
            } else {
                // Shown for any tapped topic, modifiable or not, while system notifications are
                // off.
                showSystemNotificationTurnedOffDialog();
                clickstreamMetricsHelper.logClickstreamMetric("NotificationOptOut",
                        NotificationOptOutUsageInfo.notificationSettingTappedWhenSystemNotificationOff(
                        notificationTopic.getId()));
            }
        }
    };

    private void showSystemNotificationTurnedOffDialog() {
        final Dialog notificationNotEnabledDialog = new ProxyAlertDialogBuilder(getActivity())
                .setTitle(R.string.notification_optout_setting_dialog_title)
                .setMessage(R.string.notification_optout_setting_dialog_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LOGGER.debug("User clicked Settings button on Notification Setting Dialog");
                        navigateToSystemSettingsPage();
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LOGGER.debug("User clicked No Thanks button on Notification Setting Dialog");
                    }
                }).create();

        // The new dialog becomes errorDialog so onResume and onStop can dismiss it later.
        errorDialog = UiUtils.replaceDialog(errorDialog, notificationNotEnabledDialog);
    }

    private void navigateToSystemSettingsPage() {
        final Intent intent = new Intent();

        // API 26 and up take the package through Settings.EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getActivity().getPackageName());
            intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
        } else {
            // Older releases fall back to the app details page, addressed by a package: URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Each call builds a fresh callback and task; retries from the error dialog come back through
     * here with the same id, position and target state.
     */
    private void updateNotificationTopic(String notificationTopicId, int position, boolean isOptedIn) {
        UpdateNotificationTopicAsyncTaskCallback callback = new UpdateNotificationTopicAsyncTaskCallback(
                notificationTopicId, position, isOptedIn);
        UpdateNotificationTopicAsyncTask notificationSettingSwitch = new UpdateNotificationTopicAsyncTask(
                notificationTopicManager, notificationTopicId, isOptedIn, callback);
        taskScheduler.schedule(notificationSettingSwitch, TaskPriority.HIGH);
    }

    /**
     * Carries the tap's id, row position and target state so every outcome updates or reverts the
     * same adapter row.
     */
    private final class UpdateNotificationTopicAsyncTaskCallback implements CancellableCallback<Void> {
        private final String notificationTopicId;
        private final int position;
        private final boolean isOptedInAfterClick;

        public UpdateNotificationTopicAsyncTaskCallback(String notificationTopicId, int position,
                                                        boolean isOptedInAfterClick) {
            // A null id is rejected here, at construction, instead of showing up later in logs or
            // retries.
            this.notificationTopicId = Preconditions.checkNotNull(notificationTopicId);
            this.position = position;
            this.isOptedInAfterClick = isOptedInAfterClick;
        }

        @Override
        public void onCancel() {
            LOGGER.debug("Update Notification Topic Task Cancelled for id {}", notificationTopicId);
            // Cancellation reverts the row to its state before the tap and clears its updating
            // mark.
            setToggleStatusBack();
        }

        @Override
        public void onSuccess(Void result) {
            LOGGER.debug("Update Notification Topic Task Succeeded for id {}", notificationTopicId);
            // Only the updating flag is cleared; the opted-in value was already set at tap time.
            notificationSettingsListAdapter.setNotificationTopicIsUpdatingStatus(position, false);

            // The announcement matches the state the user asked for: opt-in text for true, opt-out
            // text for false.
            accessibilityHelper.sendAccessibilityAnnouncement(getContext()
                    .getString(isOptedInAfterClick ? R.string.accessibility_announcement_notification_optin :
                            R.string.accessibility_announcement_notification_optout));
        }

        @Override
        public void onException(Exception e) {
            LOGGER.error("Update Notification Topic Task has {} Exception for id {}", e.getClass(), notificationTopicId);
            // Every failure gets an error dialog whose retry and cancel actions come from
            // createErrorBuilder.
            final ErrorBuilder errorBuilder = createErrorBuilder(e);

            // Retryable failures swap in notification-specific title and message text; other
            // exceptions keep ErrorBuilder's own defaults.
            if (e instanceof RetryableException) {
                errorBuilder.withTitle(R.string.error_dialog_general_header);
                errorBuilder.withMessage(R.string.notification_optout_setting_retryable_error_dialog_message);
            }
            // The row stays flipped and marked as updating while this dialog is open; only the
            // dialog's cancel action reverts it.
            errorDialog = UiUtils.replaceDialog(errorDialog, errorBuilder.build());
            accessibilityHelper.sendAccessibilityAnnouncement(getContext()
                    .getString(isOptedInAfterClick ? R.string.accessibility_announcement_notification_optin_failed :
                            R.string.accessibility_announcement_notification_optout_failed));
        }

        private ErrorBuilder createErrorBuilder(Throwable throwable) {
            return new ErrorBuilder(getActivity(), throwable)
                    .withFeature("NotificationOptOut")
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            // Retry reschedules the same change without touching the row, which
                            // still shows the target state.
                            updateNotificationTopic(notificationTopicId, position, isOptedInAfterClick);
                        }
                    })
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing the error by cancel reverts the row the same way a
                            // cancelled task does.
                            setToggleStatusBack();
                        }
                    });
        }

        private void setToggleStatusBack() {
            // Example: a tap that aimed for opted in (true) restores opted out (false) and clears
            // the updating flag.
            notificationSettingsListAdapter
                    .setNotificationTopicIsOptedInAndIsUpdatingStatus(position, !isOptedInAfterClick, false);
        }
    }
}
