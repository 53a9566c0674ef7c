/*
 * Runs a four-digit PIN screen that creates, updates or verifies a PIN, and reports each outcome
 * as an activity result and as an AuthenticationResult on the event bus. The launching intent's
 * action picks a PinAction. runPinAction makes that action current, clears the entry and calls its
 * init, and the number pad listener collects digits until four are in and then hands them to the
 * action. Create and update pass the entry to a confirmation step, which stores a salted PBKDF2
 * hash in the default shared preferences on a scheduled task; verify rehashes the entry with the
 * stored salt and compares. A success that arrives while the activity is not valid is kept in
 * static fields and replayed on resume for up to ten seconds.
 */
package com.amazon.ihm.richard.authentication.pin;

import static com.amazon.ihm.richard.Events.AuthenticationResult.AuthenticationOutcome.CANCELLED;
import static com.amazon.ihm.richard.Events.AuthenticationResult.AuthenticationOutcome.FAILURE;
import static com.amazon.ihm.richard.Events.AuthenticationResult.AuthenticationOutcome.SUCCESS;
import static com.amazon.ihm.richard.authentication.AuthenticationMethod.FINGERPRINT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events.AuthenticationResult;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.AuthenticatorCallback;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;
import com.amazon.ihm.richard.authentication.FingerprintAuthenticator;
import com.amazon.ihm.richard.authentication.FingerprintManagerInterface;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.views.NumberPadView;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Behaviour that differs by mode lives in the current PinAction: init sets the title, logo and
 * buttons, onUserPinEntered receives the four digits joined into a string, and
 * onCancelButtonClicked handles the cancel text button.
 */
public class PinActivity extends AppCompatActivity implements InsecureActivity {
    /**
     * The key of the extras to provide to indicate to view the PIN message or logo.
     */
    public static final String EXTRAS_SHOW_MESSAGE = "showMessage";

    /**
     * The {@link #runIntent(Intent)} action to cause the user to create their PIN.
     */
    public static final String ACTION_CREATE
            = "com.amazon.ihm.richard.PinActivity.CreatePin";
    /**
     * The {@link #runIntent(Intent)} action to cause the user to verify their PIN.
     */
    public static final String ACTION_VERIFY
            = "com.amazon.ihm.richard.PinActivity.VerifyPin";
    /**
     * The {@link #runIntent(Intent)} action to cause the user to update their PIN.
     */
    public static final String ACTION_UPDATE
            = "com.amazon.ihm.richard.PinActivity.UpdatePin";

    /**
     * The result code indicating user successfully entered their PIN.
     */
    public static final int RESULT_CODE_SUCCEEDED = 0;

    /**
     * The result code indicating the user encountered a failure or was locked out of PIN.
     */
    public static final int RESULT_CODE_FAILURE = 1;

    /**
     * The result code indicating the user cancelled the PIN entry.
     */
    public static final int RESULT_CODE_CANCELLED = 2;

    /**
     * When non-null, a success could not be delivered because the activity was not valid;
     * it is signalled on resume until this time is reached.
     */
    private static Long pendingSuccessTimeout = null;

    /**
     * The request ID of the success held in {@link #pendingSuccessTimeout}.
     */
    private static String pendingSuccessRequestId = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(PinActivity.class);

    /**
     * The IDs are listed in display order so that index i is digit i; updatePinInputDisplay relies
     * on this and on pinDigits and pinInputLines having the same size.
     */
    @Bind({R.id.pin_digit_0, R.id.pin_digit_1, R.id.pin_digit_2, R.id.pin_digit_3})
    List<ImageView> pinDigits;

    @Bind({R.id.pin_entry_input_line_0,
            R.id.pin_entry_input_line_1,
            R.id.pin_entry_input_line_2,
            R.id.pin_entry_input_line_3})
    List<View> pinInputLines;

    @Bind(R.id.pin_entry_pad)
    NumberPadView numberPadView;

