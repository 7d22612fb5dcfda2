/*
 * Binds EditCustomTemplateActivity's etCustomTemplate and tvTestResult fields to their views by id
 * under a root view, requiring each view to exist with the right type. Unbind nulls both fields.
 */
package com.brirodor.smslater.ui.rule;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class EditCustomTemplateActivity_ViewBinding implements Unbinder {
    private EditCustomTemplateActivity target;

    @UiThread
    public EditCustomTemplateActivity_ViewBinding(EditCustomTemplateActivity target, View source) {
        this.target = target;

        target.etCustomTemplate = Utils.findRequiredViewAsType(source, R.id.etCustomTemplate, "field 'etCustomTemplate'", EditText.class);
        target.tvTestResult = Utils.findRequiredViewAsType(source, R.id.tvTestResult, "field 'tvTestResult'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EditCustomTemplateActivity target = this.target;
        // Unbinding twice throws, since the first call drops the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCustomTemplate = null;
        target.tvTestResult = null;
    }
}
