/*
 * Replays the tutorial from the main drawer: opens it and clicks Next until a Finish button
 * appears, recording each page's caption through currentCaption. It then checks the captions
 * against nine string resources in order, that Finish closes the tutorial, that the viewed flag in
 * the persistent preferences is now set, and that back returns to the very same main activity.
 */
package com.amazon.ihm.richard.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The tutorial replayed from the drawer's intro item: its pages in turn, then Finish. */
@Config(qualifiers = "h1200dp") // a screen tall enough to lay out the drawer's last items
public class TutorialReplayJobTest extends StandInTestBase {

    @Test
    public void theIntroItemReplaysEveryPageAndFinishReturnsToTheApp() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Starts false, so the closing check proves the replay itself sets the flag.
        assertFalse(main.getSharedPreferences("pref_sign_out_persistent", 0).getBoolean("OOBE.Tutorial.Viewed.V2", false));

        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_intro));
        OobeActivity tutorial = walk.openStarted(OobeActivity.class);
        // The drawer item must launch the tutorial in replay mode.
        assertTrue(tutorial.getIntent().getBooleanExtra(OobeActivity.REPLAY_KEY, false));
        View window = tutorial.getWindow().getDecorView();
        // get_started leaves the opening screen before the pages begin.
        AppWalk.click(AppWalk.findShown(window, R.id.get_started));
        List<String> captions = new ArrayList<>();
        View finish;
        // findShown returns null until Finish is on screen; the last page's caption is added after
        // the loop because the loop exits before recording it.
        while ((finish = AppWalk.findShown(window, R.id.intro_btn_finish)) == null) {
            captions.add(currentCaption(tutorial));
            AppWalk.click(AppWalk.findShown(window, R.id.next_button));
        }
        captions.add(currentCaption(tutorial));
        AppWalk.click(finish);

        List<String> expected = new ArrayList<>();
        for (int caption : new int[] {R.string.oobe_video_1_message, R.string.oobe_video_2_message,
                R.string.oobe_video_3_message, R.string.oobe_video_4_message, R.string.oobe_video_5_message,
                R.string.oobe_video_6_message, R.string.oobe_video_7_message, R.string.oobe_video_8_message,
                R.string.oobe_video_9_message}) {
            expected.add(tutorial.getString(caption));
        }
        assertEquals(expected, captions);
        assertTrue(tutorial.isFinishing());
        assertTrue(main.getSharedPreferences("pref_sign_out_persistent", 0).getBoolean("OOBE.Tutorial.Viewed.V2", false));
        // assertSame: back must reach the same instance, not a recreated activity.
        assertSame(main, walk.returnToPrevious());
    }

    /** The caption of the page the tutorial shows now. */
    private static String currentCaption(OobeActivity tutorial) {
        // ViewPager keeps neighbouring pages alive, so several fragments exist; the one whose
        // fragment_position argument equals the current item is the page on screen, and fragments
        // without arguments are skipped.
        int page = ((ViewPager) tutorial.findViewById(R.id.oobe_page_container)).getCurrentItem();
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("fragment_position") == page) {
                return ((TextView) fragment.getView().findViewById(R.id.oobe_text)).getText().toString();
            }
        }
        throw new AssertionError("No fragment for page " + page);
    }
}
