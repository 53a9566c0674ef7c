/*
 * Binds the views of UpdateActivity's layout to its fields and wires its two button clicks, as
 * ButterKnife.bind(this) does for that activity. bind looks up each required id in the source,
 * casts the view to the field's type and stores it on the target. The update and deprecation
 * buttons also get listeners that call onClick and onGoToMshopButtonClicked. unbind clears the
 * same twelve view fields that bind sets.
 */
package com.amazon.ihm.richard.versionmanager;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextViewWithFont;

public class UpdateActivity$$ViewBinder<T extends UpdateActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails when the id is missing, and the quoted field description is what
        // its error names; castView uses its description the same way when the view has the wrong
        // type.
        target.updateView = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.update_view, "field 'updateView'"), R.id.update_view, "field 'updateView'");
        target.progressBar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'"), R.id.progress_bar, "field 'progressBar'");
        target.updateText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.progress_text, "field 'updateText'"), R.id.progress_text, "field 'updateText'");
        // Shared by the two buttons, which need the looked-up view both for the field and for
        // attaching a click listener.
        View view;
        view = (View) finder.findRequiredView(source, R.id.update_button, "field 'updateButton' and method 'onClick'");
        target.updateButton = (Button) finder.castView(view, R.id.update_button, "field 'updateButton'");
        // DebouncingOnClickListener ignores further clicks until a runnable it posts to the main
        // thread re-enables it, so repeated taps in that window do not call the handler again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // The listener calls target, the activity captured when bind ran, rather than
                // anything on the clicked view.
                target.onClick();
            }
        });
        target.updateTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.update_title, "field 'updateTitle'"), R.id.update_title, "field 'updateTitle'");
        target.updateMessage = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.update_message_text, "field 'updateMessage'"), R.id.update_message_text, "field 'updateMessage'");
        target.persistedDeprecationView = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.persisted_deprecation_view, "field 'persistedDeprecationView'"), R.id.persisted_deprecation_view, "field 'persistedDeprecationView'");
        target.warningIcon = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.deprecation_warning_image, "field 'warningIcon'"), R.id.deprecation_warning_image, "field 'warningIcon'");
        target.deprecationTitle = (TextViewWithFont) finder.castView((View) finder.findRequiredView(source, R.id.deprecation_title, "field 'deprecationTitle'"), R.id.deprecation_title, "field 'deprecationTitle'");
        target.deprecationSubtitle = (TextViewWithFont) finder.castView((View) finder.findRequiredView(source, R.id.deprecation_subtitle, "field 'deprecationSubtitle'"), R.id.deprecation_subtitle, "field 'deprecationSubtitle'");
        target.deprecationMessage = (TextViewWithFont) finder.castView((View) finder.findRequiredView(source, R.id.deprecation_message, "field 'deprecationMessage'"), R.id.deprecation_message, "field 'deprecationMessage'");
        view = (View) finder.findRequiredView(source, R.id.deprecation_button, "field 'deprecationButton' and method 'onGoToMshopButtonClicked'");
        target.deprecationButton = (Button) finder.castView(view, R.id.deprecation_button, "field 'deprecationButton'");
        // Same wiring for the deprecation button, whose handler opens the external link.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onGoToMshopButtonClicked();
            }
        });
    }

    /**
     * Only the field references are cleared; the click listeners set in bind stay attached to the
     * views.
     */
    @Override public void unbind(final T target) {
        target.updateView = null;
        target.progressBar = null;
        target.updateText = null;
        target.updateButton = null;
        target.updateTitle = null;
        target.updateMessage = null;
        target.persistedDeprecationView = null;
        target.warningIcon = null;
        target.deprecationTitle = null;
        target.deprecationSubtitle = null;
        target.deprecationMessage = null;
        target.deprecationButton = null;
    }
}
