/*
 * Connects EditFwdContentSettingsActivity's fields to their views by id under a root view,
 * requiring each view to exist with the expected type. For cbCustomSuffix it also installs a
 * checked-change listener that passes the new state to onCheckChangedOfCustomSuffix. It keeps that
 * view so unbind can remove the listener after clearing the fields.
 */
package com.brirodor.smslater.ui.rule;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class EditFwdContentSettingsActivity_ViewBinding implements Unbinder {
    private EditFwdContentSettingsActivity target;

    /**
     * Held separately because unbind nulls target.cbCustomSuffix before it detaches the listener.
     */
    private View cbCustomSuffixView;

    @UiThread
    public EditFwdContentSettingsActivity_ViewBinding(EditFwdContentSettingsActivity target, View source) {
        this.target = target;

        target.etCustomSuffix = Utils.findRequiredViewAsType(source, R.id.etCustomSuffix, "field 'etCustomSuffix'", EditText.class);
        target.cbIncludeSourcePhoneNumber = Utils.findRequiredViewAsType(source, R.id.cbIncludeSourcePhoneNumber, "field 'cbIncludeSourcePhoneNumber'", CheckBox.class);
        target.cbIncludeLocalPhoneNumber = Utils.findRequiredViewAsType(source, R.id.cbIncludeLocalPhoneNumber, "field 'cbIncludeLocalPhoneNumber'", CheckBox.class);
        target.cbIncludeSourceContactName = Utils.findRequiredViewAsType(source, R.id.cbIncludeSourceContactName, "field 'cbIncludeSourceContactName'", CheckBox.class);
        View view;
        // Looked up as a plain View first, so one lookup serves both the cast field and the
        // listener.
        view = Utils.findRequiredView(source, R.id.cbCustomSuffix, "field 'cbCustomSuffix' and method 'onCheckChangedOfCustomSuffix'");
        target.cbCustomSuffix = Utils.castView(view, R.id.cbCustomSuffix, "field 'cbCustomSuffix'", CheckBox.class);
        cbCustomSuffixView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // target here is the captured constructor parameter, so the callback keeps working
                // after this.target is cleared; detaching the listener in unbind is what stops it.
                target.onCheckChangedOfCustomSuffix(isChecked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EditFwdContentSettingsActivity target = this.target;
        // A second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etCustomSuffix = null;
        target.cbIncludeSourcePhoneNumber = null;
        target.cbIncludeLocalPhoneNumber = null;
        target.cbIncludeSourceContactName = null;
        target.cbCustomSuffix = null;

        ((CompoundButton) cbCustomSuffixView).setOnCheckedChangeListener(null);
        cbCustomSuffixView = null;
    }
}
