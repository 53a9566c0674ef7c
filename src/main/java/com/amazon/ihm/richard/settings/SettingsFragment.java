/*
 * Settings screen that shows and changes local authentication options: fingerprint unlock, PIN
 * unlock, PIN reset, and which event triggers authentication. It also links to payment cards,
 * notification and debug settings, and shows an app update row. Click methods open dialogs or ask
 * CentralAuthenticationManager to change state; sliders flip at once and flip back in failure
 * callbacks. Callbacks and activity results may arrive after the view or activity is gone, so UI
 * helpers first call validateActivityReference. PIN work that can't start yet is parked in static
 * fields and resumed in onStart or onFragmentResume.
 */
package com.amazon.ihm.richard.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationIngress;
import com.amazon.ihm.richard.authentication.AuthenticationMethod;
import com.amazon.ihm.richard.authentication.CentralAuthenticationManager;
import com.amazon.ihm.richard.authentication.FingerprintManagerInterface;
import com.amazon.ihm.richard.authentication.pin.PinActivity;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.payments.PaymentPreferenceFragment;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ProxyAlertDialogBuilder;
import com.amazon.ihm.richard.util.RichardFragment;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.util.WeblabHelper;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;
import com.amazon.ihm.richard.versionmanager.VersionCheckService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which handles providing the ability to turn authentication on and off.
 */
public class SettingsFragment extends Fragment implements RichardFragment {
    /**
     * Shared with the nested AuthTriggersSelectorFragment, which logs through it too.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsFragment.class);

    /**
     * Intent data for opening the Settings screen.
     */
    public static final String INTENT_DATA_SETTINGS = "richard://settings";

    /**
     * Request code for the PIN reset workflow activity.
     */
    private static final int RESET_PIN = 2;

    /**
     * Request code for the PIN creation workflow activity.
     */
    private static final int CREATE_PIN = 1;

    /**
     * Set when PIN creation was requested while the activity was not valid,
     * so it can be started once the activity is recreated.
     */
    private static Long needToSetupPinAsOf = null;

    @Bind(R.id.payment_cards)
    View paymentCards;

    @Bind(R.id.auth_triggers)
    View authTriggers;

    @Bind(R.id.auth_trigger_selection)
    TextView authTriggersDisplayString;

    /**
     * fingerprintUnlock and pinUnlock are TextViews whose right compound drawable serves as the
     * toggle slider. setSliderState draws that drawable and writes the content description.
     */
    @Bind(R.id.fingerprint_unlock)
    TextView fingerprintUnlock;

    @Bind(R.id.pin_unlock)
    TextView pinUnlock;

    @Bind(R.id.reset_pin)
    View resetPin;

    /**
     * versionDisplayView is the whole version row. Its background, together with versionLabel's
     * text color, marks whether an update is pending, and its clicks feed the tap counter in
     * onAppVersionClick.
     */
    @Bind(R.id.pref_version)
    View versionDisplayView;

    @Bind(R.id.pref_version_label)
    TextView versionLabel;

    @Bind(R.id.pref_version_name)
    TextView versionDisplayString;

    /**
     * proactiveUpdate and the annotation below are shown only when the cached update status
     * reports an update.
     */
    @Bind(R.id.proactive_update)
    View proactiveUpdate;

    @Bind(R.id.pref_version_annotation)
    TextView proactiveUpdateVersionAnnotation;

    @Bind(R.id.debug_settings)
    View debugSettingsView;

    @Bind(R.id.notification_settings)
    View notificationSettings;

    /**
     * Controller for managing the interaction with local authentication.
     * Initialized onCreate.
     */
    private CentralAuthenticationManager centralAuthenticationManager;

    /**
     * The {@link FingerprintManagerInterface} to use in order to interact with
     * the Android fingerprint APIs. Initialized onCreate.
     */
    private FingerprintManagerInterface fingerprintManager;

    /**
     * {@link MetricsFactory} to use to track useful metrics (i.e. latencies).
     * Initialized onCreate.
     */
    private MetricsFactory metricsFactory;

    /**
     * Object to use to monitor Settings clickstream events. Initialized onCreate.
     */
    private ClickstreamMetricsHelper clickstreamMetricsHelper;

    /**
     * Manage the enablement of the debug settings screen.
     */
    private DebugSettingsPreferences debugSettingsPreferences;

    /**
     * Class to assist with making accessibility announcements.
     * Initialized onCreate.
     */
    private AccessibilityHelper accessibilityHelper;

    /**
     * Helper to use to query experimental boolean treatments.
     */
    private WeblabHelper weblabHelper;

