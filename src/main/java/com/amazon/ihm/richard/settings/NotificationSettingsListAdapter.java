/*
 * Presents notification topics as a list of toggle rows followed by one footer that states whether
 * notifications are enabled app-wide. Callers push state in through the setters.
 * setNotificationTopics replaces the list and clears every loading flag. The per-position setters
 * change one row's opted-in value or loading flag, and setAreNotificationsEnabled refreshes
 * everything because the global flag affects both the rows and the footer. Each bound row gets a
 * listener carrying its topic and position, and a click only hands these to the construction
 * callback, so any new state must come back through the setters.
 */
package com.amazon.ihm.richard.settings;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.ImmutableNotificationTopic;
import com.amazon.ihm.fence.NotificationTopic;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.ToggleView;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adapter to present notification topics. The recycler view footer displays globally whether
 * notifications are enabled for the app.
 */
public class NotificationSettingsListAdapter
        extends HeaderRecyclerViewAdapter<HeaderRecyclerViewAdapter.HeaderViewHolder,
                                          NotificationSettingsListAdapter.NotificationSettingContentViewHolder,
                                          NotificationSettingsListAdapter.NotificationSettingFooterViewHolder> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationSettingsListAdapter.class);

    private final OnClickNotificationTopicCallback onClickNotificationTopicCallback;
    private final AccessibilityHelper accessibilityHelper;
    /**
     * Global switch, false until setAreNotificationsEnabled is called; it decides every row's
     * checked and clickable state and picks the footer text.
     */
    private boolean areNotificationsEnabled;
    /**
     * Adapter-owned topics indexed by content position; entries are replaced with modified copies
     * rather than changed in place.
     */
    private List<NotificationTopic> notificationTopics;
    /**
     * Per-position loading flags; positions never set read as false, so a fresh array means no row
     * is loading.
     */
    private SparseBooleanArray isUpdatingNotificationTopics;

    public NotificationSettingsListAdapter(final OnClickNotificationTopicCallback onClickNotificationTopicCallback,
                                           final AccessibilityHelper accessibilityHelper) {
        this.onClickNotificationTopicCallback = Preconditions.checkNotNull(onClickNotificationTopicCallback);
        this.accessibilityHelper = Preconditions.checkNotNull(accessibilityHelper);
        this.notificationTopics = new ArrayList<>();
        this.isUpdatingNotificationTopics = new SparseBooleanArray();
    }

    @Override
    public NotificationSettingContentViewHolder onCreateContentViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches item views itself.
        final View contentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_settings_list_item, parent, false);
        return new NotificationSettingContentViewHolder(contentView, accessibilityHelper);
    }

    @Override
    public NotificationSettingFooterViewHolder onCreateFooterViewHolder(final ViewGroup parent, final int viewType) {
        final View footerView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_settings_list_footer, parent, false);
        return new NotificationSettingFooterViewHolder(footerView);
    }

    @Override
    public void onBindContentViewHolder(final NotificationSettingContentViewHolder holder, final int position) {
        // A fresh listener is built on each bind so it carries the topic and position as they are
        // now; the loading flag defaults to false for positions never marked.
        holder.bind(notificationTopics.get(position),
                new NotificationSettingClickListener(notificationTopics.get(position), position),
                areNotificationsEnabled, isUpdatingNotificationTopics.get(position, false));
    }

    @Override
    public void onBindFooterViewHolder(final NotificationSettingFooterViewHolder holder, final int position) {
        holder.bind(areNotificationsEnabled);
    }

    @Override
    public int getContentItemCount() {
        return notificationTopics.size();
    }

    /**
     * Set notification topics.
     *
     * @param notificationTopics The notification topics to set.
     */
    public void setNotificationTopics(final List<NotificationTopic> notificationTopics) {
        // Copied so later changes to the caller's list do not alter what is shown, and so set on a
        // position works whatever list type was passed in.
        this.notificationTopics = new ArrayList<>(notificationTopics);
        // Replacing the flag array drops all loading states, since old positions may refer to
        // different topics in the new list.
        this.isUpdatingNotificationTopics = new SparseBooleanArray(notificationTopics.size());
        notifyContentDataSetChanged();
    }

    /**
     * Set notification topic is opted in and is updating status.
     *
     * @param positionToSet The position to set.
     * @param isOptedIn Whether the notification topic is opted in.
     * @param isUpdating Whether the notification topic is updating.
     */
    public void setNotificationTopicIsOptedInAndIsUpdatingStatus(final int positionToSet, final boolean isOptedIn,
                                                                 final boolean isUpdating) {
        // Topics are immutable, so a copy with the new opted-in value replaces the old entry, and
        // the next bind hands the click listener the updated topic.
        final NotificationTopic notificationTopicToUpdate = ImmutableNotificationTopic.copyOf(
                notificationTopics.get(positionToSet)).withIsOptedIn(isOptedIn);
        notificationTopics.set(positionToSet, notificationTopicToUpdate);
        // Reuses the single-row path, which records the flag and requests a rebind of just this
        // row.
        setNotificationTopicIsUpdatingStatus(positionToSet, isUpdating);
    }

    /**
     * Set notification topic is updating status.
     *
     * @param positionToSet The position to set.
     * @param isUpdating Whether the notification topic is updating.
     */
    public void setNotificationTopicIsUpdatingStatus(final int positionToSet, final boolean isUpdating) {
        // For example, marking position 2 as updating makes onBindContentViewHolder pass true for
        // row 2, which shows it loading and disables the toggle until it is set back to false.
        isUpdatingNotificationTopics.put(positionToSet, isUpdating);
        notifyContentItemChanged(positionToSet);
    }

    /**
     * Set whether notifications are enabled globally.
     *
     * @param areNotificationsEnabled Whether notifications are enabled globally.
     */
    public void setAreNotificationsEnabled(final boolean areNotificationsEnabled) {
        this.areNotificationsEnabled = areNotificationsEnabled;
        // Notifies the whole data set, not only the content rows, because the footer text depends
        // on the same flag as every row's checked and clickable state.
        notifyDataSetChanged();
    }

    @Override
    public int getFooterItemCount() {
        // Exactly one footer is shown, even when the topic list is empty.
        return 1;
    }

    /**
     * Captures topic and position at bind time, so a click reports the values from the row's last
     * bind.
     */
    private final class NotificationSettingClickListener implements View.OnClickListener {
        private final NotificationTopic notificationTopic;
        private final int position;

        public NotificationSettingClickListener(final NotificationTopic notificationTopic, final int position) {
            this.notificationTopic = notificationTopic;
            this.position = position;
        }

        @Override
        public void onClick(final View view) {
            onClickNotificationTopicCallback.onClickNotificationTopic(notificationTopic, position);
        }
    }

    /**
     * A callback for when a notification topic is clicked.
     */
    public interface OnClickNotificationTopicCallback {
        /**
         * Called when a notification topic has been clicked.
         *
         * @param notificationTopic The notification topic.
         * @param position The position in the recycler view.
         */
        void onClickNotificationTopic(NotificationTopic notificationTopic, int position);
    }

    public static class NotificationSettingContentViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder {
        @Bind(R.id.notification_settings_list_item_toggle_view)
        ToggleView toggleView;
        private final AccessibilityHelper accessibilityHelper;

        public NotificationSettingContentViewHolder(final View itemView,
                                                    final AccessibilityHelper accessibilityHelper) {
            super(itemView);
            this.accessibilityHelper = Preconditions.checkNotNull(accessibilityHelper);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final NotificationTopic notificationTopic, final View.OnClickListener onClickListener,
                         final boolean areNotificationsEnabled, final boolean isUpdatingNotificationTopic) {
            // Checked only when both the global switch and the topic are on: with notifications
            // off globally, an opted-in topic still appears unchecked.
            final boolean isNotificationTopicOptedIn = areNotificationsEnabled && notificationTopic.isOptedIn();
            toggleView.setText(notificationTopic.getLocalizedName());
            toggleView.setSecondaryText(notificationTopic.getLocalizedDescription());
            toggleView.setChecked(isNotificationTopicOptedIn);
            toggleView.setOnClickListener(onClickListener);
            toggleView.setClickable(isToggleViewClickable(areNotificationsEnabled, notificationTopic.isModifiable()));
            toggleView.setIsLoading(isUpdatingNotificationTopic);
            // A disabled view receives no clicks, so a second click cannot fire while a change is
            // pending.
            toggleView.setEnabled(!isUpdatingNotificationTopic);
            final String action = toggleView.getContext().getString(isNotificationTopicOptedIn
                    ? R.string.accessibility_announcement_notification_optin
                    : R.string.accessibility_announcement_notification_optout);
            // The spoken description joins name, description and the opt-in or opt-out
            // announcement with the localized separator; it must come after setText and
            // setSecondaryText because it reads them back from the toggle.
            toggleView.setContentDescription(TextUtils.join(toggleView.getContext()
                            .getString(R.string.content_description_comma_separator),
                    Arrays.asList(toggleView.getText(), toggleView.getSecondaryText(), action)));
            accessibilityHelper.setCustomAccessibilityClickAction(itemView, R.string.accessibility_toggle_action_authentication);
        }

        /**
         * Whether the toggle is clickable. The toggle is clickable if notifications are disabled
         * globally or if the notification topic is modifiable.
         *
         * @param areNotificationsEnabled Whether notifications are enabled globally.
         * @param isNotificationTopicModifiable Whether the notification topic is modifiable.
         *
         * @return Whether the toggle should be clickable.
         */
        private boolean isToggleViewClickable(final boolean areNotificationsEnabled,
                                              final boolean isNotificationTopicModifiable) {
            // Global off gives true whatever the topic says; global on gives true only for a
            // modifiable topic, so global on with an unmodifiable topic is the one unclickable
            // case.
            return !areNotificationsEnabled || isNotificationTopicModifiable;
        }
    }

    public static class NotificationSettingFooterViewHolder extends HeaderRecyclerViewAdapter.FooterViewHolder {
        @Bind(R.id.notification_settings_footer)
        TextView footerView;

        public NotificationSettingFooterViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final boolean areNotificationsEnabled) {
            // The footer text and its separate spoken description both switch on the same flag, so
            // they always agree.
            footerView.setText(areNotificationsEnabled
                    ? R.string.notification_optout_setting_footer_enabled
                    : R.string.notification_optout_setting_footer_disabled);
            footerView.setContentDescription(footerView.getContext().getString(areNotificationsEnabled
                    ? R.string.accessibility_announcement_notification_optout_setting_footer_enabled
                    : R.string.accessibility_announcement_notification_optout_setting_footer_disabled));
        }
    }
}
