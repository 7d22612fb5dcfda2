/*
 * Binds the rule-editing screen's widgets with ButterKnife and connects them to
 * EditTimingRuleActivity, which supplies strings, dialogs, the fragment manager and help screens.
 * setRuleType reshapes the form for the numeric rule type. bindAllListeners fills blank date, time
 * and repeat fields with defaults and wires checkboxes, pickers and help buttons. bindRule copies
 * a saved TimingRule into the widgets. The six repeat checkboxes behave as one exclusive group
 * through setTimeConditions, which also reveals the end-date row. validateRule checks the form in
 * a fixed order and reports the first failure into a caller's buffer, while getters turn display
 * text back into compact yyyyMMdd and HHmm strings; ruleType, timeRangeJson and flagMap carry
 * state between these calls.
 */
package com.brirodor.smslater.ui.timing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brirodor.base.domain.TimeRange;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.misc.DatePickerBottomDialogFragment;
import com.brirodor.smslater.ui.misc.EditHelpActivity;
import com.brirodor.smslater.ui.misc.TimePickerBottomDialogFragment;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.EnterpriseLinks;
import com.brirodor.smslater.utils.EmailUtils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.StringTokens;
import com.brirodor.smslater.utils.TemplateVarUtils;
import com.brirodor.smslater.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单数据绑定
 */
public class TimingRulePresenter {
    /**
     * Host screen used for string lookups, dialogs, the fragment manager for pickers, permission
     * requests and starting help screens; it is also the view root that ButterKnife searches in
     * the constructor.
     */
    private final EditTimingRuleActivity activity;
    // 定时规则内容
    @BindView(R.id.et_rule_content)
    EditText etRuleContent;
    // 发送目标列表
    @BindView(R.id.et_targets)
    EditText etTargets;
    /**
     * Tapping this toggles rlDynamicContent through the "rlDynamicContent" entry in flagMap; type
     * 2, type 5 and type 9 layouts hide it.
     */
    @BindView(R.id.tv_show_dynamic)
    TextView tvShowDynamic;
    /**
     * Panel holding the dynamic-template buttons, shown or hidden only by clicks on tvShowDynamic.
     */
    @BindView(R.id.rl_dynamic_content)
    RelativeLayout rlDynamicContent;
    // 点击选择按钮 选择发送目标
    @BindView(R.id.btn_choose_targets_from_contacts)
    TextView btnChooseTargetsFromContacts;
    // 帮助
    @BindView(R.id.tv_help_contact_targets)
    TextView tvHelpContactTargets;
    // 企业批量短信入口
    @BindView(R.id.tvEntBatchSmsEntry)
    TextView tvEntBatchSmsEntry;
    // 点击添加动态内容模板
    @BindView(R.id.btn_insert_dynamic_template)
    TextView btnInsertDynamicTemplate;
    // 点击预览替换动态内容模板
    @BindView(R.id.btn_test_dynamic_content)
    TextView btnTestDynamicContent;
    // 点击显示动态内容帮助
    @BindView(R.id.btn_help_dynamic_content)
    TextView btnHelpDynamicContent;
    // 发件人
    @BindView(R.id.et_rule_from)
    EditText etRuleFrom;
    /**
     * Made visible and given a click handler only by configureWechatMode.
     */
    @BindView(R.id.btn_help_wx)
    TextView btnHelpWx;
    /**
     * Made visible and given a click handler only by configureTelegramMode.
     */
    @BindView(R.id.btn_help_wzbot)
    TextView btnHelpWzbot;
    /**
     * Ring and vibrate options: configureRingOnlyMode shows them and configureNoTargetMode hides
     * them.
     */
    @BindView(R.id.rl_ring)
    RelativeLayout rlRing;
    // 定时规则名称
    @BindView(R.id.tv_rule_desc)
    TextView tvRuleDesc;
    // 邮件 email列表 以空格分隔
    @BindView(R.id.et_email_targets)
    EditText etEmailTargets;
    /**
     * Label above the targets input whose text or visibility each configure*Mode method changes
     * for its rule type.
     */
    @BindView(R.id.tv_rule_targets)
    TextView tvRuleTargets;
    @BindView(R.id.tv_rule_actions)
    TextView tvRuleActions;
    /**
     * Email recipients block, shown by configureEmailMode in place of rlSMSTargets.
     */
    @BindView(R.id.rl_email_targets)
    RelativeLayout rlEmailTargets;
    @BindView(R.id.rl_sms_targets)
    RelativeLayout rlSMSTargets;
    /**
     * Sender row, shown for type 4 and hidden for types 6 and 8; validateRule requires etRuleFrom
     * to be non-blank for type 4.
     */
    @BindView(R.id.rl_from)
    RelativeLayout rlFrom;
    /**
     * Subject line used only for type 6; validateRule rejects a blank value.
     */
    @BindView(R.id.et_email_title)
    EditText etEmailTitle;
    /**
     * Read back through isNotifyChecked and filled from rule.isNotifyAfterTrigger in bindRule.
     */
    @BindView(R.id.cb_other_conds_notify)
    CheckBox cbOtherCondsNotify;
    @BindView(R.id.cb_other_conds_suffix_date)
    CheckBox cbOtherCondsSuffixDate;
    @BindView(R.id.cb_other_conds_suffix_date_and_time)
    CheckBox cbOtherCondsSuffixDateAndTime;
    @BindView(R.id.cb_other_conds_prefix_contact_name)
    CheckBox cbOtherCondsPrefixContactName;

    /**
     * Ticking this shows llOtherCondsInterval, and validateRule then checks the fixed or random
     * interval fields.
     */
    @BindView(R.id.cb_other_conds_interval)
    CheckBox cbOtherCondsInterval;
    @BindView(R.id.ll_other_conds_interval)
    LinearLayout llOtherCondsInterval;
    @BindView(R.id.tv_interval_desc)
    TextView tvIntervalDesc;


    // 起始日期 beginDate
    @BindView(R.id.et_start_date)
    EditText etStartDate;
    //  起始时间 beginTime
    @BindView(R.id.et_start_time)
    EditText etStartTime;
    // 起始秒 0-59
    @BindView(R.id.et_start_time_seconds)
    EditText etStartTimeSeconds;
    // 结束日期
    @BindView(R.id.et_end_date)
    EditText etEndDate;
    // 结束时间
    @BindView(R.id.et_end_time)
    EditText etEndTime;
    // 结束秒 endTimeSeconds
    @BindView(R.id.et_end_time_seconds)
    EditText etEndTimeSeconds;
    // 重复 小时
    @BindView(R.id.et_repeat_hour)
    EditText etRepeatHour;
    // 重复 分钟数
    @BindView(R.id.et_repeat_min)
    EditText etRepeatMin;
    /**
     * Seconds value for minute repeats, shown with rlMinSeconds; validateRule requires a number
     * from 0 to 59 when minute repeat is ticked.
     */
    @BindView(R.id.et_min_seconds)
    EditText etMinSeconds;
    /**
     * Weekday list for weekly repeats; initWeekMonthYearDefaults fills it from
     * TimingRule.parseWeekDay when blank.
     */
    @BindView(R.id.et_time_conds_by_week)
    EditText etTimeCondsByWeek;
    /**
     * Day-of-month list for monthly repeats; defaults to today's Calendar.DATE when blank.
     */
    @BindView(R.id.et_time_conds_by_month)
    EditText etTimeCondsByMonth;
    // 月.日，如 12.31
    @BindView(R.id.et_time_conds_by_year)
    EditText etTimeCondsByYear;

    // 下拉式 选择是否静音等
    @BindView(R.id.rl_other_conds)
    RelativeLayout rlOtherConds;
    // 是否静音时执行
    @BindView(R.id.cb_other_conds_when_muted)
    CheckBox cbOtherCondsWhenMuted;
    /**
     * Read back through isWhenVibrateChecked; bindRule sets it from rule.isWhenVibrate.
     */
    @BindView(R.id.cb_other_conds_when_vibrate)
    CheckBox cbOtherCondsWhenVibrate;
    /**
     * Read back through isWhenChargingChecked; bindRule sets it from rule.isWhenCharging.
     */
    @BindView(R.id.cb_other_conds_when_charing)
    CheckBox cbOtherCondsWhenCharing;

    // 按sim卡
    @BindView(R.id.cb_by_sim_card)
    CheckBox cbBySimCard;
    /**
     * SIM label text; validateRule requires it to be non-blank when cbBySimCard is ticked.
     */
    @BindView(R.id.et_by_sim_card)
    EditText etBySimCard;
    /**
     * Shown only while cbBySimCard is ticked, through the listener from bindSimCardCheckbox.
     */
    @BindView(R.id.rl_by_sim_card)
    RelativeLayout rlBySimCard;

