/*
 * Binds the tvDisclosureContent0 field of DisclosureDingzhiActivity to its view, and nulls it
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

public class DisclosureDingzhiActivity_ViewBinding implements Unbinder {
  private DisclosureDingzhiActivity target;

  @UiThread
  public DisclosureDingzhiActivity_ViewBinding(DisclosureDingzhiActivity target, View source) {
    this.target = target;

    target.tvDisclosureContent0 = Utils.findRequiredViewAsType(source, R.id.tvDisclosureContent0, "field 'tvDisclosureContent0'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisclosureDingzhiActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDisclosureContent0 = null;
  }
}
