package com.amazon.identity.auth.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.amazon.identity.auth.device.api.LocalAccountStore;

/**
 * The sign-in screen, started by MAPAccountManager.registerAccountWithUI and
 * authenticateAccountWithUI. It shows a large centered spinner, answers the sign-in request it was
 * started for and closes, so the screen below it resumes after the callback has run.
 */
public class AuthPortalUIActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout content = new FrameLayout(this);
        content.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleLarge),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        try {
            LocalAccountStore.completeSignIn(this);
        } finally {
            finish();
        }
    }
}