    // 时间限制
    @BindView(R.id.cb_time_range)
    CheckBox cbTimeRange;
    /**
     * Visible only when updateTimeRangeCheckbox finds a qualifying rule type, a ticked cbTimeRange
     * and a non-blank timeRangeJson; isTimeRangeApplied also checks that visibility.
     */
    @BindView(R.id.cb_apply_time_range_during_execution)
    CheckBox cbApplyTimeRangeDuringExecution;
    // 下拉选择展示
    @BindView(R.id.ll_time_range)
    LinearLayout llTimeRange;
    /**
     * Date and time section toggled by tvDatetimeExpand through the "llTimeCondsTimeRange" flag.
     */
    @BindView(R.id.ll_time_conds_time_range)
    RelativeLayout llTimeCondsTimeRange;
    /**
     * Daily repeat; its listener has no detail panel of its own, unlike week, month, year, hour
     * and minute.
     */
    @BindView(R.id.cb_time_conds_by_day)
    CheckBox cbTimeCondsByDay;
    @BindView(R.id.cb_time_conds_by_week)
    CheckBox cbTimeCondsByWeek;
    @BindView(R.id.cb_time_conds_by_month)
    CheckBox cbTimeCondsByMonth;
    @BindView(R.id.cb_time_conds_by_year)
    CheckBox cbTimeCondsByYear;
    // 按小时重复
    @BindView(R.id.cb_time_conds_by_hour)
    CheckBox cbTimeCondsByHour;
    // 按小时重复设置
    @BindView(R.id.rl_hour)
    LinearLayout rlHour;
    // 按分钟重复
    @BindView(R.id.cb_time_conds_by_min)
    CheckBox cbTimeCondsByMin;
    /**
     * Row holding etRepeatMin, shown only while cbTimeCondsByMin is ticked.
     */
    @BindView(R.id.rl_min)
    LinearLayout rlMin;
    // 按周重复设置
    @BindView(R.id.rl_time_conds_by_week)
    RelativeLayout rlTimeCondsByWeek;
    // 按分钟重复的秒数设置
    @BindView(R.id.rl_min_seconds)
    LinearLayout rlMinSeconds;
    // 时间限制描述
    @BindView(R.id.tv_time_range_desc)
    TextView tvTimeRangeDesc;
    // 重复
    @BindView(R.id.rl_time_repeats)
    RelativeLayout rlTimeRepeats;
    /**
     * Holds etTimeCondsByMonth, shown while monthly repeat is ticked.
     */
    @BindView(R.id.rl_time_conds_by_month)
    RelativeLayout rlTimeCondsByMonth;
    /**
     * Holds etTimeCondsByYear, shown while yearly repeat is ticked.
     */
    @BindView(R.id.rl_time_conds_by_year)
    RelativeLayout rlTimeCondsByYear;
    /**
     * End date and time row: setTimeConditions shows it, and hideEndDateRow hides it when a repeat
     * box is cleared.
     */
    @BindView(R.id.rl_time_conds_end_date)
    RelativeLayout rlTimeCondsEndDate;
    /**
     * Hidden together with tvRepeatsExpand and the end-date row by hideRepeatViews.
     */
    @BindView(R.id.tv_reply_rule_repeats)
    TextView tvReplyRuleRepeats;
    /**
     * Toggles rlTimeRepeats through the "rlTimeRepeats" flag.
     */
    @BindView(R.id.tv_repeats_expand)
    TextView tvRepeatsExpand;
    /**
     * Toggles llTimeCondsTimeRange.
     */
    @BindView(R.id.tv_datetime_expand)
    TextView tvDatetimeExpand;
    // 其他条件展开
    @BindView(R.id.tv_other_conds_expand)
    TextView tvOtherCondsExpand;

    // 是否铃鸣
    @BindView(R.id.cb_ring)
    CheckBox cbRing;
    // 是否震动
    @BindView(R.id.cb_vibrate)
    CheckBox cbVibrate;

    /**
     * The three help links below each open EditHelpActivity with their own help string resource;
     * initWeekMonthYearDefaults binds them.
     */
    @BindView(R.id.btn_help_repea_monthly)
    TextView btnHelpRepeaMonthly;
    @BindView(R.id.btn_help_repea_weekly)
    TextView btnHelpRepeaWeekly;
    @BindView(R.id.btn_help_repea_yearly)
    TextView btnHelpRepeaYearly;




    // 间隔
    @BindView(R.id.ll_fixed_interval)
    LinearLayout llFixedInterval;
    /**
     * Random-interval inputs, shown when rbRandomInterval becomes checked and hidden when
     * rbFixedInterval does.
     */
    @BindView(R.id.ll_random_interval)
    LinearLayout llRandomInterval;
    /**
     * bindRule checks this when the saved rule names neither interval kind, so one of the two
     * panels is always shown after loading.
     */
    @BindView(R.id.rb_fixed_interval)
    RadioButton rbFixedInterval;
    @BindView(R.id.rb_random_interval)
    RadioButton rbRandomInterval;

    /**
     * Parent group of rbFixedInterval and rbRandomInterval; the visibility switching lives on the
     * two buttons' own listeners.
     */
    @BindView(R.id.rg_interval_type)
    RadioGroup rgIntervalType;
    /**
     * Preset start offsets; bindQuickTimeGroup matches the checked button's label text against the
     * timing_* strings.
     */
    @BindView(R.id.rg_quick_time)
    RadioGroup rgQuickTime;


    // 固定间隔
    @BindView(R.id.et_fixed_interval)
    EditText etFixedInterval;
    // 随机间隔
    @BindView(R.id.et_random_min)
    EditText etRandomMin;
    // 随机间隔
    @BindView(R.id.et_random_max)
    EditText etRandomMax;

    /**
     * Current rule type code, set by setRuleType. It drives the mode layout,
     * updateTimeRangeCheckbox, shouldShowBatchEntry and the branches of validateRule. Known codes
     * in these branches are 2, 3, 4, 5, 6, 8 and 9; it is 0 until setRuleType runs.
     */
    private int ruleType;
    /**
     * Time-range JSON kept only when TimeRange.getTimeRangeList parses it into a non-empty list,
     * otherwise null; set by setTimeRange and checked by validateRule when cbTimeRange is ticked.
     */
    private String timeRangeJson;

    // 各区域的展开状态
    private Map flagMap = new HashMap();

    // 日期 yyyy-MM-dd
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // 时间
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Set to true by bindRule once a saved rule has been copied into the form.
     */
    private boolean ruleLoaded = false;

    /**
     * True if any of the six repeat boxes is ticked; validateRule then requires end date, end time
     * and end seconds.
     */
    private boolean hasTimeCondition() {
        return cbTimeCondsByMin.isChecked()
                || cbTimeCondsByHour.isChecked()
                || cbTimeCondsByDay.isChecked()
                || cbTimeCondsByWeek.isChecked()
                || cbTimeCondsByMonth.isChecked()
                || cbTimeCondsByYear.isChecked();
    }

    public TimingRulePresenter(EditTimingRuleActivity activity) {
        ButterKnife.bind(this, activity);
        this.activity = activity;
    }

    /**
     * Localized name for ruleType from TimingRule, used in the default rule description.
     */
    private String getRuleTypeName() {
        return TimingRule.getRuleTypeString(activity, ruleType);
    }

