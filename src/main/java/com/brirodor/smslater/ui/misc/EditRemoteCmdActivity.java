/*
 * Edits the remote reply settings: an on/off switch and a password, both kept through
 * RemoteReplySettings. initViews loads them and shows a notice when the switch is turned on while
 * ForwardWebSettings has no web user name. Saving trims and checks the password and stores it
 * together with the switch state. It then marks backup data as changed and sends a
 * NET_CONFIG_CHANGED broadcast before closing.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.BackupUtils;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.ForwardWebSettings;
import com.brirodor.smslater.utils.RemoteReplySettings;
import com.brirodor.smslater.utils.SubActivityChecker;

import app.ui.ActivityGate;

public class EditRemoteCmdActivity extends BaseSubActivity {
    private void initViews() {
        CheckBox btn_switch = findViewById(R.id.btn_remote_reply_switch);
        btn_switch.setChecked(RemoteReplySettings.isSwitchOn(this));
        // The listener is attached after setChecked, so loading the stored state shows no notice;
        // only a change by the user can.
        btn_switch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The notice only informs: its callback does nothing and the switch stays
                        // on. Turning the switch off shows nothing.
                        if (b) {
                            // switched on without a web user name: show a hint
                            if (StringUtils.isBlank(ForwardWebSettings.getFwdWebUserName(EditRemoteCmdActivity.this)) ) {
                                DialogUtils.showConfirmDialogByRes(
                                        EditRemoteCmdActivity.this,
                                        R.string.dialog_title_attention,
                                        R.string.enabled_remote_reply_need_userid,
                                        new DialogUtils.DialogCallback() {
                                            @Override
                                            public void onButtonClick(int whichButton) {
                                            }
                                        });
                            }
                        }
                    }
                }
        );

        loadReplyText();
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    private void loadReplyText() {
        EditText fwd_remote_password_edit = findViewById(R.id.fwd_remote_password_edit);
        String replyText = RemoteReplySettings.getPassword(EditRemoteCmdActivity.this);
        fwd_remote_password_edit.setText(replyText);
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
        setContentView(R.layout.activity_edit_remote_cmds);
        super.onCreate(savedInstanceState);
        initViews();
        setTitle(getString(R.string.help_remote_cmd));
    }

    public void onSaveRemoteReplySettings(View view) {
        EditText fwd_remote_password_edit = (EditText) findViewById(R.id.fwd_remote_password_edit);
        CheckBox btn_switch = findViewById(R.id.btn_remote_reply_switch);
        String passwd = fwd_remote_password_edit.getText().toString().trim();
        // Checks run on the trimmed text, and the trimmed text is what is saved. "  abc12 "
        // becomes "abc12", length 5, and is rejected; "abc123" passes.
        if (StringUtils.isBlank(passwd)) {
            Toast.makeText(this, R.string.remote_reply_password_cannot_blank, Toast.LENGTH_LONG).show();
            return;
        } else if (passwd.length() < 6) {
            Toast.makeText(this, R.string.remote_reply_password_cannot_less_than_6, Toast.LENGTH_LONG).show();
            return;
        }

        // Switch and password are saved together in one call, and only after validation. The
        // broadcast is sent after this, so the values are already stored when it goes out.
        RemoteReplySettings.saveSettings(this, passwd, btn_switch.isChecked());
        boolean remoteSwitchOn = btn_switch.isChecked();
        BackupUtils.markLastChanged(this);
        BroadcastSender.sendBroadcast(this, "com.example.forwarder.NET_CONFIG_CHANGED");
        Toast.makeText(EditRemoteCmdActivity.this, R.string.save_ok, Toast.LENGTH_LONG).show();
        finish(); // close page
    }
}
