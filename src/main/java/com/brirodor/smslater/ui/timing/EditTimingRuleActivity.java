/*
 * Edits an existing timing rule or creates a new one, with all form state held in a
 * TimingRulePresenter. The intent's rule id and type decide the screen's mode: when a stored rule
 * is found, it is bound into the presenter. Child pickers return targets and time ranges through
 * onActivityResult. On save, buildRule copies the presenter state into a fresh TimingRule. A new
 * rule is inserted and scheduled on the main thread, then followed by one-time reminder dialogs.
 * An edit runs two background steps on one shared TimingRuleSaveService, inspect and then save,
 * with a choice dialog between them; the saving flag blocks back and repeat saves while the edit
 * is in progress.
 */
package com.brirodor.smslater.ui.timing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.ui.ChooseContactsActivity;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.ResultCallback;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.ui.wx.ChooseWxNumbersActivity;
import com.brirodor.smslater.utils.AlarmUtils;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.DeviceAdminHelper;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.EnterpriseLinks;
import com.brirodor.smslater.utils.EventTracker;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.NotificationPermissionUtils;
import com.brirodor.smslater.utils.RingtoneUtils;
import com.brirodor.smslater.utils.TimingRuleSaveService;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EditTimingRuleActivity extends BaseSubActivity {
  /**
   * Static, so every instance of this screen shares it; used to load a rule by id, count all
   * stored rules and insert new ones.
   */
  private static TimingRuleManager ruleDao = new TimingRuleManager();
  private static Gson gson = new Gson();

  private String ruleId;
  /**
   * Stays null in create mode. Its presence picks the update path, the license threshold in
   * onSaveRule and whether the creation time is kept.
   */
  private TimingRule existingRule;

  /**
   * Holds every form field. buildRule reads all of its values from here, and the result handlers
   * write picked values back into it.
   */
  private TimingRulePresenter presenter;

  /**
   * Overwritten in onCreate from the "ruleType" extra, with 3 as the default there too. It decides
   * which fields buildRule copies, the picker's selection mode, the permissions requested and the
   * reminder shown after insert.
   */
  private int ruleType = 3;
  /**
   * Assigned by prepareSave on the io thread and read again by saveBlocking, so a save is only
   * valid after an inspect on this same instance.
   */
  private TimingRuleSaveService saveService;
  /**
   * At most one progress dialog exists at a time, because showProgress dismisses the previous one
   * first.
   */
  private ProgressDialog progressDialog;
  /**
   * Holds the latest choice dialog from the update path so onDestroy can dismiss it.
   */
  private AlertDialog alertDialog;
  /**
   * Set true when an update starts. It is cleared on success, on either failure, or when a choice
   * dialog is declined or cancelled.
   */
  private boolean saving;
  /**
   * Makes the batch confirm dialog appear at most once per screen instance; the next save press
   * skips it.
   */
  private boolean confirmShown;

  @Override
  protected int getToolbarId() {
    return R.id.toolbar_edit_rule;
  }

  @Override
  public void onPermissionResult(boolean enable) {
    super.onPermissionResult(enable);
  }

  @Override
  protected String[] getPermissions() {
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (resultCode == RESULT_OK) {
      if (requestCode == 8020) {
        ArrayList<String> selTargetList = data.getStringArrayListExtra("selected");
        // Names are joined with single spaces, so a picked list of ["a","b"] becomes the target
        // text "a b".
        presenter.setTargets(ContactUtils.joinNames("", selTargetList, " ").toString());
      }
      if (requestCode == 2027) {
        ArrayList<String> selectedWxNumbers = data.getStringArrayListExtra("selectedWxNumbers");
        // An empty or missing selection clears the targets instead of keeping the old ones, and
        // joinList is only given a non-empty list.
        if (CollectionUtils.isNotEmpty(selectedWxNumbers)) {
          String number = joinList(selectedWxNumbers);
          presenter.setTargets(number);
        } else {
          presenter.setTargets("");
        }
      }

      if (requestCode == 131 && data != null) {
        String jsonString = data.getStringExtra("timeRangeListJsonString");
        // The JSON text is passed through unparsed; the presenter alone interprets it.
        presenter.setTimeRange(jsonString);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Leaving during an update would drop the background result, because every completion handler
    // returns early once the activity is finishing.
    if (saving) {
      Toast.makeText(this, R.string.saving_rule, Toast.LENGTH_SHORT).show();
      return;
    }
    super.onBackPressed();
  }

  // 选择模拟卡
  public void onChooseSimCard(View view) {
    // The permission request does not wait for an answer, and the SIM labels are read right after
    // it.
    PermissionUtils.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
    // getActiveSimLabels gives null with fewer than two SIMs; the adapter needs an array.
    String[] simLabels = DeviceUtils.getActiveSimLabels(this);
    ArrayAdapter<String> simCardAda =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, simLabels != null ? simLabels : new String[0]);
    final Spinner spinner = new Spinner(this);
    spinner.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    spinner.setAdapter(simCardAda);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.choose_sim_card);
    builder.setView(spinner);
    builder.setPositiveButton(
        R.string.button_ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // getSelectedItem is null when the spinner has no items, and that null goes straight
            // to the presenter.
            String s = (String) spinner.getSelectedItem();
            presenter.setSimCard(s);
          }
        });

    builder.setNegativeButton(
        R.string.button_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {}
        });
    builder.create().show();
  }

  public void onChooseTargetsFromContacts(View view) {
    Intent intent = new Intent(view.getContext(), ChooseContactsActivity.class);

    // Type 3 allows multiple contacts unless the device is in single-contact mode, and type 2
    // always allows one. Other types send no selection-mode extra, so the picker falls back to its
    // own default.
    if (ruleType == 3) {
      intent.putExtra("singleSelectionMode", false);
      if (DeviceUtils.isSingleContactMode(this)) {
        intent.putExtra("singleSelectionMode", true);
      }
    } else if (ruleType == 2) {
      intent.putExtra("singleSelectionMode", true);
    }
    startActivityForResult(intent, 8020);
  }

  public void onChooseWx(View view) {
    // Always allows multiple numbers; the result comes back under request code 2027.
    Intent intent = new Intent(getBaseContext(), ChooseWxNumbersActivity.class);
    intent.putExtra("singleSelectionMode", false);
    startActivityForResult(intent, 2027);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_add_rule);
    super.onCreate(savedInstanceState);
    // The presenter is set up for the rule type before any stored rule is bound into it.
    presenter = new TimingRulePresenter(this);
    int defRuleType = 3;
    this.ruleType = getIntent().getIntExtra("ruleType", defRuleType);
    requestPermissionsForType(ruleType);
    presenter.checkSimCardSupport();
    presenter.bindAllListeners();
    presenter.setRuleType(ruleType);

    ruleId = getIntent().getStringExtra("ruleId");
    if (StringUtils.isNotBlank(ruleId)) {
      existingRule = ruleDao.getRule(this, ruleId);

      // An id with no stored rule is only logged. existingRule stays null, so the screen behaves
      // as a create and a save inserts a new rule.
      if (existingRule != null) {
        presenter.bindRule(existingRule);
      } else {
        AppLog.appendDebug("no rule found for id:" + ruleId);
      }
    }
    NotificationPermissionUtils.requestNotificationPermission(this);

    setTitle(getString(R.string.menu_edit_rule));
  }

  @Override
  protected void onDestroy() {
    // Dialogs still showing when the activity is destroyed would leak their windows, so both are
    // closed here.
    dismissProgress();
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
    super.onDestroy();
  }

  public void onEditRuleDesc(View view) {
    final EditText editText = new EditText(this);
    AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);

    inputDialog.setTitle(R.string.input_title).setMessage(getString(R.string.input_content)).setView(editText);
    inputDialog
        .setPositiveButton(
            R.string.button_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Input that is blank after trimming is ignored: the description stays unchanged
                // and no toast appears.
                String content = editText.getText().toString().trim();
                if (content.length() > 0) {
                  presenter.setRuleDescription(content.trim());
                  Toast.makeText(
                          EditTimingRuleActivity.this.getBaseContext(), R.string.toast_rule_edit, Toast.LENGTH_SHORT)
                      .show();
                }
              }
            })
        .setNegativeButton(
            R.string.button_cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {}
            })
        .show();
  }

  public void onEditTimeRange(View view) {
    Intent intent = new Intent(this, EditReplyTimeRangeActivity.class);
    // The current time range JSON is sent only when the presenter has one, so the editor opens
    // empty otherwise.
    String timeRangeList = presenter.getTimeRangeJson();
    if (timeRangeList != null) {
      intent.putExtra("timeRangeListJsonString", timeRangeList);
    }
    startActivityForResult(intent, 131);
  }

  public void onSaveRule(View view) {
    // The checks run in a fixed order: in-progress guard, license limit, permission prompts, form
    // validation, the one-time batch confirm, and only then buildRule.
    if (saving) {
      Toast.makeText(this, R.string.saving_rule, Toast.LENGTH_SHORT).show();
      return;
    }

    // Without a valid license, a new rule is allowed only when no rules are stored, and an edit
    // only when at most one is. With one stored rule, editing it passes (1 > 1 is false) but
    // adding another is blocked (1 >= 1).
    if (!LicenseManager.isLicenseValid(this)) {
      if (existingRule == null) {
        if (ruleDao.countAll(this) >= 1) {
          showVipUpgradeDialog();
          return;
        }
      } else {
        if (ruleDao.countAll(this) > 1) {
          showVipUpgradeDialog();
          return;
        }
      }
    }

    // These permission prompts do not stop the save; the flow continues whether or not they are
    // granted.
    PermissionUtils.checkPermissions(this);
    requestRuntimePermissions();

    StringBuffer err = new StringBuffer("");
    // validateRule writes its reason into err, and that reason becomes the toast text.
    if (!presenter.validateRule(err)) {
      Toast.makeText(this, err.toString(), Toast.LENGTH_LONG).show();
      return;
    }

    if (!confirmShown && presenter.shouldShowBatchEntry()) {
      // Set before the dialog opens, so dismissing it with Learn more or Cancel and pressing save
      // again goes straight to buildRule.
      confirmShown = true;
      showSaveConfirmDialog();
      return;
    }
    buildRule();
  }

  private void showVipUpgradeDialog() {
    DialogUtils.showConfirmDialogByRes(
        this,
        R.string.dialog_title_info,
        R.string.dialog_message_vip_required,
        new DialogUtils.DialogCallback() {
          @Override
          public void onButtonClick(int buttonIndex) {
            // Only button index 0 opens the VIP screen; with any button, nothing is saved.
            if (buttonIndex == 0) {
              Intent intent = new Intent(EditTimingRuleActivity.this, EditVIPActivity.class);
              startActivity(intent);
              overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
            }
          }
        });
  }

  private void showSaveConfirmDialog() {
    List<String> targetList = presenter.getTargetList();
    // The count shown is the number of presenter targets, or 0 when the list is null; only the
    // Save button continues to buildRule.
    int entryCount = targetList == null ? 0 : targetList.size();
    new AlertDialog.Builder(this)
        .setTitle(R.string.save_rule_confirm_title)
        .setMessage(getString(R.string.save_rule_confirm_message, entryCount))
        .setPositiveButton(R.string.save_rule_confirm_save, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            buildRule();
          }
        })
        .setNegativeButton(R.string.save_rule_confirm_learn_more, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EnterpriseLinks.openBatchSmsIntro(EditTimingRuleActivity.this);
          }
        })
        .setNeutralButton(R.string.button_cancel, null)
        .show();
  }

  /**
   * Builds a new TimingRule entirely from presenter state, then sends it to the insert or update
   * path. Two early returns leave nothing stored: minute repeats on types 6, 8 and 4 without a
   * license, and an interval condition the device cannot use.
   */
  private void buildRule() {

    final String ruleDesc = presenter.getRuleDescription();
    final String ruleContent = presenter.getRuleContent();
    final TimingRule rule = new TimingRule();

    String startDate = null;
    String startTime = null;
    String startSeconds = "0";

    startDate = presenter.getStartDate();
    rule.setStartDate(startDate);

    boolean checkHour = presenter.isHourChecked();
    boolean checkMin = presenter.isMinChecked();
    int hourRepeat = presenter.getRepeatHours();
    int minRepeat = presenter.getRepeatMinutes();
    rule.setHourly(checkHour);
    rule.setHours(hourRepeat);
    rule.setMinly(checkMin);
    rule.setMins(minRepeat);
    // This check comes before any storage call, so the unlicensed notice ends the save with the
    // form left as it was.
    if (checkMin
        && (ruleType == 6
            || ruleType == 8
            || ruleType == 4)) {
      if (!LicenseManager.isLicenseValid(this)) {
        DialogUtils.showConfirmDialogByRes(
            this,
            R.string.dialog_title_info,
            R.string.dialog_message_alarm_kw_notice,
            new DialogUtils.DialogCallback() {
              @Override
              public void onButtonClick(int buttonIndex) {}
            });
        return;
      }
    }

    boolean checkDay = presenter.isDailyChecked();
    boolean checkWeek = presenter.isWeekChecked();
    rule.setWeekly(checkWeek);
    String weeklyText = null;
    // The week, month and year JSON are stored only when their box is checked. The same values are
    // written again further down, so the final rule matches either way.
    if (checkWeek) {
      weeklyText = presenter.getWeekText();
      rule.setWeekListJson(weeklyText);
    }

    boolean checkMonth = presenter.isMonthChecked();
    rule.setMonthly(checkMonth);
    String monthlyText = null;
    if (checkMonth) {
      monthlyText = presenter.getMonthText();
      rule.setMonthListJson(monthlyText);
    }

    boolean checkYear = presenter.isYearChecked();
    rule.setYearly(checkYear);
    String yearText = null;
    if (checkYear) {
      yearText = presenter.getYearText();
      rule.setYearDaysRangeJson(yearText);
    }

    boolean whenSilence;
    boolean whenCharging;
    boolean whenVibrate;
    boolean byInterval;
    boolean bySimCard;

    whenSilence = presenter.isWhenMutedChecked();
    whenCharging = presenter.isWhenChargingChecked();
    whenVibrate = presenter.isWhenVibrateChecked();
    byInterval = presenter.isIntervalChecked();
    bySimCard = presenter.isSimCardChecked();
    String sim = presenter.getSimCard();
    // These replace the placeholder values declared above; the start second is taken from the
    // presenter, not the "0" default.
    startDate = presenter.getStartDate();
    startTime = presenter.getStartTime();
    startSeconds = presenter.getStartSeconds();

    rule.setName(ruleDesc);
    rule.setDescription(ruleDesc);
    // An edit keeps the original creation time and records the edit as the update time.
    rule.setCreateTime(existingRule != null ? existingRule.getCreateTime() : System.currentTimeMillis());
    rule.setUpdateTime(System.currentTimeMillis());

    // Types 3, 4, 8 and 6 carry content and targets, type 2 carries targets only, and type 5
    // carries ring and vibrate flags. Any other type, such as 9, sets none of these here.
    if (ruleType == 3
        || ruleType == 4
        || ruleType == 8
        || ruleType == 6) {
      rule.setContent(ruleContent);
      rule.setSendTargetListJson(presenter.getTargetsText(ruleType));
    } else if (ruleType == 2) {
      rule.setSendTargetListJson(presenter.getTargetsText(ruleType));
    } else if (ruleType == 5) {
      rule.setRing(presenter.isRingChecked());
      rule.setVibrate(presenter.isVibrateChecked());
    }

    // For type 6 the branch above has already set content and the (space-collapsed) email
    // targets; only the title is added here.
    if (ruleType == 6) {
      rule.setEmailTitle(presenter.getEmailTitle());
    }

    rule.setWhenSilence(whenSilence);
    rule.setWhenCharging(whenCharging);
    rule.setWhenVibrate(whenVibrate);
    rule.setByInterval(byInterval);
    // setByInterval runs twice. The value that remains is the other-conditions interval checkbox,
    // which is also what gates the device check below.
    boolean otherCondsInterval = presenter.cbOtherCondsInterval.isChecked();
    rule.setByInterval(otherCondsInterval);
    boolean byIntervalFixed = presenter.rbFixedInterval.isChecked();
    rule.setByIntervalFixed(byIntervalFixed);
    boolean byIntervalRandom = presenter.rbRandomInterval.isChecked();
    rule.setByIntervalRandom(byIntervalRandom);

    // The fixed interval is stored only for a digit-only string. Text such as "", "-5" or "1.5"
    // leaves the rule's own default in place.
    if (presenter.rbFixedInterval.isChecked()) {
      String fixedStr = presenter.etFixedInterval.getText().toString().trim();
      if (!StringUtils.isBlank(fixedStr) && NumberUtils.isDigits(fixedStr)) {
        rule.setIntervalFixed(Integer.parseInt(fixedStr));
      }
    }

    if (presenter.rbRandomInterval.isChecked()) {
      String randomFromStr = presenter.etRandomMin.getText().toString().trim();
      String randomToStr = presenter.etRandomMax.getText().toString().trim();
      // Both ends must be digit-only, or neither is stored. The order of from and to is not
      // checked here.
      if (!StringUtils.isBlank(randomFromStr)
          && NumberUtils.isDigits(randomFromStr)
          && !StringUtils.isBlank(randomToStr)
          && NumberUtils.isDigits(randomToStr)) {
        rule.setIntervalRandomFrom(Integer.parseInt(randomFromStr));
        rule.setIntervalRandomTo(Integer.parseInt(randomToStr));
      }
    }

    // This runs after the intervals are parsed but before any insert or update, so opening the
    // upgrade page leaves storage untouched.
    if (otherCondsInterval && !DeviceUtils.canUseInterval(this)) {
      EnterpriseLinks.openEnterpriseTimer(this);
      return;
    }
    rule.setAddSuffixDate(presenter.isSuffixDateChecked());
    rule.setAddSuffixDateTime(presenter.isSuffixDateTimeChecked());
    rule.setAddPrefixContactName(presenter.isPrefixContactNameChecked());
    rule.setStartDate(startDate);
    rule.setStartTime(startTime);
    rule.setStartSeconds(startSeconds);
    rule.setBySimCard(bySimCard);
    rule.setFrom(presenter.getFrom());

    rule.setSimCard(sim);
    rule.setEndDate(presenter.getEndDate());
    rule.setEndTime(presenter.getEndTime());
    rule.setEndSeconds(presenter.getEndSeconds());
    rule.setNotifyAfterTrigger(presenter.isNotifyChecked());
    // The time range JSON is stored only when its checkbox is on, and null otherwise, even if the
    // presenter still holds a range.
    rule.setTimeRangeJsonString(presenter.isTimeRangeChecked() ? presenter.getTimeRangeJson() : null);
    rule.setApplyTimeRangeDuringExecution(presenter.isTimeRangeApplied());
    rule.setDaily(checkDay);
    rule.setWeekly(checkWeek);
    if (checkWeek) {
      rule.setWeekListJson(weeklyText);
    }
    rule.setMonthly(checkMonth);
    if (checkMonth) {
      rule.setMonthListJson(monthlyText);
    }
    rule.setYearly(checkYear);
    if (checkYear) {
      rule.setYearDaysRangeJson(yearText);
    }
    rule.setType(ruleType);

    // A new rule starts enabled. When it could never run, the user confirms first: button 0 saves
    // anyway and any other button discards it. An edit keeps the stored id and enabled state.
    if (existingRule == null) {
      // new rule
      rule.setEnable(true);
      if (!rule.isExecutable(this)) {
        DialogUtils.showConfirmDialogByRes(
                this,
                R.string.dialog_title_info,
                R.string.dialog_message_rule_not_executed,
                new DialogUtils.DialogCallback() {
              @Override
              public void onButtonClick(int buttonIndex) {
                if (buttonIndex == 0) {
                  saveNewRule(rule);
                }
              }
            });
      } else {
        saveNewRule(rule);
      }
    } else {
      // existing rule
      rule.setId(existingRule.getId());
      rule.setEnable(existingRule.isEnable());
      updateExistingRule(rule);
    }
  }

  private void requestRuntimePermissions() {
    // Type 3 requests SEND_SMS and READ_PHONE_STATE when the device helper says they are needed.
    // Each callback shows its toast whatever the grant result.
    if (ruleType == 3) {
      if (DeviceUtils.needsSmsPermission(this) || (DeviceUtils.needsAllPermissions(this))) {
        PermissionUtils.requestPermissionWithCallback(this, Manifest.permission.SEND_SMS, new ResultCallback() {
          @Override
          public void onResult(boolean enable) {
            Toast.makeText(EditTimingRuleActivity.this, R.string.toast_send_sms_permission, Toast.LENGTH_LONG)
                .show();
          }

          @Override
          public void onComplete() {}
        });
        PermissionUtils.requestPermissionWithCallback(this, Manifest.permission.READ_PHONE_STATE, new ResultCallback() {
          @Override
          public void onResult(boolean enable) {
            Toast.makeText(EditTimingRuleActivity.this, R.string.toast_read_phone_permission, Toast.LENGTH_LONG)
                .show();
          }

          @Override
          public void onComplete() {}
        });
      }
    }
    if (ruleType == 2) {
      if (DeviceUtils.needsCallPermission(this) || (DeviceUtils.needsAllPermissions(this))) {
        // For type 2, an explanation dialog appears only when either permission is missing, and
        // only button 0 goes on to request both.
        if (!PermissionUtils.hasPermissions(
            this, new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE})) {
          DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_auto_call_permission_notice,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  if (buttonIndex == 0) {
                    PermissionUtils.requestPermissions(
                        EditTimingRuleActivity.this,
                        EditTimingRuleActivity.this,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE);
                  }
                }
              });
        }
      }
    }
  }

  /**
   * The onCreate counterpart of requestRuntimePermissions, without toasts or dialogs. Type 3 is
   * skipped once SEND_SMS is held, even if READ_PHONE_STATE is not.
   */
  private void requestPermissionsForType(int ruleType) {
    if (ruleType == 3
        && !PermissionUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
      if (DeviceUtils.needsSmsPermission(this) || (DeviceUtils.needsAllPermissions(this))) {
        PermissionUtils.requestPermission(this, Manifest.permission.SEND_SMS);
        PermissionUtils.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
      }
    }
    if (ruleType == 2
        && !PermissionUtils.hasPermissions(
            this, new String[] {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE})) {
      if (DeviceUtils.needsCallPermission(this) || (DeviceUtils.needsAllPermissions(this))) {
        PermissionUtils.requestPermissions(
            this,
            this,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE);
      }
    }
  }

  public void onTestRing(View view) {
    // A throwaway rule with only ring enabled is used to preview the alarm sound; onTestRingStop
    // ends it.
    TimingRule rule = new TimingRule();
    rule.setRing(true);
    RingtoneUtils.startAlarmRingtone(this, rule);
  }

  public void onTestRingStop(View view) {
    RingtoneUtils.stopRingtone(this);
  }

  private void updateExistingRule(TimingRule rule) {
    // The conflict check runs on the main thread. If it blocks, saving is never set, so the user
    // can change the form and retry.
    AppLog.logDebug(this, "edit timing rule update requested: " + describeRule(rule));
    if (hasConflict(rule)) {
      AppLog.logDebug(this, "edit timing rule update blocked by conflict: " + describeRule(rule));
      return;
    }
    saving = true;
    showProgress(R.string.save_preparing_progress);
    Context appContext = getApplicationContext();
    // The inspect runs on an io thread, and its result or error is delivered back on the main
    // thread to onSaveReady or onReadFailed.
    Single.fromCallable(() -> prepareSave(appContext, rule))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            state -> onSaveReady(rule, state),
            error -> onReadFailed(error));
  }

  private void saveNewRule(TimingRule rule) {
    // The new-rule path runs synchronously on the main thread: conflict check, insert, alarm
    // scheduling, then a type-specific one-time reminder. Every branch ends in
    // finishOrPrompt(true).
    AppLog.logDebug(this, "edit timing rule save requested: " + describeRule(rule));
    if (hasConflict(rule)) {
      AppLog.logDebug(this, "edit timing rule save blocked by conflict: " + describeRule(rule));
      return;
    }
    ruleDao.insert(this, rule);
    AnalyticsLogger.logRule("saveRule", rule);
    scheduleRule(rule);
    AppLog.logDebug(this, "edit timing rule save success: " + describeRule(rule));
    EventTracker.logEventWithParam(this, "ruleAdded", "ruleType", String.valueOf(rule.getType()));
    if (ruleType == 5) {
      ensureRingSetup();
    } else if (ruleType == 9) {
      ensureWechatSetup();
    } else if (ruleType == 3) {
      finishAfterSave(rule);
    } else if (ruleType == 2) {
      ensureCallSetup();
    } else if (ruleType == 6) {
      ensureEmailSetup();
    } else {
      finishOrPrompt(true);
    }
  }

  /**
   * The rule argument is unused; the call goes straight to finishOrPrompt.
   */
  private void finishAfterSave(TimingRule rule) {
    finishOrPrompt(true);
  }

  private void ensureCallSetup() {
    // The SIM reminder shows only when it is enabled and has not yet been shown. Any button marks
    // it shown and moves on.
    if (DeviceUtils.isCallSimReminderEnabled(this) && !DeviceUtils.isCallTypeAlerted(this)) {
      DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_sim_selection_reminder,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  DeviceUtils.markCallTypeAlerted(EditTimingRuleActivity.this);
                  finishOrPrompt(true);
                }
              });
    } else {
      finishOrPrompt(true);
    }
  }

  private void ensureEmailSetup() {
    if (!DeviceUtils.isEmailTypeAlerted(this)) {
      DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_email_account_reminder,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  DeviceUtils.markEmailTypeAlerted(EditTimingRuleActivity.this);
                  finishOrPrompt(true);
                }
              });
    } else {
      finishOrPrompt(true);
    }
  }

  private void ensureWechatSetup() {
    // Any button on this reminder marks it shown, then asks for device admin activation before
    // moving on to the background reminder.
    if (!DeviceUtils.isLockTypeAlerted(this)) {
      DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_wechat_accessibility_reminder,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  DeviceUtils.markLockTypeAlerted(EditTimingRuleActivity.this);
                  DeviceAdminHelper.requestAdminActivation(EditTimingRuleActivity.this);
                  finishOrPrompt(true);
                }
              });
    } else {
      finishOrPrompt(true);
    }
  }

  private void ensureRingSetup() {
    // Holds whether the reminder was already shown, so the dialog opens only when it is false.
    boolean showing = DeviceUtils.isRingTypeAlerted(this);
    if (!showing) {
      DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_reminder_notification_settings,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  DeviceUtils.markRingTypeAlerted(EditTimingRuleActivity.this);
                  finishOrPrompt(true);
                }
              });
    } else {
      finishOrPrompt(true);
    }
  }

  private void finishOrPrompt(boolean matchedPermission) {
    // The update path passes false and finishes at once. The insert path passes true and sees the
    // background reminder at most once, after which any button finishes the screen.
    if (!matchedPermission) {
      finish();
      return;
    }
    if (!DeviceUtils.isBackPermAlerted(this)) {
      DialogUtils.showConfirmDialogByRes(
              this,
              R.string.dialog_title_info,
              R.string.dialog_message_background_activity_reminder,
              new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                  DeviceUtils.markBackPermAlerted(EditTimingRuleActivity.this);
                  EditTimingRuleActivity.this.finish();
                }
              });
    } else {
      finish();
    }
  }

  private void showProgress(int messageId) {
    dismissProgress();
    // The dialog is indeterminate and cannot be cancelled, so the user cannot dismiss it while
    // background work runs.
    this.progressDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
  }

  private void dismissProgress() {
    if (this.progressDialog != null) {
      this.progressDialog.dismiss();
      this.progressDialog = null;
    }
  }

  private TimingRuleSaveService.SaveState prepareSave(Context context, TimingRule rule) {
    // Runs on the io thread. Storing the service in the field lets saveBlocking reuse the same
    // instance that produced this state.
    saveService = TimingRuleSaveService.create(context);
    return saveService.inspect(rule);
  }

  private void onSaveReady(final TimingRule rule, TimingRuleSaveService.SaveState state) {
    // A result arriving after the activity began finishing is dropped, with no dialog or further
    // save.
    if (isFinishing() || isDestroyed()) {
      return;
    }
    dismissProgress();
    handleSaveOutcome(rule, state);
  }

  private void handleSaveOutcome(final TimingRule rule, final TimingRuleSaveService.SaveState state) {
    // NORMAL means no conflicting execution. If the rule is enabled but could never run, OK saves
    // with SAVE and Cancel or back only clears saving; otherwise the rule is saved directly.
    if (state.kind == TimingRuleSaveService.Kind.NORMAL) {
      if (rule.isEnable() && !rule.isExecutable(this)) {
        alertDialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_info)
                .setMessage(R.string.dialog_message_rule_not_executed)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> onSaveChosen(rule, state, dialog, which))
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> onConflictNegative(dialog, which))
                .setOnCancelListener(dialog -> onConflictCancelled(dialog))
                .show();
        return;
      }
      saveWithChoice(rule, state, TimingRuleSaveService.Choice.SAVE);
      return;
    }
    // Only the update path reaches this point, so existingRule is non-null. The status word
    // depends on whether the stored rule's type is 8.
    String summary =
        getString(
                R.string.save_outcome_summary,
                state.successCount,
                state.failedCount,
                state.pendingCount,
                state.runningCount,
                state.cancelledCount,
                getString(existingRule.getType() == 8
                    ? R.string.status_sending
                    : R.string.status_sent));
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this)
            .setTitle(R.string.save_conflict_title)
            .setNegativeButton(
                R.string.save_conflict_cancel, (dialog, which) -> onOutcomeNegative(dialog, which))
            .setOnCancelListener(dialog -> onOutcomeCancelled(dialog));
    // CONTINUE_OR_RESTART offers continue, restart and cancel, RESTART_ONLY offers restart and
    // cancel, and any other kind offers end-and-save and cancel.
    if (state.kind == TimingRuleSaveService.Kind.CONTINUE_OR_RESTART) {
      builder
          .setMessage(summary + "\n\n" + getString(R.string.save_conflict_message_ongoing))
          .setPositiveButton(R.string.save_conflict_continue, (dialog, which) -> 
              onContinueChosen(rule, state, dialog, which))
          .setNeutralButton(R.string.save_conflict_restart, (dialog, which) -> 
              onRestartChosen(rule, state, dialog, which));
    } else if (state.kind == TimingRuleSaveService.Kind.RESTART_ONLY) {
      builder
          .setMessage(summary + "\n\n" + getString(R.string.save_conflict_message_single_addressee))
          .setPositiveButton(R.string.save_conflict_restart, (dialog, which) -> 
              onRestartOnlyChosen(rule, state, dialog, which));
    } else {
      builder
          .setMessage(summary + "\n\n" + getString(R.string.save_conflict_message_upcoming))
          .setPositiveButton(R.string.save_conflict_end_and_save, (dialog, which) -> 
              onEndAndSaveChosen(rule, state, dialog, which));
    }
    alertDialog = builder.show();
  }

  /**
   * Each button handler maps its button to one Choice, so the service, not this screen, decides
   * what that choice does to the running executions.
   */
  private void onContinueChosen(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      DialogInterface dialog,
      int which) {
    saveWithChoice(rule, state, TimingRuleSaveService.Choice.CONTINUE);
  }

  private void onRestartChosen(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      DialogInterface dialog,
      int which) {
    saveWithChoice(rule, state, TimingRuleSaveService.Choice.RESTART);
  }

  private void onRestartOnlyChosen(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      DialogInterface dialog,
      int which) {
    // Uses the same RESTART choice as the three-button dialog; only the message and the button set
    // differ.
    saveWithChoice(rule, state, TimingRuleSaveService.Choice.RESTART);
  }

  private void onEndAndSaveChosen(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      DialogInterface dialog,
      int which) {
    saveWithChoice(rule, state, TimingRuleSaveService.Choice.END_AND_SAVE);
  }

  private void onSaveChosen(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      DialogInterface dialog,
      int which) {
    saveWithChoice(rule, state, TimingRuleSaveService.Choice.SAVE);
  }

  /**
   * The progress dialog was already closed in onSaveReady, so clearing saving is all it takes to
   * let the user press save again.
   */
  private void onConflictNegative(DialogInterface dialog, int which) {
    saving = false;
  }

  private void onConflictCancelled(DialogInterface dialog) {
    saving = false;
  }

  private void onOutcomeNegative(DialogInterface dialog, int which) {
    saving = false;
  }

  private void onOutcomeCancelled(DialogInterface dialog) {
    saving = false;
  }

  private void saveWithChoice(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      TimingRuleSaveService.Choice choice) {
    // The application context is captured here so the success handler can broadcast even if the
    // activity is gone by then.
    showProgress(R.string.save_saving_progress);
    Context appContext = getApplicationContext();
    Single.fromCallable(() -> saveBlocking(rule, state, choice))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            saved -> onUpdateSuccess(appContext, saved),
            error -> onSaveFailed(error));
  }

  private TimingRule saveBlocking(
      TimingRule rule,
      TimingRuleSaveService.SaveState state,
      TimingRuleSaveService.Choice choice)
      throws InterruptedException {
    // Relies on the saveService assigned in prepareSave. An exception thrown here, including
    // InterruptedException, reaches onSaveFailed.
    return saveService.save(rule, state, choice);
  }

  private void onUpdateSuccess(Context appContext, TimingRule rule) {
    // The broadcast goes out before the lifecycle check, so listeners learn of the change even
    // when the screen has already closed.
    BroadcastSender.sendBroadcast(appContext, "com.example.wozhuan3.RULES_CHANGED");
    if (isFinishing() || isDestroyed()) {
      return;
    }
    dismissProgress();
    saving = false;
    Toast.makeText(this, R.string.toast_rule_updated, Toast.LENGTH_LONG).show();
    EventTracker.logEventWithParam(this, "ruleUpdated", "ruleType", String.valueOf(rule.getType()));
    // Passing false finishes the screen directly, without the background reminder that new rules
    // get.
    finishOrPrompt(false);
  }

  private void onReadFailed(Throwable error) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    saving = false;
    dismissProgress();
    // IllegalArgumentException gets its own message; every other error shows the generic
    // preparing-failed text.
    AppLog.logError(this, "read timing execution before save failed", error);
    Toast.makeText(
            this,
            error instanceof IllegalArgumentException
                ? R.string.detail_stop_toast_message
                : R.string.save_preparing_failed,
            Toast.LENGTH_LONG)
        .show();
  }

  private void onSaveFailed(Throwable error) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    dismissProgress();
    saving = false;
    AppLog.logError(this, "save timing rule failed", error);
    // Uses the same split as onReadFailed, but the generic case shows the stop-failed text.
    Toast.makeText(
            this,
            error instanceof IllegalArgumentException
                ? R.string.detail_stop_toast_message
                : R.string.detail_stop_failed,
            Toast.LENGTH_LONG)
        .show();
  }

  private void scheduleRule(TimingRule rule) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // The rule registers its own alarm through the AlarmManager it is given.
    rule.set(this, alarmManager);
  }

  private boolean hasConflict(TimingRule rule) {
    // resolveRule returns the clashing rule, or null when there is none. On a clash, the user sees
    // that rule's name and the caller abandons the save, since the dialog's buttons do nothing.
    TimingRule conflictingRule = AlarmUtils.resolveRule(this, rule);
    if (conflictingRule == null) {
      return false;
    }
    AppLog.logDebug(
        this,
        "edit timing rule conflict found: rule="
            + describeRule(rule)
            + ",conflictRuleId="
            + conflictingRule.getId()
            + ",conflictType="
            + conflictingRule.getType());
    DialogUtils.showConfirmDialog(this,
        getString(R.string.dialog_title_info),
        String.format(getString(R.string.dialog_message_rule_save_conflict), conflictingRule.getName()),
        new DialogUtils.DialogCallback() {
          @Override
          public void onButtonClick(int buttonIndex) {}
        });
    return true;
  }

  /**
   * Null gives null, and a single item is returned as is. Several items are joined with single
   * spaces, and the trailing space is cut off: ["a","b"] builds "a b " and returns "a b". The list
   * must not be empty.
   */
  private String joinList(List<String> selectedWxNumbers) {
    if (selectedWxNumbers == null) {
      return null;
    }

    if (selectedWxNumbers.size() == 1) {
      return selectedWxNumbers.get(0);
    } else {
      StringBuffer sb = new StringBuffer();
      for (String str : selectedWxNumbers) {
        sb.append(str + " ");
      }
      return sb.toString().substring(0, sb.length() - 1);
    }
  }

  /**
   * A log-only summary that records the content length instead of the message text; a null rule is
   * logged as "null".
   */
  private String describeRule(TimingRule rule) {
    if (rule == null) {
      return "null";
    }
    return "id="
        + rule.getId()
        + ",type="
        + rule.getType()
        + ",enable="
        + rule.isEnable()
        + ",start="
        + rule.getStartDate()
        + " "
        + rule.getStartTime()
        + ",repeat="
        + rule.isRepeatly()
        + ",contentLength="
        + (rule.getContent() == null ? 0 : rule.getContent().length());
  }
}