    /**
     * Trims the text and joins its whitespace-separated words with single spaces, for example "  a
     * b\tc " gives "a b c"; null or all-blank input gives an empty string, never null.
     */
    private String collapseSpaces(String in) {
        if (in == null || in.trim().isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        String[] split = in.trim().split("\\s+");
        for (String s : split) {
            if (!s.trim().isEmpty()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(s.trim());
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Hides the minute checkbox and both minute rows first, then shows the minute and hour
     * checkboxes again unless DeviceUtils.isProCnHuaweiChannel is true. The minute rows stay
     * hidden until the minute listener shows them. The rule type has just changed, so the
     * time-range checkbox is refreshed at the end.
     */
    private void applyHourMinVisibility() {
        cbTimeCondsByMin.setVisibility(View.GONE);
        rlMin.setVisibility(View.GONE);
        rlMinSeconds.setVisibility(View.GONE);
        if (!DeviceUtils.isProCnHuaweiChannel(activity)) {
            cbTimeCondsByMin.setVisibility(View.VISIBLE);
            cbTimeCondsByHour.setVisibility(View.VISIBLE);
        }

        updateTimeRangeCheckbox();
    }

    /**
     * Stores the expanded state of one collapsible section under its view name; isFlagEnabled
     * reads it back.
     */
    private void putFlag(String name, Boolean value) {
        flagMap.put(name, value);
    }

    /**
     * Hides the repeat heading, its expand toggle and the end-date row, so a rule of this kind has
     * no visible way to open the repeat options.
     */
    private void hideRepeatViews() {
        tvReplyRuleRepeats.setVisibility(View.GONE);
        tvRepeatsExpand.setVisibility(View.GONE);
        rlTimeCondsEndDate.setVisibility(View.GONE);
    }

    /**
     * Checking "by day" calls setTimeConditions with only the day flag, which unticks the other
     * repeat boxes and reveals the end date. Unticking only hides the end-date row.
     */
    private void bindDayCheckbox() {
        cbTimeCondsByDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(false, false, true, false, false, false);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Sets the start fields to now plus the given Calendar offset, letting Calendar roll the date.
     * For example, MINUTE +5 at 23:58 gives the next day's date and "00:03". The seconds field is
     * left unchanged.
     */
    private void setStartDateTimeOffset(int field, int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(field, value);
        String beginDate = dateFormat.format(calendar.getTime());
        String beginTime = timeFormat.format(calendar.getTime());
        etStartDate.setText(beginDate);
        etStartTime.setText(beginTime);
    }

    /**
     * Shows the SIM label input only while the by-SIM box is ticked.
     */
    private void bindSimCardCheckbox() {
        cbBySimCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlBySimCard.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the hour interval row while ticked and makes hourly the only repeat kind; unticking
     * hides the end-date row.
     */
    private void bindHourCheckbox() {
        cbTimeCondsByHour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlHour.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(false, true, false, false, false, false);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Layout for type 2: the content box, the dynamic toggle, the date/time suffix and
     * contact-prefix options are hidden, and targets take a phone-number hint. setRuleType runs
     * this after applyHourMinVisibility, so the minute repeat controls end up hidden even when
     * that method showed them.
     */
    private void configureSimpleRuleMode() {
        tvRuleTargets.setText(R.string.info_target_phones);
        tvRuleActions.setVisibility(View.GONE);
        etRuleContent.setVisibility(View.GONE);
        cbOtherCondsSuffixDate.setVisibility(View.GONE);
        cbOtherCondsSuffixDateAndTime.setVisibility(View.GONE);
        cbOtherCondsPrefixContactName.setVisibility(View.GONE);

        etTargets.setHint(R.string.info_target_phone_placeholder);
        tvHelpContactTargets.setVisibility(View.GONE);
        tvShowDynamic.setVisibility(View.GONE);


        cbTimeCondsByMin.setVisibility(View.GONE);
        rlMin.setVisibility(View.GONE);
        rlMinSeconds.setVisibility(View.GONE);
    }

    /**
     * Shows both the minute count row and the seconds row while ticked, and makes minute repeat
     * the only repeat kind.
     */
    private void bindMinCheckbox() {
        cbTimeCondsByMin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlMin.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                rlMinSeconds.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(true, false, false, false, false, false);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Type 6 swaps the phone targets for the email recipient block and hides the sender row and
     * contact-name prefix; getTargetsText and bindRule read and write etEmailTargets for this
     * type.
     */
    private void configureEmailMode() {
        tvRuleTargets.setText(R.string.info_target_emails);
        rlEmailTargets.setVisibility(View.VISIBLE);
        rlSMSTargets.setVisibility(View.GONE);
        rlFrom.setVisibility(View.GONE);
        cbOtherCondsPrefixContactName.setVisibility(View.GONE);
    }

    /**
     * Shows the day-of-month input while ticked and makes monthly the only repeat kind.
     */
    private void bindMonthCheckbox() {
        cbTimeCondsByMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlTimeCondsByMonth.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(false, false, false, false, true, false);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Type 9 hides targets, content, message options, ring options, the dynamic toggle and the
     * interval option, so only the timing sections remain.
     */
    private void configureNoTargetMode() {
        tvRuleTargets.setVisibility(View.GONE);
        rlSMSTargets.setVisibility(View.GONE);
        tvRuleActions.setVisibility(View.GONE);
        etRuleContent.setVisibility(View.GONE);
        cbOtherCondsSuffixDate.setVisibility(View.GONE);
        cbOtherCondsSuffixDateAndTime.setVisibility(View.GONE);
        cbOtherCondsPrefixContactName.setVisibility(View.GONE);
        rlRing.setVisibility(View.GONE);
        tvShowDynamic.setVisibility(View.GONE);
        cbOtherCondsInterval.setVisibility(View.GONE);
    }

    /**
     * Shows the weekday input while ticked and makes weekly the only repeat kind.
     */
    private void bindWeekCheckbox() {
        cbTimeCondsByWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlTimeCondsByWeek.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(false, false, false, true, false, false);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Type 5 matches the type 9 layout except that the ring/vibrate row is shown; validateRule
     * then requires ring or vibrate to be ticked.
     */
    private void configureRingOnlyMode() {
        tvRuleTargets.setVisibility(View.GONE);
        rlSMSTargets.setVisibility(View.GONE);
        tvRuleActions.setVisibility(View.GONE);
        etRuleContent.setVisibility(View.GONE);
        cbOtherCondsSuffixDate.setVisibility(View.GONE);
        cbOtherCondsSuffixDateAndTime.setVisibility(View.GONE);
        cbOtherCondsPrefixContactName.setVisibility(View.GONE);
        rlRing.setVisibility(View.VISIBLE);
        tvShowDynamic.setVisibility(View.GONE);
        cbOtherCondsInterval.setVisibility(View.GONE);
    }

    /**
     * Shows the month.day input while ticked and makes yearly the only repeat kind.
     */
    private void bindYearCheckbox() {
        cbTimeCondsByYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rlTimeCondsByYear.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // 设置选中项
                    setTimeConditions(false, false, false, false, false, true);
                } else {
                    hideEndDateRow();
                }
            }
        });
    }

    /**
     * Under DeviceUtils.isProCnHuaweiChannel, type 3 targets become a single-line phone input with
     * no contact help link; validateRule also limits that case to one target.
     */
    private void configureCompactTargetsInput() {
        if (DeviceUtils.isProCnHuaweiChannel(activity)) {
            etTargets.setHint(R.string.info_target_phone_placeholder);
            etTargets.setMaxLines(1);
            etTargets.setLines(1);
            tvHelpContactTargets.setVisibility(View.GONE);
        }
    }

    /**
     * Type 4 shows the sender row and disables typing in the targets box, so targets can only
     * arrive through activity.onChooseWx from the relabelled choose button.
     */
    private void configureWechatMode() {
        tvRuleTargets.setText(R.string.info_target_wxrooms);
        rlFrom.setVisibility(View.VISIBLE);
        etTargets.setEnabled(false);
        btnChooseTargetsFromContacts.setText(R.string.btn_add_from_locacl);
        btnChooseTargetsFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onChooseWx(v);
            }
        });
        btnHelpWx.setVisibility(View.VISIBLE);
        btnHelpWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialogByRes(activity, R.string.dialog_title, R.string.help_wx, new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        // Only button index 0 from DialogUtils opens the help video page in a
                        // custom tab; other indices only close the dialog.
                        if (which == 0) {
                            DeviceUtils.openUrlInCustomTab(activity, "https://v.qq.com/x/page/w0928hmzsfk.html");
                        }
                    }
                });
            }
        });
    }

    /**
     * Wires the dynamic-content help screen, the dynamic panel toggle, the template insert dialog
     * and the preview of substituted content.
     */
    private void bindHelpButtons() {
        btnHelpDynamicContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpTitle = activity.getString(R.string.title_help);
                Intent intent = new Intent(activity, EditHelpActivity.class);
                intent.putExtra("helpTitle", helpTitle);
                intent.putExtra("helpContentResId", R.string.help_rule_dynamic_content);
                activity.startActivity(intent);
            }
        });
        tvShowDynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A section with no stored flag reads as collapsed, so the first tap shows the
                // panel.
                boolean isShow = isFlagEnabled("rlDynamicContent");
                rlDynamicContent.setVisibility(isShow ? View.GONE : View.VISIBLE);
                putFlag("rlDynamicContent", !isShow);
            }
        });

        btnInsertDynamicTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs after the positive button, by which time showGroupPickerDialog
                // has stored the dialog's RadioGroup in dialogRadioGroup. The checked label is
                // compared with string resources, and a label matching none of the five inserts
                // nothing.
                showGroupPickerDialog(new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which == 0) {
                            int checkedId = dialogRadioGroup.getCheckedRadioButtonId();
                            if (checkedId != -1) {
                                RadioButton checked = dialogRadioGroup.findViewById(checkedId);
                                if (checked != null) {
                                    String selText = checked.getText().toString();
                                    if (selText.equals(activity.getString(R.string.dynamic_num))) {
                                        // Each branch inserts a placeholder with sample arguments,
                                        // such as a 1 to 10 number range, for the user to edit in
                                        // place.
                                        insertAtCursor("#(var_num_{min:1,max:10})#");
                                    } else if (selText.equals(activity.getString(R.string.dynamic_str))) {
                                        insertAtCursor("#(var_str_{minlen:1,maxlen:10})#");
                                    } else if (selText.equals(activity.getString(R.string.dynamic_datenow))) {
                                        insertAtCursor("#(var_date_{})#");
                                    } else if (selText.equals(activity.getString(R.string.dynamic_timenow))) {
                                        insertAtCursor("#(var_time_{})#");
                                    } else if (selText.equals(activity.getString(R.string.dynamic_seq))) {
                                        insertAtCursor("#(var_seq_{values:a,b,c})#");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        // Runs TemplateVarUtils.replaceVariables on the trimmed content and shows the result; the
        // empty callback means the dialog only displays and changes nothing.
        btnTestDynamicContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = etRuleContent.getText().toString().trim();
                String replacedContent = TemplateVarUtils.replaceVariables(content);
                DialogUtils.showConfirmDialog(activity, activity.getString(R.string.dialog_title), replacedContent, new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {

                    }
                });
            }
        });
    }

    /**
     * Type 8 hides the sender row and the contact picker and leaves the targets box editable for
     * typed targets; the help link opens a page in a custom tab.
     */
    private void configureTelegramMode() {
        tvRuleTargets.setText(R.string.info_target_wzbots);
        rlFrom.setVisibility(View.GONE);
        etTargets.setEnabled(true);
        etTargets.setHint(R.string.info_target_wzbot_placeholder);
        btnChooseTargetsFromContacts.setVisibility(View.GONE);
        btnHelpWzbot.setVisibility(View.VISIBLE);
        btnHelpWzbot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.openUrlInCustomTab(activity, "https://www.msgtimer.example/en/helps/help_telegram.html");
            }
        });
    }

    /**
     * Opens the end-date picker on tap; the field is filled by the picker callback.
     */
    private void bindEndDateClick() {
        etEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker(v);
            }
        });
    }

    /**
     * Writes a default end date 365 days ahead, unless an end date is already set. toDisplayDate
     * gives null unless the offset string has 8 characters.
     */
    private void fillDefaultEndDate(boolean isByDay,
                                    boolean isByWeek,
                                    boolean isByYear) {
        if (!StringUtils.isBlank(etEndDate.getText().toString())) {
            return;
        }
        final int interval = 365;
        String displayDate = toDisplayDate(TimeUtils.formatDateOffset(interval));
        etEndDate.setText(displayDate);
    }

    /**
     * Blank end time defaults to TimeUtils.formatMinuteOffset(3) shown as HH:mm; toDisplayTime
     * gives null, which shows as empty, if that string is not four characters.
     */
    private void initEndTimeField() {
        if (StringUtils.isBlank(etEndTime.getText().toString())) {
            etEndTime.setText(toDisplayTime(TimeUtils.formatMinuteOffset(3)));
        }
        etEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimePicker(v);
            }
        });
    }

    /**
     * End seconds default to "0" when blank, so the 0 to 59 check in validateRule passes unless
     * the user edits it.
     */
    private void initEndSeconds() {
        if (StringUtils.isBlank(etEndTimeSeconds.getText().toString())) {
            etEndTimeSeconds.setText("0");
        }
    }


    /**
     * RadioGroup of the most recently built template dialog, read by the insert callback in
     * bindHelpButtons.
     */
    private RadioGroup dialogRadioGroup;

    /**
     * Builds the template picker from R.layout.dialog_template_picker. The positive button posts
     * onButtonClick(0) onto the UI thread and the negative button calls onButtonClick(1) directly;
     * closing the dialog any other way calls neither.
     */
    private void showGroupPickerDialog(DialogUtils.DialogCallback callback) {
        // 创建 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 加载自定义布局
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.dialog_template_picker, null);
        // 获取 RadioGroup
        dialogRadioGroup = dialogView.findViewById(R.id.dialogRadioGroup);
        builder.setView(dialogView);
        builder.setTitle(activity.getString(R.string.btn_select_dynamic));
        builder.setPositiveButton(activity.getString(R.string.btn_insert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onButtonClick(0);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onButtonClick(1);
                }
            }
        });
        // 显示 Dialog
        final Dialog dialog = builder.create();
        // The window size is set on the created dialog before show; 200 is in pixels, so the
        // height on screen varies with display density.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 200);  // 宽度自适应，固定高度
        dialog.show();
    }


    /**
     * When tvEntBatchSmsEntry is null, nothing is bound. Otherwise every edit of the targets text
     * re-runs updateBatchEntryVisibility, and the final call syncs the entry with text already
     * present.
     */
    private void bindTargetsWatcher() {
        if (tvEntBatchSmsEntry == null) return;
        etTargets.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBatchEntryVisibility();
            }
        });
        tvEntBatchSmsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterpriseLinks.openBatchSmsIntro(activity);
            }
        });
        updateBatchEntryVisibility();
    }

    /**
     * Setting one repeat box true and the rest false keeps at most one repeat kind ticked.
     * Clearing a box that was ticked fires its listener, whose else branch hides the end-date row.
     */
    private void setTimeConditions(boolean isByMin,
                                   boolean isByHour,
                                   boolean isByDay,
                                   boolean isByWeek,
                                   boolean isByMonth,
                                   boolean isByYear) {
        cbTimeCondsByMin.setChecked(isByMin);
        cbTimeCondsByDay.setChecked(isByDay);
        cbTimeCondsByWeek.setChecked(isByWeek);
        cbTimeCondsByMonth.setChecked(isByMonth);
        cbTimeCondsByYear.setChecked(isByYear);
        cbTimeCondsByHour.setChecked(isByHour);

        fillDefaultEndDate(isByDay, isByWeek, isByYear);
        // Runs after the setChecked calls because clearing another box hides the end-date row
        // through that box's listener; showing it here last keeps it visible.
        rlTimeCondsEndDate.setVisibility(View.VISIBLE);
    }

    /**
     * Each expand toggle reads its flag, flips the section's visibility and stores the inverse, so
     * repeated taps alternate starting from collapsed.
     */
    private void bindExpandToggles() {
        // 重复
        tvRepeatsExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = isFlagEnabled("rlTimeRepeats");
                rlTimeRepeats.setVisibility(show ? View.GONE : View.VISIBLE);
                putFlag("rlTimeRepeats", !show);
            }
        });
        // 展开 option
        tvOtherCondsExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = isFlagEnabled("rlOtherConds");
                rlOtherConds.setVisibility(show ? View.GONE : View.VISIBLE);

                putFlag("rlOtherConds", !show);
            }
        });

        // 展开 option
        tvDatetimeExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = isFlagEnabled("llTimeCondsTimeRange");
                llTimeCondsTimeRange.setVisibility(show ? View.GONE : View.VISIBLE);

                putFlag("llTimeCondsTimeRange", !show);
            }
        });
    }

    /**
     * setRuleType calls this, and each setOnCheckedChangeListener replaces the previous listener,
     * so repeated calls do not stack handlers.
     */
    private void bindPermissionAndIntervalListeners() {
        cbOtherCondsPrefixContactName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The contacts permission is requested only when the prefix box is ticked;
                // unticking does nothing.
                if (isChecked) {
                    PermissionUtils.requestPermission(activity, Manifest.permission.READ_CONTACTS);
                }
            }
        });
        cbOtherCondsInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                llOtherCondsInterval.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        rbRandomInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both radio listeners act only on becoming checked; the unchecked event from the
                // other button is ignored, so each switch changes the panels once.
                if (isChecked) {
                    llFixedInterval.setVisibility(View.GONE);
                    llRandomInterval.setVisibility(View.VISIBLE);
                }
            }
        });
        rbFixedInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llFixedInterval.setVisibility(View.VISIBLE);
                    llRandomInterval.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Turns yyyy-MM-dd into yyyyMMdd by joining exactly three dash-separated parts without padding
     * or checking them, so "1-2-3" gives "123". Text without a dash, or with a different number of
     * parts, gives null.
     */
    private String toCompactDate(String dateString) {
        // yyyy-MM-dd -> yyyyMMdd
        if (dateString != null && dateString.contains("-")) {
            String[] strings = dateString.split("-");
            if (strings != null && strings.length == 3) {
                return strings[0] + strings[1] + strings[2];
            }
        }

        return null;
    }

    /**
     * Matches the checked preset's label text against the timing_* strings and moves the start
     * date and time forward by that offset. RadioGroup reports only changes, so tapping the preset
     * that is already checked does not refresh the start time.
     */
    private void bindQuickTimeGroup() {
        rgQuickTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton.isChecked()) {
                    String value = radioButton.getText().toString().trim();
                    if (value.equals(activity.getString(R.string.timing_1m))) {
                        setStartDateTimeOffset(Calendar.MINUTE, 1);
                    } else if (value.equals(activity.getString(R.string.timing_5m))) {
                        setStartDateTimeOffset(Calendar.MINUTE, 5);
                    } else if (value.equals(activity.getString(R.string.timing_10m))) {
                        setStartDateTimeOffset(Calendar.MINUTE, 10);
                    } else if (value.equals(activity.getString(R.string.timing_15m))) {
                        setStartDateTimeOffset(Calendar.MINUTE, 15);
                    } else if (value.equals(activity.getString(R.string.timing_30m))) {
                        setStartDateTimeOffset(Calendar.MINUTE, 30);
                    } else if (value.equals(activity.getString(R.string.timing_1h))) {
                        setStartDateTimeOffset(Calendar.HOUR_OF_DAY, 1);
                    } else if (value.equals(activity.getString(R.string.timing_2h))) {
                        setStartDateTimeOffset(Calendar.HOUR_OF_DAY, 2);
                    } else if (value.equals(activity.getString(R.string.timing_24h))) {
                        setStartDateTimeOffset(Calendar.HOUR_OF_DAY, 24);
                    }
                }
            }
        });
    }

    /**
     * Turns HH:mm into HHmm by joining the two colon-separated parts, for example "22:10" gives
     * "2210"; any other shape gives null.
     */
    private String toCompactTime(String timeString) {
        // 22:10  -- 2210
        if (timeString != null && timeString.contains(":")) {
            String[] strings = timeString.split(":");
            if (strings != null && strings.length == 2) {
                return strings[0] + strings[1];
            }
        }

        return null;
    }

    /**
     * Fills blank repeat fields from today's Calendar: the weekday from TimingRule.parseWeekDay,
     * the day of month, and month.day. MONTH is zero-based, hence +1; MONTH 0 with DATE 5 gives
     * "1.5". It also wires the three repeat help links.
     */
    private void initWeekMonthYearDefaults() {
        if (StringUtils.isBlank(etTimeCondsByWeek.getText().toString())) {
            etTimeCondsByWeek.setText(String.valueOf(TimingRule.parseWeekDay(Calendar.getInstance())));
        }
        if (StringUtils.isBlank(etTimeCondsByMonth.getText().toString())) {
            etTimeCondsByMonth.setText(String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        }
        if (StringUtils.isBlank(etTimeCondsByYear.getText().toString())) {
            etTimeCondsByYear.setText(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1) + "." + String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        }
        btnHelpRepeaMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpTitle = activity.getString(R.string.title_help);
                Intent intent = new Intent(activity, EditHelpActivity.class);
                intent.putExtra("helpTitle", helpTitle);
                intent.putExtra("helpContentResId", R.string.help_repea_monthly);
                activity.startActivity(intent);
            }
        });
        btnHelpRepeaWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpTitle = activity.getString(R.string.title_help);
                Intent intent = new Intent(activity, EditHelpActivity.class);
                intent.putExtra("helpTitle", helpTitle);
                intent.putExtra("helpContentResId", R.string.help_repea_weekly);
                activity.startActivity(intent);
            }
        });
        btnHelpRepeaYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpTitle = activity.getString(R.string.title_help);
                Intent intent = new Intent(activity, EditHelpActivity.class);
                intent.putExtra("helpTitle", helpTitle);
                intent.putExtra("helpContentResId", R.string.help_repea_yearly);
                activity.startActivity(intent);
            }
        });
    }

    private void hideEndDateRow() {
        rlTimeCondsEndDate.setVisibility(View.GONE);
    }

    private void setupPlaceholder() {

    }

    /**
     * Shows the batch SMS entry only when shouldShowBatchEntry allows it; a null view is skipped.
     */
    private void updateBatchEntryVisibility() {
        if (tvEntBatchSmsEntry == null) return;
        tvEntBatchSmsEntry.setVisibility(shouldShowBatchEntry() ? View.VISIBLE : View.GONE);
    }

    /**
     * Blank start date defaults to TimeUtils.formatTodayCompact shown as yyyy-MM-dd; a non-blank
     * value, such as one from bindRule, is kept.
     */
    private void initStartDate() {
        if (StringUtils.isBlank(etStartDate.getText().toString())) {
            etStartDate.setText(toDisplayDate(TimeUtils.formatTodayCompact()));
        }

        etStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker(v);
            }
        });
    }

    /**
     * The apply-during-execution box is visible only for types 3, 4, 8 and 6 while cbTimeRange is
     * ticked and timeRangeJson is set. For any other type it is also unticked. For example, type 5
     * hides and clears it, while type 3 with cbTimeRange unticked hides it but keeps its checked
     * state.
     */
    private void updateTimeRangeCheckbox() {
        boolean show = ruleType == 3
                || ruleType == 4
                || ruleType == 8
                || ruleType == 6;
        cbApplyTimeRangeDuringExecution.setVisibility(cbTimeRange.isChecked()
                && !StringUtils.isBlank(timeRangeJson) && show ? View.VISIBLE : View.GONE);
        if (!show) {
            cbApplyTimeRangeDuringExecution.setChecked(false);
        }
    }

    /**
     * Blank start time defaults to three minutes from now through formatMinuteOffset, matching the
     * end-time default.
     */
    private void initStartTime() {
        if (StringUtils.isBlank(etStartTime.getText().toString())) {
            etStartTime.setText(toDisplayTime(TimeUtils.formatMinuteOffset(3)));
        }
        etStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker(v);
            }
        });
    }

    /**
     * Start seconds default to "0" when blank.
     */
    private void initStartSeconds() {
        if (StringUtils.isBlank(etStartTimeSeconds.getText().toString())) {
            etStartTimeSeconds.setText("0");
        }
    }

    /**
     * Shows the time-range editor while ticked and re-evaluates the apply-during-execution box,
     * which depends on this checkbox.
     */
    private void bindTimeRangeCheckbox() {
        cbTimeRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                llTimeRange.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                updateTimeRangeCheckbox();
            }
        });
    }

    /**
     * Default rule name built from the info_rule_name format with the type name and the current
     * time; bindRule or setRuleDescription overwrite it if they run afterwards.
     */
    private void updateDescription() {
        String description = String.format(activity.getString(R.string.info_rule_name),
                getRuleTypeName(),
                TimeUtils.formatDateTime(System.currentTimeMillis()));
        tvRuleDesc.setText(description);
    }

    /**
     * Replaces the current selection, or inserts at the cursor, in the content box. A selection of
     * -1 is clamped to 0, and start and end are ordered, so a backward selection from 5 to 2
     * replaces the range 2 to 5.
     */
    private void insertAtCursor(String text) {
        int start = Math.max(etRuleContent.getSelectionStart(), 0);
        int end = Math.max(etRuleContent.getSelectionEnd(), 0);
        etRuleContent.getText().replace(Math.min(start, end), Math.max(start, end),
                text, 0, text.length());
    }

    /**
     * Turns an 8-character yyyyMMdd into yyyy-MM-dd; anything else gives null, which
     * TextView.setText shows as empty.
     */
    private String toDisplayDate(String dateString) {
        // yyyyMMdd -> yyyy-MM-dd
        if (dateString != null && dateString.length() == 8) {
            return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6);
        }

        return null;
    }

    /**
     * Turns a 4-character HHmm into HH:mm, for example "0905" gives "09:05"; other lengths give
     * null.
     */
    private String toDisplayTime(String timeString) {
        // 2210--22:10
        if (timeString != null && timeString.length() == 4) {
            return timeString.substring(0, 2) + ":" + timeString.substring(2);
        }

        return null;
    }

    /**
     * A missing key counts as false, which is the collapsed state for every section.
     */
    private boolean isFlagEnabled(String name) {
        if (flagMap.get(name) == null) {
            return false;
        }
        return (Boolean) flagMap.get(name);
    }

    /**
     * Splits the text into words with StringTokens.splitWords and returns null rather than an
     * empty list when there are none, so callers such as validateRule must test for null.
     */
    private ArrayList splitTargets(TextView textView) {
        List words = StringTokens.splitWords(textView.getText().toString());
        if (words.isEmpty()) {
            return null;
        } else {
            return new ArrayList<>(words);
        }
    }

    public String getRuleDescription() {
        return tvRuleDesc.getText().toString().trim();
    }

    public boolean isNotifyChecked() {
        return cbOtherCondsNotify.isChecked();
    }

    public String getRuleContent() {
        return etRuleContent.getText().toString().trim();
    }

    /**
     * Phone-style targets from etTargets as a word list, or null when blank; email targets are
     * read through getEmailTargets or getTargetsText instead.
     */
    public ArrayList getTargetList() {
        return splitTargets(etTargets);
    }

    public boolean isRingChecked() {
        return cbRing.isChecked();
    }

    public String getSimCard() {
        return etBySimCard.getText().toString().trim();
    }

    public boolean isTimeRangeChecked() {
        return cbTimeRange.isChecked();
    }

    /**
     * Start date in yyyyMMdd form, or null when the field is blank or not three dash-separated
     * parts.
     */
    public String getStartDate() {
        return toCompactDate(etStartDate.getText().toString().trim());
    }

    public boolean isVibrateChecked() {
        return cbVibrate.isChecked();
    }

    /**
     * Start time in HHmm form, or null when the field does not hold exactly one colon.
     */
    public String getStartTime() {
        return toCompactTime(etStartTime.getText().toString().trim());
    }

    public boolean isWeekChecked() {
        return cbTimeCondsByWeek.isChecked();
    }

    public String getStartSeconds() {
        return etStartTimeSeconds.getText().toString().trim();
    }

    public boolean isWhenChargingChecked() {
        return cbOtherCondsWhenCharing.isChecked();
    }

    /**
     * Whitespace-collapsed targets: type 6 reads the email field and every other type reads
     * etTargets; blank gives an empty string.
     */
    public String getTargetsText(int ruleType) {
        if (ruleType != 6) {
            return collapseSpaces(etTargets.getText().toString());
        }
        return collapseSpaces(etEmailTargets.getText().toString());
    }

    public boolean isWhenMutedChecked() {
        return cbOtherCondsWhenMuted.isChecked();
    }

    public String getTimeRangeJson() {
        return timeRangeJson;
    }

    public boolean isWhenVibrateChecked() {
        return cbOtherCondsWhenVibrate.isChecked();
    }

    public boolean isYearChecked() {
        return cbTimeCondsByYear.isChecked();
    }

    public String getWeekText() {
        return etTimeCondsByWeek.getText().toString().trim();
    }

    public String getYearText() {
        return etTimeCondsByYear.getText().toString().trim();
    }

    /**
     * The SIM option is offered only when DeviceUtils reports more than one active SIM label; null
     * or a single label hides it.
     */
    public void checkSimCardSupport() {
        String[] strings = DeviceUtils.getActiveSimLabels(activity);
        if (strings != null && strings.length > 1) {
            cbBySimCard.setVisibility(View.VISIBLE);
        } else {
            cbBySimCard.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the type, refreshes the default description, then applies the layout for that type.
     * Types 5 and 9 skip applyHourMinVisibility, so the hour and minute controls keep their layout
     * state, and a type not listed gets only the description and the shared listeners. The
     * interval and contact listeners and the batch entry are refreshed for every type.
     */
    public void setRuleType(int type) {
        this.ruleType = type;
        updateDescription();
        if (type == 3) {
            // Under DeviceUtils.isProCnHuaweiChannel, types 3 and 2 lose the repeat section and
            // end-date row before the hour and minute controls are adjusted.
            if (DeviceUtils.isProCnHuaweiChannel(activity)) hideRepeatViews();
            applyHourMinVisibility();
            configureCompactTargetsInput();
        } else if (type == 2) {
            if (DeviceUtils.isProCnHuaweiChannel(activity)) hideRepeatViews();
            applyHourMinVisibility();
            configureSimpleRuleMode();
        } else if (type == 4) {
            configureWechatMode();
            applyHourMinVisibility();
        } else if (type == 8) {
            configureTelegramMode();
            applyHourMinVisibility();
        } else if (type == 6) {
            configureEmailMode();
            applyHourMinVisibility();
        } else if (type == 5) {
            configureRingOnlyMode();
        } else if (type == 9) {
            configureNoTargetMode();
        }


        bindPermissionAndIntervalListeners();
        updateBatchEntryVisibility();
    }

    /**
     * Blank input clears timeRangeJson and unticks apply-during-execution. Input that parses to no
     * ranges also clears timeRangeJson, but leaves that checkbox's state to
     * updateTimeRangeCheckbox, which hides it. The description shows either "not set" or
     * TimeRange.toDesc.
     */
    public void setTimeRange(String timeRange) {
        if (StringUtils.isBlank(timeRange)) {
            timeRangeJson = null;
            cbApplyTimeRangeDuringExecution.setChecked(false);
        } else {
            List<TimeRange> tmpTimeRange = TimeRange.getTimeRangeList(timeRange);
            if (tmpTimeRange == null || tmpTimeRange.isEmpty()) {
                timeRangeJson = null;
            } else {
                this.timeRangeJson = timeRange;
            }
        }
        tvTimeRangeDesc.setText(timeRangeJson == null ? activity.getString(R.string.timerange_noset) : TimeRange.toDesc(activity, timeRangeJson));

        updateTimeRangeCheckbox();
    }

    /**
     * Default-filling steps touch only blank fields, so values copied in by bindRule are kept. The
     * repeat listeners are bound here, and after that any setChecked(true) on a repeat box also
     * unticks the others.
     */
    public void bindAllListeners() {
        initStartDate();
        initStartTime();
        initStartSeconds();
        bindEndDateClick();
        initEndTimeField();
        initEndSeconds();
        initWeekMonthYearDefaults();
        bindDayCheckbox();
        bindWeekCheckbox();
        bindMonthCheckbox();
        bindYearCheckbox();
        bindHourCheckbox();
        bindMinCheckbox();

        setupPlaceholder();
        bindSimCardCheckbox();
        bindTimeRangeCheckbox();
        bindExpandToggles();
        // help
        bindHelpButtons();
        bindQuickTimeGroup();
        bindTargetsWatcher();
    }

    /**
     * True only for type 3 under DeviceUtils.isProCnChannel with at least five target words; for
     * example, four numbers hide the entry and a fifth shows it.
     */
    public boolean shouldShowBatchEntry() {
        if (ruleType != 3) {
            return false;
        }
        if (!DeviceUtils.isProCnChannel(activity)) {
            return false;
        }
        return StringTokens.countWords(etTargets.getText().toString()) >= 5;
    }

    /**
     * Seeds the picker with the current end date in compact form, which is null when blank.
     * Callback months are zero-based, so they are incremented, then month and day are zero-padded:
     * month index 8 and day 7 give "09" and "07".
     */
    public void showEndDatePicker(View view) {
        DatePickerBottomDialogFragment datePickerFragment = DatePickerBottomDialogFragment.newInstance();
        datePickerFragment.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                monthOfYear++;
                String month = monthOfYear < 10 ? String.valueOf("0" + monthOfYear) : String.valueOf(monthOfYear);
                String day = dayOfMonth < 10 ? String.valueOf("0" + dayOfMonth) : String.valueOf(dayOfMonth);
                etEndDate.setText(toDisplayDate(year + month + day));
            }
        });
        datePickerFragment.setDate(toCompactDate(etEndDate.getText().toString()));
        datePickerFragment.show(activity.getSupportFragmentManager(), "DatePickerBottomDialogFragment");
    }

    /**
     * Pads hour and minute to two digits before formatting, so 9 and 5 become "0905" and then
     * "09:05".
     */
    public void showEndTimePicker(View view) {
        TimePickerBottomDialogFragment timePickerFragment = TimePickerBottomDialogFragment.newInstance(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String minuteString = minute < 10 ? String.valueOf("0" + minute) : String.valueOf(minute);
                String hourString = hourOfDay < 10 ? String.valueOf("0" + hourOfDay) : String.valueOf(hourOfDay);
                etEndTime.setText(toDisplayTime(hourString + minuteString));
            }
        });
        timePickerFragment.setTime(toCompactTime(etEndTime.getText().toString()));
        timePickerFragment.show(activity.getSupportFragmentManager(), "TimePickerBottomDialogFragment");
    }

    /**
     * Same flow as showEndDatePicker, applied to the start-date field.
     */
    public void showStartDatePicker(View view) {
        DatePickerBottomDialogFragment datePickerFragment = DatePickerBottomDialogFragment.newInstance();
        datePickerFragment.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                monthOfYear++;
                String month = monthOfYear < 10 ? String.valueOf("0" + monthOfYear) : String.valueOf(monthOfYear);
                String day = dayOfMonth < 10 ? String.valueOf("0" + dayOfMonth) : String.valueOf(dayOfMonth);
                etStartDate.setText(toDisplayDate(year + month + day));
            }
        });
        datePickerFragment.setDate(toCompactDate(etStartDate.getText().toString()));
        datePickerFragment.show(activity.getSupportFragmentManager(), "DatePickerBottomDialogFragment");
    }

    /**
     * Same flow as showEndTimePicker, applied to the start-time field.
     */
    public void showStartTimePicker(View view) {
        TimePickerBottomDialogFragment timePickerFragment = TimePickerBottomDialogFragment.newInstance(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String minuteString = minute < 10 ? String.valueOf("0" + minute) : String.valueOf(minute);
                String hourString = hourOfDay < 10 ? String.valueOf("0" + hourOfDay) : String.valueOf(hourOfDay);
                etStartTime.setText(toDisplayTime(hourString + minuteString));
            }
        });
        timePickerFragment.setTime(toCompactTime(etStartTime.getText().toString()));
        timePickerFragment.show(activity.getSupportFragmentManager(), "TimePickerBottomDialogFragment");
    }

    public void setRuleDescription(String name) {
        tvRuleDesc.setText(name);
    }

    public void setSimCard(String simCard) {
        etBySimCard.setText(simCard);
    }

    /**
     * Setting the text also triggers the watcher from bindTargetsWatcher, so the batch entry
     * updates.
     */
    public void setTargets(String targetsText) {
        etTargets.setText(targetsText);
        etTargets.setSelected(true);
    }

    /**
     * Copies a saved rule into every widget. If bindAllListeners ran first, each repeat
     * setChecked(true) here runs setTimeConditions, which unticks the other repeat boxes and may
     * fill a default end date; the saved end date written later replaces it. Type 6 targets go to
     * the email field together with the subject.
     */
    public void bindRule(TimingRule rule) {
        ruleLoaded = true;
        tvRuleDesc.setText(rule.getName());
        etRuleContent.setText(rule.getContent());
        if (rule.getType() != 6) {
            etTargets.setText(rule.getSendTargetListJson());
        } else {
            etEmailTargets.setText(rule.getSendTargetListJson());
            etEmailTitle.setText(rule.getEmailTitle());
        }
        etRuleFrom.setText(rule.getFrom());
        etStartDate.setText(toDisplayDate(rule.getStartDate()));
        etStartTime.setText(toDisplayTime(rule.getStartTime()));
        etStartTimeSeconds.setText(rule.getStartSeconds());
        cbTimeCondsByHour.setChecked(rule.isHourly());
        cbTimeCondsByMin.setChecked(rule.isMinly());
        etRepeatHour.setText(String.valueOf(rule.getHours()));
        etRepeatMin.setText(String.valueOf(rule.getMins()));
        etMinSeconds.setText(String.valueOf(rule.getSeconds()));

        cbTimeCondsByDay.setChecked(rule.isDaily());
        cbTimeCondsByWeek.setChecked(rule.isWeekly());
        etTimeCondsByWeek.setText(rule.getWeekListJson());
        cbTimeCondsByMonth.setChecked(rule.isMonthly());
        etTimeCondsByMonth.setText(rule.getMonthListJson());
        cbTimeCondsByYear.setChecked(rule.isYearly());
        etTimeCondsByYear.setText(rule.getYearDaysRangeJson());

        cbBySimCard.setChecked(rule.isBySimCard());
        etBySimCard.setText(rule.getSimCard());

        cbOtherCondsWhenMuted.setChecked(rule.isWhenSilence());
        cbOtherCondsWhenCharing.setChecked(rule.isWhenCharging());
        cbOtherCondsWhenVibrate.setChecked(rule.isWhenVibrate());
        cbOtherCondsInterval.setChecked(rule.isByInterval());
        llOtherCondsInterval.setVisibility(cbOtherCondsInterval.isChecked() ? View.VISIBLE : View.GONE);
        rbFixedInterval.setChecked(rule.isByIntervalFixed());
        rbRandomInterval.setChecked(rule.isByIntervalRandom());
        // A rule with neither interval kind set falls back to fixed, so one interval panel is
        // always visible.
        if (!rule.isByIntervalFixed() && !rule.isByIntervalRandom()) {
            rbFixedInterval.setChecked(true);
        }
        llFixedInterval.setVisibility(rbFixedInterval.isChecked() ? View.VISIBLE : View.GONE);
        llRandomInterval.setVisibility(rbRandomInterval.isChecked() ? View.VISIBLE : View.GONE);
        // Interval numbers are written only when positive; a zero leaves the field's current text.
        if (rule.getIntervalFixed() > 0) {
            etFixedInterval.setText(String.valueOf(rule.getIntervalFixed()));
        }

        if (rule.getIntervalRandomFrom() > 0) {
            etRandomMin.setText(String.valueOf(rule.getIntervalRandomFrom()));
        }

        if (rule.getIntervalRandomTo() > 0) {
            etRandomMax.setText(String.valueOf(rule.getIntervalRandomTo()));
        }

        etEndDate.setText(toDisplayDate(rule.getEndDate()));
        etEndTime.setText(toDisplayTime(rule.getEndTime()));
        etEndTimeSeconds.setText(rule.getEndSeconds());
        cbOtherCondsSuffixDate.setChecked(rule.isAddSuffixDate());
        cbOtherCondsSuffixDateAndTime.setChecked(rule.isAddSuffixDateTime());
        cbOtherCondsPrefixContactName.setChecked(rule.isAddPrefixContactName());
        cbRing.setChecked(rule.isRing());
        cbVibrate.setChecked(rule.isVibrate());
        cbOtherCondsNotify.setChecked(rule.isNotifyAfterTrigger());

        // setTimeRange must run first so timeRangeJson is set. The range box is then ticked only
        // when a range parsed, so a saved rule with unparsable JSON loads unticked.
        setTimeRange(rule.getTimeRangeJsonString());
        cbTimeRange.setChecked(!StringUtils.isBlank(timeRangeJson));
        llTimeRange.setVisibility(cbTimeRange.isChecked() ? View.VISIBLE : View.GONE);
        // The saved apply flag is restored before updateTimeRangeCheckbox, which may hide it or,
        // for a type outside 3, 4, 8 and 6, untick it.
        cbApplyTimeRangeDuringExecution.setChecked(rule.isApplyTimeRangeDuringExecution());
        updateTimeRangeCheckbox();
    }

    public boolean isPrefixContactNameChecked() {
        return cbOtherCondsPrefixContactName.isChecked();
    }

    public boolean isSuffixDateChecked() {
        return cbOtherCondsSuffixDate.isChecked();
    }

    public String getEmailTargets() {
        return etEmailTargets.getText().toString().trim();
    }

    public boolean isSuffixDateTimeChecked() {
        return cbOtherCondsSuffixDateAndTime.isChecked();
    }


    public String getEmailTitle() {
        return etEmailTitle.getText().toString().trim();
    }

    /**
     * All three conditions must hold, so an apply box left checked while hidden is not reported as
     * applied.
     */
    public boolean isTimeRangeApplied() {
        return cbTimeRange.isChecked() && cbApplyTimeRangeDuringExecution.getVisibility() == View.VISIBLE && cbApplyTimeRangeDuringExecution.isChecked();
    }

    /**
     * End date in yyyyMMdd form, or null when blank or malformed.
     */
    public String getEndDate() {
        return toCompactDate(etEndDate.getText().toString().trim());
    }

    public boolean isIntervalChecked() {
        return cbOtherCondsInterval.isChecked();
    }

    /**
     * End time in HHmm form, or null when malformed.
     */
    public String getEndTime() {
        return toCompactTime(etEndTime.getText().toString().trim());
    }

    public boolean isSimCardChecked() {
        return cbBySimCard.isChecked();
    }

    public String getEndSeconds() {
        return etEndTimeSeconds.getText().toString().trim();
    }

    public boolean isDailyChecked() {
        return cbTimeCondsByDay.isChecked();
    }

    public String getFrom() {
        return etRuleFrom.getText().toString().trim();
    }

    public String getMonthText() {
        return etTimeCondsByMonth.getText().toString().trim();
    }

    public boolean isHourChecked() {
        return cbTimeCondsByHour.isChecked();
    }

    /**
     * Checks the form in a fixed order and appends the message of the first failure to validateMsg
     * without clearing it, returning false; true only if every check passes. The outer test
     * requires content for types 3, 4, 8 and 6. The inner test requires phone-style targets for
     * types 3, 4, 2 and 8; type 6 recipients are checked separately.
     */
    public boolean validateRule(StringBuffer validateMsg) {
        if (StringUtils.isBlank(tvRuleDesc.getText().toString())) {
            validateMsg.append(activity.getString(R.string.info_target_desc_err));
            return false;
        }
        // For example, type 5 with blank content passes this test, while type 3 with blank content
        // falls to the info_notice_content_err branch at the end.
        if ((ruleType != 3
                && ruleType != 4
                && ruleType != 8
                && ruleType != 6) || !StringUtils.isBlank(etRuleContent.getText().toString().trim())) {
            if ((ruleType != 3
                    && ruleType != 4
                    && ruleType != 2
                    && ruleType != 8) || !StringUtils.isBlank(etTargets.getText().toString().trim())) {
                // 华为渠道检查
                if (ruleType == 3 && DeviceUtils.isProCnHuaweiChannel(activity)) {
                    // Under that channel, type 3 allows at most one target whether or not
                    // LicenseManager reports a valid license; only the message differs.
                    List list = getTargetList();
                    if (list != null) {
                        if (LicenseManager.isLicenseValid(activity)) {
                            if (list.size() > 1) {
                                validateMsg.append(activity.getString(R.string.info_err_channel_pro));
                                return false;
                            }
                        } else {
                            if (list.size() > 1) {
                                validateMsg.append(activity.getString(R.string.info_err_channel_base));
                                return false;
                            }
                        }
                    }
                }

                if (ruleType == 4
                        && StringUtils.isBlank(etRuleFrom.getText().toString().trim())) {
                    validateMsg.append(activity.getString(R.string.info_wx_select_err));
                    return false;
                }
                // Type 6 needs a non-blank list that EmailUtils.isValidEmailList accepts, and then
                // a non-blank subject.
                if (ruleType == 6) {
                    if (StringUtils.isBlank(etEmailTargets.getText().toString().trim())
                            || !EmailUtils.isValidEmailList(etEmailTargets.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_rule_email_targets));
                        return false;
                    }
                    if (StringUtils.isBlank(etEmailTitle.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_rule_email_title));
                        return false;
                    }
                }
                // 既没有震动也没有声音
                if (ruleType == 5 && !cbRing.isChecked() && !cbVibrate.isChecked()) {
                    validateMsg.append(activity.getString(R.string.info_sound_vibrate_err));
                    return false;
                }
                // A ticked time range with no stored JSON fails here, including JSON that
                // setTimeRange discarded as empty.
                if (cbTimeRange.isChecked() && StringUtils.isBlank(timeRangeJson)) {
                    validateMsg.append(activity.getString(R.string.info_rule_timerange_empty));
                    return false;
                }
                if (StringUtils.isBlank(etStartDate.getText().toString().trim())) {
                    validateMsg.append(activity.getString(R.string.info_date_err));
                    return false;
                }
                // When any repeat kind is ticked, a blank end date, end time or end seconds fails
                // here with one combined message, before the start time is checked.
                if (hasTimeCondition() &&
                        (StringUtils.isBlank(etEndDate.getText().toString().trim())
                                || StringUtils.isBlank(etEndTime.getText().toString().trim())
                                || StringUtils.isBlank(etEndTimeSeconds.getText().toString().trim()))) {
                    validateMsg.append(activity.getString(R.string.info_datetime_empty));
                    return false;
                }
                if (StringUtils.isBlank(etStartTime.getText().toString().trim())) {
                    validateMsg.append(activity.getString(R.string.info_time_err));
                    return false;
                }
                // 起始秒
                if (StringUtils.isBlank(etStartTimeSeconds.getText().toString().trim())) {
                    validateMsg.append(activity.getString(R.string.info_second_err));
                    return false;
                } else {
                    // Start seconds must be 0 to 59, so "60" or "-1" is rejected.
                    int seconds = Integer.parseInt(etStartTimeSeconds.getText().toString().trim());
                    if (seconds < 0 || seconds > 59) {
                        validateMsg.append(activity.getString(R.string.info_second_err));
                        return false;
                    }
                }
                if (hasTimeCondition()) {
                    if (StringUtils.isBlank(etEndDate.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_datetime_empty));
                        return false;
                    }
                    if (StringUtils.isBlank(etEndTime.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_timeend_err));
                        return false;
                    }
                    // 结束秒
                    if (StringUtils.isBlank(etEndTimeSeconds.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_second_end_err));
                        return false;
                    } else {
                        // End seconds follow the same 0 to 59 range as start seconds.
                        int seconds = Integer.parseInt(etEndTimeSeconds.getText().toString().trim());
                        if (seconds < 0 || seconds > 59) {
                            validateMsg.append(activity.getString(R.string.info_second_end_err));
                            return false;
                        }
                    }
                }

                if (cbTimeCondsByWeek.isChecked()) {
                    if (StringUtils.isBlank(etTimeCondsByWeek.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_rule_cond_weeks_err));
                        return false;
                    }
                }
                if (cbTimeCondsByMonth.isChecked()) {
                    if (StringUtils.isBlank(etTimeCondsByMonth.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_rule_cond_days_err));
                        return false;
                    }
                }
                if (cbTimeCondsByYear.isChecked()) {
                    if (StringUtils.isBlank(etTimeCondsByYear.getText().toString().trim())) {
                        validateMsg.append(activity.getString(R.string.info_rule_cond_years_err));
                        return false;
                    }
                }
                // 按sim卡
                if (cbBySimCard.isChecked()) {
                    if (StringUtils.isBlank(etBySimCard.getText().toString())) {
                        validateMsg.append(activity.getString(R.string.info_rule_simcard_err));
                        return false;
                    }
                }

                if (cbTimeCondsByHour.isChecked()) {
                    if (StringUtils.isBlank(etRepeatHour.getText().toString())) {
                        validateMsg.append(activity.getString(R.string.repeat_err));
                        return false;
                    }
                }
                if (cbTimeCondsByMin.isChecked()) {
                    if (StringUtils.isBlank(etRepeatMin.getText().toString())) {
                        validateMsg.append(activity.getString(R.string.repeat_min_err));
                        return false;
                    }
                    // Minute repeat also needs its seconds value in 0 to 59, reported with
                    // alert_sure_err.
                    if (StringUtils.isBlank(etMinSeconds.getText().toString())) {
                        validateMsg.append(activity.getString(R.string.alert_sure_err));
                        return false;
                    } else {
                        int seconds = Integer.parseInt(etMinSeconds.getText().toString().trim());
                        if (seconds < 0 || seconds > 59) {
                            validateMsg.append(activity.getString(R.string.alert_sure_err));
                            return false;
                        }
                    }
                }

                // 间隔发送
                if (cbOtherCondsInterval.isChecked()) {
                    if (rbFixedInterval.isChecked()) {
                        String fixed = etFixedInterval.getText().toString().trim();
                        // A fixed interval must be a positive integer, so "0", "-3" or "abc" is
                        // rejected.
                        if (StringUtils.isBlank(fixed) || !StringUtils.isInteger(fixed) || Integer.parseInt(fixed) <= 0) {
                            validateMsg.append(activity.getString(R.string.interval_error));
                            return false;
                        }
                    } else if (rbRandomInterval.isChecked()) {
                        String min = etRandomMin.getText().toString().trim();
                        String max = etRandomMax.getText().toString().trim();
                        if (StringUtils.isBlank(min)
                                || StringUtils.isBlank(max)
                                || !StringUtils.isInteger(min)
                                || !StringUtils.isInteger(max)) {
                            validateMsg.append(activity.getString(R.string.interval_error));
                            return false;
                        } else {
                            int minVal = Integer.parseInt(min);
                            int maxVal = Integer.parseInt(max);
                            // Both random bounds must be positive with min no larger than max: 10
                            // and 5 fail, 5 and 5 pass.
                            if (minVal <= 0 || maxVal <= 0 || minVal > maxVal) {
                                validateMsg.append(activity.getString(R.string.interval_error));
                                return false;
                            }
                        }
                    }
                }

                return true;
            } else {
                validateMsg.append(activity.getString(R.string.info_target_phone_err));
            }
        } else {
            validateMsg.append(activity.getString(R.string.info_notice_content_err));
        }

        return false;
    }

    /**
     * Falls back to 1 hour when the field is not numeric according to StringUtils.isNumeric.
     */
    public int getRepeatHours() {
        if (StringUtils.isNumeric(etRepeatHour.getText().toString().trim())) {
            return Integer.parseInt(etRepeatHour.getText().toString().trim());
        }
        return 1;
    }

    public boolean isMinChecked() {
        return cbTimeCondsByMin.isChecked();
    }

    /**
     * Falls back to 5 minutes when the field is not numeric.
     */
    public int getRepeatMinutes() {
        if (StringUtils.isNumeric(etRepeatMin.getText().toString().trim())) {
            return Integer.parseInt(etRepeatMin.getText().toString().trim());
        }
        return 5;
    }

    public boolean isMonthChecked() {
        return cbTimeCondsByMonth.isChecked();
    }
}
