/*
 * Lays out the help list as every cached category in order, then a legal-information row, then a
 * contact-us row. All rows share one layout and HelpCategoryViewHolder. The positions of the two
 * fixed rows are computed from the category count. Each row gets a listener that forwards the tap
 * to the HelpCategoryOnClickListener supplied by the screen.
 */
package com.amazon.ihm.richard.help;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpFragmentAdapter extends RecyclerView.Adapter<HelpCategoryViewHolder> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpFragmentAdapter.class);

    /**
     * Three row kinds, one per fixed position rule; all of them inflate the same layout.
     */
    static final int DYNAMIC_CATEGORY = 1;
    static final int LEGAL_INFORMATION = 2;
    static final int CONTACT_US = 3;

    private final List<HelpContentNode> helpContentNodes;
    private final HelpCategoryOnClickListener helpCategoryOnClickListener;

    public interface HelpCategoryOnClickListener {

        void onContactUsClick();

        void onLegalInformationClick();

        void onCategoryClick(HelpContentNode helpContentNode);
    }

    public HelpFragmentAdapter(final List<HelpContentNode> helpContentNodes, final HelpCategoryOnClickListener helpCategoryOnClickListener) {
        // Copied, so later changes to the caller's list cannot shift positions under the
        // RecyclerView.
        this.helpContentNodes = ImmutableList.copyOf(helpContentNodes);
        this.helpCategoryOnClickListener = helpCategoryOnClickListener;
    }

    @Override
    public int getItemViewType(final int position) {
        // Example with 3 categories: positions 0 to 2 are categories, 3 is legal information and 4
        // is contact us. With no categories, 0 is legal information and 1 is contact us.
        if (position == helpContentNodes.size()) {
            return LEGAL_INFORMATION;
        } else if (position == helpContentNodes.size() + 1) {
            return CONTACT_US;
        } else {
            return DYNAMIC_CATEGORY;
        }
    }

    @Override
    public HelpCategoryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
        case DYNAMIC_CATEGORY:
        case LEGAL_INFORMATION:
        case CONTACT_US:
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_category_viewholder, parent, false);
            return new HelpCategoryViewHolder(itemView);
        }
        // Only reached for a view type that getItemViewType never returns.
        AndroidUtils.dCheck(LOGGER, "Unexpected view type: " + viewType);
        return null;
    }

    @Override
    public void onBindViewHolder(final HelpCategoryViewHolder holder, final int position) {
        // These position checks mirror getItemViewType, so each row's content matches the type
        // chosen for it.
        if (helpContentNodes.size() == position) {
            holder.bind(R.string.legal_title, new OnLegalInformationClickListener());
        } else if (helpContentNodes.size() + 1 == position) {
            holder.bind(R.string.contact_us_title, new OnContactUsClickListener());
        } else {
            if (holder != null) {
                final HelpContentNode helpContentNode = helpContentNodes.get(position);
                // Category names go through Html.fromHtml, so markup in the JSON is shown styled
                // rather than as literal tags.
                holder.bind(Html.fromHtml(helpContentNode.getCategoryName()), new OnDynamicCategoryClickListener(helpContentNode));
            } else {
                AndroidUtils.dCheck(LOGGER, "No help view holder provided.");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed rows follow the categories.
        return helpContentNodes.size() + 2;
    }

    private final class OnDynamicCategoryClickListener implements View.OnClickListener {

        /**
         * Holds the node bound to its row, so a tap reports that category without looking the
         * position up again.
         */
        private final HelpContentNode helpContentNode;

        private OnDynamicCategoryClickListener(final HelpContentNode helpContentNode) {
            this.helpContentNode = helpContentNode;
        }

        @Override
        public void onClick(final View v) {
            helpCategoryOnClickListener.onCategoryClick(helpContentNode);
        }

    }

    private final class OnLegalInformationClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            helpCategoryOnClickListener.onLegalInformationClick();

        }
    }

    private final class OnContactUsClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            helpCategoryOnClickListener.onContactUsClick();
        }
    }
}
