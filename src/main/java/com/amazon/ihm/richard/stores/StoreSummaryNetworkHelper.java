/*
 * Fills a StoreSummaryView in two stages: it shows the preferred store's cached name at once, then
 * fetches a store summary on a background task and hands it to the view in onPostExecute. The
 * three-argument overload passes the cache manager's preferred store id to the four-argument one,
 * which does the work. A failed fetch is counted as a metric and leaves the view showing only the
 * name.
 */
package com.amazon.ihm.richard.stores;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.ihm.fence.GetStoreSummaryOutput;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.views.StoreSummaryView;
import com.google.common.base.Preconditions;

public final class StoreSummaryNetworkHelper {
    private StoreSummaryNetworkHelper() {}

    /**
     * Populates the supplied StoreSummaryView with the given StoresCacheManager's preferred store
     */
    public static void populateStoreSummaryView(
            final Context context,
            StoreSummaryView storeSummaryView,
            StoresCacheManager storesCacheManager) {
        Preconditions.checkNotNull(storesCacheManager);
        StoreSummaryNetworkHelper.populateStoreSummaryView(
                context,
                storeSummaryView,
                storesCacheManager,
                storesCacheManager.getPreferredStoreId());
    }

    public static void populateStoreSummaryView(
            final Context context,
            final StoreSummaryView storeSummaryView,
            final StoresCacheManager storesCacheManager,
            final String storeId) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(storeSummaryView);
        Preconditions.checkNotNull(storesCacheManager);

        // The name always comes from the preferred store, even when storeId names a different one.
        storeSummaryView.setStoreInfo(storesCacheManager.getPreferredStoreName(), null, null);

        // Without a store id only the name is shown and no task is scheduled.
        if (storeId == null) {
            return;
        }

        RichardApplication richardApplication = RichardApplication.fromContext(context);
        richardApplication.getTaskScheduler().schedule(new AsyncTask<Void, Void, Void>() {
            GetStoreSummaryOutput getStoreSummaryOutput;

            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    // Runs off the main thread; a failure leaves the field null, which
                    // onPostExecute treats as nothing to show.
                    getStoreSummaryOutput = storesCacheManager.getStoreSummaryOutput(storeId);
                } catch (Exception ex) {
                    MetricsHelper.recordCounter(context, "StoreSummaryView",
                            "StoreSummaryFetchException", 1.0);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, which is where the view is updated.
                if (getStoreSummaryOutput != null) {
                    storeSummaryView.setStoreSummary(getStoreSummaryOutput);
                }
            }
        }, TaskPriority.HIGH);
    }
}
