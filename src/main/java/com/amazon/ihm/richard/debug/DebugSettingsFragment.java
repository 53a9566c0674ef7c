/*
 * Screen that shows and edits debug settings held in DebugSettingsPreferences: a master toggle, an
 * update-channel radio group, two credit-card challenge toggles and links to the merch and weblab
 * debug screens. onCreate fetches the preferences object from the application, onCreateView
 * inflates the layout and binds the views, and onActivityCreated fills the controls from stored
 * values. That order matters, because the bound fields and preferences must exist before
 * onActivityCreated reads them. Each toggle handler flips the control's current state, saves the
 * new value and then updates the control.
 */
package com.amazon.ihm.richard.debug;

import static com.amazon.ihm.richard.debug.DebugSettingsPreferencesBase.PREF_CC_CHALLENGE_FORCED_ENABLED;
import static com.amazon.ihm.richard.debug.DebugSettingsPreferencesBase.PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.ToggleView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSettingsFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugSettingsFragment.class);

    @Bind(R.id.debug_settings_item)
    ToggleView debugSettingsToggle;

    @Bind(R.id.debug_settings_container)
    ViewGroup debugSettingsContainer;

    @Bind(R.id.debug_settings_update_channel)
    RadioGroup updateChannelGroup;

    @Bind(R.id.credit_card_challenge_force_challenge)
    ToggleView creditCardChallengeForceEnabled;

    @Bind(R.id.credit_card_challenge_bypass_vetset_toggle)
    ToggleView creditCardChallengeBypassVetSetToggle;

    private DebugSettingsPreferences debugSettingsPreferences;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which reads every control's initial state from this
        // object.
        debugSettingsPreferences = RichardApplication.fromContext(getContext()).getDebugSettingsPreferences();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_settings, container, false);
        // Fills the @Bind fields and click handlers; they stay null until this point and again
        // after unbind.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields so the fragment holds no references to the destroyed view
        // hierarchy.
        ButterKnife.unbind(this);
    }

    @Override
    public int getHeader() {
        return R.string.debug_settings;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the whole settings container when the master switch is off.
        updateDebugSettingsContainerVisibility();
        setupUpdateChannelRadio();
        debugSettingsToggle.setChecked(debugSettingsPreferences.isDebugSettingsEnabled());
        creditCardChallengeForceEnabled.setChecked(debugSettingsPreferences.isEnabled(PREF_CC_CHALLENGE_FORCED_ENABLED));
        creditCardChallengeBypassVetSetToggle.setChecked(
                debugSettingsPreferences.isEnabled(PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED));
    }

    @OnClick(R.id.debug_settings_item)
    public void onDebugSettingsToggled(final ToggleView view) {
        // The new value is the inverse of what the control shows now; it is saved first and the
        // control is then set to match.
        final boolean checked = !view.isChecked();
        debugSettingsPreferences.setDebugSettingsEnabled(checked);
        view.setChecked(checked);
        // Re-read from preferences rather than taken from checked, so a preferences object that
        // ignores the write keeps the container hidden.
        updateDebugSettingsContainerVisibility();
    }

    @OnClick(R.id.credit_card_challenge_force_challenge)
    public void onCreditCardChallengeForceChallengeToggled() {
        // Saved through setValue, which has no precondition for this key, so the value is always
        // stored.
        final boolean checked = !creditCardChallengeForceEnabled.isChecked();
        debugSettingsPreferences.setValue(PREF_CC_CHALLENGE_FORCED_ENABLED, checked);
        creditCardChallengeForceEnabled.setChecked(checked);
    }

    @OnClick(R.id.credit_card_challenge_bypass_vetset)
    public void onCreditCardChallengeBypassVetSetToggled() {
        final boolean checked = !creditCardChallengeBypassVetSetToggle.isChecked();
        debugSettingsPreferences.setValue(PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED, checked);
        creditCardChallengeBypassVetSetToggle.setChecked(checked);
    }

    @OnClick(R.id.debug_settings_merch)
    public void onMerchDebugSettingsClicked() {
        getRichardActivity().loadFragment(new MerchDebugSettingsFragment());
    }

    @OnClick(R.id.debug_settings_weblab)
    public void onWeblabDebugSettingsClicked() {
        getRichardActivity().loadFragment(new WeblabDebugSettingsFragment());
    }

    /**
     * GONE rather than INVISIBLE, so the hidden settings take no layout space.
     */
    private void updateDebugSettingsContainerVisibility() {
        final boolean debugSettingsEnabled = debugSettingsPreferences.isDebugSettingsEnabled();
        debugSettingsContainer.setVisibility(debugSettingsEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupUpdateChannelRadio()  {
        // Any stored value other than "canary" or "dev" selects the stable button.
        final String updateChannel = debugSettingsPreferences.getUpdateChannel();
        final int id = getIdForUpdateChannel(updateChannel);
        // Checked before the listener is attached, so setting the initial selection does not write
        // back or post an update-channel event.
        updateChannelGroup.check(id);
        updateChannelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Maps the button id back to a channel name; any id other than canary or dev maps
                // to "stable".
                String update = getUpdateChannelForId(checkedId);
                debugSettingsPreferences.setUpdateChannel(update);
            }
        });
    }

    /**
     * Inverse of getUpdateChannelForId for the three known channels, with "stable" as the fallback
     * in both directions.
     */
    private int getIdForUpdateChannel(final String updateChannel) {
        switch (updateChannel) {
            case "canary":
                return R.id.update_channel_canary;
            case "dev":
                return R.id.update_channel_dev;
            default:
                return R.id.update_channel_stable;
        }
    }

    private String getUpdateChannelForId(int id) {
        switch (id) {
            case R.id.update_channel_canary:
                return "canary";
            case R.id.update_channel_dev:
                return "dev";
            default:
                return "stable";
        }
    }
}
