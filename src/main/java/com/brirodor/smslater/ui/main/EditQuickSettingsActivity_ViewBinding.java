/*
 * Assigns the three bound fields of EditQuickSettingsActivity by looking up their views by id
 * under the source view, and unbind sets them back to null. findRequiredViewAsType fails at
 * construction when a view is missing or has the wrong type.
 */
package com.brirodor.smslater.ui.main;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class EditQuickSettingsActivity_ViewBinding implements Unbinder {
  private EditQuickSettingsActivity target;

  @UiThread
  public EditQuickSettingsActivity_ViewBinding(EditQuickSettingsActivity target, View source) {
    this.target = target;

    target.cbQSEmail = Utils.findRequiredViewAsType(source, R.id.cb_qs_email, "field 'cbQSEmail'", CheckBox.class);
    target.etQsContent = Utils.findRequiredViewAsType(source, R.id.et_qs_content, "field 'etQsContent'", EditText.class);
    target.etQsTargetEmail = Utils.findRequiredViewAsType(source, R.id.et_qs_target_email, "field 'etQsTargetEmail'", EditText.class);
  }

  @Override
  public void unbind() {
    EditQuickSettingsActivity target = this.target;
    // unbind works once; a second call throws because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbQSEmail = null;
    target.etQsContent = null;
    target.etQsTargetEmail = null;
  }
}
