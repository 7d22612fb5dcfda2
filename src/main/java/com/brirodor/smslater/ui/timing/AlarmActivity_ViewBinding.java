/*
 * Connects an AlarmActivity to views found under source: the constructor fills target.time and
 * hooks the btn_view button to onClickBtnView through a debouncing click listener, keeping the
 * button in view2131296526 so unbind can later detach it.
 */
package com.brirodor.smslater.ui.timing;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import com.brirodor.smslater.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AlarmActivity_ViewBinding implements Unbinder {
  private AlarmActivity target;

  private View view2131296526;

  @UiThread
  public AlarmActivity_ViewBinding(final AlarmActivity target, View source) {
    this.target = target;

    View view;
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_view, "method 'onClickBtnView'");
    view2131296526 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnView();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AlarmActivity target = this.target;
    // A second unbind finds target already null and throws, so bindings can be cleared at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.time = null;

    // Clearing the listener drops the anonymous listener's reference to the activity.
    view2131296526.setOnClickListener(null);
    view2131296526 = null;
  }
}
