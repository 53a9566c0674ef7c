/*
 * Checks the help list opened from the drawer: the first test reads the topics from the server's
 * getHelpContent and opens one, the second makes that call fail and expects the categories of the
 * bundled help.json instead. rows flattens each list row's visible texts into one string, so one
 * list comparison covers the whole screen in order. In both tests the categories are followed by
 * the legal and contact-us rows.
 */
package com.amazon.ihm.richard.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The help topics, from getHelpContent or, when that fails, from the bundled help.json. */
public class HelpJobTest extends StandInTestBase {

    @Test
    public void theHelpTreeComesFromTheServerAndATopicShowsItsQuestionsAndAnswers() throws Exception {
        // A category without questions is left out.
        server.set("/helpContent/helpContentNodes/2/content", "[]");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(AppWalk.drawerItem(main, R.id.drawer_help));

        // Category 2 is missing from this list because its content was emptied above.
        assertEquals(Arrays.asList("Getting started", "Receipts", "Terms of use", "Privacy", "Third-party licences",
                main.getString(R.string.legal_title), main.getString(R.string.contact_us_title)), rows(main));

        // Row 1 is Receipts: the action bar takes its name, and the page lists each question
        // followed by its answer.
        AppWalk.click(AppWalk.row(main, 1));
        assertTrue(main.getVisibleFragment() instanceof QuestionAnswerFragment);
        assertEquals("Receipts", main.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("When do I get my receipt?", "Usually within a few minutes of leaving the store.",
                "Something is wrong on my receipt", "Open the receipt, tap the item and choose Remove or Request a refund."),
                AppWalk.visibleTexts(main.getVisibleFragment().getView()));
    }

    @Test
    public void whenTheServerFailsTheHelpTreeComesFromTheBundledFile() throws Exception {
        // remaining 99, so every try of getHelpContent fails and the bundled file is used.
        server.set("/faults/getHelpContent", "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 99}");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(AppWalk.drawerItem(main, R.id.drawer_help));

        List<String> expected = new ArrayList<>();
        try (InputStream in = main.getAssets().open("help.json")) {
            // The \A delimiter makes the Scanner return the whole stream as one token, so the file
            // is parsed as a single JSON object.
            JSONArray categories = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next())
                    .getJSONArray("helpContentNodes");
            for (int i = 0; i < categories.length(); i++) {
                // The expected rows are the file's category names in file order, then the two
                // fixed rows.
                expected.add(categories.getJSONObject(i).getString("category"));
            }
        }
        expected.add(main.getString(R.string.legal_title));
        expected.add(main.getString(R.string.contact_us_title));
        assertEquals(expected, rows(main));
    }

    /** The texts of each row of the help list on screen, each row's joined by spaces. */
    private static List<String> rows(RichardActivity main) {
        RecyclerView list = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row with several texts, such as a title and a subtitle, becomes one string joined
            // by spaces.
            rows.add(String.join(" ", AppWalk.visibleTexts(AppWalk.row(list, i))));
        }
        return rows;
    }
}
