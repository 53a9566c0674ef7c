/*
 * Connects the merch debug form's views to a MerchDebugSettingsFragment, wiring the submit button,
 * three page-type radio buttons, eleven slot check boxes and the page id text field to the
 * fragment's handler methods. bind looks up each view by id in source and keeps only the submit
 * button as a field on the target. Every other view gets a listener that captures target and calls
 * straight into it. Because the listeners are attached during bind, the fragment's handlers can
 * run as soon as the user touches the form.
 */
package com.amazon.ihm.richard.debug;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

/**
 * Binder for MerchDebugSettingsFragment and its subclasses; it holds no state of its own, so one
 * instance can bind any number of targets.
 */
public class MerchDebugSettingsFragment$$ViewBinder<T extends MerchDebugSettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call fails with an error naming the quoted field or method when the id
   * is absent from source, so a layout missing any of these fourteen ids cannot be bound at all.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.submit_button, "field 'submitButton' and method 'onSubmitButtonClicked'");
    target.submitButton = view;
    // ButterKnife's debouncing listener drops further clicks that arrive before the current one is
    // handled, so a fast double tap opens the merch screen once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onSubmitButtonClicked();
      }
    });
    // The browse, detail and search radio buttons all share onPageTypeSelected; the handler tells
    // them apart by view id rather than by which listener fired.
    view = finder.findRequiredView(source, R.id.page_type_browse, "method 'onPageTypeSelected'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        // castParam turns the listener's first argument into the RadioButton the handler expects.
        // The quoted names appear only in the error raised if that cast fails.
        target.onPageTypeSelected(finder.<RadioButton>castParam(button, "onCheckedChanged", 0, "onPageTypeSelected", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.page_type_detail, "method 'onPageTypeSelected'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onPageTypeSelected(finder.<RadioButton>castParam(button, "onCheckedChanged", 0, "onPageTypeSelected", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.page_type_search, "method 'onPageTypeSelected'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onPageTypeSelected(finder.<RadioButton>castParam(button, "onCheckedChanged", 0, "onPageTypeSelected", 0), checked);
      }
    });
    // All ten numbered slot boxes and the title box below go to onSlotChecked, which maps each
    // view id to a slot name.
    view = finder.findRequiredView(source, R.id.slot1, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The cast to CheckBox matches the handler's parameter type; a view of another kind at
        // this id would fail here rather than in the handler.
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot2, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot3, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot4, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot5, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot6, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot7, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot8, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot9, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    view = finder.findRequiredView(source, R.id.slot10, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    // The title box shares the slot handler, so "title" is stored in the same list as the numbered
    // slots.
    view = finder.findRequiredView(source, R.id.slot_title, "method 'onSlotChecked'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onSlotChecked(finder.<CheckBox>castParam(button, "onCheckedChanged", 0, "onSlotChecked", 0), checked);
      }
    });
    // The page id field is cast to TextView only to add a TextWatcher; the view is not kept as a
    // field.
    view = finder.findRequiredView(source, R.id.page_id, "method 'onPageIdEdited'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Only this callback is forwarded. It passes the live Editable, so the handler sees the full
      // text after each edit, including deletions down to an empty string.
      @Override public void afterTextChanged(Editable editable) {
        target.onPageIdEdited(editable);
      }

      // The TextWatcher interface requires this method; it does nothing because the fragment only
      // needs the text after the change.
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      // Required by TextWatcher as well, and left empty for the same reason.
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
      }
    });
  }

  /**
   * Only submitButton was stored on the target, so it is the only field to clear. The listeners
   * belong to the views and go away along with them.
   */
  @Override public void unbind(T target) {
    target.submitButton = null;
  }
}
