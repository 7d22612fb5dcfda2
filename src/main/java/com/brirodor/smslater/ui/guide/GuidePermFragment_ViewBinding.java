/*
 * Connects GuidePermFragment to its inflated layout. The constructor resolves every required view,
 * assigns the fragment's ten view fields, and attaches debouncing click listeners to the four
 * request buttons and to previous, skip and check. Views that carry a listener are also kept in
 * private fields so unbind can detach them. unbind may run only once: it nulls the fragment
 * fields, removes all seven listeners and drops its references, and a repeat call throws
 * IllegalStateException.
 */
package com.brirodor.smslater.ui.guide;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class GuidePermFragment_ViewBinding implements Unbinder {
  private GuidePermFragment target;

  private View smsView;

  private View simcardView;

  private View notifView;

  private View alarmView;

  private View previousView;

  private View skipView;

  private View checkView;

  @UiThread
  public GuidePermFragment_ViewBinding(final GuidePermFragment target, View source) {
    this.target = target;

    View view;
    // A view that is both a field and a click target is fetched once untyped and then cast for the
    // field, so the instance stored on the fragment is the same one that gets the listener.
    view = Utils.findRequiredView(source, R.id.btn_perm_sms, "field 'btnPermSMS' and method 'onClickPermSMS'");
    target.btnPermSMS = Utils.castView(view, R.id.btn_perm_sms, "field 'btnPermSMS'", TextView.class);
    smsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPermSMS(p0);
      }
    });
    // The ok markers and the two row containers are for display only and get no listener.
    target.btnPermSMSOk = Utils.findRequiredViewAsType(source, R.id.btn_perm_sms_ok, "field 'btnPermSMSOk'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_perm_simcard, "field 'btnPermSimcard' and method 'onClickPermSimcard'");
    target.btnPermSimcard = Utils.castView(view, R.id.btn_perm_simcard, "field 'btnPermSimcard'", TextView.class);
    simcardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPermSimcard(p0);
      }
    });
    target.btnPermSimcardOk = Utils.findRequiredViewAsType(source, R.id.btn_perm_simcard_ok, "field 'btnPermSimcardOk'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_perm_notif, "field 'btnPermNotif' and method 'onClickPermNotif'");
    target.btnPermNotif = Utils.castView(view, R.id.btn_perm_notif, "field 'btnPermNotif'", TextView.class);
    notifView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPermNotif(p0);
      }
    });
    target.btnPermNotifOk = Utils.findRequiredViewAsType(source, R.id.btn_perm_notif_ok, "field 'btnPermNotifOk'", TextView.class);
    target.rlPermNotifActions = Utils.findRequiredViewAsType(source, R.id.rl_perm_notif_actions, "field 'rlPermNotifActions'", RelativeLayout.class);
    target.rlPermAlarmActions = Utils.findRequiredViewAsType(source, R.id.rl_perm_alarm_actions, "field 'rlPermAlarmActions'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_perm_alarm, "field 'btnPermAlarm' and method 'onClickPermAlarm'");
    target.btnPermAlarm = Utils.castView(view, R.id.btn_perm_alarm, "field 'btnPermAlarm'", TextView.class);
    alarmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPermAlarm(p0);
      }
    });
    target.btnPermAlarmOk = Utils.findRequiredViewAsType(source, R.id.btn_perm_alarm_ok, "field 'btnPermAlarmOk'", TextView.class);
    // Previous, skip and check exist only as click targets; they are not stored on the fragment.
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
    // The check button calls onClickBtnPermCheckSMS, which evaluates every permission row again,
    // not only SMS.
    view = Utils.findRequiredView(source, R.id.btn_perm_check_sms, "method 'onClickBtnPermCheckSMS'");
    checkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnPermCheckSMS(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GuidePermFragment target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnPermSMS = null;
    target.btnPermSMSOk = null;
    target.btnPermSimcard = null;
    target.btnPermSimcardOk = null;
    target.btnPermNotif = null;
    target.btnPermNotifOk = null;
    target.rlPermNotifActions = null;
    target.rlPermAlarmActions = null;
    target.btnPermAlarm = null;
    target.btnPermAlarmOk = null;

    // The listeners are removed because the anonymous classes hold the fragment, and the views
    // would otherwise keep it reachable.
    smsView.setOnClickListener(null);
    smsView = null;
    simcardView.setOnClickListener(null);
    simcardView = null;
    notifView.setOnClickListener(null);
    notifView = null;
    alarmView.setOnClickListener(null);
    alarmView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    skipView.setOnClickListener(null);
    skipView = null;
    checkView.setOnClickListener(null);
    checkView = null;
  }
}
