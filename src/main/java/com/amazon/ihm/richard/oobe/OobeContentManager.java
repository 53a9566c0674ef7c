/*
 * Builds a fixed, index-ordered list of tutorial screens from six parallel arrays and hands the
 * entries out by position. The constructor walks the video-resource array and, for each index i,
 * packs the caption, start delay, video, identifier and two image ids found at that same i into
 * one OobeScreenContent. All six arrays must therefore keep the same length and matching order,
 * since a shorter array makes the constructor throw ArrayIndexOutOfBoundsException.
 * getTutorialPageCount reports that length, so callers can keep indexes passed to getScreenContent
 * in range.
 */
package com.amazon.ihm.richard.oobe;

import com.amazon.ihm.richard.R;

import java.util.ArrayList;
import java.util.List;

public class OobeContentManager {
    /**
     * Index 0 holds 0 rather than a resource id in every resource array, and it lines up with the
     * "INTRO" identifier, so the first screen gets no caption, video or image ids from these
     * tables.
     */
    private static final int[] TUTORIAL_CAPTION_RESOURCES = new int[]{
            0,
            R.string.oobe_video_1_message,
            R.string.oobe_video_2_message,
            R.string.oobe_video_3_message,
            R.string.oobe_video_4_message,
            R.string.oobe_video_5_message,
            R.string.oobe_video_6_message,
            R.string.oobe_video_7_message,
            R.string.oobe_video_8_message,
            R.string.oobe_video_9_message,
    };
    /**
     * Each value becomes videoStartDelayMs for the screen at the same index; for example, index 2
     * ("SHOPPING_TOGETHER") gets 2050 ms and index 9 gets 0.
     */
    private static final int[] VIDEO_DELAYS_MS = new int[]{
            0,
            830,
            2050,
            1250,
            1100,
            1550,
            2250,
            1250,
            2500,
            0
    };
    private static final int[] TUTORIAL_VIDEO_RESOURCES = new int[]{
            0,
            R.raw.oobe_video_1,
            R.raw.oobe_video_2,
            R.raw.oobe_video_3,
            R.raw.oobe_video_4,
            R.raw.oobe_video_5,
            R.raw.oobe_video_6,
            R.raw.oobe_video_7,
            R.raw.oobe_video_8,
            R.raw.oobe_video_9,
    };
    private static final int[] TUTORIAL_INITIAL_IMAGE_RESOURCES = new int[]{
            0,
            R.drawable.oobe_video_1_initial,
            R.drawable.oobe_video_2_initial,
            R.drawable.oobe_video_3_initial,
            R.drawable.oobe_video_4_initial,
            R.drawable.oobe_video_5_initial,
            R.drawable.oobe_video_6_initial,
            R.drawable.oobe_video_7_initial,
            R.drawable.oobe_video_8_initial,
            R.drawable.oobe_video_9_initial,
    };
    private static final int[] TUTORIAL_ACTION_IMAGE_RESOURCES = new int[]{
            0,
            R.drawable.oobe_video_1_action,
            R.drawable.oobe_video_2_action,
            R.drawable.oobe_video_3_action,
            R.drawable.oobe_video_4_action,
            R.drawable.oobe_video_5_action,
            R.drawable.oobe_video_6_action,
            R.drawable.oobe_video_7_action,
            R.drawable.oobe_video_8_action,
            R.drawable.oobe_video_9_action,
    };
    /**
     * Each identifier is stored on the screen at the same index, so reordering this array without
     * the others mismatches names and content.
     */
    private static final String[] VIDEO_IDENTIFIERS = new String[]{
            "INTRO",
            "COME_ON_IN",
            "SHOPPING_TOGETHER",
            "GRAB_GOOD_FOOD",
            "RETURN_GOOD_FOOD",
            "GROUP_GRAB",
            "YOUR_GRAB_YOUR_TAB",
            "OFF_YOU_GO",
            "BUT_HOW_DO_I_PAY",
            "FOR_REAL"
    };
    private final List<OobeScreenContent> screenContents;

    public OobeContentManager() {
        this.screenContents = new ArrayList<>();
        // The loop bound comes from the video array alone, so every other array needs at least
        // this many entries.
        for (int i = 0; i < OobeContentManager.TUTORIAL_VIDEO_RESOURCES.length; i++) {
            screenContents.add(i, new OobeScreenContent(
                    OobeContentManager.TUTORIAL_CAPTION_RESOURCES[i],
                    OobeContentManager.VIDEO_DELAYS_MS[i],
                    OobeContentManager.TUTORIAL_VIDEO_RESOURCES[i],
                    OobeContentManager.VIDEO_IDENTIFIERS[i],
                    OobeContentManager.TUTORIAL_INITIAL_IMAGE_RESOURCES[i],
                    OobeContentManager.TUTORIAL_ACTION_IMAGE_RESOURCES[i]));
        }
    }

    /**
     * Delegates to List.get, so an index outside 0 to getTutorialPageCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public OobeScreenContent getScreenContent(int i) {
        return screenContents.get(i);
    }

    public int getTutorialPageCount() {
        return TUTORIAL_VIDEO_RESOURCES.length;
    }
}
