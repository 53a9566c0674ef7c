/*
 * Finds the two header TextViews by id and assigns them to the holder's fields, then clears those
 * fields on unbind.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class PaymentPreferenceHeaderViewHolder$$ViewBinder<T extends PaymentPreferenceHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout lacks this id, so a renamed view shows up at bind
    // time.
    view = finder.findRequiredView(source, R.id.payment_preference_prompt, "field 'headerTextView'");
    target.headerTextView = finder.castView(view, R.id.payment_preference_prompt, "field 'headerTextView'");
    view = finder.findRequiredView(source, R.id.payment_preference_learn_more, "field 'learnMoreTextView'");
    target.learnMoreTextView = finder.castView(view, R.id.payment_preference_learn_more, "field 'learnMoreTextView'");
  }

  /**
   * Nulling the fields lets the holder release its view references.
   */
  @Override public void unbind(T target) {
    target.headerTextView = null;
    target.learnMoreTextView = null;
  }
}
