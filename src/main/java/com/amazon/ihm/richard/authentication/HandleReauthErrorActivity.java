/*
 * Shows the user why a reauthentication failed and reports the user's choice back to the central
 * authentication manager. A retry resumes the pending workflow; a cancel cancels it. The failure
 * arrives as an Exception stored under the "Reason" extra. If the intent or that extra is missing,
 * the pending workflow is cancelled at once and the activity closes. A WebviewSslException gets
 * the dedicated web view SSL dialog, and any other exception gets an ErrorBuilder dialog with
 * retry and cancel actions. Each path that finishes the activity first tells the manager whether
 * to resume or cancel.
 */
package com.amazon.ihm.richard.authentication;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.WebviewSslException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity responsible for handling errors that occur while trying to reauthenticate.
 */
public class HandleReauthErrorActivity extends AppCompatActivity implements InsecureActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(HandleReauthErrorActivity.class);
    /**
     * Callers must put a Serializable Exception under this key. onCreate casts the stored value
     * straight to Exception.
     */
    public static final String EXTRA_REASON_KEY = "Reason";

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // With no reason there is nothing to show, so the workflow is cancelled rather than left
        // waiting for a user choice that will never come.
        if (intent == null) {
            LOGGER.debug("No intent; cancelling any pending reauth workflow.");
            RichardApplication.fromContext(this).getCentralAuthenticationManager().cancelPendingWorkflow();
            finish();
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(EXTRA_REASON_KEY)) {
            LOGGER.debug("No extras or no reason; cancelling any pending reauth workflow.");
            RichardApplication.fromContext(this).getCentralAuthenticationManager().cancelPendingWorkflow();
            finish();
            return;
        }

        // The value must be an Exception. Any other Serializable type would make this cast throw
        // ClassCastException.
        final Exception reason = (Exception)intent.getExtras().getSerializable(EXTRA_REASON_KEY);
        if (reason instanceof WebviewSslException) {
            LOGGER.debug("Showing error dialog for auth portal failure");
            // The result of the web view certificate check is passed in so the dialog can take it
            // into account. The only user exit handled here is cancelling, which ends the whole
            // authentication.
            AndroidUtils.handleWebviewSslError(
                this,
                "Auth.Reauth",
                AndroidUtils.doesSystemWebviewHasCertIssue(this),
                reason,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        LOGGER.debug("WebView upgrade prompt cancelled. Cancelling authentication.");
                        RichardApplication.fromContext(HandleReauthErrorActivity.this)
                                .getCentralAuthenticationManager()
                                .cancelPendingWorkflow();
                        finish();
                    }
                }, null
            );
        } else {
            // Every other failure goes to the generic error dialog, tagged with the same
            // "Auth.Reauth" feature name as the SSL path.
            new ErrorBuilder(this, reason)
                    .withFeature("Auth.Reauth")
                    .onRetry(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.debug("User retrying last authenticator.");
                            RichardApplication.fromContext(HandleReauthErrorActivity.this)
                                    .getCentralAuthenticationManager()
                                    .resumeWorkflow(HandleReauthErrorActivity.this);
                            finish();
                        }
                    })
                    .onCancel(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.debug("User cancelling last authenticator.");
                            RichardApplication.fromContext(HandleReauthErrorActivity.this)
                                    .getCentralAuthenticationManager()
                                    .cancelPendingWorkflow();
                            finish();
                        }
                    }).build().show();
        }
    }
}
