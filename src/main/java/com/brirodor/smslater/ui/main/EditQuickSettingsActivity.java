/*
 * Collects quick settings (an email toggle, message content and a target email address), checks
 * them, and after the user confirms builds a QuickSettings object that
 * QuickTimingRules.createQuickTimingRule receives on a new background thread. setupViews runs from
 * onCreate after the views are bound and reads the "startFromInner" extra. goBackOrMain later uses
 * that flag to decide between only finishing and opening MainActivity first. Both paths, save
 * (after the guide dialog is answered) and skip, end in goBackOrMain.
 */
package com.brirodor.smslater.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brirodor.base.BaseActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.QuickSettings;
import com.brirodor.smslater.utils.EmailUtils;
import com.brirodor.smslater.utils.QuickTimingRules;

public class EditQuickSettingsActivity extends BaseActivity {

    /**
     * Set only from the "startFromInner" boolean extra and false when it is absent, so a launch
     * without that extra ends by opening MainActivity.
     */
    private boolean startFromInner;

    @BindView(R.id.cb_qs_email)
    CheckBox cbQSEmail;

    @BindView(R.id.et_qs_content)
    EditText etQsContent;

    @BindView(R.id.et_qs_target_email)
    EditText etQsTargetEmail;

    private void setupViews() {

        startFromInner = false;
        // The extras null check only skips the lookup when the intent carries no extras;
        // getBooleanExtra would return the default false anyway.
        if (getIntent().getExtras() != null) {
            if (getIntent().getBooleanExtra("startFromInner", false)) {
                startFromInner = true;
            }
        }

        // warn when email sending is turned off
        cbQSEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The dialog callback is empty, so unchecking only shows the tip and the box stays
            // unchecked.
            if (!isChecked) {
                DialogUtils.showConfirmDialogByRes(this,
                        R.string.label_confirm, R.string.tip_enable_s2e, b -> {
                        });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_settings);
        // Binding must happen after setContentView and before setupViews, because setupViews uses
        // cbQSEmail.
        ButterKnife.bind(this);
        setupViews();
        setTitle(getString(R.string.hint_quick_settings));
    }

    @Override
    protected String[] getPermissions() {
        return null;
    }

    // save quick settings
    public void onSaveQuickSettings(View view) {
        // Email sending is required, so an unchecked box blocks saving even when every other field
        // is filled.
        if (!cbQSEmail.isChecked()) {
            Toast.makeText(this, R.string.tip_need_email,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // check content
        if (etQsContent.getText().toString().trim().length() == 0) {
            Toast.makeText(this, R.string.tip_email_content_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // check target email
        String strTargetEmail = etQsTargetEmail.getText().toString().trim();
        // The checks run in the order email box, content, target address, and each failure shows
        // one toast and returns, so only the first problem is reported; a blank or whitespace-only
        // address counts as missing.
        if (!StringUtils.isEmpty(strTargetEmail)) {
            // check target email
            if (!EmailUtils.isValidEmail(strTargetEmail)) {
                Toast.makeText(this, R.string.tip_email_error, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.tip_no_target, Toast.LENGTH_LONG).show();
            return;
        }

        DialogUtils.showConfirmDialog(this, getString(R.string.label_confirm),
                getString(R.string.message_save_instant_send), button -> {
                    // Button 0 confirms; any other button leaves the form open and saves nothing.
                    if (button == 0) {

                        // save quick settings
                        final QuickSettings quickSettings = new QuickSettings();
                        // The values are read from the views again at confirm time rather than
                        // reused from the checks above.
                        quickSettings.setSendEmail(cbQSEmail.isChecked());
                        quickSettings.setContent(etQsContent.getText().toString().trim());
                        quickSettings.setTargetEmailAddress(etQsTargetEmail.getText().toString().trim());

                        // The rule is created off the main thread, and the guide dialog below
                        // appears without waiting for that work to finish.
                        new Thread(() -> {
                            QuickTimingRules.createQuickTimingRule(EditQuickSettingsActivity.this, quickSettings);
                        }).start();

                        DialogUtils.showConfirmDialogByRes(this, R.string.label_confirm, R.string.message_instant_send_guide,
                                b -> finishFlow(EditQuickSettingsActivity.this));
                    }
                });
    }

    // finish flow
    static void finishFlow(EditQuickSettingsActivity activity) {
        activity.goBackOrMain();
    }

    // skip
    public void onSkipQuickSettings(View view) {
        goBackOrMain();
    }

    private void goBackOrMain() {
        // When not started from inside the app, MainActivity is opened before finishing, so
        // closing this screen leads to the main screen.
        if (!startFromInner) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }
}
