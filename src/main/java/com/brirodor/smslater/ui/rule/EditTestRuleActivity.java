/*
 * Screen for sending a test SMS. onDoTest requires both trimmed fields to be non-empty and asks
 * for confirmation. It then sends the content with a prefix through SmsForwarder2.sendLongSms.
 * Empty input only shows a toast and no dialog. onCreate must have bound the fields first.
 */
package com.brirodor.smslater.ui.rule;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.SmsForwarder2;

/**
 * 编辑测试规则
 */
public class EditTestRuleActivity extends BaseSubActivity {
    /**
     * Set in bindViews, so this is null until onCreate has run.
     */
    EditText phoneEdit;
    EditText contentEdit;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean requiresSecondCheck() {
        return false;
    }

    @Override
    protected String[] getPermissions() {
        return DeviceUtils.getRequiredPermissions(this);
    }

    /**
     * The content view is set before super.onCreate, so its views already exist while the
     * superclass's onCreate runs; bindViews then looks them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rule_test);
        super.onCreate(savedInstanceState);
        bindViews();
        setTitle(getString(R.string.title_rule_test));
    }

    private void bindViews(){
        phoneEdit = (EditText)findViewById(R.id.phone);
        contentEdit = (EditText)findViewById(R.id.content);
    }

    /**
     * True only when both fields hold text after trimming, so input made only of spaces counts as
     * empty.
     */
    private boolean inputsValid(){
        String phone = phoneEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        return !StringUtils.isEmpty(phone) && !StringUtils.isEmpty(content);
    }

    public void onDoTest(View view){
        if (!inputsValid()){
            Toast.makeText(this, R.string.msg_empty_inputs, Toast.LENGTH_LONG).show();
            return;
        }
        // Read again after validation and kept final so the dialog callback can use them once the
        // user answers.
        final String phone = phoneEdit.getText().toString().trim();
        final String content = contentEdit.getText().toString().trim();
        DialogUtils.showConfirmDialogByRes(this, R.string.confirm_test, R.string.msg_confirm_test, new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int whichButton) {
                // 0 = confirmed
                if (whichButton == 0){
                    // With content "hi", the sent text is the msg_test_prefix string followed
                    // directly by "hi", with no separator added.
                    String msg = EditTestRuleActivity.this.getString(R.string.msg_test_prefix) + content;
                    SmsForwarder2.sendLongSms(EditTestRuleActivity.this, msg, phone);
                    Toast.makeText(EditTestRuleActivity.this, R.string.msg_sms_queued, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