    @Bind(R.id.edit_pin_title)
    TextView title;

    @Bind(R.id.pin_logo)
    ImageView logo;

    /**
     * Kept so that onResume can build a new profiler after the fingerprint path has discarded the
     * old one.
     */
    private MetricsFactory metricsFactory;
    /**
     * Null from the time onLeftButtonClicked abandons it until onResume creates a new one, so
     * every use checks for null first.
     */
    private PageLoadProfiler pageLoadProfiler;

    /** The state of the stuff the user has input at this point. */
    private Deque<Integer> pinInput;

    private CentralAuthenticationManager centralAuthenticationManager;

    private Vibrator vibrator;

    /**
     * Set by runPinAction before its validity check, so digit input and the cancel button always
     * reach the action that was requested most recently.
     */
    private PinAction currentPinAction;

    @Bind(R.id.edit_pin_error_message)
    TextView errorMessage;

    @Bind(R.id.pin_entry_cancel)
    TextView cancelButton;

    private EventBus eventBus;

    /**
     * A random ID to represent a single authentication request.
     */
    private String requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Generated before anything else so that a request ID exists even when the intent carries
        // no RequestId; getPinAction replaces it when the intent has one.
        requestId = UUID.randomUUID().toString();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_activity);

        RichardApplication app = RichardApplication.fromContext(this);
        this.eventBus = app.getEventBus();
        this.centralAuthenticationManager = app.getCentralAuthenticationManager();
        this.metricsFactory = app.getMetricsFactory();
        this.pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PinActivity");

        // Must come after setContentView, because the bound views are looked up in the inflated
        // layout, and before numberPadView is used below.
        ButterKnife.bind(this);

        // The capacity of 4 matches the PIN length; the pad listener never lets the deque grow
        // past four entries.
        pinInput = new ArrayDeque<>(4);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        numberPadView.setOnItemClickListener(new PinEntryPadOnItemClickListener());

        runIntent(getIntent());
    }

    /**
     * Resolves the action, fails the request if there is none or if the PIN is locked out, and
     * otherwise starts the action. PinLockedOut is written as 0 up front and written again as 1
     * only on lockout.
     */
    private void runIntent(Intent intent) {
        final PinAction pinAction = getPinAction(intent);
        // Null comes only from a missing intent or action; an unknown action makes getPinAction
        // throw IllegalArgumentException instead of reaching this failure path.
        if (pinAction == null) {
            AndroidUtils.dCheck(LOGGER, "Missing required intent");
            signalFailure(new RuntimeException("Missing required intent"));
            return;
        }

        if (pageLoadProfiler != null) {
            pageLoadProfiler.getMetricEvent().addCounter("PinLockedOut", 0);
            pageLoadProfiler.getMetricEvent().addString("PinInitialAction", pinAction.getClass().getSimpleName());
        }

        // The lockout check comes before runPinAction, so a locked-out request finishes without
        // ever showing an entry screen.
        if (centralAuthenticationManager.isPinLockedOut()) {
            if (pageLoadProfiler != null) {
                pageLoadProfiler.getMetricEvent().addCounter("PinLockedOut", 1);
            }

            signalFailure(new RuntimeException("PIN is currently locked out"));
            return;
        }

        runPinAction(pinAction);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fingerprint path nulls the profiler after abandoning it; a fresh one is made here so
        // that later outcomes are still measured.
        if (pageLoadProfiler == null) {
            pageLoadProfiler = new PageLoadProfiler(metricsFactory, "PinActivity");
        }

        // Replays a parked success only for the same request and only before its deadline. For
        // example, parked at elapsed time 50000 gives a deadline of 60000: a resume at 55000
        // finishes with success, while a resume at 61000 does nothing. signalSuccess(true) posts a
        // SUCCESS event again.
        if (pendingSuccessTimeout != null && requestId != null && requestId.equals(pendingSuccessRequestId)) {
            if (SystemClock.elapsedRealtime() < pendingSuccessTimeout) {
                signalSuccess(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @Override
    public void onBackPressed() {
        // Back is treated as cancel in every mode, including the create and confirm steps, whose
        // cancel buttons also route here.
        signalCancelled();
    }

    /**
     * As a side effect, overwrites requestId with the RequestId extra when the intent has one,
     * before the action is chosen, so every later event carries the caller's ID.
     */
    private PinAction getPinAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return null;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("RequestId")) {
            AndroidUtils.dCheck(LOGGER, "No extras provided with PIN intent. Unknown request ID. Generated: {}", requestId);
        } else {
            requestId = extras.getString("RequestId");
        }

        switch (intent.getAction()) {
            case ACTION_CREATE:
                return new CreatePinAction();

            case ACTION_VERIFY:
                // Extras may be null here; VerifyPinAction then treats the show-message flag as
                // false.
                return new VerifyPinAction(extras);

            case ACTION_UPDATE:
                return new UpdatePinAction();

            default:
                throw new IllegalArgumentException("Unknown action provided!");
        }

    }

    private void updatePinInputDisplay() {
        for (int i = 0; i < pinDigits.size(); i++) {
            boolean hasPin = i < pinInput.size();
            pinDigits.get(i).setImageResource(hasPin ? R.drawable.dot : R.color.transparent);

            boolean isActiveInput = i == pinInput.size();
            pinInputLines.get(i).setSelected(isActiveInput);
        }
    }

    @OnClick(R.id.pin_entry_cancel)
    void onCancelAction() {
        currentPinAction.onCancelButtonClicked();
    }

    /**
     * Clearing before init means every action starts from an empty entry, including the re-run
     * after a wrong PIN or a mismatched confirmation.
     */
    private void runPinAction(PinAction pinAction) {
        this.currentPinAction = pinAction;
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.error("Invalid activity reference running pin action: {}", pinAction);
            return;
        }

        clearPin();
        pinAction.init();
    }

    private void clearPin() {
        pinInput.clear();
        updatePinInputDisplay();
    }

    /**
     * postResult is false when a new PIN is stored, so create and update post no event, while
     * verify and fingerprint post SUCCESS. The event is posted before the validity check, so it
     * goes out even when the activity result cannot be set.
     */
    private void signalSuccess(boolean postResult) {
        if (postResult) {
            eventBus.post(
                    new AuthenticationResult(AuthenticationMethod.PIN, SUCCESS, requestId));
        }

        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.error("Not signalling success from activity since activity reference isn't valid.");
            // Parks the success for 10000 ms of elapsed realtime. That clock keeps counting
            // through deep sleep and is not affected by wall-clock changes, so the window lasts
            // ten real seconds.
            pendingSuccessTimeout = SystemClock.elapsedRealtime() + 10000;
            pendingSuccessRequestId = requestId;
            return;
        }

        // Clears the parked success once it has been delivered, so a later resume does not finish
        // the activity a second time.
        pendingSuccessTimeout = null;

        if (pageLoadProfiler != null) {
            pageLoadProfiler.onSuccess();
        }

        setResult(RESULT_CODE_SUCCEEDED);
        finish();
    }

    /**
     * The FAILURE event carries the cause and is posted before the validity check; unlike a
     * success, a failure is not parked for replay when the activity is invalid.
     */
    private void signalFailure(Exception cause) {
        eventBus.post(new AuthenticationResult(
                AuthenticationMethod.PIN,
                FAILURE, requestId, cause));

        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.error("Not signalling failure from activity since activity reference isn't valid.");
            return;
        }

        if (pageLoadProfiler != null) {
            pageLoadProfiler.onError(cause);
        }

        setResult(RESULT_CODE_FAILURE);
        finish();
    }

    /**
     * Posts CANCELLED with no cause; the caller receives RESULT_CODE_CANCELLED only if the
     * activity is still valid.
     */
    private void signalCancelled() {
        eventBus.post(new AuthenticationResult(
                AuthenticationMethod.PIN, CANCELLED, requestId));

        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.error("Not signalling cancelled from activity since activity reference isn't valid.");
            return;
        }

        if (pageLoadProfiler != null) {
            pageLoadProfiler.onAbandoned();
        }

        setResult(RESULT_CODE_CANCELLED);
        finish();
    }

    private class PinEntryPadOnItemClickListener implements NumberPadView.OnItemClickListener {

        @Override
        public void onNumberClicked(int number) {
            // Presses after the fourth digit are dropped while the action handles the entry, for
            // example during the 300 ms delay or while the hash task runs, because only
            // runPinAction's clearPin empties the deque.
            if (pinInput.size() >= 4) {
                LOGGER.warn("Already reached pin size but still getting input: " + number);
                return;
            }
            // Any new digit hides an error left from the previous attempt.
            errorMessage.setVisibility(View.INVISIBLE);
            pinInput.addLast(number);
            updatePinInputDisplay();

            if (pinInput.size() == 4) {
                // Joiner concatenates the digits in entry order, so presses of 1, 0, 9, 5 produce
                // "1095".
                String pinString = Joiner.on("").join(pinInput);
                currentPinAction.onUserPinEntered(pinString);
            }

        }

        /**
         * The left pad button carries the fingerprint layout only when
         * showFingerprintButtonIfEnabled chose it. The profiler is abandoned and dropped first, so
         * a PIN outcome after a failed fingerprint attempt is not recorded against it.
         */
        @Override
        public void onLeftButtonClicked() {
            if (pageLoadProfiler != null) {
                pageLoadProfiler.onAbandoned();
                pageLoadProfiler = null;
            }
            new FingerprintAuthenticator(PinActivity.this)
                    .authenticate(PinActivity.this, new AuthenticatorCallback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("Fingerprint success. Signaling success.");
                            signalSuccess(true);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            // If the activity is gone there is nothing to restore, so a later
                            // launch starts PIN entry from scratch.
                            if (!AndroidUtils.isActivityValid(PinActivity.this)) {
                                LOGGER.debug("Fingerprint failure but activity reference was lost; PIN will start from scratch.");
                                return;
                            }
                            LOGGER.debug("Fingerprint failure. Resuming PIN.");
                            // Returns to a clean PIN entry with no error shown and no digits, so
                            // the user can type a PIN instead.
                            hideErrorMessage();
                            clearPin();
                        }

                        @Override
                        public void onCancel() {
                            if (!AndroidUtils.isActivityValid(PinActivity.this)) {
                                LOGGER.debug("Fingerprint cancelled but activity reference was lost; PIN will start from scratch.");
                                return;
                            }
                            LOGGER.debug("Fingerprint cancelled. Resuming PIN.");
                            hideErrorMessage();
                            clearPin();
                        }
                    }, false);
        }

        @Override
        public void onRightButtonClicked() {
            // Backspace on an empty entry does nothing; otherwise it removes the most recent digit
            // and moves the selected line back one slot.
            if (pinInput.isEmpty()) {
                return;
            }
            pinInput.removeLast();
            updatePinInputDisplay();
        }
    }

    /**
     * First step of creating a PIN: it collects a PIN and hands it to a ConfirmNewPinAction, which
     * runs this action again if the second entry differs.
     */
    private final class CreatePinAction implements PinAction {
        @Override
        public void init() {
            showTitle();
            hideFingerprintButton();

            title.setText(R.string.pin_create_message);
            cancelButton.setText(R.string.pin_cancel_button);
        }

        @Override
        public void onUserPinEntered(final String pinString) {
            final Handler handler = new Handler();
            // Until the runnable runs, the entry stays at four digits, so presses in this window
            // are dropped by the size guard in the pad listener.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPinAction(new ConfirmNewPinAction(pinString, CreatePinAction.this));
                }
            }, 300); // Short delay before asking for confirmation.
        }

        @Override
        public void onCancelButtonClicked() {
            onBackPressed();
        }
    }

    /**
     * Same flow as CreatePinAction but with the update title; on a mismatch the confirmation step
     * runs this action again.
     */
    private final class UpdatePinAction implements PinAction {
        @Override
        public void init() {
            showTitle();
            hideFingerprintButton();

            title.setText(R.string.pin_update_message);
            cancelButton.setText(R.string.pin_cancel_button);
        }

        @Override
        public void onUserPinEntered(final String pinString) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPinAction(new ConfirmNewPinAction(pinString, UpdatePinAction.this));
                }
            }, 300); // Short delay before asking for confirmation.
        }

        @Override
        public void onCancelButtonClicked() {
            onBackPressed();
        }
    }

    /**
     * Second entry of a new PIN. It holds the first entry and the action to re-run if the two
     * entries differ.
     */
    private final class ConfirmNewPinAction implements PinAction {
        private final String newPin;
        private final PinAction actionOnConfirmFailure;

        private ConfirmNewPinAction(String newPin, PinAction actionOnConfirmFailure) {
            this.newPin = newPin;
            this.actionOnConfirmFailure = actionOnConfirmFailure;
        }

        @Override
        public void init() {
            showTitle();
            hideFingerprintButton();

            title.setText(R.string.pin_confirm_message);
            cancelButton.setText(R.string.pin_cancel_button);
        }

        @Override
        public void onUserPinEntered(String pinString) {
            // On a match, the hash is stored by a scheduled SetPinTask and success is signalled
            // without an event; on a mismatch, the user starts again at the first step.
            if (newPin.equals(pinString)) {
                RichardApplication context = RichardApplication.fromContext(PinActivity.this);
                context.getTaskScheduler().schedule(
                        new SetPinTask(
                                centralAuthenticationManager,
                                pinString,
                                PinActivity.this,
                                new CancellableCallback<Void>() {
                                    @Override
                                    public void onCancel() {
                                        LOGGER.debug("Activity invalidated while setting PIN.");
                                    }

                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        LOGGER.debug("Hashed PIN was saved.");
                                        signalSuccess(false);
                                    }

                                    @Override
                                    public void onException(Exception exception) {
                                        LOGGER.error("Failed to set PIN", exception);
                                        new ErrorReporter(PinActivity.this, exception, "Auth.PIN").report();
                                        signalFailure(exception);
                                    }
                                }
                        ));
            } else {
                // The error stays visible while the first step re-runs, because clearPin does not
                // hide it; the next digit press hides it.
                showErrorMessage();
                runPinAction(actionOnConfirmFailure);
            }
        }

        @Override
        public void onCancelButtonClicked() {
            onBackPressed();
        }
    }

    /**
     * Checks the entered PIN against the stored hash. A wrong PIN re-runs this same action until
     * the authentication manager reports too many failures.
     */
    private final class VerifyPinAction implements PinAction {
        private final boolean showMessage;

        public VerifyPinAction(Bundle extras) {
            // Bundle.getBoolean returns false for a missing key, so the logo is shown unless the
            // caller explicitly asks for the message.
            showMessage = (extras != null && extras.getBoolean(EXTRAS_SHOW_MESSAGE));
        }

        @Override
        public void init() {
            if (showMessage) {
                showTitle();
                title.setText(R.string.pin_verify_message);
            } else {
                showLogo();
            }
            showFingerprintButtonIfEnabled();
            // In verify mode the cancel button reads as the forgot option, and
            // onCancelButtonClicked below treats it as a failure.
            cancelButton.setText(R.string.pin_forgot_message);
        }

        @Override
        public void onUserPinEntered(final String pinString) {
            RichardApplication context = RichardApplication.fromContext(PinActivity.this);
            context.getTaskScheduler().schedule(
                    new CheckPinTask(
                            pinString,
                            PinActivity.this,
                            new CancellableCallback<Boolean>() {
                        @Override
                        public void onCancel() {
                            LOGGER.debug("Activity invalidated while setting PIN.");
                        }

                        @Override
                        public void onSuccess(Boolean matches) {
                            LOGGER.debug("Hashed PIN match = {}", matches);
                            // On a wrong PIN the error is shown first, then the manager records
                            // the failure; a false return ends the request, and a true return
                            // re-runs this action with a cleared entry while the error stays
                            // shown.
                            if (matches) {
                                signalSuccess(true);
                                return;
                            }
                            showErrorMessage();
                            if (!centralAuthenticationManager.handlePinEntryFailure()) {
                                signalFailure(new RuntimeException("Excessive PIN failures."));
                                return;
                            }
                            runPinAction(VerifyPinAction.this);
                        }

                        @Override
                        public void onException(Exception e) {
                            signalFailure(e);
                        }
                    }));
        }

        @Override
        public void onCancelButtonClicked() {
            // Forgetting the PIN counts as a failure, not a cancellation, so the caller gets
            // RESULT_CODE_FAILURE and a FAILURE event.
            signalFailure(new RuntimeException("Failing PIN as user said they forgot their PIN."));
        }
    }

    private void hideErrorMessage() {
        errorMessage.setVisibility(View.INVISIBLE);
    }

    private void showErrorMessage() {
        errorMessage.setVisibility(View.VISIBLE);
        // The vibration length is the platform's short animation duration in milliseconds, read
        // from resources.
        vibrator.vibrate(getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void showTitle() {
        logo.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
    }

    private void showLogo() {
        logo.setVisibility(View.VISIBLE);
        title.setVisibility(View.INVISIBLE);
    }

    /**
     * The fingerprint button appears only when all four conditions hold: fingerprint is allowed,
     * set up, enabled by the user and not locked out. Otherwise the left button is cleared.
     */
    private void showFingerprintButtonIfEnabled() {
        FingerprintManagerInterface fingerprintManager = RichardApplication.fromContext(this).getFingerprintManager();

        boolean allowed = fingerprintManager.isFingerprintAllowed();
        boolean setup = fingerprintManager.isFingerprintSetup();
        boolean enabledByUser = centralAuthenticationManager.isAuthenticationMethodEnabled(FINGERPRINT);
        boolean systemLockout = centralAuthenticationManager.isFingerprintLockedOut();
        boolean showFingerprint = allowed && setup && enabledByUser && !systemLockout;

        if (showFingerprint) {
            numberPadView.setLeftButton(R.layout.pin_entry_fingerprint_button);
        } else {
            hideFingerprintButton();
        }
    }

    private void hideFingerprintButton() {
        // Passes -1 where showFingerprintButtonIfEnabled passes a layout resource ID.
        numberPadView.setLeftButton(-1);
    }

    /**
     * Setting and checking both go through hashPin, so a check matches only when the entered PIN
     * and the stored salt reproduce the stored string exactly.
     */
    private static final class PinHasher {
        public static long getNextSalt() {
            // Each call makes a new SecureRandom and draws a 64-bit salt.
            return new SecureRandom().nextLong();
        }

        public static String hashPin(String pinToHash, long nextSalt) {
            // Long.SIZE / Byte.SIZE is 64 / 8 = 8 bytes; ByteBuffer writes the long in its default
            // big-endian order.
            ByteBuffer saltBytes = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
            saltBytes.putLong(nextSalt);

            // PBKDF2 with 1024 iterations and a 256-bit (32-byte) derived key.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(
                    pinToHash.toCharArray(),
                    saltBytes.array(),
                    1024,
                    256);
            try {
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                byte[] secretKeyBytes = secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
                // The derived bytes are turned into a String by the same conversion on both the
                // set and check paths, so stored and recomputed values are compared in the same
                // form.
                return new String(secretKeyBytes, Charsets.UTF_8);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                // The two checked exceptions are wrapped as unchecked, so callers do not have to
                // declare them.
                throw new RuntimeException("Error while hashing", e);
            } finally {
                // clearPassword runs in finally, so the spec's copy of the PIN characters is wiped
                // whether or not hashing succeeds.
                pbeKeySpec.clearPassword();
            }
        }

        public static boolean pinMatches(String enteredPin, long salt, String storedPin) {
            return hashPin(enteredPin, salt).equals(storedPin);
        }
    }

    /**
     * Stores a new PIN hash. The constructor only captures its dependencies; salting, hashing and
     * the preference write happen in doInBackgroundInternal.
     */
    static class SetPinTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {
        private final String pinToSet;
        private final RichardApplication context;
        private final SharedPreferences sharedPreferences;
        private final CentralAuthenticationManager centralAuthenticationManager;

        public SetPinTask(CentralAuthenticationManager centralAuthenticationManager, String pinString, Context context, CancellableCallback<Void> callback) {
            super(callback);
            // Each checkNotNull throws at construction, so a null argument fails before any task
            // is scheduled.
            this.centralAuthenticationManager = Preconditions.checkNotNull(centralAuthenticationManager);
            this.pinToSet = Preconditions.checkNotNull(pinString);
            this.context = RichardApplication.fromContext(Preconditions.checkNotNull(context));
            this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected Void doInBackgroundInternal(Void... params) throws Exception {
            MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
            MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "SetPin");

            LOGGER.debug("Hashing and storing PIN.");
            metricEvent.startTimer("Time");

            long nextSalt = PinHasher.getNextSalt();
            // Hash and salt are written in one edit and one apply, so they are updated together;
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            sharedPreferences.edit()
                    .putString("pref_pin", PinHasher.hashPin(pinToSet, nextSalt))
                    .putLong("pref_pin_salt", nextSalt)
                    .apply();
            centralAuthenticationManager.setTimeOfLastAuthentication(-1);

            metricEvent.stopTimer("Time");
            // The timer is stopped before recording, so the Time value covers salt generation,
            // hashing and the preference write.
            metricsFactory.record(metricEvent);
            return null;
        }
    }

    /**
     * Rehashes the entered PIN with the stored salt and reports whether it equals the stored hash;
     * the Boolean result goes to the callback.
     */
    private static class CheckPinTask extends ExceptionHandlingAsyncTask<Void, Void, Boolean> {
        private final String pinToCheck;
        private final RichardApplication context;
        private final SharedPreferences sharedPreferences;

        public CheckPinTask(String pinString, Context context, CancellableCallback<Boolean> callback) {
            super(callback);
            this.pinToCheck = Preconditions.checkNotNull(pinString);
            this.context = RichardApplication.fromContext(context);
            this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected Boolean doInBackgroundInternal(Void... params) throws Exception {
            MetricsFactory metricsFactory = RichardApplication.fromContext(context)
                    .getMetricsFactory();
            MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "CheckPin");
            metricEvent.startTimer("Time");

            // Missing keys fall back to a salt of 0 and an empty stored string; the comparison
            // still runs, and the InvalidPinCheck counter below records that case.
            long salt = sharedPreferences.getLong("pref_pin_salt", 0);
            String storedPin = sharedPreferences.getString("pref_pin", "");

            boolean match;
            match = PinHasher.pinMatches(pinToCheck, salt, storedPin);

            metricEvent.addCounter("InvalidPinCheck", salt == 0 || Strings.isNullOrEmpty(storedPin) ? 1 : 0);
            // Records 1 for each non-matching entry and 0 for a match, alongside the timer, in the
            // same metric event.
            metricEvent.addCounter("PinEntryFailure", match ? 0 : 1);

            metricEvent.stopTimer("Time");
            metricsFactory.record(metricEvent);
            return match;
        }
    }
}
