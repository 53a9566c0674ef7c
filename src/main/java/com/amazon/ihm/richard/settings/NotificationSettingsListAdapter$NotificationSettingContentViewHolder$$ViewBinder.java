/*
 * Wires the content holder's toggle field to its layout view: bind finds the required view by id
 * inside the source and casts it to ToggleView, and unbind sets the field back to null so the
 * holder no longer references that view.
 */
package com.amazon.ihm.richard.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.ToggleView;

/**
 * Bind the views in {@link NotificationSettingsListAdapter.NotificationSettingContentViewHolder}.
 */
public class NotificationSettingsListAdapter$NotificationSettingContentViewHolder$$ViewBinder<T extends NotificationSettingsListAdapter.NotificationSettingContentViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        target.toggleView = (ToggleView) finder.castView((View) finder.findRequiredView(source, R.id.notification_settings_list_item_toggle_view,
                "field 'toggleView'"), R.id.notification_settings_list_item_toggle_view, "field 'toggleView'");
    }

    @Override
    public void unbind(final T target) {
        target.toggleView = null;
    }
}
