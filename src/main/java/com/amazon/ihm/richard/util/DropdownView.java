/*
 * A horizontal row holding a label and a spinner inflated from a layout. Callers fill the spinner
 * through configureDropdown, then read or change the chosen string with getValue and setSelection,
 * which both depend on the adapter installed there.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Horizontal view with a text label and a dropdown spinner.
 */
public class DropdownView extends LinearLayout {
  private static final Logger LOGGER = LoggerFactory.getLogger(DropdownView.class);

  private Context context;
  private TextView textView;
  private Spinner dropdown;

  public DropdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context, attrs);
  }

  public DropdownView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context, attrs);
  }

  /**
   * Both constructors route here. The layout is inflated into this view, so the lookups below find
   * the label and the spinner among its children.
   */
  private void initialize(Context context, AttributeSet attrs) {
    this.context = context;
    this.setOrientation(HORIZONTAL);
    inflate(context, R.layout.dropdown_view, this);

    textView = (TextView) ButterKnife.findById(this, R.id.text_view);
    dropdown = (Spinner) ButterKnife.findById(this, R.id.treatment_dropdown);
  }

  public void configureDropdown(List<String> items, AdapterView.OnItemSelectedListener listener) {
    ArrayAdapter<String> treatmentDropdownAdapter =
        new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
    treatmentDropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    dropdown.setOnItemSelectedListener(listener);
    dropdown.setAdapter(treatmentDropdownAdapter);
  }

  public void setSelection(String toSelect) {
    // The cast relies on configureDropdown having installed an ArrayAdapter of strings. Matching
    // uses the adapter's equals-based lookup, and a string that is not in the list gives position
    // -1.
    ArrayAdapter<String> treatmentDropdownAdapter = (ArrayAdapter<String>) dropdown.getAdapter();
    int index = treatmentDropdownAdapter.getPosition(toSelect);
    dropdown.setSelection(index);
  }

  public String getValue() {
    // When the item list is empty there is no selected item, and this call throws
    // NullPointerException.
    return dropdown.getSelectedItem().toString();
  }

  public void setLabel(CharSequence text) {
    textView.setText(text);
  }
}
