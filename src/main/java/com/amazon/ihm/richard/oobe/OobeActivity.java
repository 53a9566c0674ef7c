/*
 * Runs a paged tutorial in a ViewPager: page 0 is a start screen and every later page plays a
 * video with a caption, each page shown by an OOBEFragment built by SectionsPagerAdapter. The
 * pager listener turns scroll and selection changes into OobePageScrollEvent and
 * OobePageSelectedEvent posts on the application event bus; the activity and every resumed
 * fragment subscribe, and each fragment decides from the event position whether it was selected or
 * deselected. Video readiness, completion and failure come back over the same bus and are folded
 * into a per-page clickstream metric, started on each selection and recorded when the page
 * changes, the tutorial finishes or the activity pauses. The navMethod field carries how the user
 * navigated from a button or Back handler to the next onPageSelected, which counts a missing value
 * as Swipe.
 */
package com.amazon.ihm.richard.oobe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.glide.GlideApp;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays OOBE videos and messaging to the user.
 */
public class OobeActivity extends AppCompatActivity implements InsecureActivity {

    /**
     * Intent boolean extra; when true the run is a replay, which changes the metric event name and
     * makes Back just finish the activity.
     */
    public static final String REPLAY_KEY = "replay_oobe";
    private static final Logger LOGGER = LoggerFactory.getLogger(OobeActivity.class);
    /**
     * Static, so the activity, the static adapter and the static fragment class all read page
     * count and screen content from one shared instance.
     */
    private static final OobeContentManager OOBE_CONTENT_MANAGER = new OobeContentManager();

    private EventBus eventBus;

    /**
     * Index of the page on screen; starts at 0 and is updated by onPageSelected and onBackPressed.
     */
    private int currentOobePage;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    /**
     * Metric for the visible page; null between recording and the next start, which every
     * metric-writing subscriber checks first.
     */
    private ClickStreamMetricsEvent screenMetric;
    private String currentVideoId;
    /**
     * Set once a moving scroll offset has been posted, so exactly one zero-offset settle event
     * follows when the pager goes idle.
     */
    private boolean isStateChangeEventNeeded;
    private boolean replayOobe;
    /**
     * Navigation source set just before a programmatic page change; onPageSelected reads and
     * clears it.
     */
    private NavMethods navMethod;

