/*
 * Wires a CallStatusFragment's views by resource id. bind looks up each required view in the
 * source, casts it into the matching fragment field, and gives the two buttons debounced click
 * listeners that call cancelCall and dismissPage. unbind nulls the same four fields so the
 * fragment stops holding the views. The description strings only name the field or method in the
 * error raised when a view is missing.
 */
package com.amazon.ihm.richard.customerservice;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class CallStatusFragment$$ViewBinder<T extends CallStatusFragment> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cs_call_status_action_button, "field 'cancelCallButton' and method 'cancelCall'");
    target.cancelCallButton = finder.castView(view, R.id.cs_call_status_action_button, "field 'cancelCallButton'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // does not run cancelCall twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.cancelCall();
      }
    });
    view = finder.findRequiredView(source, R.id.cs_call_status_dismiss_page_button, "field 'dismissPageButton' and method 'dismissPage'");
    target.dismissPageButton = finder.castView(view, R.id.cs_call_status_dismiss_page_button, "field 'dismissPageButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.dismissPage();
      }
    });
    view = finder.findRequiredView(source, R.id.cs_call_status_header, "field 'callStatusHeader'");
    target.callStatusHeader = finder.castView(view, R.id.cs_call_status_header, "field 'callStatusHeader'");
    view = finder.findRequiredView(source, R.id.cs_call_status_summary, "field 'callStatusSummary'");
    target.callStatusSummary = finder.castView(view, R.id.cs_call_status_summary, "field 'callStatusSummary'");
  }

  /**
   * Must mirror bind: every field assigned there is cleared here, so a newly bound field needs a
   * matching null here.
   */
  @Override public void unbind(T target) {
    target.cancelCallButton = null;
    target.dismissPageButton = null;
    target.callStatusHeader = null;
    target.callStatusSummary = null;
  }
}
