/*
 * Wires the bag selection sheet's views into its fragment. bind finds the recycler view and the
 * add button by id, casts them and stores them in the fragment's fields. It also attaches
 * debounced click listeners that call onClickAdd and onClickCancel. The cancel button only gets a
 * listener and is never kept in a field. unbind clears the two stored view fields.
 */
package com.amazon.ihm.richard.bags;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.ButtonWithFont;

public class BagSelectionBottomSheetDialogFragment$$ViewBinder<T extends BagSelectionBottomSheetDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the layout lacks this id, so each id
    // bound here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.bags_recycler_view, "field 'bagsRecyclerView'");
    target.bagsRecyclerView = finder.<RecyclerView>castView(view, R.id.bags_recycler_view, "field 'bagsRecyclerView'");
    view = finder.findRequiredView(source, R.id.bags_add_button, "field 'addButton' and method 'onClickAdd'");
    target.addButton = finder.<ButtonWithFont>castView(view, R.id.bags_add_button, "field 'addButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAdd();
      }
    });
    view = finder.findRequiredView(source, R.id.bags_cancel_button, "method 'onClickCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override public void unbind(T target) {
    target.bagsRecyclerView = null;
    target.addButton = null;
  }
}
