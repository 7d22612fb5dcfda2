/*
 * Assigns MainActivity's bound fields by looking up views by id under the source view and attaches
 * click listeners that call onClickSetPerm and onClickSetPermAuto; unbind reverses both. The
 * listeners are ButterKnife DebouncingOnClickListener instances, which ignore a click that follows
 * another one too closely. The two clickable views are kept in fields because unbind must detach
 * their listeners, and the activity fields are cleared along with them.
 */
package com.brirodor.smslater.ui.main;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;
import com.brirodor.smslater.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View setPermView;

  private View setPermAutoView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.navView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navView'", NavigationView.class);
    target.llTopMessage = Utils.findRequiredViewAsType(source, R.id.ll_top_message, "field 'llTopMessage'", RelativeLayout.class);
    target.tvTopMessage = Utils.findRequiredViewAsType(source, R.id.tv_top_message, "field 'tvTopMessage'", TextView.class);
    target.tvBtnKnow = Utils.findRequiredViewAsType(source, R.id.tv_btn_know, "field 'tvBtnKnow'", TextView.class);
    View view;
    // The description string names both the field and the method, so the error raised for a
    // missing view says what depended on it.
    view = Utils.findRequiredView(source, R.id.tv_btn_set_perm, "field 'tvBtnSetPerm' and method 'onClickSetPerm'");
    target.tvBtnSetPerm = Utils.castView(view, R.id.tv_btn_set_perm, "field 'tvBtnSetPerm'", TextView.class);
    // Kept so that unbind can detach this listener after the activity fields are cleared.
    setPermView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetPerm();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_btn_set_perm_auto, "field 'tvBtnSetPermAuto' and method 'onClickSetPermAuto'");
    target.tvBtnSetPermAuto = Utils.castView(view, R.id.tv_btn_set_perm_auto, "field 'tvBtnSetPermAuto'", TextView.class);
    setPermAutoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetPermAuto();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // unbind works once; a second call throws because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.navView = null;
    target.llTopMessage = null;
    target.tvTopMessage = null;
    target.tvBtnKnow = null;
    target.tvBtnSetPerm = null;
    target.tvBtnSetPermAuto = null;

    // Detaching the listeners stops the views from calling into the activity once its bindings are
    // gone.
    setPermView.setOnClickListener(null);
    setPermView = null;
    setPermAutoView.setOnClickListener(null);
    setPermAutoView = null;
  }
}
