/*
 * Edits the content settings for forwarded messages: three include flags and an optional custom
 * suffix. Settings arrive as JSON under "fwdContentSettingsJson" and are copied into the
 * checkboxes and the suffix field. On save they are read back into a new FwdContentSettingsRule,
 * which is returned as JSON under the same key. The custom-suffix checkbox shows or hides the
 * suffix field through onCheckChangedOfCustomSuffix.
 */
package com.brirodor.smslater.ui.rule;

import org.apache.commons.lang3.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.FwdContentSettingsRule;

// 转发内容设置
public class EditFwdContentSettingsActivity extends BaseSubActivity {
    @BindView(R.id.etCustomSuffix)
    EditText etCustomSuffix;
    @BindView(R.id.cbIncludeSourcePhoneNumber)
    CheckBox cbIncludeSourcePhoneNumber;
    @BindView(R.id.cbIncludeLocalPhoneNumber)
    CheckBox cbIncludeLocalPhoneNumber;
    @BindView(R.id.cbIncludeSourceContactName)
    CheckBox cbIncludeSourceContactName;
    @BindView(R.id.cbCustomSuffix)
    CheckBox cbCustomSuffix;

    private static Gson gson = new Gson();

    private void loadSettings() {
        loadSettingsFromIntent();
    }

    private void loadSettingsFromIntent() {
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
            Intent parms = getIntent();
            String json = parms.getStringExtra("fwdContentSettingsJson");
            FwdContentSettingsRule rule = gson.fromJson(json, FwdContentSettingsRule.class);
            if (rule != null) {
                cbIncludeSourceContactName.setChecked(rule.isIncludeSourceContactName());
                cbIncludeSourcePhoneNumber.setChecked(rule.isIncludeSourcePhoneNumber());
                cbIncludeLocalPhoneNumber.setChecked(rule.isIncludeLocalPhoneNumber());
                // Setting cbCustomSuffix goes through its bound listener when the state changes,
                // so the suffix field's visibility follows the loaded setting.
                cbCustomSuffix.setChecked(rule.isUseCustomSuffix());
                etCustomSuffix.setText(rule.getCustomSuffix());
            }
        }
    }

    private boolean isSuffixValid() {
        String suffix = etCustomSuffix.getText().toString().trim();
        // The suffix must be non-blank only when its checkbox is on: checked with "  " is invalid,
        // while unchecked with an empty field is valid.
        return !(cbCustomSuffix.isChecked() && StringUtils.isBlank(suffix));
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @OnCheckedChanged(R.id.cbCustomSuffix)
    public void onCheckChangedOfCustomSuffix(boolean isChecked) {
        etCustomSuffix.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_send_content_settings);
        // Binding must come before loadSettings, which writes into the bound views and relies on
        // the checkbox listener.
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.sendContentSettings));

        loadSettings();
    }

    public void onSave(View view) {
        if (!isSuffixValid()) {
            // A failed suffix check reuses the template_invalid message.
            Toast.makeText(this, R.string.template_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        FwdContentSettingsRule rule = new FwdContentSettingsRule();
        rule.setIncludeSourcePhoneNumber(cbIncludeSourcePhoneNumber.isChecked());
        rule.setIncludeLocalPhoneNumber(cbIncludeLocalPhoneNumber.isChecked());
        rule.setIncludeSourceContactName(cbIncludeSourceContactName.isChecked());
        // The trimmed suffix is stored whatever the checkbox state, and that state is saved
        // separately in useCustomSuffix.
        rule.setCustomSuffix(etCustomSuffix.getText().toString().trim());
        rule.setUseCustomSuffix(cbCustomSuffix.isChecked());

        Intent data = new Intent();
        data.putExtra("fwdContentSettingsJson", gson.toJson(rule));
        setResult(RESULT_OK, data);
        finish();
    }
}
