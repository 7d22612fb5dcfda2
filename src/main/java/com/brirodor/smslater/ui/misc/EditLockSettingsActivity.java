/*
 * Edits the lock settings: a lock on/off switch, a password, and an email and mobile contact, all
 * kept in SettingsStore. onCreate inflates the layout, then initViews loads the stored switch and
 * the three text fields and wires a check box that shows or hides the password. onSaveLockSettings
 * reads the same views back and checks the password length and that at least one contact is
 * filled. It then writes the switch under its own key and the three texts into one stored map.
 * When the lock is on, it shows a notice whose button closes the screen.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.SubActivityChecker;

import app.ui.ActivityGate;

public class EditLockSettingsActivity extends BaseSubActivity {
    private void initViews() {
        CheckBox btnSwitch = findViewById(R.id.btn_switch);
        loadLockSwitch(btnSwitch);

        CheckBox btnShowPwd = findViewById(R.id.btn_show_pwd);
        EditText editPwd = findViewById(R.id.edit_pwd);
        // Switches the password field between plain and masked text; while the box is checked, the
        // typed characters are visible.
        btnShowPwd.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            editPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            editPwd.setInputType(
                                    InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD
                            );
                        }
                    }
                }
        );
        loadLockSettings();
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean requiresSecondCheck() {
        // Returns false whenever DeviceUtils.isProEnFamily is true; otherwise the answer comes
        // from DeviceUtils.isVipFuncTried for the "lock" feature.
        return DeviceUtils.isProEnFamily(this) ? false : DeviceUtils.isVipFuncTried(this, "lock");
    }

    /**
     * Loads the saved lock switch state into the check box.
     *
     * @param btnSwitch The button switch.
     */
    private void loadLockSwitch(CheckBox btnSwitch) {
        String dbLockSwitch = SettingsStore.getInstance(EditLockSettingsActivity.this).getValue("DB_LOCK_SWITCH");
        // Only the exact string "true" turns the box on. A missing key (null) or any other value
        // leaves the box at its layout default, since nothing here unchecks it. The string is the
        // one written by String.valueOf in onSaveLockSettings.
        if (dbLockSwitch != null && dbLockSwitch.equals("true")) {
            btnSwitch.setChecked(true);
        }
    }

    private void loadLockSettings() {
        EditText editTextPasswd = findViewById(R.id.edit_pwd);
        EditText editTextEmail = findViewById(R.id.edit_email);
        EditText editTextMobile = findViewById(R.id.edit_mobile);

        // All three values live in one map under DB_LOCK_SETTINGS_MAP; the mobile number uses the
        // entry key "phone", the same key onSaveLockSettings writes.
        String passwd = SettingsStore.getInstance(EditLockSettingsActivity.this).getMapValue("DB_LOCK_SETTINGS_MAP", "passwd");
        String email = SettingsStore.getInstance(EditLockSettingsActivity.this).getMapValue("DB_LOCK_SETTINGS_MAP", "email");
        String mobile = SettingsStore.getInstance(EditLockSettingsActivity.this).getMapValue("DB_LOCK_SETTINGS_MAP", "phone");

        editTextPasswd.setText(passwd);
        editTextEmail.setText(email);
        editTextMobile.setText(mobile);
    }

    @Override
    protected ActivityGate getRequirements() {
        return SubActivityChecker.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate, and initViews runs only after both,
        // because it looks up views that exist only once this layout is set.
        setContentView(R.layout.activity_edit_lock);
        super.onCreate(savedInstanceState);
        initViews();
        setTitle(getString(R.string.lock_database_settings));
    }

    public void onSaveLockSettings(View view) {
        EditText editTextPasswd = findViewById(R.id.edit_pwd);
        CheckBox btnSwitch = findViewById(R.id.btn_switch);
        String passwd = editTextPasswd.getText().toString();
        // The length check uses the trimmed text, but the untrimmed text is what gets stored. "ab
        // c " trims to "ab c", length 4, and passes; "abc " trims to length 3 and is rejected.
        if (passwd == null || passwd.trim().length() < 4) {
            Toast.makeText(this, R.string.lock_passwd_cannot_smaller_4, Toast.LENGTH_LONG).show();
            return;
        }

        EditText editTextEmail = findViewById(R.id.edit_email);
        EditText editTextMobile = findViewById(R.id.edit_mobile);
        String email = editTextEmail.getText().toString();
        String mobile = editTextMobile.getText().toString();
        // At least one contact is required; the save stops only if both email and mobile are
        // blank. An empty field is still stored, as an empty string.
        if (StringUtils.isBlank(email) && StringUtils.isBlank(mobile)) {
            Toast.makeText(this, R.string.mobile_or_email_cannot_blank, Toast.LENGTH_LONG).show();
            return;
        }

        // Stored as "true" or "false", the form loadLockSwitch compares against. All four writes
        // happen only after both checks pass, so a rejected save leaves every stored value as it
        // was.
        SettingsStore.getInstance(EditLockSettingsActivity.this).saveValue("DB_LOCK_SWITCH", String.valueOf(btnSwitch.isChecked()));
        SettingsStore.getInstance(EditLockSettingsActivity.this).putMapEntry("DB_LOCK_SETTINGS_MAP", "passwd", passwd);
        SettingsStore.getInstance(EditLockSettingsActivity.this).putMapEntry("DB_LOCK_SETTINGS_MAP", "email", email);
        SettingsStore.getInstance(EditLockSettingsActivity.this).putMapEntry("DB_LOCK_SETTINGS_MAP", "phone", mobile);
        Toast.makeText(EditLockSettingsActivity.this, R.string.save_lock_ok, Toast.LENGTH_LONG).show();

        // With the lock off, the screen stays open after the toast. With it on, the notice is
        // shown and any button press in it finishes the activity.
        if (btnSwitch.isChecked()) {
            DialogUtils.showConfirmDialogByRes(this, R.string.dialog_title_attention, R.string.lock_database_prompt,
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int whichButton) {
                            finish();
                        }
                    });
        }
    }
}
