package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.ui.ChooseContactsActivity;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ui.rule.ChooseNetNumbersActivity;
import com.brirodor.smslater.ui.wx.ChooseWxNumbersActivity;

import java.util.List;

/**
 * Base of the screens that hold the forward-targets section (layout_fwd_targets): its pick buttons
 * open the contact, WeChat-number and net-number pickers, and the picked targets are added to the
 * section that TargetUtils reads.
 */
public abstract class MyBaseTargetsActivity extends BaseSubActivity {
    private static final int REQUEST_SMS_TARGETS = 8020;
    private static final int REQUEST_WX_TARGETS = 2027;
    private static final int REQUEST_NET_TARGETS = 2028;

    public void onChooseFwdSmsTargets(View view) {
        Intent intent = new Intent(this, ChooseContactsActivity.class);
        intent.putExtra("singleSelectionMode", false);
        startActivityForResult(intent, REQUEST_SMS_TARGETS);
    }

    public void onChooseFwdWxTargets(View view) {
        Intent intent = new Intent(this, ChooseWxNumbersActivity.class);
        intent.putExtra("singleSelectionMode", false);
        startActivityForResult(intent, REQUEST_WX_TARGETS);
    }

    public void onChooseFwdNetTargets(View view) {
        Intent intent = new Intent(this, ChooseNetNumbersActivity.class);
        intent.putExtra("singleSelectionMode", false);
        startActivityForResult(intent, REQUEST_NET_TARGETS);
    }

    /**
     * Results other than RESULT_OK leave the section as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SMS_TARGETS) {
            addTargets(R.id.cb_fwd_to_sms, R.id.et_fwd_sms_targets, data.getStringArrayListExtra("selected"));
        } else if (requestCode == REQUEST_WX_TARGETS) {
            addTargets(R.id.cb_fwd_to_wx, R.id.et_fwd_wx_targets, data.getStringArrayListExtra("selectedWxNumbers"));
        } else if (requestCode == REQUEST_NET_TARGETS) {
            addTargets(R.id.cb_fwd_to_net, R.id.et_fwd_net_targets, data.getStringArrayListExtra("selectedNetNumbers"));
        }
    }

    /**
     * Picked targets are appended, space-separated, to those already in the field (one already
     * there is skipped), and their way is checked.
     */
    private void addTargets(int checkBoxId, int editTextId, List<String> picked) {
        if (picked == null || picked.isEmpty()) {
            return;
        }
        EditText targetsEdit = findViewById(editTextId);
        targetsEdit.setText(ContactUtils.joinNames(targetsEdit.getText().toString().trim(), picked, " ").toString().trim());
        ((CheckBox) findViewById(checkBoxId)).setChecked(true);
    }
}
