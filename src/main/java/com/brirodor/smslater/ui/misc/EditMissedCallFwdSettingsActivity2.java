/*
 * Edits missed-call forwarding: an on/off switch, a contacts-only filter, a hang-up option and the
 * forwarding targets. initViews loads each one from SettingsStore or MissedCallSettings and hands
 * the stored targets to TargetUtils, which keeps the selection that the save later reads back.
 * Saving needs a selected target and the READ_PHONE_STATE permission. If the permission is
 * missing, the save is parked in savePending, and the permission callbacks either resume it or
 * report the refusal.
 */
package com.brirodor.smslater.ui.misc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.IncludeTargetsBean;
import com.brirodor.smslater.utils.BackupUtils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.MissedCallSettings;
import com.brirodor.smslater.utils.ServiceStarter;
import com.brirodor.smslater.utils.TargetUtils;

public class EditMissedCallFwdSettingsActivity2 extends MyBaseTargetsActivity {

    CheckBox fwdSwitch;
    CheckBox onlyInContact;
    CheckBox syncEnabled;
    /**
     * Set while READ_PHONE_STATE is being asked for on save; the save goes on once it is granted.
     */
    private boolean savePending = false;

    private void initViews() {
        fwdSwitch = findViewById(R.id.btn_missed_call_switch);
        if (null != fwdSwitch) {
            String fwdOkSwitchState = SettingsStore.getInstance(EditMissedCallFwdSettingsActivity2.this).getValue("MISSED_CALL_FWD_SWITCH");
            // A missing value is read as "false", so the switch starts off. Boolean.parseBoolean
            // also gives false for any string other than "true" in any letter case.
            boolean fwdSwitchState = Boolean.parseBoolean(fwdOkSwitchState == null ? "false" : fwdOkSwitchState);
            fwdSwitch.setChecked(fwdSwitchState);
        }
        // When LicenseManager reports its invalid flag, the switch still shows its stored state
        // but the user can't change it.
        if (LicenseManager.isInvalidFlagSet(this)) {
            fwdSwitch.setEnabled(false);
        }

        onlyInContact = findViewById(R.id.btn_only_in_contact);
        String dbMissedCallOnlyInContact = SettingsStore.getInstance(EditMissedCallFwdSettingsActivity2.this).getValue("DB_MISSED_CALL_ONLY_IN_CONTACT");
        // A blank stored value leaves the box at its layout default rather than forcing it off.
        if (StringUtils.isNotBlank(dbMissedCallOnlyInContact)) {
            onlyInContact.setChecked(Boolean.parseBoolean(dbMissedCallOnlyInContact));
        }

        syncEnabled = findViewById(R.id.btn_hangup);
        syncEnabled.setChecked(MissedCallSettings.isHangupEnabled(this));

        TargetUtils.setTargetsTitle(this, R.id.layout_missed_call_targets);

        // Without stored targets, the TargetUtils selection is left as it is.
        IncludeTargetsBean targets = MissedCallSettings.getFwdTargets(this);
        if (targets != null) {
            TargetUtils.setSelectedTargets(targets);
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onPermissionGranted() {
        // This callback serves every permission request of the screen, including the READ_CALL_LOG
        // set from getPermissions, so savePending is what marks a grant that came from a save. It
        // is cleared before the call because onSaveFwdMissedCallSettings sets it again and
        // requests once more if the permission is still missing.
        super.onPermissionGranted();
        ServiceStarter.startCoreServices(this);
        if (savePending) {
            savePending = false;
            onSaveFwdMissedCallSettings(null);
        }
    }

    @Override
    protected void onPermissionDenied() {
        super.onPermissionDenied();
        // Only a refusal that interrupted a save shows the toast; any other refusal goes through
        // the base behaviour alone.
        if (savePending) {
            savePending = false;
            Toast.makeText(this, R.string.noperm_can_not_read_call_state, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String[] getPermissions() {
        return new String[]{Manifest.permission.READ_CALL_LOG};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_missed_call_fwd2);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lbl_missed_call_fwd));
        initViews();
    }

    public void onSaveFwdMissedCallSettings(View view) {
        // Targets are checked before the permission, so a save with no target never triggers a
        // permission request.
        if (!TargetUtils.hasSelectedTargets()) {
            Toast.makeText(this, R.string.not_choosen_target, Toast.LENGTH_LONG).show();
            return;
        }

        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // Without READ_PHONE_STATE it is asked for first, and the save waits for the answer.
        if (!PermissionUtils.hasAllPermissions(this, permissions)) {
            savePending = true;
            requestPermissions(permissions);
            return;
        }

        // Values are written only after both checks pass. The switch and filter are stored as
        // "true"/"false" strings, matching what initViews parses.
        SettingsStore.getInstance(EditMissedCallFwdSettingsActivity2.this).saveValue("MISSED_CALL_FWD_SWITCH", String.valueOf(fwdSwitch.isChecked()));
        SettingsStore.getInstance(EditMissedCallFwdSettingsActivity2.this).saveValue("DB_MISSED_CALL_ONLY_IN_CONTACT", String.valueOf(onlyInContact.isChecked()));
        MissedCallSettings.setHangupEnabled(this, syncEnabled.isChecked());
        MissedCallSettings.saveFwdTargets(this, TargetUtils.getSelectedTargets());

        // Notify backup changes.
        BackupUtils.markLastChanged(this);
        Toast.makeText(this, R.string.save_fwd_ok, Toast.LENGTH_LONG).show();
        // The screen closes only on a completed save; a save parked for the permission answer
        // finishes later through onPermissionGranted.
        finish();
    }
}
