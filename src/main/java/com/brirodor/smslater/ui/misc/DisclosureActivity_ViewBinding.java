/*
 * Binds the two disclosure TextView fields of DisclosureActivity to their views, and nulls them
 * again in unbind.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class DisclosureActivity_ViewBinding implements Unbinder {
  private DisclosureActivity target;

  @UiThread
  public DisclosureActivity_ViewBinding(DisclosureActivity target, View source) {
    this.target = target;

    target.tvDisclosureContent0 = Utils.findRequiredViewAsType(source, R.id.tvDisclosureContent0, "field 'tvDisclosureContent0'", TextView.class);
    target.tvDisclosureContent1 = Utils.findRequiredViewAsType(source, R.id.tvDisclosureContent1, "field 'tvDisclosureContent1'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisclosureActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDisclosureContent0 = null;
    target.tvDisclosureContent1 = null;
  }
}
