/*
 * A web view whose back navigation works only within hash-anchored URLs.
 */
package com.amazon.ihm.richard.payments;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WebView} specific to payments fragments.
 */
public class PaymentsWebView extends WebView {
  private static final Logger LOGGER = LoggerFactory.getLogger(PaymentsWebView.class);

  public PaymentsWebView(Context context) {
    super(context);
  }

  public PaymentsWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PaymentsWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean canGoBack() {
    String url = getUrl();
    // For example .../Manage#add can go back, while .../Manage cannot.
    return url != null && url.contains("#");
  }

  @Override
  public void goBack() {
    boolean reload = false;
    String url = getUrl();
    // The URL is checked before navigating; one ending in a bare # triggers a reload after going
    // back.
    if (url != null && url.endsWith("#")) {
      reload = true;
    }

    super.goBack();

    if (reload) {
      reload();
    }
  }
}
