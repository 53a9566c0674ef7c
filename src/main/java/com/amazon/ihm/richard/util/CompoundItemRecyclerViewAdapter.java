/*
 * Flattens a two-level list of parents and their children into the single position sequence that
 * RecyclerView uses. Subclasses give the parent count, each parent's child count, and binding and
 * view types in terms of parent and child indices. The final overrides map a flat position back to
 * that pair. The per-parent child counts are cached in childItemCounts, filled on first use and
 * rebuilt only when the adapter's full onChanged notification fires. Range notifications leave the
 * cache as it is.
 */
package com.amazon.ihm.richard.util;

import android.support.v7.widget.RecyclerView;

import com.amazon.ihm.android.common.StricterMode;

public abstract class CompoundItemRecyclerViewAdapter <ViewHolder extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<ViewHolder> {
	private int[] childItemCounts;

	protected CompoundItemRecyclerViewAdapter() {
		super();

		// Registered in the constructor so that notifyDataSetChanged rebuilds the cached counts
		// before RecyclerView asks for positions again.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				populateActiveChildItemCounts();
			}
		});
	}

	public abstract int getParentItemCount();
	public abstract int getChildItemCount(final int parentPosition);
	public abstract void onBindViewHolder(ViewHolder holder, final int parentPosition, final int childPosition);
	public int getItemViewType(final int parentPosition, final int childPosition) {
		return 0;
	}

	@Override
	public final void onBindViewHolder(ViewHolder holder, int position) {
		final CompoundPosition compoundPosition = localize(position);
		onBindViewHolder(holder, compoundPosition.parentPosition, compoundPosition.childPosition);
	}

	@Override
	public final int getItemViewType(int position) {
		final CompoundPosition compoundPosition = localize(position);
		return getItemViewType(compoundPosition.parentPosition, compoundPosition.childPosition);
	}

	@Override
	public final int getItemCount() {
		int itemCount = 0;
		// The loop length comes from the cached parent count, while each child count is read fresh
		// from the subclass.
		for (int parentPosition = 0; parentPosition < getActiveChildItemCounts().length; parentPosition++) {
			itemCount += getChildItemCount(parentPosition);
		}
		return itemCount;
	}

	private int[] getActiveChildItemCounts() {
		StricterMode.expectMainThread();

		if (childItemCounts == null) {
			populateActiveChildItemCounts();
		}

		return childItemCounts;
	}

	private void populateActiveChildItemCounts() {
		StricterMode.expectMainThread();

		final int parentItemCount = getParentItemCount();
		childItemCounts = new int[parentItemCount];
		for (int i = 0; i < parentItemCount; i++) {
			childItemCounts[i] = getChildItemCount(i);
		}
	}

	private final class CompoundPosition {
		private final int parentPosition;
		private final int childPosition;

		/**
		 * Walks the cached counts, adding each parent's count until the position falls inside one.
		 * With counts [2, 0, 3] and position 3, parent 0 covers 0 to 1 (sum becomes 2), parent 1
		 * is empty and is skipped, and parent 2 covers 2 to 4, giving parent 2 and child 1. A
		 * position past the total ends with the parent index equal to the parent count.
		 */
		private CompoundPosition(int adapterPosition) {
			int[] childItemCounts = getActiveChildItemCounts();
			int parentPosition;
			int childPosition;

			int sum = 0;
			int currentLength = childItemCounts.length;
			for (parentPosition = 0; parentPosition < currentLength; parentPosition++) {
				if (adapterPosition < sum + childItemCounts[parentPosition]) {
					break;
				}

				sum += childItemCounts[parentPosition];
			}

			childPosition = adapterPosition - sum;

			this.parentPosition = parentPosition;
			this.childPosition = childPosition;
		}
	}

	private CompoundPosition localize(int adapterPosition) {
		StricterMode.expectMainThread();

		return new CompoundPosition(adapterPosition);
	}
}
