/*
 * Connects a KeyFragment to the views of its inflated layout: bind finds each view by id in the
 * source, casts it to the matching field's type, stores it, and wires the bag button's clicks to
 * onBagFabClicked. unbind sets every one of those fields back to null. KeyFragment binds in
 * onCreateView right after inflating and unbinds in onDestroyView, so the fields hold views only
 * between those two calls.
 */
package com.amazon.ihm.richard.key;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class KeyFragment$$ViewBinder<T extends KeyFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, which throws an error naming the quoted field when the id
   * is absent from the source. The layout must therefore carry all sixteen ids, or binding stops
   * at the first one missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.your_key_messaging, "field 'enterMessaging'");
    target.enterMessaging = finder.castView(view, R.id.your_key_messaging, "field 'enterMessaging'");
    view = finder.findRequiredView(source, R.id.market_key, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.market_key, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.key_container, "field 'keyContainer'");
    // Fields declared as plain View take the found view directly. The others go through castView
    // to reach their declared widget type.
    target.keyContainer = view;
    view = finder.findRequiredView(source, R.id.error_key, "field 'errorKey'");
    target.errorKey = view;
    view = finder.findRequiredView(source, R.id.no_network_banner, "field 'noNetworkBanner'");
    target.noNetworkBanner = finder.castView(view, R.id.no_network_banner, "field 'noNetworkBanner'");
    view = finder.findRequiredView(source, R.id.key_overall_layout, "field 'keyOverallLayout'");
    target.keyOverallLayout = finder.castView(view, R.id.key_overall_layout, "field 'keyOverallLayout'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.welcome_message_container, "field 'welcomeMessageContainer'");
    target.welcomeMessageContainer = view;
    view = finder.findRequiredView(source, R.id.customer_name, "field 'customerNameTextView'");
    target.customerNameTextView = finder.castView(view, R.id.customer_name, "field 'customerNameTextView'");
    view = finder.findRequiredView(source, R.id.inline_error_container, "field 'inlineErrorContainer'");
    target.inlineErrorContainer = view;
    view = finder.findRequiredView(source, R.id.inline_error_message, "field 'inlineErrorMessage'");
    target.inlineErrorMessage = finder.castView(view, R.id.inline_error_message, "field 'inlineErrorMessage'");
    view = finder.findRequiredView(source, R.id.inline_error_action, "field 'inlineErrorAction'");
    target.inlineErrorAction = finder.castView(view, R.id.inline_error_action, "field 'inlineErrorAction'");
    view = finder.findRequiredView(source, R.id.trip_time, "field 'tripTimeTextView'");
    target.tripTimeTextView = finder.castView(view, R.id.trip_time, "field 'tripTimeTextView'");
    view = finder.findRequiredView(source, R.id.trip_time_container, "field 'tripTimeContainer'");
    target.tripTimeContainer = finder.castView(view, R.id.trip_time_container, "field 'tripTimeContainer'");
    view = finder.findRequiredView(source, R.id.store_hours_view, "field 'storeSummaryView'");
    target.storeSummaryView = finder.castView(view, R.id.store_hours_view, "field 'storeSummaryView'");
    // One lookup serves two bindings here, the field and the click method, so the description
    // names both.
    view = finder.findRequiredView(source, R.id.bag_fab, "field 'bagFabView' and method 'onBagFabClicked'");
    target.bagFabView = finder.castView(view, R.id.bag_fab, "field 'bagFabView'");
    // DebouncingOnClickListener ignores a tap that follows an accepted one too closely, so a quick
    // double tap runs onBagFabClicked, and its bag lookup, once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBagFabClicked();
      }
    });
  }

  /**
   * Clears exactly the sixteen fields that bind set. After this, KeyFragment code reading them
   * sees null; GetBagsTaskCallback.onCancel checks isFragmentValid before it touches the bag
   * button.
   */
  @Override public void unbind(T target) {
    target.enterMessaging = null;
    target.imageView = null;
    target.keyContainer = null;
    target.errorKey = null;
    target.noNetworkBanner = null;
    target.keyOverallLayout = null;
    target.progressBar = null;
    target.welcomeMessageContainer = null;
    target.customerNameTextView = null;
    target.inlineErrorContainer = null;
    target.inlineErrorMessage = null;
    target.inlineErrorAction = null;
    target.tripTimeTextView = null;
    target.tripTimeContainer = null;
    target.storeSummaryView = null;
    target.bagFabView = null;
  }
}
