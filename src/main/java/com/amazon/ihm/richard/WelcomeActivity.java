/*
 * Shows a welcome screen with the customer's name, legal text containing tappable help links, and
 * buttons to opt in or out of SSO. Both choices set two completion preferences, record which
 * choice was made on the page load profiler, and finish the activity. Opting in signs in on a
 * background task first, using the passed account or the manager's current one. Back exits every
 * activity in the task instead of returning to the splash screen.
 */
package com.amazon.ihm.richard;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.RestartablePageLoadProfiler;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Welcome screen to explain SSO.
 *
 * Accepts:
 * CustomerName a user visible name
 * SelectedAccountDirectedId an account directed id to be fed into
 * AuthenticationManager.handleSignIn().
 *
 */
public class WelcomeActivity extends AppCompatActivity implements InsecureActivity {
    public static final String EXTRA_CUSTOMER_NAME = "CustomerName";
    public static final String EXTRA_SELECTED_ACCOUNT_DIRECTED_ID = "SelectedAccountDirectedId";
    private static final Logger LOGGER = LoggerFactory.getLogger(WelcomeActivity.class);
    /**
     * These four fields are filled by ButterKnife.bind in onCreate and cleared by the binder's
     * unbind.
     */
    @Bind(R.id.welcome_legal_text) TextView legalTextView;
    @Bind(R.id.welcome_customer_name) TextView customerNameTextView;
    @Bind(R.id.sso_opt_in_button) Button continueButton;
    @Bind(R.id.sso_opt_out_button) Button optOutButton;
    private RestartablePageLoadProfiler pageLoadProfiler;
    private MetricsFactory metricsFactory;
    private AuthenticationManager authenticationManager;
    private TaskScheduler taskScheduler;
    private String selectedAccountDirectedId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        final RichardApplication app = RichardApplication.fromContext(this);
        metricsFactory = app.getMetricsFactory();
        authenticationManager = app.getAuthenticationManager();
        taskScheduler = app.getTaskScheduler();
        // Must come after setContentView so the layout exists to look up, and before legalTextView
        // is used below.
        ButterKnife.bind(this);

        // Pre-display spannable
        final String legalFullText = getString(R.string.welcome_legal_notice);
        // One spannable is shared by the three linkify calls, so all the links build up on the
        // same text.
        final SpannableString spannable = new SpannableString(legalFullText);