    @Bind(R.id.indicators) LinearLayout indicators;
    @Bind(R.id.oobe_page_container) ViewPager viewPager;
    @Bind(R.id.oobe_container) FrameLayout oobeContainer;
    @Bind(R.id.swipe_to_continue) TextView swipeToContinueLabel;
    @Bind(R.id.next_button) ImageView nextButton;
    @Bind(R.id.previous_button) ImageView previousButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oobe);
        clickstreamMetricsHelper = RichardApplication.fromContext(this).getClickstreamMetricsHelper();
        replayOobe = getIntent().getBooleanExtra(REPLAY_KEY, false);
        eventBus = RichardApplication.fromContext(this).getEventBus();

        // Binding has to come after setContentView so the ids resolve; the listener below uses the
        // bound buttons.
        ButterKnife.bind(this);

        final SectionsPagerAdapter sectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager());


        viewPager.setAdapter(sectionsPagerAdapter);
        // currentOobePage still holds its default of 0 here, so this selects the start screen.
        viewPager.setCurrentItem(currentOobePage);

        // Forwards page scroll and selection changes to the event bus and updates the navigation controls
        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only moving offsets are posted from here, because fragments treat offset 0 as a
                // selection. The event carries the last selected page, not the scroll position
                // argument, so a fragment can tell that its own page is being dragged away from.
                if (positionOffsetPixels > 0) {
                    eventBus.post(new Events.OobePageScrollEvent(currentOobePage, positionOffsetPixels));
                    isStateChangeEventNeeded = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Updated before anything else so updateIndicators and the button logic below see
                // the new page.
                currentOobePage = position;

                updateIndicators(currentOobePage);

                eventBus.post(new Events.OobePageSelectedEvent(position,
                        (navMethod == null) ? NavMethods.Swipe : navMethod));
                // Cleared so a later swipe with no button involved is reported as Swipe.
                navMethod = null;

                // Previous shows from page 1 on; next shows only strictly between the start screen
                // and the last page. With 5 pages, next is visible on pages 1 to 3 and hidden on
                // 0, where the start button advances, and on 4.
                previousButton.setVisibility(currentOobePage > 0 ? View.VISIBLE : View.INVISIBLE);
                nextButton.setVisibility(currentOobePage < OOBE_CONTENT_MANAGER.getTutorialPageCount() - 1
                        && currentOobePage > 0 ? View.VISIBLE : View.INVISIBLE);

                // The format gets the current index and the last index; the adapter count equals
                // the tutorial page count, so with 5 pages the arguments are, for example, 2 and
                // 4.
                nextButton.setContentDescription(getString(R.string.oobe_content_description_next_page_format,
                        currentOobePage, sectionsPagerAdapter.getCount() - 1));
                previousButton.setContentDescription(getString(R.string.oobe_content_description_previous_page_format,
                        currentOobePage, sectionsPagerAdapter.getCount() - 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE // This means scrolling stopped, doesn't matter where
                        && isStateChangeEventNeeded) {
                    // Offset 0 makes every fragment rerun its selected or deselected handling once
                    // the pager is at rest, including when a drag snaps back to the same page.
                    eventBus.post(new Events.OobePageScrollEvent(currentOobePage, 0));
                    isStateChangeEventNeeded = false;
                }
            }
        };

        viewPager.addOnPageChangeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so bus events posted while paused do not reach the
        // activity.
        eventBus.register(this);
        // Starts a fresh metric for the visible page; the one open before pausing was recorded as
        // abandoned in onPause.
        startScreenMetric(currentOobePage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
        recordScreenMetric(true);
    }

    /**
     * Finalizes the pending metric, records it and clears the field so it is recorded at most
     * once. With abandoned false the TimeAbandoned timer is removed rather than stopped, so only
     * exits through onPause report that timing; with no pending metric it does nothing.
     */
    private void recordScreenMetric(boolean abandoned) {
        if (screenMetric == null) {
            return;
        }

        screenMetric.stopTimer("DwellTime");

        if (abandoned) {
            screenMetric.stopTimer("TimeAbandoned");
        } else {
            screenMetric.removeTimer("TimeAbandoned");
        }

        clickstreamMetricsHelper.recordClickstreamMetricEvent(screenMetric);
        screenMetric = null;
    }

    private void startScreenMetric(int position) {
        // Closes the previous page's metric as not abandoned before replacing it, so each page
        // change records at most one metric.
        recordScreenMetric(false);

        final OobeScreenContent screenContent = OOBE_CONTENT_MANAGER.getScreenContent(position);
        currentVideoId = screenContent.getVideoIdentifier();
        // Replays and first-run tutorials are reported under different event names with the video
        // identifier as the second value.
        final String eventName = replayOobe ? "ReplayTutorial" : "CaptiveTutorial";

        screenMetric = clickstreamMetricsHelper.createAppEvent(eventName,
                screenContent.getVideoIdentifier(), null, true);
        // Page index as text, 0 being the start screen.
        screenMetric.addString("StepNumber", Integer.toString(position));
        screenMetric.startTimer("DwellTime");
        // Both timers start together; recordScreenMetric later decides whether TimeAbandoned is
        // kept or dropped.
        screenMetric.startTimer("TimeAbandoned");
    }

    @Subscribe
    public void onOobeStartButtonEvent(Events.OobeStartButtonEvent event) {
        // Without an open metric the press is only reported through dCheck and the pager does not
        // advance.
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log start button event.");
            return;
        }

        // Tags the coming selection so it is counted as ActionButton rather than Swipe.
        navMethod = NavMethods.ActionButton;
        viewPager.setCurrentItem(currentOobePage + 1, true);
    }

    @Subscribe
    public void onVideoReplayedEvent(Events.OobeVideoReplayedEvent event) {
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log video replay event.");
            return;
        }

        screenMetric.addCounter("VideoReplay", 1.0);
        // Besides the per-page counter, a separate app event is logged for the current page's
        // video.
        clickstreamMetricsHelper.logAppEvent("OOBEVideoReplay", currentVideoId);
    }

    @Subscribe
    public void onOobeCompletedEvent(Events.OobeCompletedEvent event) {
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log tutorial completion.");
            return;
        }

        // Closes the metric as completed; the onPause that follows when the activity finishes then
        // finds no metric and records nothing.
        recordScreenMetric(false);
        clickstreamMetricsHelper.logAppEvent("OOBEVideoComplete", currentVideoId);
    }

    @Subscribe
    public void onPageSelectedEvent(Events.OobePageSelectedEvent event) {
        // Writes one counter per NavMethods value into the outgoing page's metric, 1.0 for the
        // method that caused this selection and 0.0 for the rest, for example NavMethod_NextButton
        // 1.0 and NavMethod_Swipe 0.0, before startScreenMetric records that metric.
        if (screenMetric != null) {
            for (final NavMethods method : NavMethods.values()) {
                final String counterName = String.format("%s_%s", "NavMethod", method.name());
                screenMetric.addCounter(counterName, (method == event.action) ? 1.0 : 0.0);
            }
        }

        // Must follow the counters above, because it records the old metric and opens one for the
        // new page.
        startScreenMetric(event.position);

        // The swipe hint is shown only on page 1, the first video page.
        swipeToContinueLabel.setVisibility(event.position == 1 ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onPageScrollEvent(Events.OobePageScrollEvent event) {
        // Scroll events carry the last selected page, so the hint stays up while dragging away
        // from page 1 and is hidden elsewhere.
        swipeToContinueLabel.setVisibility(event.position == 1 ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onOobeStepVideoReadyEvent(Events.OobeStepVideoReadyEvent event) {
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log video ready.");
            return;
        }

        // Add these metrics in case either is never received
        screenMetric.addCounter("VideoPlaybackError", 0.0);
        screenMetric.addCounter("VideoPlayedToCompletion", 0.0);
    }

    @Subscribe
    public void onOobeStepVideoCompleteEvent(Events.OobeStepVideoCompleteEvent event) {
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log video completion.");
            return;
        }

        screenMetric.addCounter("VideoPlayedToCompletion", 1.0);
    }

    @Subscribe
    public void onOobeStepVideoPlaybackFailureEvent(Events.OobeStepVideoPlaybackFailureEvent event) {
        if (screenMetric == null) {
            AndroidUtils.dCheck(LOGGER, "No metric available to log video playback error.");
            return;
        }

        screenMetric.addCounter("VideoPlaybackError", 1.0);
        // what and extra are the MediaPlayer error codes passed on by the fragment's error
        // listener.
        screenMetric.addString("Error", Integer.toString(event.what));
        screenMetric.addString("Extra", Integer.toString(event.extra));
    }

    /**
     * Keeps one dot per video page, which is page count minus one because the start screen has
     * none, and highlights the dot for selectedPage; the row is hidden while the current page is
     * 0.
     */
    private void updateIndicators(final int selectedPage) {
        if (currentOobePage == 0) {
            indicators.setVisibility(View.GONE);
            return;
        }
        // Dots are created lazily on the first visit to a video page and only missing ones are
        // added; with 5 pages and no children, i runs 1 to 4 and adds four 18 by 18 pixel views.
        if (indicators.getChildCount() != OOBE_CONTENT_MANAGER.getTutorialPageCount() - 1) {
            for (int i = indicators.getChildCount() + 1; i < OOBE_CONTENT_MANAGER.getTutorialPageCount(); i++) {
                final ImageView imageView = new ImageView(this);
                final LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(18, 18);
                layoutParams.setMargins(8, 0, 8, 0);
                imageView.setLayoutParams(layoutParams);
                indicators.addView(imageView);
            }
        }
        final Drawable selected = ContextCompat.getDrawable(this, R.drawable.page_indicator_selected);
        final Drawable unselected = ContextCompat.getDrawable(this, R.drawable.page_indicator);
        // Dot i minus 1 stands for page i; with 5 pages and selectedPage 3 the third dot gets the
        // selected drawable.
        for (int i = 1; i < OOBE_CONTENT_MANAGER.getTutorialPageCount(); i++) {
            ((ImageView)indicators.getChildAt(i - 1)).setImageDrawable(
                    (i == selectedPage) ? selected : unselected);
        }
        indicators.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A replay just closes; in the first run Back on the start screen closes the whole task
        // through finishAffinity, and on any other page steps one page back.
        if (replayOobe) {
            finish();
        } else {
            if (currentOobePage == 0) {
                finishAffinity();
            } else {
                // Decremented before the pager moves; onPageSelected then sets the same value from
                // the pager.
                currentOobePage--;
                navMethod = NavMethods.Back;

                viewPager.setCurrentItem(currentOobePage, true);
            }
        }
    }

    @OnClick(R.id.previous_button) public void onPreviousButtonClick() {
        navMethod = NavMethods.PrevButton;
        viewPager.setCurrentItem(currentOobePage - 1, true);
    }

    @OnClick(R.id.next_button) public void onNextButtonClick() {
        navMethod = NavMethods.NextButton;
        viewPager.setCurrentItem(currentOobePage + 1, true);
        // Clears accessibility focus from the button after the move so a screen reader does not
        // stay on it as the page changes.
        nextButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bound view fields through the generated binder.
        ButterKnife.unbind(this);
    }

    OobeContentManager getOobeContentManager() {
        return OOBE_CONTENT_MANAGER;
    }


    /**
     * Navigation sources for the per-page NavMethod counters; constant names are used verbatim in
     * counter names, so renaming one changes the metric name.
     */
    public enum NavMethods {
        NextButton,
        PrevButton,
        ActionButton,
        Swipe,
        Back
    }

    /**
     * The state adapter may destroy off-screen fragments and calls getItem to build a new one when
     * a page is needed again.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            // A fragment carries only its index and derives everything else from it.
            return OOBEFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return OOBE_CONTENT_MANAGER.getTutorialPageCount();
        }

    }

    /**
     * One tutorial page: position 0 inflates the start screen with a start button, every other
     * position a video step with caption, overlay image, replay button and fade-in mask. Each
     * instance listens to bus events for all pages while resumed and acts on whether the event
     * position matches its own.
     */
    public static class OOBEFragment extends Fragment implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

        private TextView oobeMessage;
        private ImageView overlayView;
        private Button replayButton;
        private OobeScreenContent oobeScreenContent;
        private Handler handler;
        private EventBus eventBus;
        private AccessibilityHelper accessibilityHelper;
        /**
         * isVideoReady turns true once the first frame has rendered; isWaitingToPlayVideo records
         * a start request made before that, which the ready event then carries out.
         */
        private boolean isVideoReady;
        private boolean isWaitingToPlayVideo;
        /**
         * True while this page is selected; picks pause-and-rewind versus full stop on deselection
         * and gates the completion event.
         */
        private boolean isPageSelected;
        private SharedPreferences sharedPreferences;
        private View fadeInMask;
        private VideoView videoView;

        /**
         * Static, so one playback error turns off video for every page in the process, and
         * overlays then show the action image instead.
         */
        private static boolean videosUnsupported;

        public static OOBEFragment newInstance(final int position) {
            final OOBEFragment oobeFragment = new OOBEFragment();
            final Bundle bundle = new Bundle();
            // The position goes in the arguments bundle, which survives fragment recreation,
            // rather than in a field.
            bundle.putInt("fragment_position", position);
            oobeFragment.setArguments(bundle);
            return oobeFragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            // Created per view; all delayed playback is posted on it and cancelled with
            // removeCallbacksAndMessages.
            handler = new Handler();
            final View rootView;
            final int currentFragmentPosition = getCurrentFragmentPosition();
            if (currentFragmentPosition == 0) {
                rootView = inflater.inflate(R.layout.oobe_start_screen, container, false);

                Button getStartedButton = (Button) ButterKnife.findById(rootView, R.id.get_started);
                ImageView splashLogo = (ImageView) ButterKnife.findById(rootView, R.id.oobe_page_logo);

                GlideApp.with(this)
                    .load(R.drawable.splash_logo)
                    .into(splashLogo);

                // set up the click listener for the button
                fadeInMask = rootView.findViewById(R.id.oobe_welcome_fade_in_mask);
                getStartedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The activity handles this by advancing the pager one page.
                        eventBus.post(new Events.OobeStartButtonEvent());
                    }
                });

                // The start screen fades in at once because it is the selected page when first
                // created; video pages fade in only when selected.
                handleFadeIn(rootView, currentFragmentPosition);
            } else {
                rootView = inflater.inflate(R.layout.oobe_video_step, container, false);

                oobeMessage = (TextView) rootView.findViewById(R.id.oobe_text);
                overlayView = (ImageView) rootView.findViewById(R.id.video_overlay);
                fadeInMask = rootView.findViewById(R.id.oobe_page_fade_in_mask);

                replayButton = (Button) rootView.findViewById(R.id.oobe_replay);
                replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event lets the activity count the replay before the video is rewound
                        // and restarted.
                        eventBus.post(new Events.OobeVideoReplayedEvent(currentFragmentPosition));
                        videoView.seekTo(0);
                        videoView.start();
                        AndroidUtils.animateVisibility(replayButton, View.INVISIBLE, 500, 0);
                    }
                });

                videoView = (VideoView) rootView.findViewById(R.id.video_player);

                videoView.setOnCompletionListener(this);
                // Returning true tells the player the error is handled, so VideoView shows no
                // error dialog of its own.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        LOGGER.error("Error {} playing video {} (extra = {})",
                                what, getCurrentFragmentPosition(), extra);
                        videosUnsupported = true;

                        if (overlayView != null) {
                            overlayView.setVisibility(View.VISIBLE);
                        }

                        if (videoView != null) {
                            videoView.stopPlayback();
                        }

                        eventBus.post(new Events.OobeStepVideoPlaybackFailureEvent(getCurrentFragmentPosition(), what, extra));
                        return true;
                    }
                });

                LOGGER.debug("Using SDK level {}", Build.VERSION.SDK_INT);
                // From API 17 readiness is signalled by the rendering-start info code; older
                // levels use onPrepared, which forwards to onInfo as if rendering had started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    videoView.setOnInfoListener(this);
                } else {
                    videoView.setOnPreparedListener(this);
                }
            }
            return rootView;
        }

        @Override
        public void onAttach(final Context context) {
            super.onAttach(context);
            // Taken here so they exist before onCreateView and onResume use them.
            eventBus = RichardApplication.fromContext(getContext()).getEventBus();
            accessibilityHelper = RichardApplication.fromContext(getContext()).getAccessibilityHelper();
            // Mode 0 is private mode; this file receives the tutorial-viewed flag written by the
            // finish button.
            sharedPreferences = context.getSharedPreferences("pref_sign_out_persistent", 0);
        }

        @Override
        public void onResume() {
            super.onResume();

            final int currentFragmentPosition = getCurrentFragmentPosition();
            LOGGER.debug("OobeFragment.onResume() position {}", currentFragmentPosition);

            eventBus.register(this);
            // getCurrentFragmentPosition returns -1 without arguments, so content is loaded and
            // the overlay refreshed only for a real position.
            if (currentFragmentPosition >= 0) {
                oobeScreenContent = OOBE_CONTENT_MANAGER.getScreenContent(getCurrentFragmentPosition());
                updateOverlayImage();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            LOGGER.debug("OobeFragment.onPause() position {}", getCurrentFragmentPosition());
            // Unregistering first stops page events to a paused fragment; pending starts are then
            // cancelled and the video rewound and stopped behind the overlay.
            eventBus.unregister(this);

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }

            if (videoView != null) {
                videoView.seekTo(0);
                videoView.stopPlayback();
            }
        }

        @Override
        public void onDestroy() {
            LOGGER.debug("OobeFragment.onDestroy() position {}", getCurrentFragmentPosition());
            super.onDestroy();
        }

        /**
         * A duration of -1 means nothing has been loaded yet, so the first call for the current
         * page sets the URI and starts playback; onInfo then pauses on the first frame and posts
         * the ready event. Later calls rewind a played video and pause it. For the current page
         * only, it then wires the finish button, sets the caption, and plays at once if ready or
         * marks playback as waiting.
         */
        public void startVideo(int position) {
            LOGGER.debug("Start video called for position: {}", position);
            final View rootView = getView();

            final int currentFragmentPosition = getCurrentFragmentPosition();

            if (videoView != null && !videosUnsupported && position == currentFragmentPosition
                    && videoView.getDuration() == -1) {
                //indicates that video was never played
                LOGGER.debug("Preparing video for {} screen", oobeScreenContent.getVideoIdentifier());
                isVideoReady = false;
                videoView.setVideoURI(oobeScreenContent.getVideoUri());
                videoView.seekTo(0);
                videoView.start();
            }

            if (videoView == null) {
                LOGGER.warn("Start video called with no video view available");
                return;
            }

            if (videoView.getCurrentPosition() != 0) {
                LOGGER.debug("Rewinding video for position {} from {}", position, videoView.getCurrentPosition());
                videoView.seekTo(0);
                videoView.pause();
            }

            if (position != currentFragmentPosition) {
                //Not current page
                LOGGER.debug("Start video called on non-current fragment, return");
                return;
            }

            if (rootView != null) {
                // Head back to the main activity
                final View finishButton = rootView.findViewById(R.id.intro_btn_finish);
                // Shown only on the last page, for example position 4 of 5.
                finishButton.setVisibility(
                        position == OOBE_CONTENT_MANAGER.getTutorialPageCount() - 1
                                ? View.VISIBLE : View.GONE);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (AndroidUtils.isActivityValid(activity)) {
                            LOGGER.debug("OOBE has been finished.");
                            // Persists that the tutorial was seen, lets the activity record the
                            // final metric through the completion event, then closes the activity.
                            sharedPreferences.edit().putBoolean("OOBE.Tutorial.Viewed.V2", true).apply();
                            eventBus.post(new Events.OobeCompletedEvent());
                            activity.finish();
                        }
                    }
                });

                // Update the message
                oobeMessage.setText(oobeScreenContent.getCaptionRes());
                oobeMessage.setContentDescription(getActivity().getString(oobeScreenContent.getCaptionRes()));

                if (!videosUnsupported) {
                    // Playback is either deferred to onOobeStepVideoReadyEvent or started now,
                    // depending on whether the first frame has rendered.
                    if (!isVideoReady) {
                        LOGGER.debug("Scheduling video playback for video ready event");
                        isWaitingToPlayVideo = true;
                    } else {
                        commenceVideoPlayback();
                    }
                }
            }
        }

        /**
         * Returns -1 when arguments are absent, which matches no page position.
         */
        int getCurrentFragmentPosition() {
            final Bundle bundle = getArguments();
            if (bundle != null) {
                return bundle.getInt("fragment_position");
            } else {
                AndroidUtils.dCheck(LOGGER, "Current fragment position not populated");
                return -1;
            }
        }

        @Subscribe
        public void onPageSelectedEvent(final Events.OobePageSelectedEvent event) {
            handlePageSelected(event.position);
        }

        @Subscribe
        public void onPageScrollEvent(final Events.OobePageScrollEvent event) {
            // Offset 0 is the settle event and is handled as a selection of the last selected
            // page; a moving offset only covers this page's video with the overlay if this is the
            // page being left.
            final int pageToSelect = event.position;
            if (event.pixelOffset == 0) {
                handlePageSelected(pageToSelect);
            } else {
                // Page is being scrolled away from; if it's this one show the overlay
                if (pageToSelect == getCurrentFragmentPosition() && overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Subscribe
        public void onOobeStepVideoReadyEvent(final Events.OobeStepVideoReadyEvent event) {
            // Ready events for other pages are ignored; each fragment tracks only its own video.
            if (event.position != getCurrentFragmentPosition()) {
                return;
            }
            LOGGER.debug("Video {} became ready", event.position);
            isVideoReady = true;
            if (isWaitingToPlayVideo) {
                commenceVideoPlayback();
            }
        }

        @Subscribe
        public void onOobeStepVideoPlaybackFailureEvent(final Events.OobeStepVideoPlaybackFailureEvent event) {
            // Every resumed fragment reacts, since videosUnsupported is shared, and switches its
            // overlay to the action image.
            updateOverlayImage();
        }

        /**
         * Loads the initial image while video works and the action image once videos are
         * unsupported, with disk caching turned off, then shows the overlay; start-screen pages
         * have no overlay and skip this.
         */
        private void updateOverlayImage() {
            if (overlayView != null) {
                GlideApp.with(this)
                        .asBitmap()
                        .load(videosUnsupported
                                ? oobeScreenContent.getActionImageResource()
                                : oobeScreenContent.getInitialImageResource())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .encodeFormat(Bitmap.CompressFormat.PNG)
                        .dontAnimate()
                        .into(overlayView);
                overlayView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cancels any pending start, then after the page's configured delay starts the video and
         * hides the overlay, so the overlay stays up during the delay.
         */
        private void commenceVideoPlayback() {
            int videoStartDelayMs = oobeScreenContent.getVideoStartDelayMs();
            final int position = getCurrentFragmentPosition();
            LOGGER.debug("Starting video for position {} in {} ms", position, videoStartDelayMs);

            isWaitingToPlayVideo = false;
            handler.removeCallbacksAndMessages(null);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOGGER.debug("Playing video for position {}", position);
                    videoView.start();
                    overlayView.setVisibility(View.INVISIBLE);
                }
            }, videoStartDelayMs);
        }

        /**
         * Runs for every selection and settle event. Moving from page 2 to 3, page 2's fragment
         * first sees 3 while still selected, so it rewinds, pauses and shows its mask; a later
         * settle event for 3 finds it already deselected and stops playback fully. Page 3's
         * fragment fades in once and starts its video.
         */
        private void handlePageSelected(final int pageToSelect) {
            final int currentFragmentPosition = getCurrentFragmentPosition();
            if (pageToSelect != currentFragmentPosition) {
                // Current page is deselected; pause or stop the video

                if (isPageSelected) {
                    // The page was selected until now, so reset the video and the fade-in mask
                    LOGGER.debug("Page {} was deselected in favor of {}",
                            currentFragmentPosition, pageToSelect);
                    isPageSelected = false;

                    if (videoView != null) {
                        videoView.seekTo(0);
                        videoView.pause();
                        resetDynamicUIElements();
                    }

                    if (fadeInMask != null) {
                        fadeInMask.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The page was already deselected; stop playback and clean up
                    if (videoView != null) {
                        LOGGER.debug("Stopping playback for position {}", currentFragmentPosition);
                        videoView.stopPlayback();
                        resetDynamicUIElements();
                    }
                }
            } else {
                // This page is now selected
                if (!isPageSelected) {
                    LOGGER.debug("Page {} became selected", pageToSelect);
                    handleFadeIn(getView(), pageToSelect);
                    isPageSelected = true;
                }

                if (replayButton != null) {
                    replayButton.setVisibility(View.INVISIBLE);
                }

                // Start playing video too
                accessibilityHelper.forceAccessibilityFocus(oobeMessage);
                startVideo(pageToSelect);
            }
        }

        /**
         * Assumes a video page: replayButton and overlayView are only set for positions other than
         * 0, and both callers check videoView first.
         */
        private void resetDynamicUIElements() {
            handler.removeCallbacksAndMessages(null);
            replayButton.setVisibility(View.INVISIBLE);
            overlayView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the mask fully opaque on any page; only when pageToSelect is this fragment's own
         * position does it fade to transparent over 330 ms, then hides and restores alpha 1 so the
         * next fade starts opaque.
         */
        private void handleFadeIn(View rootView, int pageToSelect) {
            if (rootView == null) {
                LOGGER.error("Null view passed to handleFadeIn for position {}.", pageToSelect);
                return;
            }

            final int currentPosition = getCurrentFragmentPosition();
            if (fadeInMask == null) {
                LOGGER.debug("No mask found for position {}", currentPosition);
                return;
            }

            fadeInMask.setVisibility(View.VISIBLE);
            fadeInMask.setAlpha(1f);
            LOGGER.debug("Showing mask for position {}", currentPosition);

            if (currentPosition == pageToSelect) {
                fadeInMask.animate().alpha(0f).setDuration(330).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        LOGGER.debug("Starting animation for mask for position {}", currentPosition);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        LOGGER.debug("Finished animation for mask for position {}", currentPosition);
                        fadeInMask.setVisibility(View.INVISIBLE);
                        fadeInMask.setAlpha(1f);
                    }
                }).start();
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            final int currentFragmentPosition = getCurrentFragmentPosition();
            LOGGER.debug("Video onInfo({}, {}) for page {}", what, extra, currentFragmentPosition);

            // Only rendering start counts as ready; returning false reports the info as not
            // handled.
            if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                LOGGER.debug("Ignoring info signal of {} for page {}", what, currentFragmentPosition);
                return false;
            }

            // Pausing on the first rendered frame keeps the video still until
            // commenceVideoPlayback applies its delay.
            videoView.pause();

            eventBus.post(new Events.OobeStepVideoReadyEvent(getCurrentFragmentPosition()));
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            final int currentFragmentPosition = getCurrentFragmentPosition();
            LOGGER.debug("Video play complete for page {}", currentFragmentPosition);
            // Only the selected page shows the replay button and reports completion.
            if (isPageSelected) {
                AndroidUtils.animateVisibility(replayButton, View.VISIBLE, 500, 0);
                eventBus.post(new Events.OobeStepVideoCompleteEvent(currentFragmentPosition));
            }
        }

        /**
         * Older API levels reach readiness here, which reuses the rendering-start path in onInfo.
         */
        @TargetApi(17)
        @Override
        public void onPrepared(MediaPlayer mp) {
            LOGGER.debug("OnPrepared called; forwarding to onInfo");
            onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }
}