    /**
     * Last time the app version was clicked.
     */
    private long appVersionClickTimeMs;

    /**
     * The number of times the app version was clicked without
     * any pause in clicking.
     */
    private int numAppVersionClicked;

    /**
     * Set to true when a PIN reset is scheduled to take place at
     * the next onStart().
     */
    private static boolean pinResetScheduled = false;

    /**
     * Last visible dialog. Shown when a button in this fragment is clicked
     * (i.e. authentication enable/disable). Dismissed in {@link #onFragmentResume()}.
     */
    private Dialog visibleDialog = null;

    /**
     * Resolves getHeader() into text. A resource id of 0 means no title and gives an empty string.
     * A failed resource lookup is reported through dCheck and also returns an empty string instead
     * of throwing.
     */
    @Override
    public String getHeaderString() {
        if (getHeader() == 0) {
            LOGGER.debug("String resource is 0, not presenting a title");
            return "";
        }
        try {
            return getString(getHeader());
        } catch (RuntimeException e) {
            AndroidUtils.dCheck(LOGGER, "Invalid string resource {}", getHeader());
            return "";
        }
    }

    @Override
    public int getHeader() {
        return R.string.settings_header;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Pulls every collaborator from the application object. The fragment lifecycle runs this
     * before onCreateView and onStart, which use accessibilityHelper, metricsFactory and the
     * managers without null checks.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RichardApplication application = RichardApplication.fromContext(getActivity());
        centralAuthenticationManager = application.getCentralAuthenticationManager();
        fingerprintManager = application.getFingerprintManager();
        metricsFactory = application.getMetricsFactory();
        clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
        debugSettingsPreferences = application.getDebugSettingsPreferences();
        accessibilityHelper = application.getAccessibilityHelper();
        weblabHelper = application.getWeblabHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings, container, false);
        // Binding must come before any use of the @Bind fields below. It fills those fields and
        // attaches the click handlers through SettingsFragment$$ViewBinder.
        ButterKnife.bind(this, root);

        // Profile this screen load under the name 'Settings'.
        final PageLoadProfiler profiler = new PageLoadProfiler(metricsFactory, "Settings");
        // The page load is marked successful as soon as the layout is inflated and bound, before
        // onStart fills in any values.
        profiler.onSuccess();

        versionDisplayView.setSoundEffectsEnabled(false);

        // The toggles are plain TextViews, so accessibility services are given this string as a
        // custom click-action label for each one.
        accessibilityHelper.setCustomAccessibilityClickAction(
                fingerprintUnlock,
                R.string.accessibility_toggle_action_authentication);
        accessibilityHelper.setCustomAccessibilityClickAction(
                pinUnlock,
                R.string.accessibility_toggle_action_authentication);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the values that come from stored state: the version text and the fingerprint
        // row, which needs the feature both allowed and supported. Also the reset-PIN row, shown
        // only when PIN is enabled, and the cached update status.
        versionDisplayString.setText(AndroidUtils.getAppVersionName(getActivity()));
        setFingerprintVisibility(fingerprintManager.isFingerprintAllowed()
                && fingerprintManager.isFingerprintSupported());
        setResetPinVisibility(
                centralAuthenticationManager.isAuthenticationMethodEnabled(AuthenticationMethod.PIN)
        );
        setAppUpdateStatus(
                VersionCheckService.getCachedUpgradeStatus(
                        getActivity().getApplicationContext()));
        // Runs a PIN reset that reauthentication approved while the activity was invalid. The flag
        // is static, so it outlives the fragment instance being recreated. Clearing it after
        // starting makes the reset run once.
        if (pinResetScheduled) {
            startPinReset();
            pinResetScheduled = false;
        }
        showNotificationSettingsIfEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    @Override
    public void onFragmentResume() {
        // Dismisses any dialog left from an earlier visit and clears the reference before the
        // sliders are redrawn from the manager's current state.
        visibleDialog = UiUtils.dismissIfPresent(visibleDialog);
        setSliderState(
                fingerprintUnlock,
                centralAuthenticationManager.isAuthenticationMethodEnabled(
                        AuthenticationMethod.FINGERPRINT));
        setSliderState(
                pinUnlock,
                centralAuthenticationManager.isAuthenticationMethodEnabled(
                        AuthenticationMethod.PIN));
        // Disallow the user from enabling fingerprint if there aren't any fingerprints
        // already enrolled.
        if (!fingerprintManager.isFingerprintSetup()) {
            // With no enrolled fingerprint, the slider is drawn off even if the manager still
            // reports FINGERPRINT enabled. Only the visual state changes here.
            setSliderState(fingerprintUnlock, false);
        }
        updateAuthTriggerSummary();

        // If PIN creation was requested while the activity was not valid, start it now.
        // Ignores the PIN creation request if it's too old.
        if (needToSetupPinAsOf != null) {
            // needToSetupPinAsOf is set by startPinCreation when the activity was invalid, and the
            // request is honored only within 10 seconds of elapsedRealtime. Example: requested at
            // 50,000 ms and resumed at 58,000 ms, 60,000 > 58,000, so creation starts. Resumed at
            // 61,000 ms, the request is dropped. Either way it is cleared, so it runs at most
            // once.
            if (needToSetupPinAsOf + 10 * 1000 > SystemClock.elapsedRealtime()) {
                startPinCreation();
            }
            needToSetupPinAsOf = null;
        }

        // Resuming resets the version tap counter, so taps from an earlier visit never join a new
        // streak. Debug settings visibility is read again on each resume.
        numAppVersionClicked = 0;
        showDebugSettingsIfEnabled();
    }

