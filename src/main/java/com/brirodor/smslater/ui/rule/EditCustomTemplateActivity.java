/*
 * Edits a message template that must contain the {SMSContent} placeholder, and four click handlers
 * insert placeholders at the cursor. A template passed as JSON under "ruleCustomTemplateString"
 * prefills the editor in onCreate. onSave validates the text, wraps the trimmed template in a
 * CustomTemplateRule and returns it as JSON under the same key. onTestCustomTemplate formats the
 * template against a fixed sample message and shows the result in tvTestResult.
 */
package com.brirodor.smslater.ui.rule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.CustomTemplateRule;
import com.brirodor.smslater.domain.ISMS;
import com.brirodor.smslater.ui.misc.EditHelpActivity;
import com.brirodor.smslater.utils.SmsTemplateFormatter;

// 自定义消息简介模板
public class EditCustomTemplateActivity extends BaseSubActivity {
    @BindView(R.id.etCustomTemplate)
    EditText etCustomTemplate;
    @BindView(R.id.tvTestResult)
    TextView tvTestResult;
    /**
     * One shared Gson instance both reads the incoming rule and writes the result.
     */
    private static Gson gson = new Gson();

    private void runTestTemplate() {
        CustomTemplateRule rule = new CustomTemplateRule();
        rule.setTemplate(etCustomTemplate.getText().toString().trim());
        // Sample message for the preview: sender "12345678", body "test content", the current
        // time, type and thread id 0, and null for recipient and message id.
        ISMS data = new ISMS() {
            @Override
            public String getToAddress() {
                return null;
            }

            @Override
            public String getFromAddress() {
                return "12345678";
            }

            @Override
            public String getBody() {
                return "test content";
            }

            @Override
            public int getType() {
                return 0;
            }

            @Override
            public int getThreadId() {
                return 0;
            }

            @Override
            public String getMessageId() {
                return null;
            }

            @Override
            public long getOccurTime() {
                return System.currentTimeMillis();
            }
        };

        String result = SmsTemplateFormatter.formatTemplate(this, data, rule);
        tvTestResult.setText(result);
        Toast.makeText(this, R.string.template_test_message, Toast.LENGTH_SHORT).show();
    }

    private void loadRule() {
        loadRuleFromIntent();
    }

    private void loadRuleFromIntent() {
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
            Intent parms = getIntent();
            String customTemplateJson = parms.getStringExtra("ruleCustomTemplateString");
            // A missing extra gives Gson a null string, which yields a null rule and leaves the
            // editor as it is.
            CustomTemplateRule rule = gson.fromJson(customTemplateJson, CustomTemplateRule.class);
            if (rule != null) {
                etCustomTemplate.setText(rule.getTemplate());
            }
        }
    }

    private boolean isTemplateValid() {
        String trimmedTemplate = etCustomTemplate.getText().toString().trim();
        // A blank template returns false with no toast of its own; the callers then show
        // template_invalid.
        if (StringUtils.isBlank(trimmedTemplate)) {
            return false;
        }

        // When the placeholder is missing, this specific tip is shown, and the caller's
        // template_invalid toast follows it.
        if (trimmedTemplate.indexOf("{SMSContent}") == -1) {
            Toast.makeText(this, R.string.tipsTemplateMustContainSMSContent, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    public void onClickInputKeyContactName(View view) {
        // Selection ends can be -1 when there is no cursor, so they are clamped to 0. Min and max
        // order them because a selection can run backward: start 8 and end 3 replace characters 3
        // to 8. The last two arguments take the whole 13-character token.
        int selectPos1 = Math.max(etCustomTemplate.getSelectionStart(), 0);
        int selectPos2 = Math.max(etCustomTemplate.getSelectionEnd(), 0);

        etCustomTemplate.getText().replace(Math.min(selectPos1, selectPos2),
                Math.max(selectPos1, selectPos2), "{contactName}",
                0, 13);
    }

    public void onClickInputKeyContent(View view) {
        // Same insertion as above; 12 is the length of "{SMSContent}".
        int selectPos1 = Math.max(etCustomTemplate.getSelectionStart(), 0);
        int selectPos2 = Math.max(etCustomTemplate.getSelectionEnd(), 0);

        etCustomTemplate.getText().replace(Math.min(selectPos1, selectPos2),
                Math.max(selectPos1, selectPos2), "{SMSContent}",
                0, 12);
    }

    public void onClickInputKeyPhoneNumber(View view) {
        // 13 is the length of "{phoneNumber}".
        int selectPos1 = Math.max(etCustomTemplate.getSelectionStart(), 0);
        int selectPos2 = Math.max(etCustomTemplate.getSelectionEnd(), 0);

        etCustomTemplate.getText().replace(Math.min(selectPos1, selectPos2),
                Math.max(selectPos1, selectPos2), "{phoneNumber}",
                0, 13);
    }

    public void onClickInputKeyRecvDateTime(View view) {
        // 14 is the length of "{recvDateTime}".
        int selectPos1 = Math.max(etCustomTemplate.getSelectionStart(), 0);
        int selectPos2 = Math.max(etCustomTemplate.getSelectionEnd(), 0);

        etCustomTemplate.getText().replace(Math.min(selectPos1, selectPos2),
                Math.max(selectPos1, selectPos2), "{recvDateTime}",
                0, 14);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_custom_template);
        // Views are bound before loadRule runs, since it writes into etCustomTemplate.
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        setTitle(getString((R.string.customTemplate)));

        loadRule();
    }

    public void onSave(View view) {
        if (!isTemplateValid()) {
            Toast.makeText(this, R.string.template_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        CustomTemplateRule rule = new CustomTemplateRule();
        // The trimmed text is stored, the same text that isTemplateValid checked.
        rule.setTemplate(etCustomTemplate.getText().toString().trim());

        Intent data = new Intent();
        data.putExtra("ruleCustomTemplateString", gson.toJson(rule));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onShowHelp(View view) {
        String fmtHelpTitle = getString(R.string.helpTitleCustomTemplate);
        Intent intent = new Intent(getBaseContext(), EditHelpActivity.class);
        intent.putExtra("helpTitle", fmtHelpTitle);
        // The help text is passed as a string resource id, not as text.
        intent.putExtra("helpContentResId", R.string.helpCustomTemplate);
        startActivity(intent);
    }

    public void onTestCustomTemplate(View view) {
        if (!isTemplateValid()) {
            Toast.makeText(this, R.string.template_invalid, Toast.LENGTH_LONG).show();
            return;
        }

        runTestTemplate();
    }
}
