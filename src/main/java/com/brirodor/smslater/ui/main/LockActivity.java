/*
 * Lock screen that opens MainActivity only after LockSettings.checkPassword accepts the typed
 * password. On-screen digit keys append to the field, clear and backspace edit it, and a checkbox
 * toggles whether the text is masked. Two recovery actions send the stored password: by SMS to the
 * saved security phone, or by email through EmailTestTask on a background thread after a network
 * check.
 */
package com.brirodor.smslater.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseActivity;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LockSettings;
import com.brirodor.smslater.utils.NetworkUtils;
import com.brirodor.smslater.utils.SmsForwarder2;

public class LockActivity extends BaseActivity {
    /**
     * Found in initViews, which onCreate calls after setContentView; every key handler relies on
     * it being set.
     */
    private EditText passwordInput;

    private void initViews() {
        passwordInput = findViewById(R.id.password_input);

        // the checkbox
        CheckBox checkBox = findViewById(R.id.cb_pwd_visible);
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // b is the new checked state: checked shows plain text, unchecked adds the password
            // variation, which masks the characters.
            if (b) {
                // text visible
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                //text invisible
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        initViews();

        setTitle(getString(R.string.hint_security));

        // Records that the "lock" feature was tried each time this screen is created.
        DeviceUtils.markVipFuncTried(this, "lock");
    }

    // unlock click
    public void onUnLock(View view) {
        // An empty field only shows a hint, so checkPassword is never reached here with an empty
        // string.
        if (0 == passwordInput.getText().length()) {
            Toast.makeText(this, R.string.tip_unlock_press_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (LockSettings.checkPassword(this, passwordInput.getText().toString())) {
            // password right
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // password wrong
            passwordInput.setText("");
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
        }
    }

    // forget password, send sms to security phone
    public void onForget2Phone(View view) {
        String mSecurityPhone2 = LockSettings.getPhone(this);
        // The SMS is sent only when a phone number is saved; the toast naming the number appears
        // right after sendLongSms returns.
        if (StringUtils.isEmpty(mSecurityPhone2)) {
            Toast.makeText(this, R.string.require_phone, Toast.LENGTH_LONG).show();
        } else {
            String strMessage = String.format(getString(R.string.hint_tip_password), LockSettings.getPassword(this));
            SmsForwarder2.sendLongSms(this, strMessage, mSecurityPhone2);
            Toast.makeText(this, String.format(getString(R.string.tip_forward_sent_to), mSecurityPhone2), Toast.LENGTH_LONG).show();
        }
    }

    // forget password, send to security email
    public void onForget2Email(View view) {
        String mSecurityEmail2 = LockSettings.getEmail(this);
        if (StringUtils.isEmpty(mSecurityEmail2)) {
            Toast.makeText(this, R.string.require_email, Toast.LENGTH_LONG).show();
        } else {
            // Connectivity is checked on the UI thread before the worker starts, so with no
            // network only the toast appears and no EmailTestTask runs.
            if (!NetworkUtils.isNetworkConnected(this)) {
                Toast.makeText(this, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                return;
            }

            new Thread(new EmailTestTask(this, mSecurityEmail2)).start();
        }
    }

    public void onUnLockExit(View view) {
        finish();
    }

    // onClick0~onClick9
    public void onClick0(View view) {
        // Each digit key rebuilds the text from the current content plus one digit; for example,
        // "12" becomes "123" after onClick3.
        passwordInput.setText(passwordInput.getText().toString() + "0");
    }

    public void onClick1(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "1");
    }

    public void onClick2(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "2");
    }

    public void onClick3(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "3");
    }

    public void onClick4(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "4");
    }

    public void onClick5(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "5");
    }

    public void onClick6(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "6");
    }

    public void onClick7(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "7");
    }

    public void onClick8(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "8");
    }

    public void onClick9(View view) {
        passwordInput.setText(passwordInput.getText().toString() + "9");
    }

    // onClickClear
    public void onClickClear(View view) {
        passwordInput.setText("");
    }

    // onClickBack
    public void onClickBack(View view) {
        String strOld = passwordInput.getText().toString();
        // Backspace on an empty field returns early, since substring(0, -1) would throw.
        if (strOld.length() == 0) {
            return;
        }
        // Drops the last character; for example, "123" becomes "12".
        String strNew = strOld.substring(0, strOld.length() - 1);
        passwordInput.setText(strNew);
    }

    @Override
    protected String[] getPermissions() {
        return null;
    }
}
