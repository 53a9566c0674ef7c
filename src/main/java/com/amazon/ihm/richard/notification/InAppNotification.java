package com.amazon.ihm.richard.notification;

import android.app.Activity;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a notification to display in-app.
 */
public final class InAppNotification {
    /** Show the snacbar for a short period of time. */
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;

    /** Show the snacbar for a long period of time. */
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    /** Show the snacbar indefinitely. */
    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;

    private static final Logger LOGGER = LoggerFactory.getLogger(InAppNotification.class);

    private final Action action;
    private final int backgroundColor;
    private final Message message;
    private final int duration;

    // For metrics
    private final MetricEvent metrics;

    private InAppNotification(int backgroundColor, Message message, Action action, int duration,
                              MetricEvent metrics) {
        this.backgroundColor = backgroundColor;
        this.message = message;
        this.action = action;
        this.duration = duration;
        this.metrics = metrics;
    }

    /**
     * Returns 0 when the message was built from literal text.
     */
    public int getTextResource() {
        return message.textResource;
    }

    public String getText() {
        return message.text;
    }

    public MetricEvent getMetrics() {
        return metrics;
    }

    /**
     * Creates a snackbar for this notification.
     *
     * @return The snackbar associated with this notification. The caller is responsible for calling
     * {@link Snackbar#show()}.
     */
    public Snackbar toSnackbar(Activity currentActivity) {
        // The coordinator layout is preferred so the snackbar gets its coordinator behaviour.
        // Otherwise the activity's content root is used.
        View anchor = ButterKnife.findById(currentActivity, R.id.coordinator_layout);
        if (anchor == null) {
            anchor = ButterKnife.findById(currentActivity, android.R.id.content);
        }

        // The text starts empty and is set further down, once literal text or the resource has
        // been resolved.
        Snackbar snackbar = Snackbar.make(anchor, "", duration);
        View view = snackbar.getView();

        // Only the optional action responds to touch, not the bar body.
        view.setClickable(false);

        view.setBackgroundColor(ContextCompat.getColor(currentActivity, backgroundColor));

        TextView text = (TextView) ButterKnife.findById(view, R.id.snackbar_text);
        text.setTextColor(ContextCompat.getColor(currentActivity, message.textColor));
        // The default snackbar text is limited to a few lines, and this allows longer messages.
        final int maxTextLines = 10;
        text.setMaxLines(maxTextLines);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A polite live region lets screen readers announce the text without interrupting current
        // speech.
        ViewCompat.setAccessibilityLiveRegion(text, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        if (action != null) {
            snackbar.setAction(action.text, action.listener);
            snackbar.setActionTextColor(ContextCompat.getColor(currentActivity, action.textColor));
        }

        // Literal text takes precedence. A Message built from a resource id leaves text null, so
        // the resource is used.
        String virtualAssistantText = message.text;
        if (virtualAssistantText == null) {
            virtualAssistantText = currentActivity.getResources().getString(message.textResource);
        }
        snackbar.setText(virtualAssistantText);

        LOGGER.debug("Creating snackbar for '{}'", virtualAssistantText);
        return snackbar;
    }

    /**
     * Define an action to present in-line.
     */
    public static final class Action {
        final int text;
        final int textColor;
        final View.OnClickListener listener;

        public Action(int text, int textColor, View.OnClickListener listener) {
            this.text = text;
            this.textColor = textColor;
            this.listener = listener;
        }
    }

    /**
     * The in-app notification message.
     */
    public static final class Message {
        /**
         * Each constructor sets either textResource or text; the other stays 0 or null.
         */
        int textResource;
        final int textColor;
        String text;

        /**
         * Ctor.
         *
         * @param textResource The message text resource identifier.
         */
        public Message(@StringRes int textResource) {
            this(textResource, R.color.snackbar_default_text);
        }

        /**
         * Ctor.
         *
         * @param textResource The message text resource identifier.
         * @param textColor The color to use for the text.
         */
        public Message(@StringRes int textResource, @ColorRes int textColor) {
            this.textResource = textResource;
            this.textColor = textColor;
        }

        /**
         * Ctor.
         *
         * @param text The literal message to use.
         */
        public Message(String text) {
            this(text, R.color.snackbar_default_text);
        }

        /**
         * Ctor.
         *
         * @param text The message text.
         * @param textColor The color to use for the text.
         */
        public Message(String text, @ColorRes int textColor) {
            this.text = text;
            this.textColor = textColor;
        }
    }

    /**
     * Builds a new snackbar.
     */
    public static final class Builder {
        private final Activity activity;
        private final InAppNotificationQueue queue;
        private final int backgroundColor;
        private final Message message;

        private Action action;
        /**
         * Notifications show for LENGTH_LONG unless withDuration changes it.
         */
        private int duration = LENGTH_LONG;
        private MetricEvent metrics;

        /**
         * Ctor.
         *
         * @param activity The activity in which to show this snackbar.
         * @param backgroundColor The background color for the snachbar.
         * @param message The snackbar message.
         */
        public Builder(Activity activity, int backgroundColor, Message message) {
            this.activity = activity;
            // The queue comes from the application, so builders in every activity share one queue.
            this.queue = RichardApplication.fromContext(activity).getInAppNotificationQueue();
            this.backgroundColor = backgroundColor;
            this.message = message;
        }

        /**
         * Ctor.
         *
         * @param activity The activity in which to show this snackbar.
         * @param message The snackbar message.
         */
        public Builder(Activity activity, Message message) {
            this(activity, R.color.snackbar_default_background, message);
        }

        public Builder withMetrics(MetricEvent metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder withAction(Action action) {
            this.action = action;
            return this;
        }

        public Builder withDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Enqueues this in app notification.
         */
        public void enqueue() {
            // The notification is queued rather than shown, so it waits behind notifications
            // already in the queue.
            InAppNotification notification =
                    new InAppNotification(backgroundColor, message, action, duration, metrics);
            queue.enqueue(notification);
        }

        /**
         * Shows this snackbar immediately.
         */
        public void showImmediatelyWithNoRegardForOthers() {
            // This bypasses the queue and shows the snackbar in the builder's activity at once,
            // regardless of queued notifications.
            new InAppNotification(backgroundColor, message, action, duration, metrics).toSnackbar(activity).show();
        }
    }
}
