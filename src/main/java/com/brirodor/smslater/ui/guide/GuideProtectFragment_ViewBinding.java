/*
 * Connects GuideProtectFragment to its inflated layout. The constructor resolves four required
 * views, casts the two protect buttons into the fragment's fields, and gives all four views a
 * debouncing listener that forwards to the matching click method. unbind clears both fragment
 * fields and all four listeners exactly once, using target as the flag that the binding is still
 * live.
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

public class GuideProtectFragment_ViewBinding implements Unbinder {
  private GuideProtectFragment target;

  private View protect0View;

  private View protectOkView;

  private View previousView;

  private View skipView;

  @UiThread
  public GuideProtectFragment_ViewBinding(final GuideProtectFragment target, View source) {
    this.target = target;

    View view;
    // Resolved untyped first, so one lookup serves both the field assignment and the listener.
    view = Utils.findRequiredView(source, R.id.btn_protect_0, "field 'btnProtect0' and method 'onClickbtnProtect0'");
    target.btnProtect0 = Utils.castView(view, R.id.btn_protect_0, "field 'btnProtect0'", TextView.class);
    protect0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickbtnProtect0(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_protect_ok, "field 'btnProtectOk' and method 'onClickbtnProtectOk'");
    target.btnProtectOk = Utils.castView(view, R.id.btn_protect_ok, "field 'btnProtectOk'", TextView.class);
    protectOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickbtnProtectOk(p0);
      }
    });
    // Previous and skip are click targets only, so no fragment field is assigned for them.
    view = Utils.findRequiredView(source, R.id.btn_previous, "method 'onClickbtnPrevious'");
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickbtnPrevious(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'onClickbtnSkip'");
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickbtnSkip(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideProtectFragment target = this.target;
    // A second call to unbind throws here, before it could dereference the view references it
    // already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnProtect0 = null;
    target.btnProtectOk = null;

    // Detaching the listeners ends the anonymous classes' hold on the fragment.
    protect0View.setOnClickListener(null);
    protect0View = null;
    protectOkView.setOnClickListener(null);
    protectOkView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    skipView.setOnClickListener(null);
    skipView = null;
  }
}
