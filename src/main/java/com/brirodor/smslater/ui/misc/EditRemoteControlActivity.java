/*
 * Edits remote control settings: an on/off switch, two allow options and two passwords, one for
 * turning on and one for turning off, all kept through RemoteControlUtils. initViews loads the
 * switch and options, then loadSettings fills the two password fields. onSaveRemoteControlSettings
 * reads every view and rejects passwords that are blank, shorter than six characters after
 * trimming, or equal to each other. It then stores all five values in one call and closes.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.RemoteControlUtils;
import com.brirodor.smslater.utils.SubActivityChecker;

import app.ui.ActivityGate;

public class EditRemoteControlActivity extends BaseSubActivity {
    private void initViews() {
        CheckBox btn_switch = findViewById(R.id.btn_remote_control_switch);
        btn_switch.setChecked(RemoteControlUtils.isSwitchOn(this));

        CheckBox btn_allow_all = findViewById(R.id.btn_allow_all);
        // The two allow boxes are loaded independently. Nothing here makes them exclusive, so both
        // can be checked, and both are saved as shown.
        btn_allow_all.setChecked(RemoteControlUtils.isAllEqual(this));

        CheckBox btn_allow_list = findViewById(R.id.btn_allow_list);
        btn_allow_list.setChecked(RemoteControlUtils.isAllowNumber(this));

        loadSettings();
    }

    private void loadSettings() {
        EditText fwd_remote_on_edit = findViewById(R.id.fwd_remote_on_edit);
        EditText fwd_remote_off_edit = findViewById(R.id.fwd_remote_off_edit);

        String passwdOn = RemoteControlUtils.getPasswdOn(EditRemoteControlActivity.this);
        String passwdOff = RemoteControlUtils.getPasswdOff(EditRemoteControlActivity.this);

        fwd_remote_on_edit.setText(passwdOn);
        fwd_remote_off_edit.setText(passwdOff);
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean requiresSecondCheck() {
        return true;
    }

    @Override
    protected ActivityGate getRequirements() {
        return SubActivityChecker.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_remote_control);
        super.onCreate(savedInstanceState);
        initViews();
        setTitle(getString(R.string.help_remote_control));
    }

    public void onSaveRemoteControlSettings(View view) {
        EditText fwd_remote_on_edit = (EditText) findViewById(R.id.fwd_remote_on_edit);
        EditText fwd_remote_off_edit = (EditText) findViewById(R.id.fwd_remote_off_edit);
        CheckBox btn_switch = findViewById(R.id.btn_remote_control_switch);
        CheckBox btn_allow_all = findViewById(R.id.btn_allow_all);
        CheckBox btn_allow_list = findViewById(R.id.btn_allow_list);

        String passwdOn = fwd_remote_on_edit.getText().toString().trim();
        String passwdOff = fwd_remote_off_edit.getText().toString().trim();

        // Checks run in order and stop at the first failure: blank, then length, then equality,
        // each with its own message.
        if (StringUtils.isBlank(passwdOn) || StringUtils.isBlank(passwdOff)) {
            Toast.makeText(this, R.string.password_cannot_blank, Toast.LENGTH_LONG).show();
            return;
        }

        // Lengths are of the trimmed text: " on12345 " trims to "on12345", 7 characters, and
        // passes, while "off12" has 5 and fails.
        if (passwdOn.length() < 6 || passwdOff.length() < 6) {
            Toast.makeText(this, R.string.password_cannot_less_than_6, Toast.LENGTH_LONG).show();
            return;
        }

        // The two passwords must differ, compared case-sensitively after trimming: "Open12" with
        // "open12" is accepted, while "open12" twice is not.
        if (passwdOff.equals(passwdOn)) {
            Toast.makeText(this, R.string.password_cannot_be_the_same, Toast.LENGTH_LONG).show();
            return;
        }

        // All five values are written in one call and only after every check passes, so a rejected
        // save changes nothing stored.
        RemoteControlUtils.setRemoteControlSettings(
                EditRemoteControlActivity.this,
                passwdOn,
                passwdOff,
                btn_switch.isChecked(),
                btn_allow_all.isChecked(),
                btn_allow_list.isChecked()
                );

        Toast.makeText(EditRemoteControlActivity.this, R.string.save_ok, Toast.LENGTH_LONG).show();
        finish(); // close page
    }
}
