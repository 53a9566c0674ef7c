/*
 * A RecyclerView holder for a section header: bind finds the header TextView by the id given at
 * construction and sets its text from the given string resource, so one class can serve each trip
 * section header.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TripSummariesHeaderViewHolder extends RecyclerView.ViewHolder {
    private final int headerResource;
    private final int headerStringResource;

    /**
     * Both ids are fixed per holder; bind reads them again on every call.
     */
    public TripSummariesHeaderViewHolder(View itemView, int headerResource, int headerStringResource) {
        super(itemView);
        this.headerResource = headerResource;
        this.headerStringResource = headerStringResource;
    }

    public void bind(int tripCount) {
        final TextView header = ButterKnife.findById(itemView, headerResource);
        final String headerString = itemView.getResources().getString(headerStringResource);
        header.setText(headerString);
    }
}
