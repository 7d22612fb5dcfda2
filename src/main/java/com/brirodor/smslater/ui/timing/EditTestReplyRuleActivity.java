/*
 * Sends a test SMS to an entered number after checking the entered date-time against the stored
 * timing rules. bindViews prefills the time with the current moment. onDoTest runs validateInput,
 * which needs a phone, a message and a time no earlier than the last edit of at least one rule.
 * After a confirm dialog, the message with a fixed prefix goes out as a long SMS.
 */
package com.brirodor.smslater.ui.timing;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.SmsForwarder2;
import com.brirodor.smslater.utils.TimeUtils;

import java.util.List;

public class EditTestReplyRuleActivity extends BaseSubActivity {
    /**
     * Shared by all instances; only getAllRules is used here.
     */
    private static TimingRuleManager ruleDao = new TimingRuleManager();
    EditText phoneEdit;
    EditText contentEdit;
    EditText timeEdit;

    @Override
    protected boolean requiresSecondCheck() {
        return false;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_test_reply_rule);
        super.onCreate(savedInstanceState);

        bindViews();

        setTitle(getString(R.string.test_reply_rule));
    }

    private void bindViews() {
        phoneEdit = (EditText) findViewById(R.id.phone);
        contentEdit = (EditText) findViewById(R.id.content);
        timeEdit = (EditText) findViewById(R.id.date_time);

        // Prefills the current moment in the compact format that parseCompactDateTime reads,
        // unless the field already has text.
        String editTime = timeEdit.getText().toString().trim();
        if (editTime.length() == 0) {
            timeEdit.setText(TimeUtils.formatCompactDateTime(this, System.currentTimeMillis()));
        }
    }

    /**
     * Invalid input shows this failure toast. When validateInput rejects the time, its own toast
     * is shown as well.
     */
    public void onDoTest(View view) {
        if (!validateInput()) {
            Toast.makeText(this, R.string.failed_to_send_test, Toast.LENGTH_LONG).show();
        } else {
            final String phone = phoneEdit.getText().toString().trim();
            final String content = contentEdit.getText().toString().trim();
            final String dataTime = timeEdit.getText().toString().trim();
            final long replyTime = TimeUtils.parseCompactDateTime(dataTime);

            DialogUtils.showConfirmDialogByRes(this, R.string.send_to_test, R.string.confirm_send_sms,
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int btnIndex) {
                            // 0 is the confirm button
                            switch (btnIndex) {
                                case 0:
                                {
                                    // The sent text is the test prefix string followed directly by
                                    // the entered content, with no separator.
                                    String sameWordWithReply = getString(R.string.test_reply_same_word) + content;
                                    SmsForwarder2.sendLongSms(EditTestReplyRuleActivity.this,
                                        sameWordWithReply, phone);
                                    Toast.makeText(EditTestReplyRuleActivity.this,
                                        R.string.test_sent_wait_for_reply,
                                        Toast.LENGTH_LONG).show();
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * A rule's last edit is the later of its update and create times: created 1000 and updated 500
     * gives 1000, so a reply time of 1200 passes. One rule at or before the entered time is
     * enough; with no stored rules the check fails.
     */
    private boolean validateInput() {
        final String phone = phoneEdit.getText().toString().trim();
        final String content = contentEdit.getText().toString().trim();
        final String dataTime = timeEdit.getText().toString().trim();
        if (StringUtils.isEmpty(phone) || StringUtils.isEmpty(content)
            || org.apache.commons.lang3.StringUtils.isBlank(dataTime)) {
            return false;
        }

        final long replyTime = TimeUtils.parseCompactDateTime(dataTime);
        List<TimingRule> rules = ruleDao.getAllRules(this);
        long ruleLastEditTime = 0;
        boolean hasPassed = false;
        if (rules != null && rules.size() > 0) {
            for (TimingRule r : rules) {
                ruleLastEditTime = r.getUpdateTime() <= r.getCreateTime() ?
                    r.getCreateTime() : r.getUpdateTime();
                if (replyTime >= ruleLastEditTime) {
                    hasPassed = true;
                    break;
                }
            }
        }

        if (!hasPassed) {
            Toast.makeText(this, R.string.this_time_before_rules_set, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
