/*
 * Debug screen that lists every Weblab constant, one row each, with a dropdown for choosing that
 * weblab's treatment. Choosing any treatment other than OFF stores a local override through
 * MobileWeblabManager, and choosing OFF removes the override. The fragment fetches the manager in
 * onCreate, and the inner row holders read it both when a row is bound and when a selection is
 * made.
 */
package com.amazon.ihm.richard.debug;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.DropdownView;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.weblab.MobileWeblabManager;
import com.amazon.ihm.richard.weblab.Weblab;
import com.amazon.ihm.richard.weblab.WeblabTreatment;

public class WeblabDebugSettingsFragment extends RichardFragmentBase {
    @Bind(R.id.recycler_view_weblab_list)
    RecyclerView weblabListRecyclerView;

    private MobileWeblabManager weblabManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before any row is bound, because the inner holders read weblabManager
        // through the enclosing fragment.
        weblabManager = RichardApplication.fromContext(getContext()).getMobileWeblabManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_settings_weblab, container, false);
        ButterKnife.bind(this, view);
        // The adapter is created again with each new view, so its rows are rebuilt from
        // Weblab.values() every time.
        weblabListRecyclerView.setAdapter(new WeblabOverridesAdapter());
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
        return "Weblab Debug Settings";
    }

    /**
     * It is an inner class so it can reach the fragment's weblabManager, and it acts as its own
     * dropdown selection listener.
     */
    class WeblabListItemViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
        @Bind(R.id.weblab_overrides_dropdown)
        DropdownView dropdownView;

        /**
         * The weblab currently shown in this row; it is replaced whenever a recycled holder is
         * bound to a new position.
         */
        private Weblab weblab;

        public WeblabListItemViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindWeblabItem(final Weblab weblab) {
            this.weblab = weblab;
            // Passes this holder as the selection listener, so choices in the dropdown reach
            // onItemSelected.
            dropdownView.configureDropdown(WeblabTreatment.getTreatmentNames(), this);
            dropdownView.setLabel(weblab.name());

            // A weblab with no local override shows OFF, which matches the state that selecting
            // OFF restores.
            if (weblabManager.isOverriddenLocally(weblab)) {
                dropdownView.setSelection(weblabManager.getWeblabTreatment(weblab).name());
            } else {
                dropdownView.setSelection(WeblabTreatment.OFF.name());
            }
        }

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            // valueOf throws IllegalArgumentException if the dropdown text is not the exact name
            // of a WeblabTreatment constant.
            final WeblabTreatment weblabTreatment = WeblabTreatment.valueOf(dropdownView.getValue());
            if (weblabTreatment == WeblabTreatment.OFF) {
                weblabManager.removeOverride(weblab);
            } else {
                weblabManager.setOverride(weblab, weblabTreatment);
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    }

    private class WeblabOverridesAdapter extends RecyclerView.Adapter<WeblabListItemViewHolder> {
        private final Weblab[] weblabs;

        WeblabOverridesAdapter() {
            // The rows follow the declaration order of the Weblab constants.
            weblabs = Weblab.values();
        }

        @Override
        public WeblabListItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.weblab_overrides_list_item, parent, false);
            return new WeblabListItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final WeblabListItemViewHolder holder, final int position) {
            // Binding resets the holder's weblab and its selected treatment, so a recycled row
            // never shows the state of its previous weblab.
            holder.bindWeblabItem(weblabs[position]);
        }

        @Override
        public int getItemCount() {
            return weblabs.length;
        }
    }
}
