/*
 * Wires the footer holder's text field to its layout view: bind finds the required view by id
 * inside the source and casts it to TextView, and unbind sets the field back to null so the holder
 * drops that view.
 */
package com.amazon.ihm.richard.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

/**
 * Bind the views in {@link NotificationSettingsListAdapter.NotificationSettingFooterViewHolder}.
 */
public class NotificationSettingsListAdapter$NotificationSettingFooterViewHolder$$ViewBinder<T extends NotificationSettingsListAdapter.NotificationSettingFooterViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        target.footerView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.notification_settings_footer,
                "field 'footerView'"), R.id.notification_settings_footer, "field 'footerView'");
    }

    @Override
    public void unbind(final T target) {
        target.footerView = null;
    }
}
