/*
 * Wires the activity's skip-all button to onSkipAllGuides through a debouncing listener and keeps
 * the view so unbind can detach it later; calling unbind a second time throws.
 */
package com.brirodor.smslater.ui.guide;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class NewGuideActivity_ViewBinding implements Unbinder {
  private NewGuideActivity target;

  private View skipAllView;

  @UiThread
  public NewGuideActivity_ViewBinding(final NewGuideActivity target, View source) {
    this.target = target;

    View view;
    // The button must exist in the source view, or binding fails with an exception.
    view = Utils.findRequiredView(source, R.id.btn_main_guide_skip_all, "method 'onSkipAllGuides'");
    skipAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipAllGuides(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewGuideActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    skipAllView.setOnClickListener(null);
    skipAllView = null;
  }
}