    @Override
    public RichardActivity.NavigationMenuIconType getNavigationMenuIconType() {
        return RichardActivity.NavigationMenuIconType.LIGHT;
    }

    @OnClick(R.id.proactive_update)
    public void onUpdateClick() {
        Intent intent = new Intent(getContext(), UpdateActivity.class);
        // Fire off a download as soon as the activity is created.
        intent.putExtra("auto_start_downloading_update", true);
        startActivity(intent);
    }

    /**
     * Handles when the fingerprint 'button' is clicked, which could come from
     * tapping on the TextView or on the slider. Figures out what state it should be
     * moved to; this is effectively a toggle.
     */
    @OnClick(R.id.fingerprint_unlock)
    public void onFingerprintUnlockClick() {
        // If the user hasn't set up fingerprint on their device, prompt the user to
        // go to security settings.
        if (!fingerprintManager.isFingerprintSetup()) {
            // Fingerprint can't be turned on without an enrolled finger. Instead of toggling, a
            // dialog offers the system security settings, and the method returns without touching
            // the slider or the manager.
            UiUtils.dismissIfPresent(visibleDialog);
            visibleDialog = new ProxyAlertDialogBuilder(getActivity())
                    .setTitle(R.string.fingerprint_setup_title)
                    .setMessage(R.string.fingerprint_setup)
                    .setPositiveButton(
                            R.string.go_to_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LOGGER.debug("User navigated to security settings.");
                                    startActivity(
                                            new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
                                }
                            })
                    .setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LOGGER.debug("User cancelled Fingerprint setup.");
                                }
                            })
                    .create();
            visibleDialog.show();

            return;
        }

        // The target state is the opposite of what the manager reports, not of what the slider
        // shows. So a slider forced off in onFragmentResume still toggles from the stored value.
        final boolean newFingerprintState =
                !centralAuthenticationManager.isAuthenticationMethodEnabled(
                        AuthenticationMethod.FINGERPRINT);

        // If enabling fingerprint auth, prompt the user to confirm they understand the
        // consequences.
        if (newFingerprintState) {
            UiUtils.dismissIfPresent(visibleDialog);
            // Enabling waits for the consequences dialog. Only its OK button applies the change;
            // closing the dialog any other way leaves the slider and the manager untouched.
            visibleDialog = new ProxyAlertDialogBuilder(getActivity())
                    .setTitle(R.string.fingerprint_consequences_title)
                    .setMessage(R.string.fingerprint_consequences)
                    .setPositiveButton(
                            R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    LOGGER.debug("User accepted Fingerprint consequences.");
                                    setFingerprintUnlockState(newFingerprintState);
                                }
                            })
                    .create();
            visibleDialog.show();
        } else {
            // Disabling needs no confirmation and applies at once.
            setFingerprintUnlockState(newFingerprintState);
        }
    }

    /**
     * Sets the new fingerprint unlock state. Also updates Clickstream metrics.
     *
     * @param newFingerprintState The new state to set the fingerprint unlock method to.
     */
    private void setFingerprintUnlockState(final boolean newFingerprintState) {
        // The slider flips before the manager confirms. onFailure below flips it back, so the
        // slider matches the stored state once the callback runs.
        setSliderState(fingerprintUnlock, newFingerprintState);
        centralAuthenticationManager.setAuthenticationMethodState(
                getActivity(),
                AuthenticationMethod.FINGERPRINT,
                newFingerprintState,
                new CentralAuthenticationManager.SetAuthenticationMethodStateCallback() {
                    @Override
                    public void onSuccess() {
                        LOGGER.debug("Fingerprint enabled state updated successfully to {}.",
                                newFingerprintState);
                        // Success is logged under both the Fingerprint and the Biometrics event
                        // names, with the same Enable or Disable value.
                        String value = newFingerprintState ? "Enable" : "Disable";
                        clickstreamMetricsHelper.logAppEvent("Fingerprint", value);
                        clickstreamMetricsHelper.logAppEvent("Biometrics", value);

                        int announcementResId = newFingerprintState
                                ? R.string.accessibility_announcement_fingerprint_enabled
                                : R.string.accessibility_announcement_fingerprint_disabled;
                        sendAccessibilityAnnouncement(announcementResId);
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        LOGGER.error("Error updating fingerprint enabled state to {}.",
                                newFingerprintState, e);

                        // Reset the visual state and then alert the user
                        // that the auth enablement could not be updated.
                        setSliderState(fingerprintUnlock, !newFingerprintState);

                        int announcementResId = newFingerprintState
                                ? R.string.accessibility_announcement_fingerprint_enabled_failed
                                : R.string.accessibility_announcement_fingerprint_disabled_failed;
                        sendAccessibilityAnnouncement(announcementResId);
                    }
                }
        );
    }

    /**
     * Opens PinActivity with the CreatePin action and a fresh random RequestId; the result comes
     * back to onActivityResult under CREATE_PIN. If the activity is invalid, it only records the
     * current elapsedRealtime in the static needToSetupPinAsOf, which onFragmentResume acts on
     * within 10 seconds.
     */
    private void startPinCreation() {
        final FragmentActivity activity = getActivity();

        if (!AndroidUtils.isActivityValid(activity)) {
            LOGGER.debug("Invalid activity reference handling PIN enable success.");
            // Cache the fact that we need to set up a PIN if the activity or process is destroyed
            // before PIN creation was complete.
            needToSetupPinAsOf = SystemClock.elapsedRealtime();
            return;
        }

        // Start the CreatePin workflow:
        final Bundle extras = new Bundle();

        final Intent intent = new Intent(activity, PinActivity.class);
        extras.putString(
                "RequestId",
                UUID.randomUUID().toString());
        intent.putExtras(extras);
        intent.setAction("com.amazon.ihm.richard.PinActivity.CreatePin");

        // PIN is not enabled in the manager yet. handleSetPinActivityResult enables it only after
        // PinActivity reports success.
        startActivityForResult(intent, CREATE_PIN);

    }

    /**
     * Handles when the user taps the PIN slider.
     * When enabling, the user is reauthenticated if needed and then prompted to create
     * their PIN. When disabling, the PIN authentication method is turned off.
     */
    @OnClick(R.id.pin_unlock)
    public void onPinUnlockToggle() {
        // As with fingerprint, the new state is the inverse of the manager's stored PIN state, and
        // the slider moves before any confirmation.
        final boolean newPinState =
                !centralAuthenticationManager.isAuthenticationMethodEnabled(
                        AuthenticationMethod.PIN);
        setSliderState(pinUnlock, newPinState);

        // Enabling is a chain: reauthenticate, then create a PIN, then enable the method when
        // PinActivity succeeds. A failed or cancelled reauthentication turns the slider back off.
        if (newPinState) {
            // If the user isn't currently authenticated, first reauthenticate them.
            centralAuthenticationManager.reauthenticateIfNeeded(
                    getActivity(),
                    true,
                    true,
                    new CentralAuthenticationManager.ReauthenticateIfNeededCallback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("User successfully authenticated; starting PIN creation.");
                            startPinCreation();
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            LOGGER.debug("Error during reauth before enabling PIN", e);
                            setSliderState(pinUnlock, false);
                        }

                        @Override
                        public void onCancel() {
                            LOGGER.debug("User cancelled reauth while enabling PIN.");
                            setSliderState(pinUnlock, false);
                        }
                    }
            );
        } else {
            // The user just disabled PIN authentication, inform CAM.
            LOGGER.debug("User disabled PIN. Prompting for reauth.");

            // Disabling goes straight to the manager. On success the reset row is hidden; on
            // failure the slider goes back on.
            centralAuthenticationManager.setAuthenticationMethodState(
                    getActivity(),
                    AuthenticationMethod.PIN,
                    false,
                    new CentralAuthenticationManager.SetAuthenticationMethodStateCallback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("Successfully disabled PIN");
                            setResetPinVisibility(false);
                            clickstreamMetricsHelper.logAppEvent("PIN", "Disable");
                            sendAccessibilityAnnouncement(
                                    R.string.accessibility_announcement_pin_disabled);
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            LOGGER.debug("Error disabling PIN", e);
                            setSliderState(pinUnlock, true);
                            sendAccessibilityAnnouncement(
                                    R.string.accessibility_announcement_pin_disabled_failed);
                        }
                    }
            );
        }
    }

    @OnClick(R.id.reset_pin)
    public void onResetPinClick() {
        resetPin();
    }

    @OnClick(R.id.payment_cards)
    public void onPaymentCardsClick() {
        ((RichardActivity) getActivity()).loadFragment(new PaymentPreferenceFragment());
    }

    @OnClick(R.id.auth_triggers)
    public void onAuthTriggersClick() {
        ((RichardActivity) getActivity()).loadFragment(new AuthTriggersSelectorFragment());
    }

    @OnClick(R.id.pref_version)
    public void onAppVersionClick() {
        // Counts consecutive taps on the version row. A tap within 1000 ms of the previous one
        // extends the streak; otherwise the count restarts at 1. Example: taps at 5,000, 5,600 and
        // 6,300 ms give counts 1, 2 and 3. A fourth tap at 7,500 ms comes 1,200 ms later and
        // resets the count to 1.
        final long priorClickTime= appVersionClickTimeMs;

        appVersionClickTimeMs = SystemClock.elapsedRealtime();
        final boolean recentClickTime =
                appVersionClickTimeMs - priorClickTime < 1000;

        numAppVersionClicked = recentClickTime ? numAppVersionClicked + 1 : 1;
    }

    @OnClick(R.id.debug_settings)
    public void onDebugSettingsClick() {
        debugSettingsPreferences.showDebugSettings((RichardActivity) getActivity());
    }

    @OnClick(R.id.notification_settings)
    public void onNotificationSettingsClick() {
        ((RichardActivity) getActivity()).loadFragment(new NotificationSettingsFragment());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls all @Bind fields. Callbacks that arrive later reach views only through
        // helpers that first check validateActivityReference.
        ButterKnife.unbind(this);
    }

    /**
     * Skips the announcement when the activity or fragment is invalid, because getString needs the
     * fragment attached.
     */
    private void sendAccessibilityAnnouncement(final int stringResId) {
        if (!validateActivityReference()) {
            return;
        }
        accessibilityHelper.sendAccessibilityAnnouncement(getString(stringResId));
    }

    private void setFingerprintVisibility(final boolean visible) {
        if (!validateActivityReference()) {
            return;
        }
        // Uses GONE rather than INVISIBLE, so a hidden row takes no space in the list.
        final int visibility = visible ? View.VISIBLE : View.GONE;
        fingerprintUnlock.setVisibility(visibility);
    }

    /**
     * Toggles the visibility of the 'Reset PIN' button.
     *
     * @param visible true if the button should be visible, false to hide it
     */
    private void setResetPinVisibility(final boolean visible) {
        if (!validateActivityReference()) {
            return;
        }
        final int visibility = visible ? View.VISIBLE : View.GONE;
        resetPin.setVisibility(visibility);
    }

    /**
     * Maps the cached status string onto the update row. null or UP_TO_DATE hides the update row
     * and annotation and greys the version row; any other value shows them. The three known
     * statuses also set the annotation text. An unlisted status shows the row but leaves the
     * annotation's earlier text in place.
     */
    private void setAppUpdateStatus(final String status) {
        if (!validateActivityReference()) {
            return;
        }

        final boolean isUpdateAvailable =
                status != null && !"UP_TO_DATE".equals(status);

        int stringResourceId = 0;
        if (isUpdateAvailable) {
            switch (status) {
                case "UPDATE_AVAILABLE":
                    stringResourceId = R.string.update_available_body;
                    break;
                case "UPDATE_RECOMMENDED":
                    stringResourceId = R.string.update_recommended_body;
                    break;
                case "UPDATE_REQUIRED":
                    stringResourceId = R.string.update_required_body;
                    break;
                default:
                    LOGGER.debug("Not showing update string since status is {}", status);
                    break;
            }
        }

        final int visibility = isUpdateAvailable ? View.VISIBLE : View.GONE;
        proactiveUpdate.setVisibility(visibility);
        proactiveUpdateVersionAnnotation.setVisibility(visibility);

        // An id of 0 means no matching status was found; setText(0) would fail as a resource
        // lookup, so text is set only for a real id.
        if (stringResourceId != 0) {
            proactiveUpdateVersionAnnotation.setText(stringResourceId);
        }

        // Colors follow the same flag. A pending update gets the normal background and base text
        // color; otherwise the row gets the disabled background and secondary text color.
        final int backgroundColorId = isUpdateAvailable
                ? R.color.background
                : R.color.settings_disabled_background;
        versionDisplayView.setBackgroundColor(
                ContextCompat.getColor(getContext(), backgroundColorId));

        final int labelColorId = isUpdateAvailable ? R.color.base : R.color.secondary;
        versionLabel.setTextColor(
                ContextCompat.getColor(getContext(), labelColorId));
    }

    private void updateAuthTriggerSummary() {
        if (!validateActivityReference()) {
            return;
        }
        authTriggersDisplayString.setText(getAuthTriggerSummary());
    }

    private CharSequence getAuthTriggerSummary() {
        if (!validateActivityReference()) {
            AndroidUtils.dCheck(LOGGER,
                    "Invalid activity reference in getAuthTriggerSummary. Should be guarded before this point.");
            return "";
        }

        // Only the APP_FOREGROUND ingress is checked. Enabled means authentication at app launch;
        // otherwise the summary says payment cards only. These match the two radio choices in
        // AuthTriggersSelectorFragment.
        if (centralAuthenticationManager.isAuthenticationIngressEnabled(
                AuthenticationIngress.APP_FOREGROUND)) {
            return getString(R.string.pref_auth_triggers_app_launch_status);
        }

        return getString(R.string.pref_auth_triggers_payment_cards_status);
    }

    /**
     * Draws the toggle as the right compound drawable, active or default. It then rewrites the
     * content description as the view's text, the separator resource, and the enabled or disabled
     * string. Example: a row labelled X with state true reads X, then the separator, then the
     * enabled string. Only the UI changes here; the manager is never called.
     */
    private void setSliderState(final TextView textView, final boolean state) {
        if (!validateActivityReference()) {
            return;
        }

        final int drawableId = state ? R.drawable.toggle_active : R.drawable.toggle_default;
        textView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(getContext(), drawableId),
                null);

        final String valueString = getString(state
                ? R.string.content_description_settings_authentication_enabled
                : R.string.content_description_settings_authentication_disabled);
        textView.setContentDescription(
                TextUtils.join(
                        getString(R.string.content_description_comma_separator),
                        new String[]{textView.getText().toString(), valueString}));
    }

    /**
     * Checks whether this fragment and its host activity references are currently valid.
     * Logs if the fragment/activity are not valid.
     *
     * @return True if both the fragment and activity references are valid; false, otherwise.
     */
    private boolean validateActivityReference() {
        // Both the host activity and this fragment must be valid. UI helpers return early
        // otherwise, and onStart and onFragmentResume redraw everything once the activity is
        // recreated.
        if (!AndroidUtils.isActivityValid(getActivity()) || !AndroidUtils.isFragmentValid(this)) {
            LOGGER.debug("Invalid activity or fragment reference. " +
                    "UI will be refreshed when activity is recreated.");
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // CREATE_PIN (1) and RESET_PIN (2) are the request codes this fragment launches with; any
        // other code is reported through dCheck.
        switch(requestCode) {
            case CREATE_PIN:
                handleSetPinActivityResult(resultCode);
                break;
            case RESET_PIN:
                handleResetPinActivityResult(resultCode);
                break;
            default:
                AndroidUtils.dCheck(LOGGER, "Unexpected activity result for request " + requestCode);
        }
    }

    private void handleResetPinActivityResult(final int resultCode) {
        if (!validateActivityReference()) {
            return;
        }

        // The reset result only drives announcements, and the PIN method's state is not changed
        // here. A cancelled reset stays silent.
        switch (resultCode) {
            case PinActivity.RESULT_CODE_SUCCEEDED: // PIN updated
                sendAccessibilityAnnouncement(R.string.accessibility_announcement_pin_changed);
                break;
            case PinActivity.RESULT_CODE_FAILURE:
                sendAccessibilityAnnouncement(
                        R.string.accessibility_announcement_pin_changed_failed);
                break;
            case PinActivity.RESULT_CODE_CANCELLED:
                // no-op - no accessibility announcement here.
                break;
            default:
                AndroidUtils.dCheck(LOGGER, "Unexpected result from PinActivity UPDATE: " + resultCode);
                break;

        }
    }

    private void handleSetPinActivityResult(final int resultCode) {
        if (!validateActivityReference()) {
            return;
        }

        switch(resultCode) {
            case PinActivity.RESULT_CODE_SUCCEEDED: // PIN set
                // Only at this point is PIN enabled in the manager. Success shows the reset row.
                // Failure turns the slider off, hides the reset row and announces the failure.
                centralAuthenticationManager.setAuthenticationMethodState(
                        getActivity(),
                        AuthenticationMethod.PIN,
                        true,
                        new CentralAuthenticationManager.SetAuthenticationMethodStateCallback() {
                            @Override
                            public void onSuccess() {
                                LOGGER.debug("Successfully enabled PIN");
                                setResetPinVisibility(true);
                                clickstreamMetricsHelper.logAppEvent("PIN", "Enable");
                                sendAccessibilityAnnouncement(
                                        R.string.accessibility_announcement_pin_enabled);
                            }

                            @Override
                            public void onFailure(final Exception e) {
                                LOGGER.debug("Error enabling PIN", e);
                                setSliderState(pinUnlock, false);
                                setResetPinVisibility(false);
                                sendAccessibilityAnnouncement(
                                        R.string.accessibility_announcement_pin_enabled_failed);
                            }
                        });
                break;
            // A failed or cancelled PinActivity leaves PIN disabled in the manager, so only the
            // slider that onPinUnlockToggle turned on is turned back off.
            case PinActivity.RESULT_CODE_FAILURE:
                LOGGER.debug("Failure setting pin!");
                setSliderState(pinUnlock, false);
                sendAccessibilityAnnouncement(
                        R.string.accessibility_announcement_pin_enabled_failed);
                break;
            case PinActivity.RESULT_CODE_CANCELLED:
                LOGGER.debug("User cancelled setting a PIN");
                setSliderState(pinUnlock, false);
                // no-op - no accessibility announcement here.
                break;
            default:
                AndroidUtils.dCheck(LOGGER, "Unexpected result from PinActivity CREATE: "
                        + resultCode);
                break;
        }
    }

    /**
     * Prompts the user for reauthentication and allows them to reset their PIN, if possible.
     */
    private void resetPin() {
        // Reauthenticates first. If the activity is invalid when that succeeds, it sets the static
        // pinResetScheduled flag, and onStart launches the reset later. Failure or cancel only
        // logs and leaves the PIN unchanged.
        centralAuthenticationManager.reauthenticateIfNeeded(
                getActivity(),
                true,
                true,
                new CentralAuthenticationManager.ReauthenticateIfNeededCallback() {
                    @Override
                    public void onSuccess() {
                        if (!validateActivityReference()) {
                            LOGGER.debug("Activity no longer valid after reauthentication success.");
                            pinResetScheduled = true;
                            return;
                        }
                        startPinReset();
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        LOGGER.debug("Reauthentication failed; not resetting PIN.");
                        return;
                    }

                    @Override
                    public void onCancel() {
                        LOGGER.debug("Reauthentication cancelled; not resetting PIN.");
                        return;
                    }
                });
    }

    /**
     * Starts the UI workflow for resetting a PIN.
     * NOTE: Check first that the user has already reauthenticated.
     */
    private void startPinReset() {
        // Launches PinActivity like startPinCreation, but with the UpdatePin action and the
        // RESET_PIN request code, so the result reaches handleResetPinActivityResult.
        LOGGER.debug("Starting PIN reset workflow.");

        final FragmentActivity activity = getActivity();

        final Bundle extras = new Bundle();
        final Intent intent = new Intent(activity, PinActivity.class);
        extras.putString(
                "RequestId",
                UUID.randomUUID().toString());
        intent.putExtras(extras);
        intent.setAction("com.amazon.ihm.richard.PinActivity.UpdatePin");

        startActivityForResult(intent, RESET_PIN);
    }

    /**
     * Sub-screen with two radio buttons that choose when authentication is required: payment cards
     * only, or at app launch. The choice is stored as the APP_FOREGROUND ingress being off or on.
     * Either choice writes that state to the manager and then leaves the screen, whether the write
     * succeeds or fails.
     */
    public static final class AuthTriggersSelectorFragment extends Fragment implements RichardFragment {
        @Bind(R.id.payment_cards_only)
        RadioButton paymentCardsRadio;
        @Bind(R.id.app_launch)
        RadioButton appLaunchRadio;

        private CentralAuthenticationManager centralAuthenticationManager;
        private ClickstreamMetricsHelper clickstreamMetricsHelper;
        private AccessibilityHelper accessibilityHelper;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            RichardApplication application = RichardApplication.fromContext(getActivity());
            centralAuthenticationManager = application.getCentralAuthenticationManager();
            clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
            accessibilityHelper = application.getAccessibilityHelper();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.settings_trigger_select, container, false);
            ButterKnife.bind(this, root);

            accessibilityHelper.setCustomAccessibilityClickAction(
                    paymentCardsRadio,
                    R.string.accessibility_click_action_select_authentication_requirement);
            accessibilityHelper.setCustomAccessibilityClickAction(
                    appLaunchRadio,
                    R.string.accessibility_click_action_select_authentication_requirement);

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ButterKnife.unbind(this);
        }

        @Override
        public void onStart() {
            super.onStart();

            // The radios are set from the manager on each start, with exactly one checked, so the
            // screen shows the stored state and not the last tap.
            final boolean appLaunchTriggerEnabled =
                    centralAuthenticationManager.isAuthenticationIngressEnabled(
                            AuthenticationIngress.APP_FOREGROUND);
            paymentCardsRadio.setChecked(!appLaunchTriggerEnabled);
            appLaunchRadio.setChecked(appLaunchTriggerEnabled);
        }

        @Override
        public String getHeaderString() {
            // No guard for a 0 or invalid resource is needed, because getHeader always returns
            // pref_auth.
            return getString(getHeader());
        }

        @Override
        public RichardActivity.NavigationMenuIconType getNavigationMenuIconType() {
            return RichardActivity.NavigationMenuIconType.LIGHT;
        }

        @Override
        public void onFragmentResume() {
        }

        @OnClick(R.id.payment_cards_only)
        public void onPaymentCardsOnlySelected() {
            LOGGER.debug("User selected payment cards trigger.");
            centralAuthenticationManager.setAuthenticationIngressState(
                    AuthenticationIngress.APP_FOREGROUND,
                    false,
                    new CentralAuthenticationManager.SetAuthenticationIngressStateCallback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("App foreground disabled successfully.");
                            clickstreamMetricsHelper.logAppEvent(
                                    "AuthTrigger", "PaymentOnly");
                            accessibilityHelper.sendAccessibilityAnnouncement(
                                    getString(R.string.accessibility_announcement_authentication_paymentcards));
                            // Both outcomes dismiss the picker; a failure is only announced, and
                            // the radios are not reset.
                            dismissFragment();
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            LOGGER.error("Error disabling app foreground auth.", e);
                            accessibilityHelper.sendAccessibilityAnnouncement(
                                    getString(R.string.accessibility_announcement_authentication_failed));
                            dismissFragment();
                        }
                    }
            );
        }

        @OnClick(R.id.app_launch)
        public void onAppLaunchSelected() {
            LOGGER.debug("User selected app launch trigger.");
            centralAuthenticationManager.setAuthenticationIngressState(
                    AuthenticationIngress.APP_FOREGROUND,
                    true,
                    new CentralAuthenticationManager.SetAuthenticationIngressStateCallback() {
                        @Override
                        public void onSuccess() {
                            LOGGER.debug("App foreground enabled successfully.");
                            clickstreamMetricsHelper.logAppEvent("AuthTrigger", "AppLaunch");
                            accessibilityHelper.sendAccessibilityAnnouncement(
                                    getString(R.string.accessibility_announcement_authentication_applaunch));
                            dismissFragment();
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            LOGGER.error("Error enabling app foreground auth.", e);
                            accessibilityHelper.sendAccessibilityAnnouncement(
                                    getString(R.string.accessibility_announcement_authentication_failed));
                            dismissFragment();
                        }
                    });
        }

        /**
         * Pops the top back-stack entry. With an empty back stack nothing happens, and the picker
         * stays on screen.
         */
        private void dismissFragment() {
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }

        @Override
        public int getHeader() {
            return R.string.pref_auth;
        }

        @Override
        public boolean isModal() {
            return false;
        }
    }

    /**
     * Called from every onFragmentResume, so the debug row's visibility is re-read each time the
     * user returns to this screen.
     */
    private void showDebugSettingsIfEnabled() {
        // Show Debug settings only if they are enabled in the debug preferences.
        debugSettingsView.setVisibility(
                debugSettingsPreferences.isDebugSettingsEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every onStart, so the notification row is re-evaluated each time the screen becomes
     * visible.
     */
    private void showNotificationSettingsIfEnabled() {
        // Show Notification settings only if the weblab helper allows the opt-out notification.
        notificationSettings.setVisibility(weblabHelper.shouldShowOptOutNotification()
                ? View.VISIBLE : View.GONE);
    }
}
