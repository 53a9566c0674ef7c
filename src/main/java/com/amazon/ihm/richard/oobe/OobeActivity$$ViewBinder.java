/*
 * Wires an OobeActivity's views and click handlers: bind looks up each required view by id, casts
 * it into the matching target field, and attaches debounced listeners that call the activity's
 * next and previous handlers, while unbind nulls the same six fields so the activity stops holding
 * its view tree.
 */
package com.amazon.ihm.richard.oobe;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class OobeActivity$$ViewBinder<T extends OobeActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.oobe_page_container, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.oobe_page_container, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.oobe_container, "field 'oobeContainer'");
    target.oobeContainer = finder.castView(view, R.id.oobe_container, "field 'oobeContainer'");
    view = finder.findRequiredView(source, R.id.indicators, "field 'indicators'");
    target.indicators = finder.castView(view, R.id.indicators, "field 'indicators'");
    // One lookup serves both the field and the click method, so the description names both and is
    // what appears in the failure message if the view is absent from the layout.
    view = finder.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'onNextButtonClick'");
    target.nextButton = finder.castView(view, R.id.next_button, "field 'nextButton'");
    // The debouncing listener drops a repeat click that arrives before the previous one has
    // finished dispatching, so a double tap does not move the pager two pages.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.previous_button, "field 'previousButton' and method 'onPreviousButtonClick'");
    target.previousButton = finder.castView(view, R.id.previous_button, "field 'previousButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviousButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.swipe_to_continue, "field 'swipeToContinueLabel'");
    target.swipeToContinueLabel = finder.castView(view, R.id.swipe_to_continue, "field 'swipeToContinueLabel'");
  }

  @Override
  public void unbind(T target) {
    // Must clear every field that bind assigns.
    target.viewPager = null;
    target.oobeContainer = null;
    target.indicators = null;
    target.nextButton = null;
    target.previousButton = null;
    target.swipeToContinueLabel = null;
  }
}
