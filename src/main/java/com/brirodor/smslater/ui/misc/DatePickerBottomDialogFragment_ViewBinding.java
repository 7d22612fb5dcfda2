/*
 * Binds the fragment's datePicker1 field to its view in the inflated layout, and nulls it again in
 * unbind.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class DatePickerBottomDialogFragment_ViewBinding implements Unbinder {
  private DatePickerBottomDialogFragment target;

  @UiThread
  public DatePickerBottomDialogFragment_ViewBinding(DatePickerBottomDialogFragment target,
      View source) {
    this.target = target;

    target.datePicker1 = Utils.findRequiredViewAsType(source, R.id.datePicker1, "field 'datePicker1'", DatePicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DatePickerBottomDialogFragment target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.datePicker1 = null;
  }
}
