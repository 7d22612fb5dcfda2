/*
 * Troubleshooting screen for one inbox message, whose id comes from the "debugMsgId" extra.
 * showDebugInfo loads the message, collects seven status strings from the helper methods, and
 * fills template_debug_fwd with String.format before rendering it as HTML. The arguments are
 * positional, so their order must match the placeholders in the template.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.Rule;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.RetryUtils;
import com.brirodor.smslater.utils.RuleMatcher;
import com.brirodor.smslater.utils.SmsInboxUtils;
import com.brirodor.smslater.utils.SmsForwarder2;
import com.brirodor.smslater.utils.TimeUtils;

import java.util.List;

public class DebugFwdActivity extends BaseSubActivity {

  @Override
  protected int getToolbarId() {
    return R.id.toolbar;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_debug_fwd);
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Without extras the screen shows only its title.
    if (intent != null && intent.getExtras() != null) {
      String debugMsgId = intent.getStringExtra("debugMsgId");
      showDebugInfo(debugMsgId);
    }
    setTitle(R.string.trouble_shooting);
  }

  private void showDebugInfo(String msgId) {
    TextView textView = findViewById(R.id.tvDebug);
    MessageIn message = SmsInboxUtils.getInboxMessage(this, msgId);
    // An unknown id shows a toast and leaves the text view empty.
    if (message == null) {
      Toast.makeText(this, R.string.err_msg_not_found, Toast.LENGTH_SHORT).show();
      return;
    }
    textView.setText(
        Html.fromHtml(
            String.format(
                getString(R.string.template_debug_fwd),
                getMessageSummary(message),
                getAutoSwitchText(msgId),
                getMatchedRulesText(message),
                getServiceStatusText(msgId),
                getNotifyStatusText(msgId),
                getBatteryOptimizationText(),
                getForwardTargetText(message))));
  }

  private String getMessageSummary(MessageIn message) {
    return String.format(
        getString(R.string.template_message_summary),
        message.getFromAddress(),
        TimeUtils.formatDateTime(message.getRecvDate()),
        message.getBody());
  }

  private String getAutoSwitchText(String msgId) {
    // Boolean.valueOf ignores case, so only a stored "true" or "TRUE" counts as enabled; a missing
    // or any other value reads as disabled.
    String autoSwitch = SettingsStore.getInstance(this).getValue("autoswitch");
    if (autoSwitch != null && Boolean.valueOf(autoSwitch)) {
      return getString(R.string.msg_sms_fwd_enabled);
    } else {
      return getString(R.string.msg_sms_fwd_disabled);
    }
  }
  private String getMatchedRulesText(MessageIn message) {
    RuleMatcher ruleMatcher = new RuleMatcher(this);
    // A null or empty match list shows the no-match text.
    List<Rule> matchedRules = ruleMatcher.matchRules(message);
    if (matchedRules == null || matchedRules.size() == 0) {
      return getString(R.string.msg_rules_no_match);
    } else {
      StringBuffer rulesDescription = new StringBuffer();
      for (Rule rule : matchedRules) {
        // Rule descriptions are joined with two spaces, and the count is passed as a string.
        rulesDescription.append(rule.getDescription() + "  ");
      }
      return String.format(
          getString(R.string.template_rules_matched),
          String.valueOf(matchedRules.size()),
          rulesDescription);
    }
  }
  private String getServiceStatusText(String msgId) {
    // The running state comes only from the usage-limit check: over the limit reads as not
    // running.
    if (LicenseManager.isUsageOverLimit(this)) {
      return getString(R.string.msg_service_not_running);
    } else {
      return getString(R.string.msg_service_running);
    }
  }
  private String getNotifyStatusText(String msgId) {
    // Verification is reported as failed exactly when the invalid flag is set.
    if (LicenseManager.isInvalidFlagSet(this)) {
      return getString(R.string.msg_verification_failed);
    } else {
      return getString(R.string.msg_verification_succeed);
    }
  }
  private String getBatteryOptimizationText() {
    // The battery-optimization line shows the retry switch from RetryUtils as enabled or disabled.
    if(RetryUtils.isRetrySwitchOn(this)) {
      return getString(R.string.enabled);
    } else {
      return getString(R.string.disabled);
    }

  }
  private String getForwardTargetText(MessageIn message) {
    // A null or empty forward state shows the no-forward text.
    String targetText = SmsForwarder2.getForwardStateText(this,message);
    if(targetText != null && targetText.length() > 0) {
      return String.format(getString(R.string.template_fwd_target), targetText);
    } else {
      return getString(R.string.no_fwd);
    }
  }
}
