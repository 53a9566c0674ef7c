/*
 * Keeps the in-memory list of help categories for the help screen, filled from the Fence service
 * or from the bundled help.json asset. The constructor registers on the event bus and schedules a
 * read of the local file, and each authenticated-foreground or sign-in event calls
 * fetchHelpContent. Network and file reads run as scheduled tasks whose callbacks parse the JSON
 * into HelpContentNode lists and store them through the synchronized setHelpContentNodesCache. An
 * empty or failed remote result falls back to the local file. The parsing and caching steps expect
 * the main thread, and metric events time each fetch and file read.
 */
package com.amazon.ihm.richard.help;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetHelpContentInput;
import com.amazon.ihm.fence.GetHelpContentOutput;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazonaws.util.IOUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpContentCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpContentCacheManager.class);
    private final Context context;
    private final FenceClient fenceClient;
    private final MetricsFactory metricsFactory;
    private final TaskScheduler taskScheduler;

    // Guarded by this; only read and written through synchronized methods
    private List<HelpContentNode> helpContentNodes = ImmutableList.of();

    /**
     * Create a new instance.
     *
     * @param context android context
     */
    public HelpContentCacheManager(final Context context) {
        this.context = Preconditions.checkNotNull(context);

        final RichardApplication application = RichardApplication.fromContext(context);
        this.fenceClient = application.getFenceClient();
        this.taskScheduler = application.getTaskScheduler();
        this.metricsFactory = application.getMetricsFactory();

        // From here on, each AuthenticatedForegroundEvent or SignInEvent on this bus starts a
        // remote fetch through the handlers at the end of the class.
        application.getEventBus().register(this);

        // The cache is still empty at this point, so the check inside passes and the asset read is
        // scheduled. The constructor must therefore run on the main thread, which that method
        // expects.
        readAndCacheLocalHelpContentFile();
    }

    /**
     * Fetches the help content from the Fence service and populates the cache if successful,
     * otherwise reads the content from the local help.json in the assets folder.
     */
    public void fetchHelpContent() {
        // One event spans the whole fetch. Each path that ends it stops the fetch timer and
        // records the event: remote data cached, empty result, or exception.
        final MetricEvent metricEvent = this.metricsFactory.createMetricEvent("IhmRichard-prod", "HelpContentCacheManager");
        metricEvent.startTimer("HelpContentCacheManagerTimeFetch");

        final CancellableCallback<GetHelpContentOutput> helpTextCallback = new CancellableCallback<GetHelpContentOutput>() {
            @Override
            public void onCancel() {
                LOGGER.debug("onCancel getHelpContent task");
            }

            @Override
            public void onSuccess(final GetHelpContentOutput output) {
                final String helpContentJson = output.getHelpContentJson();
                setupHelpContentCache(helpContentJson, metricEvent);
            }

            @Override
            public void onException(final Exception ex) {
                LOGGER.error("onException getHelpContent task", ex);
                // An empty string routes the failure into the same fallback as an empty response.
                // The local file is then read only if the cache is still empty, and the fetch
                // metric is still recorded.
                setupHelpContentCache("", metricEvent);
                new ErrorReporter(context, ex, "Help.Fetch").report();
            }
        };

        final ExceptionHandlingAsyncTask<Void, Void, GetHelpContentOutput> getHxpnContentTask = new ExceptionHandlingAsyncTask<Void, Void, GetHelpContentOutput>(helpTextCallback) {
            @Override
            protected GetHelpContentOutput doInBackgroundInternal(Void... params) throws Exception {
                // Only the service call happens in the task body; parsing and caching wait for the
                // callback.
                return fenceClient.newGetHelpContentCall().call(new GetHelpContentInput());
            }
        };
        this.taskScheduler.schedule(getHxpnContentTask);
    }

    /**
     * Decides where the cache content comes from after a fetch. For example, a response in which
     * every category lacks valid question/answer pairs parses to an empty list. That sets the
     * empty-nodes counter to 1 and falls back to the local file, just as a null or empty response
     * does.
     */
    private void setupHelpContentCache(final String helpContentJson, final MetricEvent metricEvent) {
        StricterMode.expectMainThread();
        if (!Strings.isNullOrEmpty(helpContentJson)) {
            final List<HelpContentNode> helpContentNodeList = parseCategoryNodes(helpContentJson);
            final boolean emptyCategoryNodes = helpContentNodeList.isEmpty();
            metricEvent.addCounter("HelpContentCacheManagerEmptyCategoryNodes", emptyCategoryNodes ? 1.0 : 0.0);

            if (emptyCategoryNodes) {
                // If an earlier fetch or file read already filled the cache, this schedules
                // nothing and the existing content stays, so an empty response never clears the
                // cache.
                readAndCacheLocalHelpContentFile();
                metricEvent.stopTimer("HelpContentCacheManagerTimeFetch");
                this.metricsFactory.record(metricEvent);
            } else {
                LOGGER.debug("Caching help content from Fence");
                // false marks the list as remote data, so it replaces whatever is cached,
                // including content from the local file.
                setHelpContentNodesCache(helpContentNodeList, false, metricEvent);
            }
        } else { // This also handles null json output
            readAndCacheLocalHelpContentFile();
            metricEvent.stopTimer("HelpContentCacheManagerTimeFetch");
            this.metricsFactory.record(metricEvent);
        }
    }

    /**
     * Schedules a read of the help.json asset only when the cache is empty. The read carries its
     * own metric event, which times the file read separately from any fetch event.
     */
    private void readAndCacheLocalHelpContentFile() {
        StricterMode.expectMainThread();
        // The emptiness check happens at scheduling time. A fetch can still fill the cache before
        // the read completes, and the localFileRead flag in setHelpContentNodesCache covers that
        // case.
        if (!getContent().isEmpty()) {
            LOGGER.debug("Cache already has content, do not read from file again.");
        } else {
            LOGGER.debug("Attempting to cache help content from local file");

            final MetricEvent metricEvent = this.metricsFactory.createMetricEvent("IhmRichard-prod", "HelpContentCacheManager");
            metricEvent.startTimer("HelpContentCacheManagerTimeFileRead");

            final CancellableCallback<String> callback = new CancellableCallback<String>() {
                @Override
                public void onSuccess(final String helpContentJson) {
                    LOGGER.debug("onSuccess readLocalHelpContentFile task");
                    metricEvent.addCounter("HelpContentCacheManagerFileReadFailure", 0.0);
                    metricEvent.stopTimer("HelpContentCacheManagerTimeFileRead");
                    // A null from readHelpJsonFile also arrives here, because that method returns
                    // null instead of throwing. parseCategoryNodes turns it into an empty list.
                    setHelpContentNodesCache(parseCategoryNodes(helpContentJson), true, metricEvent);
                }

                @Override
                public void onCancel() {
                    LOGGER.debug("onCancel readLocalHelpContentFile task");
                }

                @Override
                public void onException(final Exception ex) {
                    metricEvent.addCounter("HelpContentCacheManagerFileReadFailure", 1.0);
                    metricEvent.stopTimer("HelpContentCacheManagerTimeFileRead");
                    // Recorded here because the cache setter, which records the event on the
                    // success path, is not reached on this path.
                    metricsFactory.record(metricEvent);
                    LOGGER.error("onException readLocalHelpContentFile task", ex);
                    new ErrorReporter(context, ex, "Help.Load").report();
                }
            };

            final ExceptionHandlingAsyncTask<Void, Void, String> readLocalHelpContentFile = new ExceptionHandlingAsyncTask<Void, Void, String>(callback) {
                @Override
                protected String doInBackgroundInternal(Void... params) throws Exception {
                    final String helpContentJson = readHelpJsonFile();
                    return helpContentJson;
                }
            };

            this.taskScheduler.schedule(readLocalHelpContentFile);
        }
    }

    /**
     * Stores a parsed list unless it comes from the local file while the cache already holds
     * content, so remote data wins over a file read that finishes late. For example, if the
     * constructor's file read completes after a successful fetch, localFileRead is true and the
     * cache is non-empty, so the remote list stays.
     */
    private synchronized void setHelpContentNodesCache(final List<HelpContentNode> helpContentNodeList, final boolean localFileRead, final MetricEvent metricEvent) {
        if (localFileRead && !helpContentNodes.isEmpty()) {
            LOGGER.debug("Cache already has content, no need to read the file into the cache again.");
            if (metricEvent != null) {
                // switch to recording the local file read timer instead
                metricEvent.removeTimer("HelpContentCacheManagerTimeFetch");
                this.metricsFactory.record(metricEvent);
            }
        } else {
            // An empty list is stored too. A local file that parses to nothing leaves the cache
            // empty, so a later fetch or file read can still fill it.
            helpContentNodes = ImmutableList.copyOf(helpContentNodeList);
            if (metricEvent != null) {
                metricEvent.stopTimer("HelpContentCacheManagerTimeFetch");
                this.metricsFactory.record(metricEvent);
            }
        }
    }

    /**
     * @return the content for the Help List adapter.
     */
    public synchronized List<HelpContentNode> getContent() {
        // An adapter built from this snapshot keeps showing it until a new adapter is created;
        // later cache updates replace the field, not this list.
        return helpContentNodes;
    }

    /**
     * @param helpContentJson - json content from the help
     * @return populated Question and Answer Content from Help Categories
     */
    private List<HelpContentNode> parseCategoryNodes(final String helpContentJson) {
        StricterMode.expectMainThread();
        final ImmutableList.Builder<HelpContentNode> builder = ImmutableList.builder();
        // This event is separate from the caller's. The finally block records it on every return,
        // including the early empty-list returns.
        final MetricEvent metricEvent = this.metricsFactory.createMetricEvent("IhmRichard-prod", "HelpContentCacheManager");
        try {
            try {
                // Both counters are added with 0 up front and with 1 when a failure is seen, so
                // each recorded event carries both names.
                metricEvent.addCounter("HelpContentCacheManagerInvalidQuestionContent", 0.0);
                metricEvent.addCounter("HelpContentCacheManagerFileParseFailure", 0.0);
                // Null reaches here when readHelpJsonFile could not read the asset.
                if (helpContentJson == null) {
                    metricEvent.addCounter("HelpContentCacheManagerFileParseFailure", 1.0);
                    return Collections.emptyList();
                }

                final JSONObject helpNode = new JSONObject(helpContentJson);
                // getJSONArray throws when the key is missing or not an array; that lands in the
                // outer catch and discards the whole document.
                final JSONArray categoryNodes = helpNode.getJSONArray("helpContentNodes");

                for (int i = 0; i < categoryNodes.length(); i++) {
                    final JSONObject categoryNode;
                    // A bad category is skipped on its own. A non-object entry, or a
                    // HelpContentNode constructor failure such as a missing key, an empty name or
                    // an empty content array, is logged, and the loop goes on with the next entry.
                    try {
                        categoryNode = categoryNodes.getJSONObject(i);
                        final HelpContentNode helpContentNode = new HelpContentNode(categoryNode, this.metricsFactory);
                        // Every question/answer pair in this category had empty text, so the
                        // category is left out of the list.
                        if (helpContentNode.getQuestions().isEmpty()) {
                            metricEvent.addCounter("HelpContentCacheManagerInvalidQuestionContent", 1.0);
                            LOGGER.error("Category node empty, not adding to Help fragment");

                        } else {
                            builder.add(helpContentNode);
                        }

                    } catch (final JSONException e) {
                        LOGGER.error("Error creating category node", e);
                        metricEvent.addCounter("HelpContentCacheManagerFileParseFailure", 1.0);
                    }
                }

            } catch (RuntimeException | JSONException e) {
                // RuntimeException is caught as well, so any unexpected failure while building
                // nodes yields an empty list instead of escaping into the task callback, and the
                // caller then falls back to the local file.
                LOGGER.error("Error parsing local help JSON", e);
                metricEvent.addCounter("HelpContentCacheManagerFileParseFailure", 1.0);
                return Collections.emptyList();
            }

            return builder.build();
        } finally {
            this.metricsFactory.record(metricEvent);
        }
    }

    /**
     * Called from the file-read task body. It returns the whole help.json asset as one string, or
     * null when opening or reading throws IOException. The finally block closes the stream on both
     * paths and accepts the null left when open fails.
     */
    private String readHelpJsonFile() {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("help.json");
            final String jsonString = IOUtils.toString(inputStream);
            return jsonString;
        } catch (final IOException err) {
            LOGGER.error("Exception while converting log fetching process output to string", err);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Delivered on the main thread, which the caching steps expect. Each event starts a new fetch
     * even if one is already running; overlapping remote results all replace the cache, so the
     * last one to finish wins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        LOGGER.debug("onAuthenticatedForegroundEvent now fetching content");
        this.fetchHelpContent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInEvent(final Events.SignInEvent event) {
        LOGGER.debug("onSignIn now fetching content");
        this.fetchHelpContent();
    }
}
