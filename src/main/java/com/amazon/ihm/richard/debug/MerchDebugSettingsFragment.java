/*
 * Debug form that builds a merch request from a page type, a page id and a set of slots, and then
 * opens MerchFragment with it. The input handlers update the shared fields pageType, pageId and
 * slots, and after each change they re-evaluate whether submit is allowed. Submitting also needs a
 * preferred store from StoresCacheManager; without one the user gets a toast instead. onCreate
 * must run before any submit, and onCreateView must run before any slot change, because each of
 * them creates state that the handlers rely on.
 */
package com.amazon.ihm.richard.debug;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.merch.MerchFragment;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MerchDebugSettingsFragment extends RichardFragmentBase {
    /**
     * Translates check box ids into the slot names passed to MerchFragment. For example, slot3
     * becomes "mobile-3" and slot_title becomes "title".
     */
    private static final Map<Integer, String> ID_TO_SLOT = ImmutableMap.<Integer, String>builder()
            .put(R.id.slot_title, "title")
            .put(R.id.slot1, "mobile-1")
            .put(R.id.slot2, "mobile-2")
            .put(R.id.slot3, "mobile-3")
            .put(R.id.slot4, "mobile-4")
            .put(R.id.slot5, "mobile-5")
            .put(R.id.slot6, "mobile-6")
            .put(R.id.slot7, "mobile-7")
            .put(R.id.slot8, "mobile-8")
            .put(R.id.slot9, "mobile-9")
            .put(R.id.slot10, "mobile-10")
            .build();
    /**
     * Translates radio button ids into the page type string that is sent with the request.
     */
    private static final Map<Integer, String> ID_TO_PAGE_TYPE = ImmutableMap.<Integer, String>builder()
            .put(R.id.page_type_browse, "BROWSE")
            .put(R.id.page_type_detail, "DETAIL")
            .put(R.id.page_type_search, "SEARCH")
            .build();

    /**
     * Enabled only when enableSubmitButtonIfPossible finds all three inputs present; it is null
     * between onDestroyView and the next onCreateView.
     */
    @Bind(R.id.submit_button)
    View submitButton;

    private StoresCacheManager storesCacheManager;

    private String pageType;

    private String pageId;

    /**
     * Slot names in the order they were checked. Checking slot2 and then the title gives
     * ["mobile-2", "title"].
     */
    private List<String> slots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance. onSubmitButtonClicked depends on it, so that method
        // needs onCreate to have run first.
        storesCacheManager = RichardApplication.fromContext(getContext()).getStoresCacheManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_settings_merch, container, false);
        ButterKnife.bind(this, view);
        // Each new view starts with an empty list, so slots checked in an earlier view do not
        // carry over into this one.
        slots = new ArrayList<>();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public int getHeader() {
        return 0;
    }

    @Override
    public String getHeaderString() {
        return "Merch Debug Settings";
    }

    @OnTextChanged(value = R.id.page_id, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void onPageIdEdited(final Editable s) {
        // Empty text sets pageId to "", which disables submit just as null would.
        pageId = s.toString();
        enableSubmitButtonIfPossible();
    }

    @OnCheckedChanged({R.id.page_type_browse, R.id.page_type_detail, R.id.page_type_search})
    public void onPageTypeSelected(final RadioButton button, final boolean value) {
        final String pageType = ID_TO_PAGE_TYPE.get(button.getId());
        // Moving the selection between radio buttons fires an uncheck on the old button and a
        // check on the new one. Clearing only on a matching uncheck keeps the new value whatever
        // the order: with pageType "DETAIL", an uncheck of browse changes nothing.
        if (value) {
            this.pageType = pageType;
        } else if (Objects.equal(this.pageType, pageType)) {
            this.pageType = null;
        }
        enableSubmitButtonIfPossible();
    }

    @OnCheckedChanged({R.id.slot_title, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5,
            R.id.slot6, R.id.slot7, R.id.slot8, R.id.slot9, R.id.slot10})
    public void onSlotChecked(final CheckBox button, final boolean checked) {
        final String slot = ID_TO_SLOT.get(button.getId());
        // A checked-change callback fires only when the state actually changes, so each slot is
        // added once. remove then drops that single entry.
        if (checked) {
            slots.add(slot);
        } else {
            slots.remove(slot);
        }
        enableSubmitButtonIfPossible();
    }

    @OnClick(R.id.submit_button)
    public void onSubmitButtonClicked() {
        final RichardActivity richardActivity = getRichardActivity();
        // With no preferred store the request cannot be built, so the method shows an error toast
        // and opens nothing.
        if (storesCacheManager.getPreferredStoreId() == null) {
            Toast.makeText(richardActivity, R.string.merch_debug_no_store_selected_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes the current slots list itself to MerchFragment.newInstance, along with the page
        // type and page id.
        richardActivity.loadFragment(MerchFragment.newInstance(
                storesCacheManager.getPreferredStoreId(), "A34V4G3MQW03R4", pageType, pageId, slots));
    }

    private void enableSubmitButtonIfPossible() {
        // Requires all three inputs: a page id of "abc" with "SEARCH" selected but no slots still
        // disables submit.
        if (Strings.isNullOrEmpty(pageId)
                || Strings.isNullOrEmpty(pageType)
                || slots.isEmpty()) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
