/*
 * Connects TimingRulePresenter's view fields to views inside one inflated layout through
 * ButterKnife's Unbinder contract. The constructor assigns each field by looking up its id under
 * the source view with a required type. unbind later sets the same fields back to null. The two
 * methods must stay in step: every field bound in the constructor has a matching null assignment
 * in unbind. The held presenter reference doubles as the marker that binding is still live, so a
 * second unbind call is rejected.
 */
package com.brirodor.smslater.ui.timing;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import com.brirodor.smslater.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * One instance serves one bind/unbind cycle of one presenter; after unbind it cannot be reused.
 */
public class TimingRulePresenter_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; a null value means the bindings were already
   * cleared.
   */
  private TimingRulePresenter presenter;

  /**
   * Must run on the main thread. Fields are assigned in order, so a lookup that throws partway
   * leaves the earlier fields set and the later ones untouched.
   */
  @UiThread
  public TimingRulePresenter_ViewBinding(TimingRulePresenter presenter, View source) {
    this.presenter = presenter;

    // findRequiredViewAsType throws when the id is absent under source or the view is not the
    // given class. The quoted field description appears in that exception's message, so it should
    // name the field being assigned.
    presenter.btnChooseTargetsFromContacts = Utils.findRequiredViewAsType(source, R.id.btn_choose_targets_from_contacts, "field 'btnChooseTargetsFromContacts'", TextView.class);
    presenter.etRuleContent = Utils.findRequiredViewAsType(source, R.id.et_rule_content, "field 'etRuleContent'", EditText.class);
    presenter.tvRuleActions = Utils.findRequiredViewAsType(source, R.id.tv_rule_actions, "field 'tvRuleActions'", TextView.class);
    // Each repeat period pairs a checkbox with a RelativeLayout container, bound separately so the
    // two can be handled independently.
    presenter.cbTimeCondsByDay = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_day, "field 'cbTimeCondsByDay'", CheckBox.class);
    presenter.cbTimeCondsByWeek = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_week, "field 'cbTimeCondsByWeek'", CheckBox.class);
    presenter.rlTimeCondsByWeek = Utils.findRequiredViewAsType(source, R.id.rl_time_conds_by_week, "field 'rlTimeCondsByWeek'", RelativeLayout.class);
    presenter.rlTimeCondsByMonth = Utils.findRequiredViewAsType(source, R.id.rl_time_conds_by_month, "field 'rlTimeCondsByMonth'", RelativeLayout.class);
    presenter.cbTimeCondsByMonth = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_month, "field 'cbTimeCondsByMonth'", CheckBox.class);
    presenter.rlTimeCondsByYear = Utils.findRequiredViewAsType(source, R.id.rl_time_conds_by_year, "field 'rlTimeCondsByYear'", RelativeLayout.class);
    presenter.cbTimeCondsByYear = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_year, "field 'cbTimeCondsByYear'", CheckBox.class);
    // SIM choice: a checkbox with its container here, and the matching text input bound further
    // down.
    presenter.cbBySimCard = Utils.findRequiredViewAsType(source, R.id.cb_by_sim_card, "field 'cbBySimCard'", CheckBox.class);
    presenter.rlBySimCard = Utils.findRequiredViewAsType(source, R.id.rl_by_sim_card, "field 'rlBySimCard'", RelativeLayout.class);
    presenter.tvRuleDesc = Utils.findRequiredViewAsType(source, R.id.tv_rule_desc, "field 'tvRuleDesc'", TextView.class);
    // Target inputs and their containers; SMS, email and sender each have their own group of
    // views.
    presenter.etTargets = Utils.findRequiredViewAsType(source, R.id.et_targets, "field 'etTargets'", EditText.class);
    presenter.rlFrom = Utils.findRequiredViewAsType(source, R.id.rl_from, "field 'rlFrom'", RelativeLayout.class);
    presenter.tvRuleTargets = Utils.findRequiredViewAsType(source, R.id.tv_rule_targets, "field 'tvRuleTargets'", TextView.class);
    presenter.rlSMSTargets = Utils.findRequiredViewAsType(source, R.id.rl_sms_targets, "field 'rlSMSTargets'", RelativeLayout.class);
    presenter.tvEntBatchSmsEntry = Utils.findRequiredViewAsType(source, R.id.tvEntBatchSmsEntry, "field 'tvEntBatchSmsEntry'", TextView.class);
    // Email-specific views: container, help text, address input and subject input.
    presenter.rlEmailTargets = Utils.findRequiredViewAsType(source, R.id.rl_email_targets, "field 'rlEmailTargets'", RelativeLayout.class);
    presenter.tvHelpContactTargets = Utils.findRequiredViewAsType(source, R.id.tv_help_contact_targets, "field 'tvHelpContactTargets'", TextView.class);
    presenter.etEmailTargets = Utils.findRequiredViewAsType(source, R.id.et_email_targets, "field 'etEmailTargets'", EditText.class);
    presenter.etEmailTitle = Utils.findRequiredViewAsType(source, R.id.et_email_title, "field 'etEmailTitle'", EditText.class);
    presenter.etRuleFrom = Utils.findRequiredViewAsType(source, R.id.et_rule_from, "field 'etRuleFrom'", EditText.class);
    // Start time is split over three EditTexts, with date, time of day and seconds kept in
    // separate fields.
    presenter.etStartDate = Utils.findRequiredViewAsType(source, R.id.et_start_date, "field 'etStartDate'", EditText.class);
    presenter.etStartTime = Utils.findRequiredViewAsType(source, R.id.et_start_time, "field 'etStartTime'", EditText.class);
    presenter.etStartTimeSeconds = Utils.findRequiredViewAsType(source, R.id.et_start_time_seconds, "field 'etStartTimeSeconds'", EditText.class);
    // Free-text inputs for the weekly, monthly and yearly repeat values that go with the
    // checkboxes above.
    presenter.etTimeCondsByWeek = Utils.findRequiredViewAsType(source, R.id.et_time_conds_by_week, "field 'etTimeCondsByWeek'", EditText.class);
    presenter.etTimeCondsByMonth = Utils.findRequiredViewAsType(source, R.id.et_time_conds_by_month, "field 'etTimeCondsByMonth'", EditText.class);
    presenter.etTimeCondsByYear = Utils.findRequiredViewAsType(source, R.id.et_time_conds_by_year, "field 'etTimeCondsByYear'", EditText.class);
    presenter.etBySimCard = Utils.findRequiredViewAsType(source, R.id.et_by_sim_card, "field 'etBySimCard'", EditText.class);
    // Device-state conditions, one checkbox each for muted, charging and vibrate mode.
    presenter.cbOtherCondsWhenMuted = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_when_muted, "field 'cbOtherCondsWhenMuted'", CheckBox.class);
    presenter.cbOtherCondsWhenCharing = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_when_charing, "field 'cbOtherCondsWhenCharing'", CheckBox.class);
    presenter.cbOtherCondsWhenVibrate = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_when_vibrate, "field 'cbOtherCondsWhenVibrate'", CheckBox.class);
    // End bound: a container plus date, time and seconds inputs, mirroring the start fields.
    presenter.rlTimeCondsEndDate = Utils.findRequiredViewAsType(source, R.id.rl_time_conds_end_date, "field 'rlTimeCondsEndDate'", RelativeLayout.class);
    presenter.etEndDate = Utils.findRequiredViewAsType(source, R.id.et_end_date, "field 'etEndDate'", EditText.class);
    presenter.etEndTime = Utils.findRequiredViewAsType(source, R.id.et_end_time, "field 'etEndTime'", EditText.class);
    presenter.etEndTimeSeconds = Utils.findRequiredViewAsType(source, R.id.et_end_time_seconds, "field 'etEndTimeSeconds'", EditText.class);
    // Content decoration options: date suffix, date-and-time suffix and contact-name prefix.
    presenter.cbOtherCondsSuffixDate = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_suffix_date, "field 'cbOtherCondsSuffixDate'", CheckBox.class);
    presenter.cbOtherCondsSuffixDateAndTime = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_suffix_date_and_time, "field 'cbOtherCondsSuffixDateAndTime'", CheckBox.class);
    presenter.cbOtherCondsPrefixContactName = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_prefix_contact_name, "field 'cbOtherCondsPrefixContactName'", CheckBox.class);
    // Alert options for ring, vibrate and notify, with rlRing as the container.
    presenter.rlRing = Utils.findRequiredViewAsType(source, R.id.rl_ring, "field 'rlRing'", RelativeLayout.class);
    presenter.cbRing = Utils.findRequiredViewAsType(source, R.id.cb_ring, "field 'cbRing'", CheckBox.class);
    presenter.cbVibrate = Utils.findRequiredViewAsType(source, R.id.cb_vibrate, "field 'cbVibrate'", CheckBox.class);
    presenter.cbOtherCondsNotify = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_notify, "field 'cbOtherCondsNotify'", CheckBox.class);
    // Hourly repeat; rlHour is looked up as a LinearLayout, so the class given here must match the
    // view type in the layout.
    presenter.cbTimeCondsByHour = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_hour, "field 'cbTimeCondsByHour'", CheckBox.class);
    presenter.rlHour = Utils.findRequiredViewAsType(source, R.id.rl_hour, "field 'rlHour'", LinearLayout.class);
    presenter.etRepeatHour = Utils.findRequiredViewAsType(source, R.id.et_repeat_hour, "field 'etRepeatHour'", EditText.class);
    // Minute repeat uses two LinearLayout rows, one for the minute count and one for seconds.
    presenter.cbTimeCondsByMin = Utils.findRequiredViewAsType(source, R.id.cb_time_conds_by_min, "field 'cbTimeCondsByMin'", CheckBox.class);
    presenter.rlMin = Utils.findRequiredViewAsType(source, R.id.rl_min, "field 'rlMin'", LinearLayout.class);
    presenter.rlMinSeconds = Utils.findRequiredViewAsType(source, R.id.rl_min_seconds, "field 'rlMinSeconds'", LinearLayout.class);
    presenter.etRepeatMin = Utils.findRequiredViewAsType(source, R.id.et_repeat_min, "field 'etRepeatMin'", EditText.class);
    presenter.etMinSeconds = Utils.findRequiredViewAsType(source, R.id.et_min_seconds, "field 'etMinSeconds'", EditText.class);
    // Help buttons and expand toggles; the toggles sit beside the RelativeLayout sections they
    // belong to.
    presenter.btnHelpWzbot = Utils.findRequiredViewAsType(source, R.id.btn_help_wzbot, "field 'btnHelpWzbot'", TextView.class);
    presenter.tvRepeatsExpand = Utils.findRequiredViewAsType(source, R.id.tv_repeats_expand, "field 'tvRepeatsExpand'", TextView.class);
    presenter.rlTimeRepeats = Utils.findRequiredViewAsType(source, R.id.rl_time_repeats, "field 'rlTimeRepeats'", RelativeLayout.class);
    presenter.rlOtherConds = Utils.findRequiredViewAsType(source, R.id.rl_other_conds, "field 'rlOtherConds'", RelativeLayout.class);
    presenter.tvOtherCondsExpand = Utils.findRequiredViewAsType(source, R.id.tv_other_conds_expand, "field 'tvOtherCondsExpand'", TextView.class);
    // Looked up as a RelativeLayout despite its prefix; the class argument follows the layout's
    // view, not the name.
    presenter.llTimeCondsTimeRange = Utils.findRequiredViewAsType(source, R.id.ll_time_conds_time_range, "field 'llTimeCondsTimeRange'", RelativeLayout.class);
    presenter.tvDatetimeExpand = Utils.findRequiredViewAsType(source, R.id.tv_datetime_expand, "field 'tvDatetimeExpand'", TextView.class);
    presenter.btnHelpRepeaMonthly = Utils.findRequiredViewAsType(source, R.id.btn_help_repea_monthly, "field 'btnHelpRepeaMonthly'", TextView.class);
    presenter.btnHelpRepeaWeekly = Utils.findRequiredViewAsType(source, R.id.btn_help_repea_weekly, "field 'btnHelpRepeaWeekly'", TextView.class);
    presenter.btnHelpRepeaYearly = Utils.findRequiredViewAsType(source, R.id.btn_help_repea_yearly, "field 'btnHelpRepeaYearly'", TextView.class);
    // Dynamic content: help, template insertion, preview text, its container and a test button.
    presenter.btnHelpDynamicContent = Utils.findRequiredViewAsType(source, R.id.btn_help_dynamic_content, "field 'btnHelpDynamicContent'", TextView.class);
    presenter.btnInsertDynamicTemplate = Utils.findRequiredViewAsType(source, R.id.btn_insert_dynamic_template, "field 'btnInsertDynamicTemplate'", TextView.class);
    presenter.tvShowDynamic = Utils.findRequiredViewAsType(source, R.id.tv_show_dynamic, "field 'tvShowDynamic'", TextView.class);
    presenter.rlDynamicContent = Utils.findRequiredViewAsType(source, R.id.rl_dynamic_content, "field 'rlDynamicContent'", RelativeLayout.class);
    presenter.btnTestDynamicContent = Utils.findRequiredViewAsType(source, R.id.btn_test_dynamic_content, "field 'btnTestDynamicContent'", TextView.class);
    presenter.btnHelpWx = Utils.findRequiredViewAsType(source, R.id.btn_help_wx, "field 'btnHelpWx'", TextView.class);
    presenter.tvReplyRuleRepeats = Utils.findRequiredViewAsType(source, R.id.tv_reply_rule_repeats, "field 'tvReplyRuleRepeats'", TextView.class);
    // Preset time choices are exposed as one RadioGroup rather than as individual buttons.
    presenter.rgQuickTime = Utils.findRequiredViewAsType(source, R.id.rg_quick_time, "field 'rgQuickTime'", RadioGroup.class);
    // Interval options: checkbox, container and a RadioGroup holding the fixed and random buttons
    // bound next.
    presenter.cbOtherCondsInterval = Utils.findRequiredViewAsType(source, R.id.cb_other_conds_interval, "field 'cbOtherCondsInterval'", CheckBox.class);
    presenter.llOtherCondsInterval = Utils.findRequiredViewAsType(source, R.id.ll_other_conds_interval, "field 'llOtherCondsInterval'", LinearLayout.class);
    presenter.rgIntervalType = Utils.findRequiredViewAsType(source, R.id.rg_interval_type, "field 'rgIntervalType'", RadioGroup.class);
    // The two interval buttons are bound individually as well as through their group.
    presenter.rbFixedInterval = Utils.findRequiredViewAsType(source, R.id.rb_fixed_interval, "field 'rbFixedInterval'", RadioButton.class);
    presenter.rbRandomInterval = Utils.findRequiredViewAsType(source, R.id.rb_random_interval, "field 'rbRandomInterval'", RadioButton.class);
    // Fixed interval takes one input, while random interval takes a min and a max in a separate
    // container.
    presenter.llFixedInterval = Utils.findRequiredViewAsType(source, R.id.ll_fixed_interval, "field 'llFixedInterval'", LinearLayout.class);
    presenter.etFixedInterval = Utils.findRequiredViewAsType(source, R.id.et_fixed_interval, "field 'etFixedInterval'", EditText.class);
    presenter.llRandomInterval = Utils.findRequiredViewAsType(source, R.id.ll_random_interval, "field 'llRandomInterval'", LinearLayout.class);
    presenter.etRandomMin = Utils.findRequiredViewAsType(source, R.id.et_random_min, "field 'etRandomMin'", EditText.class);
    presenter.etRandomMax = Utils.findRequiredViewAsType(source, R.id.et_random_max, "field 'etRandomMax'", EditText.class);
    presenter.tvIntervalDesc = Utils.findRequiredViewAsType(source, R.id.tv_interval_desc, "field 'tvIntervalDesc'", TextView.class);
    // Time-range restriction: checkbox, container, description text and the during-execution
    // option.
    presenter.cbTimeRange = Utils.findRequiredViewAsType(source, R.id.cb_time_range, "field 'cbTimeRange'", CheckBox.class);
    presenter.llTimeRange = Utils.findRequiredViewAsType(source, R.id.ll_time_range, "field 'llTimeRange'", LinearLayout.class);
    presenter.tvTimeRangeDesc = Utils.findRequiredViewAsType(source, R.id.tv_time_range_desc, "field 'tvTimeRangeDesc'", TextView.class);
    presenter.cbApplyTimeRangeDuringExecution = Utils.findRequiredViewAsType(source, R.id.cb_apply_time_range_during_execution, "field 'cbApplyTimeRangeDuringExecution'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Taken into a local so the field can be cleared before the views are released.
    TimingRulePresenter presenter = this.presenter;
    // A second call throws instead of silently doing nothing.
    if (presenter == null) throw new IllegalStateException("Bindings already cleared.");
    this.presenter = null;

    // Each field bound in the constructor is nulled here, so the presenter keeps no reference to
    // the released views.
    presenter.btnChooseTargetsFromContacts = null;
    presenter.etRuleContent = null;
    presenter.tvRuleActions = null;
    presenter.cbTimeCondsByDay = null;
    presenter.cbTimeCondsByWeek = null;
    presenter.rlTimeCondsByWeek = null;
    presenter.rlTimeCondsByMonth = null;
    presenter.cbTimeCondsByMonth = null;
    presenter.rlTimeCondsByYear = null;
    presenter.cbTimeCondsByYear = null;
    presenter.cbBySimCard = null;
    presenter.rlBySimCard = null;
    presenter.tvRuleDesc = null;
    presenter.etTargets = null;
    presenter.rlFrom = null;
    presenter.tvRuleTargets = null;
    presenter.rlSMSTargets = null;
    presenter.tvEntBatchSmsEntry = null;
    presenter.rlEmailTargets = null;
    presenter.tvHelpContactTargets = null;
    presenter.etEmailTargets = null;
    presenter.etEmailTitle = null;
    presenter.etRuleFrom = null;
    presenter.etStartDate = null;
    presenter.etStartTime = null;
    presenter.etStartTimeSeconds = null;
    presenter.etTimeCondsByWeek = null;
    presenter.etTimeCondsByMonth = null;
    presenter.etTimeCondsByYear = null;
    presenter.etBySimCard = null;
    presenter.cbOtherCondsWhenMuted = null;
    presenter.cbOtherCondsWhenCharing = null;
    presenter.cbOtherCondsWhenVibrate = null;
    presenter.rlTimeCondsEndDate = null;
    presenter.etEndDate = null;
    presenter.etEndTime = null;
    presenter.etEndTimeSeconds = null;
    presenter.cbOtherCondsSuffixDate = null;
    presenter.cbOtherCondsSuffixDateAndTime = null;
    presenter.cbOtherCondsPrefixContactName = null;
    presenter.rlRing = null;
    presenter.cbRing = null;
    presenter.cbVibrate = null;
    presenter.cbOtherCondsNotify = null;
    presenter.cbTimeCondsByHour = null;
    presenter.rlHour = null;
    presenter.etRepeatHour = null;
    presenter.cbTimeCondsByMin = null;
    presenter.rlMin = null;
    presenter.rlMinSeconds = null;
    presenter.etRepeatMin = null;
    presenter.etMinSeconds = null;
    presenter.btnHelpWzbot = null;
    presenter.tvRepeatsExpand = null;
    presenter.rlTimeRepeats = null;
    presenter.rlOtherConds = null;
    presenter.tvOtherCondsExpand = null;
    presenter.llTimeCondsTimeRange = null;
    presenter.tvDatetimeExpand = null;
    presenter.btnHelpRepeaMonthly = null;
    presenter.btnHelpRepeaWeekly = null;
    presenter.btnHelpRepeaYearly = null;
    presenter.btnHelpDynamicContent = null;
    presenter.btnInsertDynamicTemplate = null;
    presenter.tvShowDynamic = null;
    presenter.rlDynamicContent = null;
    presenter.btnTestDynamicContent = null;
    presenter.btnHelpWx = null;
    presenter.tvReplyRuleRepeats = null;
    presenter.rgQuickTime = null;
    presenter.cbOtherCondsInterval = null;
    presenter.llOtherCondsInterval = null;
    presenter.rgIntervalType = null;
    presenter.rbFixedInterval = null;
    presenter.rbRandomInterval = null;
    presenter.llFixedInterval = null;
    presenter.etFixedInterval = null;
    presenter.llRandomInterval = null;
    presenter.etRandomMin = null;
    presenter.etRandomMax = null;
    presenter.tvIntervalDesc = null;
    presenter.cbTimeRange = null;
    presenter.llTimeRange = null;
    presenter.tvTimeRangeDesc = null;
    presenter.cbApplyTimeRangeDuringExecution = null;
  }
}
