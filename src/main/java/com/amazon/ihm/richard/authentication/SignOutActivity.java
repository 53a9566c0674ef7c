package com.amazon.ihm.richard.authentication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.UiUtils;

/**
 * A minimal activity that pops up a message telling the customer they were signed out remotely. After clicking OK,
 * all cookies are removed and the application is restarted.
 */
public class SignOutActivity extends AppCompatActivity implements InsecureActivity {
    private Dialog mDialog;

    @Override
    protected void onPause() {
        mDialog = UiUtils.dismissIfPresent(mDialog);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dialog appears on every resume. Because it cannot be cancelled, OK is the only way
        // out. OK clears all cookies first and then restarts the application.
        mDialog = new ProxyAlertDialogBuilder(this).setTitle(R.string.remotely_signed_out_title)
                .setMessage(R.string.remotely_signed_out_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AndroidUtils.removeAllCookies();
                        AndroidUtils.restartApplication(SignOutActivity.this);
                    }
                })
                .show();
    }
}