        // Linkify the text
        linkifyText(getString(R.string.welcome_legal_terms_name),
                getHelpNodeUri("202102760"),
                legalFullText,
                spannable);
        linkifyText(getString(R.string.welcome_legal_conditions_name),
                getHelpNodeUri("508088"),
                legalFullText,
                spannable);
        linkifyText(getString(R.string.welcome_legal_privacy_name),
                getHelpNodeUri("468496"),
                legalFullText,
                spannable);
        // Without LinkMovementMethod the ClickableSpans would not react to taps.
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
        legalTextView.setText(spannable);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String customerName = extras.getString(EXTRA_CUSTOMER_NAME, null);
            customerNameTextView.setText(getString(R.string.hello_message, customerName));
            // This can be null when the extra is absent, in which case opt-in falls back to the
            // manager's account.
            selectedAccountDirectedId = extras.getString(EXTRA_SELECTED_ACCOUNT_DIRECTED_ID);
        } else {
            AndroidUtils.dCheck(LOGGER, "WelcomeActivity expected extras but didn't find any.");
            customerNameTextView.setText(R.string.fallback_hello_message);
            selectedAccountDirectedId = null;
        }
    }

    /**
     * Helper function to construct a URI for various help nodes.
     * @param nodeId
     *
     * @return
     *      a URI with nodeId inserted.
     */
    private Uri getHelpNodeUri(final String nodeId) {
        // The node id is inserted unescaped into the query string.
        return Uri.parse(
                String.format("https://www.amazon.com/gp/help/customer/display.html?nodeId=%s",
                        nodeId));
    }

    /**
     * Helper for text linkification setup.
     * @param linkText
     *      The text we should find in the passed in <code>text</code>.
     * @param uri
     *      The URI we should open when the linkText is clicked.
     * @param text
     *      The text to search through for linkText.
     * @param spannableString
     *      A SpannableString that has already been initialized. This must be the SpannableString
     *      represented by <code>text</code> param.
     * @return
     *      true if linkifying succeeded.
     */
    private boolean linkifyText(final String linkText, final Uri uri, final String text,
        final SpannableString spannableString) {
        // Prepare base link intent
        final Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Check that the intent is supported.
        if (!AndroidUtils.canHandleIntent(getPackageManager(), linkIntent)) {
            LOGGER.debug("Not linkifying since link intent is not supported.");
            return false;
        }

        // Linkify the text
        return AndroidUtils.linkifyText(
                linkText,
                text,
                spannableString,
                new ClickableSpan() {
                    // Don't underline the link.
                    @Override
                    public void updateDrawState(final TextPaint ds) {
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(final View widget) {
                        startActivity(linkIntent);
                    }
                },
                ContextCompat.getColor(this, R.color.alt_base));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same profiler lifecycle as the splash screen: created on the first resume, resumed
        // afterwards, and nulled once recordProfiler reports success.
        if (pageLoadProfiler == null) {
            pageLoadProfiler = new RestartablePageLoadProfiler(metricsFactory, "Welcome");
        } else {
            pageLoadProfiler.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reported as abandoned only if no opt-in or opt-out choice was recorded.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
        }
    }

    @OnClick(R.id.sso_opt_in_button)
    void onSsoOptInClick() {
        // SSO Opt In
        LOGGER.debug("Opting in to SSO");
        // The preferences are marked before the sign-in outcome is known.
        markWelcomeScreenComplete();

        authenticationManager.setOptingOut(false);

        // Sign-in runs in the background at HIGH priority. onPostExecute then runs back on the
        // main thread.
        taskScheduler.schedule(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void ... voids) {
                // When no account id was passed, the field is filled from the authentication
                // manager on the background thread.
                if (selectedAccountDirectedId == null) {
                    LOGGER.info("No account passed in.");
                    selectedAccountDirectedId = authenticationManager.getAccount();
                }

                // Sign in with the selected account.
                authenticationManager.handleSignIn(selectedAccountDirectedId, false);

                RichardApplication.fromContext(WelcomeActivity.this).getClickstreamMetricsHelper()
                        .logAppEvent("SignIn", "SSOOptIn");

                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // The activity closes only after handleSignIn has returned.
                recordProfiler(true);
                // Close this activity.
                finish();
            }
        }, TaskPriority.HIGH);
    }

    @OnClick(R.id.sso_opt_out_button)
    void onSsoOptOutClick() {
        // SSO Opt Out
        LOGGER.debug("Opting out of SSO");

        markWelcomeScreenComplete();

        RichardApplication.fromContext(this)
                .getAuthenticationManager()
                .setOptingOut(true);

        // Opting out records and finishes straight away, with no background work.
        recordProfiler(false);

        finish();
    }

    private void markWelcomeScreenComplete() {
        // Both flags are set to true together. apply writes them asynchronously.
        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("pref_welcome_screen_completed", true)
                .putBoolean("pref_account_pool_validated", true)
                .apply();
    }

    private void recordProfiler(final boolean optIn) {
        if (pageLoadProfiler != null) {
            // The counters mirror each other: opting in records SsoOptIn 1 and SsoOptOut 0. The
            // null check makes the choice record only once.
            pageLoadProfiler.getMetricEvent().addCounter("SsoOptOut", optIn ? 0 : 1);
            pageLoadProfiler.getMetricEvent().addCounter("SsoOptIn", optIn ? 1 : 0);
            pageLoadProfiler.onSuccess();
            pageLoadProfiler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes the splash screen behind this one too.
        LOGGER.debug("Closing the app since back was pressed on the welcome screen.");

        // The user hasn't signed in yet, so explicitly exit the app rather than
        // allowing a transition back to Splash.
        finishAffinity();
    }
}
