/*
 * Edits notification forwarding: which apps' notifications to forward (four named apps, or all), a
 * master switch, an include filter text, an exclude text and the forwarding targets. initViews
 * loads a FwdNotifSettings from FwdNotifSettingsStore into the views and into the shared
 * TargetUtils selection, and ties the "all" box to the per-app boxes so that checking it disables
 * them. onSaveFwdNotifSettings checks that some app and some target are chosen, then builds a
 * fresh FwdNotifSettings from the views and saves it whole. It then marks backup data as changed
 * and closes. Two more button handlers open a help page and the system accessibility settings.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.FwdNotifSettings;
import com.brirodor.smslater.domain.IncludeTargetsBean;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.BackupUtils;
import com.brirodor.smslater.utils.FwdNotifSettingsStore;
import com.brirodor.smslater.utils.TargetUtils;

public class EditNotifFwdSettingsActivity extends MyBaseTargetsActivity {
    CheckBox fwdQQ;
    CheckBox fwdTelegram;
    CheckBox fwdWhatsApp;
    CheckBox fwdWx;
    CheckBox fwdAll;
    CheckBox switchOn;
    EditText filterContent;
    EditText excludeContent;

    /**
     * Static entry point that the anonymous listener in initViews uses to reach the private
     * setFwdOptionsEnabled.
     */
    static void applyFwdOptionsEnabled(EditNotifFwdSettingsActivity activity, boolean checked) {
        activity.setFwdOptionsEnabled(checked);
    }

    /**
     * When "all" is checked, the four per-app boxes are disabled but keep their checked state, so
     * unchecking "all" brings them back as they were. Their values are still saved as shown.
     */
    private void setFwdOptionsEnabled(boolean checked) {
        if (checked) {
            fwdQQ.setEnabled(false);
            fwdTelegram.setEnabled(false);
            fwdWhatsApp.setEnabled(false);
            fwdWx.setEnabled(false);
        } else {
            fwdQQ.setEnabled(true);
            fwdWhatsApp.setEnabled(true);
            fwdWx.setEnabled(true);
            fwdTelegram.setEnabled(true);
        }
    }

    private void initViews() {
        fwdWx = findViewById(R.id.btn_fwd_notif_wx);
        fwdQQ = findViewById(R.id.btn_fwd_notif_qq);
        fwdTelegram = findViewById(R.id.btn_fwd_notif_telegram);
        fwdWhatsApp = findViewById(R.id.btn_fwd_notif_whatsapp);
        fwdAll = findViewById(R.id.btn_fwd_notif_all);
        switchOn = findViewById(R.id.btn_notif_switch);

        filterContent = findViewById(R.id.et_filter_content);
        excludeContent = findViewById(R.id.et_exclude_content);

        TargetUtils.setTargetsTitle(this, R.id.layout_notif_targets);

        // A null result (nothing saved yet) leaves every view at its layout default and skips the
        // enable-state update below.
        FwdNotifSettings settings = FwdNotifSettingsStore.getFwdNotifSettings(this);
        if (settings != null) {
            fwdWx.setChecked(settings.isFwdWx());
            fwdQQ.setChecked(settings.isFwdQQ());
            fwdTelegram.setChecked(settings.isFwdTelegram());
            fwdWhatsApp.setChecked(settings.isFwdWhatsApp());
            fwdAll.setChecked(settings.isFwdAll());
            switchOn.setChecked(settings.isSwitchOn());
            filterContent.setText(settings.getFilterContent());
            excludeContent.setText(settings.getExcludeContent());
            TargetUtils.setSelectedTargets(settings.getTargets());

            // Needed because the listener is attached only after loading. The setChecked calls
            // above fire no listener, so without this the per-app boxes would stay enabled even
            // when "all" was stored as checked.
            setFwdOptionsEnabled(fwdAll.isChecked());
        }

        // Attached after the stored values are applied, so loading doesn't pass through the
        // listener. From here on, every change of the "all" box updates the per-app boxes.
        fwdAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyFwdOptionsEnabled(EditNotifFwdSettingsActivity.this, b);
            }
        });
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_notif_fwd);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lbl_notification_fwd));
        initViews();
    }

    public void onHelpFwdNotif(View view) {
        // The second address is used whenever DeviceUtils.isProEnFamily is true; otherwise the
        // first is used.
        Uri uri = Uri.parse("https://www.appsite.example?t=help_fwdnotif");
        if (DeviceUtils.isProEnFamily(this)) {
            uri = Uri.parse("https://www.appsite.example/en/?t=help_fwdnotif");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws when no app can handle the view intent; in that case a toast is
        // shown instead of crashing.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.cannot_open_browser, Toast.LENGTH_LONG).show();
        }
    }

    public void onSaveFwdNotifSettings(View view) {
        // Checking "all" alone is enough to pass; otherwise at least one of the four apps must be
        // checked.
        if (!fwdAll.isChecked()
                && !fwdQQ.isChecked()
                && !fwdWx.isChecked()
                && !fwdWhatsApp.isChecked()
                && !fwdTelegram.isChecked()) {
            Toast.makeText(this, R.string.must_choose_app, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TargetUtils.hasSelectedTargets()) {
            Toast.makeText(this, R.string.not_choosen_target, Toast.LENGTH_LONG).show();
            return;
        }

        FwdNotifSettings settings = new FwdNotifSettings();
        IncludeTargetsBean targets = TargetUtils.getSelectedTargets();

        // This local shadows the field, which is why the other reads use "this." to reach the
        // check boxes.
        boolean fwdAll = this.fwdAll.isChecked();
        boolean qqChecked = this.fwdQQ.isChecked();
        boolean telegramChecked = this.fwdTelegram.isChecked();
        boolean wxChecked = fwdWx.isChecked();
        boolean whatsChecked = this.fwdWhatsApp.isChecked();
        boolean switchOn = this.switchOn.isChecked();
        // Both texts are trimmed before saving, so "  code " is stored as "code" and
        // whitespace-only input as an empty string.
        String filterContent = this.filterContent.getText().toString().trim();
        String excludeContent = this.excludeContent.getText().toString().trim();

        settings.setFwdQQ(qqChecked);
        settings.setFwdWx(wxChecked);
        settings.setFwdWhatsApp(whatsChecked);
        settings.setFwdTelegram(telegramChecked);
        settings.setSwitchOn(switchOn);
        settings.setFwdAll(fwdAll);
        settings.setFilterContent(filterContent);
        settings.setTargets(targets);
        settings.setExcludeContent(excludeContent);

        // save settings.
        FwdNotifSettingsStore.saveFwdNotifSettings(this, settings);
        BackupUtils.markLastChanged(this);
        Toast.makeText(this, R.string.save_ok, Toast.LENGTH_SHORT).show();
        finish(); // close page
    }

    public void onShowSystemFwdNotif(View view) {
        DialogUtils.showConfirmDialogByRes(this, R.string.dialog_title_attention, R.string.disable_system_fwdnotif, new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int whichButton) {
                // Only button 0 reported by DialogUtils opens the accessibility settings; any
                // other button just closes the dialog.
                if (whichButton == 0) {
                    Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(accessibilitySettingsIntent); // 启动无障碍设置界面
                }
            }
        });
    }
}
