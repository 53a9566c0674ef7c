/*
 * Binds the progress bar and web view fields of a WebViewFragmentBase from its inflated layout,
 * and clears them again. bind looks up each required view by id and casts it into its field, while
 * unbind nulls both fields.
 */
package com.amazon.ihm.richard.util;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

@SuppressWarnings("squid:S2209"/* generated code */)
public class WebViewFragmentBase$$ViewBinder<T extends WebViewFragmentBase> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The field description names the missing view in the error raised when the id is absent.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
  }

  @Override public void unbind(final T target) {
    target.progressBar = null;
    target.webView = null;
  }
}
