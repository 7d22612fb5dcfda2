/*
 * Connects BuyResultActivity to its layout. The constructor finds each required view in source by
 * id and assigns it to the matching activity field, and attaches a debouncing click listener to
 * the send button that calls onSendEmail. unbind reverses this: it nulls the fields and detaches
 * the listener.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class BuyResultActivity_ViewBinding implements Unbinder {
  private BuyResultActivity target;

  private View sendCodeView;

  @UiThread
  public BuyResultActivity_ViewBinding(final BuyResultActivity target, View source) {
    this.target = target;

    View view;
    target.tvBuyResult1 = Utils.findRequiredViewAsType(source, R.id.tvBuyResult1, "field 'tvBuyResult1'", TextView.class);
    target.tvBuyResultCode = Utils.findRequiredViewAsType(source, R.id.tvBuyResultCode, "field 'tvBuyResultCode'", TextView.class);
    target.tvBuyResult2 = Utils.findRequiredViewAsType(source, R.id.tvBuyResult2, "field 'tvBuyResult2'", TextView.class);
    target.etEmail1 = Utils.findRequiredViewAsType(source, R.id.etEmail1, "field 'etEmail1'", EditText.class);
    target.etEmail2 = Utils.findRequiredViewAsType(source, R.id.etEmail2, "field 'etEmail2'", EditText.class);
    target.rlCode = Utils.findRequiredViewAsType(source, R.id.rlCode, "field 'rlCode'", RelativeLayout.class);
    // The button is kept in sendCodeView so that unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.btnSendCode, "method 'onSendEmail'");
    sendCodeView = view;
    // The debouncing listener drops clicks that come too close together, which adds to the sending
    // flag as a guard against double sends.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendEmail();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyResultActivity target = this.target;
    // Unbinding twice throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBuyResult1 = null;
    target.tvBuyResultCode = null;
    target.tvBuyResult2 = null;
    target.etEmail1 = null;
    target.etEmail2 = null;
    target.rlCode = null;

    // Detaching the listener drops its reference to the target activity.
    sendCodeView.setOnClickListener(null);
    sendCodeView = null;
  }
}
