/*
 * Connects GuideBatteryFragment to its inflated layout. The constructor looks up each required
 * view, stores it on the fragment or in a private field, and attaches debouncing listeners that
 * call the fragment's click methods. unbind undoes this once: it clears the fragment fields and
 * the listeners so the views stop referencing the fragment. A second call throws
 * IllegalStateException.
 */
package com.brirodor.smslater.ui.guide;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class GuideBatteryFragment_ViewBinding implements Unbinder {
  private GuideBatteryFragment target;

  private View battery0View;

  private View skipView;

  private View checkView;

  @UiThread
  public GuideBatteryFragment_ViewBinding(final GuideBatteryFragment target, View source) {
    this.target = target;

    View view;
    // btnBattery1 is only looked up and typed; it gets no click listener.
    target.btnBattery1 = Utils.findRequiredViewAsType(source, R.id.btn_battery_1, "field 'btnBattery1'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_battery_0, "field 'btnBattery0' and method 'onClickBattery0'");
    target.btnBattery0 = Utils.castView(view, R.id.btn_battery_0, "field 'btnBattery0'", TextView.class);
    // The view is kept so that unbind can detach its listener later.
    battery0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBattery0(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'onClickSkip'");
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSkip(p0);
      }
    });
    // The lookup fails with an exception if the source holds no view with this id.
    view = Utils.findRequiredView(source, 2131296366, "method 'onClickCheck'");
    checkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCheck(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideBatteryFragment target = this.target;
    // target doubles as the bound flag: null means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBattery1 = null;
    target.btnBattery0 = null;

    battery0View.setOnClickListener(null);
    battery0View = null;
    skipView.setOnClickListener(null);
    skipView = null;
    checkView.setOnClickListener(null);
    checkView = null;
  }
}
