package com.amazon.ihm.richard.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract fragment for loading content asynchronously
 *
 * @param <Content> the type of content loaded by this fragment
 */
public abstract class ContentLoadingRichardFragment<Content> extends RichardFragmentBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContentLoadingRichardFragment.class);
  /**
   * All loads share this one id in the fragment's LoaderManager. Destroying it is what makes the
   * next initLoader build a fresh loader.
   */
  private static final int LOADER_ID = 12345;

  private ClickstreamMetricsHelper clickstreamMetricsHelper;
  private Runnable childErrorDialogCancelRunnable;
  private PageLoadProfiler pageLoadProfiler;

  private Dialog errorDialog;
  private ViewGroup contentViewContainer;
  private ProgressBar progressBar;

  /**
   * Create a supplier that will supply the content to be loaded.
   */
  public abstract Supplier<Content> createContentSupplier();

  /**
   * Create the view used to present the content. This view will be added to the content view
   * container of this fragment. Subclasses should not attempt to attach this view to a container.
   *
   * @param inflater the layout inflater
   * @param container the container context for the view
   * @param savedInstanceState the saved instance state, if any
   * @return the created content view
   */
  public abstract View onCreateContentView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  /**
   * Implemented by subclasses to bind the loaded content to the UI.
   *
   * @param content the loaded content
   */
  public abstract void onBindContent(Content content);

  /**
   * Create the page load profiler to use for measuring the loading time for this page.
   *
   * @see PageLoadProfiler
   */
  public abstract PageLoadProfiler onCreatePageLoadProfiler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    clickstreamMetricsHelper =
        RichardApplication.fromContext(getContext()).getClickstreamMetricsHelper();
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Not attached to the container here, because the fragment machinery attaches the returned
    // view itself.
    View view = inflater.inflate(R.layout.data_loading_page, container, false);

    contentViewContainer = (ViewGroup) ButterKnife.findById(view, R.id.content_view_container);
    progressBar = (ProgressBar) ButterKnife.findById(view, R.id.progress_bar);

    ViewGroup.LayoutParams matchParent =
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The container is passed only so the child can resolve layout params. The child is added just
    // below; if a subclass attaches it as well, addView fails because the view already has a
    // parent.
    View childView = onCreateContentView(inflater, contentViewContainer, savedInstanceState);
    contentViewContainer.addView(childView, matchParent);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getSpinnerPosition() == SpinnerPosition.TOP) {
      // The cast requires the progress bar's parent in data_loading_page to be a FrameLayout.
      FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
      lps.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      lps.topMargin = view.getResources().getDimensionPixelSize(R.dimen.spacing_base);
      progressBar.setLayoutParams(lps);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    UsageInfo usageInfo = getPageOpenedClickstreamUsageInfo();
    if (usageInfo != null) {
      clickstreamMetricsHelper.logRefMarker(getFeatureName(), incomingRefMarker, usageInfo);
    }

    // Loading runs on every start, since onStop destroys the loader. Coming back to the page
    // reloads the content and shows the spinner again.
    startLoading();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Destroying the loader drops results that arrive while stopped, so no callback updates a
    // stopped fragment's views.
    getLoaderManager().destroyLoader(LOADER_ID);
  }

  /**
   * Return the relative position of the spinner. By default, the spinner is drawn in the center of
   * the screen but this behavior can be overridden by subclasses.
   *
   * @return SpinnerPosition.CENTER or SpinnerPosition.TOP
   */
  protected SpinnerPosition getSpinnerPosition() {
    return SpinnerPosition.CENTER;
  }

  /**
   * Reloads the content without popping the backstack or creating a new fragment instance. The
   * loader is recreated, which invokes {@link #createContentSupplier()} and updates the UI with
   * the returned values.
   */
  protected void restartLoading() {
    // Destroy first: initLoader with an existing id reuses the old loader and its supplier, and
    // createContentSupplier would not be called again.
    getLoaderManager().destroyLoader(LOADER_ID);
    startLoading();
  }

  private void startLoading() {
    // A new profiler per attempt, so a retry is timed from its own start. The success and failure
    // callbacks report to whichever profiler the latest attempt created.
    pageLoadProfiler = onCreatePageLoadProfiler();
    progressBar.setVisibility(View.VISIBLE);
    contentViewContainer.setVisibility(View.GONE);
    ContentLoaderCallback contentLoaderCallbacks = new ContentLoaderCallback();
    getLoaderManager().initLoader(LOADER_ID, null, contentLoaderCallbacks).forceLoad();
  }

  private void showContentView(Content content) {
    // Bind before revealing, so the container never appears with unbound views.
    onBindContent(content);
    contentViewContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Optional parameter to set a child error dialog cancel runnable.
   *
   * @param childErrorDialogCancelRunnable Implementation of the cancel runnable.
   */
  protected synchronized void setErrorDialogCancelRunnable(
      Runnable childErrorDialogCancelRunnable) {
    this.childErrorDialogCancelRunnable = childErrorDialogCancelRunnable;
  }

  public abstract String getFeatureName();

  public UsageInfo getPageOpenedClickstreamUsageInfo() {
    // Returning null skips the page-opened ref marker in onStart. Override this to have one
    // logged.
    return null;
  }

  /** Spinner position types */
  public enum SpinnerPosition {
    CENTER,
    TOP
  }

  /** Callback for the data loader to notify when it is complete */
  private final class ContentLoaderCallback
      extends ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<Content> {
    @Override
    public Loader<AsyncTaskResult<Content>> onCreateLoader(int i, Bundle bundle) {
      return new ContentLoader<>(getContext(), createContentSupplier());
    }

    @Override
    protected void onLoadSuccess(Loader<AsyncTaskResult<Content>> loader, Content data) {
      progressBar.setVisibility(View.GONE);
      showContentView(data);

      pageLoadProfiler.onSuccess();
    }

    @Override
    protected void onLoadFailure(Loader<AsyncTaskResult<Content>> loader, Exception exception) {
      progressBar.setVisibility(View.GONE);
      LOGGER.error("Error loading content!", exception);
      // Keeping the dialog in errorDialog lets the retry and cancel actions dismiss it later.
      errorDialog =
          UiUtils.replaceDialog(
              errorDialog,
              new ErrorBuilder(getActivity(), exception)
                  .withFeature(getFeatureName())
                  .onRetry(new RetryLoaderRunnable())
                  .onCancel(new PopBackstackRunnable())
                  .build());

      pageLoadProfiler.onError(exception);
    }

    @Override
    public void onLoaderReset(Loader<AsyncTaskResult<Content>> loader) {
      // Nothing for now
    }
  }

  private final class RetryLoaderRunnable implements Runnable {
    @Override
    public void run() {
      // Retry does not destroy the loader. initLoader returns the existing loader, and forceLoad
      // runs the same supplier again.
      errorDialog = UiUtils.dismissIfPresent(errorDialog);
      startLoading();
    }
  }

  private final class PopBackstackRunnable implements Runnable {
    @Override
    public void run() {
      errorDialog = UiUtils.dismissIfPresent(errorDialog);
      // A runnable set by a subclass replaces the default back-stack pop on cancel.
      if (childErrorDialogCancelRunnable != null) {
        childErrorDialogCancelRunnable.run();
      } else {
        getFragmentManager().popBackStack();
      }
    }
  }

  /** Simple content loader. Calls the given supplier on a background thread. */
  private static final class ContentLoader<Content>
      extends ExceptionHandlingAsyncTaskLoader<Content> {
    private Supplier<Content> dataSupplier;

    private ContentLoader(Context context, Supplier<Content> dataSupplier) {
      super(context);
      // A null supplier fails here, on the calling thread, rather than later inside the background
      // load.
      this.dataSupplier = Preconditions.checkNotNull(dataSupplier);
    }

    @Override
    protected Content loadInBackgroundInternal() {
      return dataSupplier.get();
    }
  }
}
