/*
 * Binds the fragment's timePicker1 field to the R.id.timePicker1 view under a given root, failing
 * if that view is missing or is not a TimePicker, and clears the field again on unbind.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class TimePickerBottomDialogFragment_ViewBinding implements Unbinder {
    private TimePickerBottomDialogFragment target;

    @UiThread
    public TimePickerBottomDialogFragment_ViewBinding(TimePickerBottomDialogFragment target, View source) {
        this.target = target;

        target.timePicker1 = Utils.findRequiredViewAsType(source, R.id.timePicker1, "field 'timePicker1'", TimePicker.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TimePickerBottomDialogFragment target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.timePicker1 = null;
    }
}
