/*
 * Connects RulesFragment to its inflated layout using ButterKnife. The constructor looks up each
 * view under a given root, stores it in a field of the fragment, and routes clicks on six views to
 * fragment methods. Those six views are also kept here so that unbind can later remove their
 * listeners and clear every reference. The constructor must run before the fragment touches its
 * view fields, and unbind may be called only once.
 */
package com.brirodor.smslater.ui.main.rules;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ui.timing.ReplyRulesListView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RulesFragment_ViewBinding implements Unbinder {
  /**
   * Bound fragment, set by the constructor and set back to null by unbind, which uses it to detect
   * a second call.
   */
  private RulesFragment fragment;

  /**
   * This and the five fields below hold the views that got click listeners, so that unbind can
   * detach them.
   */
  private View permGuideView;

  private View hidePermView;

  private View historyView;

  private View helpView;

  private View removeAdminView;

  private View hideAdminWarningView;

  /**
   * Every lookup is required: a missing id throws at once, and the quoted string names the field
   * or method in the error message.
   */
  @UiThread
  public RulesFragment_ViewBinding(final RulesFragment target, View source) {
    this.fragment = target;

    View view;
    target.btnActivateNow10 = Utils.findRequiredViewAsType(source, R.id.btn_activate_now10, "field 'btnActivateNow10'", TextView.class);
    target.tvRemains0 = Utils.findRequiredViewAsType(source, R.id.tv_remains0, "field 'tvRemains0'", TextView.class);
    target.cbSwitch0 = Utils.findRequiredViewAsType(source, R.id.cb_switch0, "field 'cbSwitch0'", CheckBox.class);
    target.lvRules0 = Utils.findRequiredViewAsType(source, R.id.lv_rules0, "field 'lvRules0'", ReplyRulesListView.class);
    target.tvTitleRules = Utils.findRequiredViewAsType(source, R.id.tv_title_rules, "field 'tvTitleRules'", TextView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    // The view is found once and then cast, so the fragment field and the click listener refer to
    // the same view.
    view = Utils.findRequiredView(source, R.id.btn_perm_guide, "field 'btnPermGuide' and method 'clickPermGuide'");
    target.btnPermGuide = Utils.castView(view, R.id.btn_perm_guide, "field 'btnPermGuide'", TextView.class);
    permGuideView = view;
    // The debouncing listener ignores clicks that arrive too close together, then forwards the
    // accepted click to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickPermGuide();
      }
    });
    target.rlPermGuide = Utils.findRequiredViewAsType(source, R.id.rl_perm_guide, "field 'rlPermGuide'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_hide_perm, "field 'btnHidePerm' and method 'onClickHidePerm'");
    target.btnHidePerm = Utils.castView(view, R.id.btn_hide_perm, "field 'btnHidePerm'", TextView.class);
    hidePermView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHidePerm();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_view_history, "field 'tvViewHistory' and method 'showHistory'");
    target.tvViewHistory = Utils.castView(view, R.id.tv_view_history, "field 'tvViewHistory'", TextView.class);
    historyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_view_help, "field 'tvViewHelp' and method 'showHelp'");
    target.tvViewHelp = Utils.castView(view, R.id.tv_view_help, "field 'tvViewHelp'", TextView.class);
    helpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showHelp();
      }
    });
    target.rlDeviceAdminWarning = Utils.findRequiredViewAsType(source, R.id.rl_device_admin_warning, "field 'rlDeviceAdminWarning'", RelativeLayout.class);
    // Only a listener is attached here, with no fragment field, so the view is kept just in this
    // binding for unbind.
    view = Utils.findRequiredView(source, R.id.btn_remove_deviceadmin, "method 'clickRemoveDeviceAdmin'");
    removeAdminView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRemoveDeviceAdmin();
      }
    });
    // Same pattern as the remove button: a click handler only, and the view is kept for unbind.
    view = Utils.findRequiredView(source, R.id.btn_hide_admin_warning, "method 'onClickHideDeviceAdminWarning'");
    hideAdminWarningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHideDeviceAdminWarning();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RulesFragment target = this.fragment;
    // A second unbind finds the field already null and fails here instead of touching cleared
    // views.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared first, so a later call hits the guard above even though the rest of this method
    // still runs.
    this.fragment = null;

    target.btnActivateNow10 = null;
    target.tvRemains0 = null;
    target.cbSwitch0 = null;
    target.lvRules0 = null;
    target.tvTitleRules = null;
    target.fab = null;
    target.btnPermGuide = null;
    target.rlPermGuide = null;
    target.btnHidePerm = null;
    target.tvViewHistory = null;
    target.tvViewHelp = null;
    target.rlDeviceAdminWarning = null;

    // Each anonymous listener captures the fragment, so removing it stops the view from holding
    // the fragment after unbind.
    this.permGuideView.setOnClickListener(null);
    this.permGuideView = null;
    this.hidePermView.setOnClickListener(null);
    this.hidePermView = null;
    this.historyView.setOnClickListener(null);
    this.historyView = null;
    this.helpView.setOnClickListener(null);
    this.helpView = null;
    this.removeAdminView.setOnClickListener(null);
    this.removeAdminView = null;
    this.hideAdminWarningView.setOnClickListener(null);
    this.hideAdminWarningView = null;
  }
}
