/*
 * Shows one checkbox that turns MMS reply on or off, saving each change at once to SettingsStore
 * under DB_MMS_REPLY_SWITCH as the string true or false.
 */
package com.brirodor.smslater.ui.timing;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;

public class EditMmsReplySettingsActivity extends BaseSubActivity {
	CheckBox replySwitch;

	private void setupSwitch() {
		replySwitch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				SettingsStore.getInstance(EditMmsReplySettingsActivity.this)
						.saveValue("DB_MMS_REPLY_SWITCH", String.valueOf(checked));
			}
		});
		// Only a stored value that parses as true checks the box; a missing or empty value leaves
		// it unchecked. The listener is already attached, so restoring a checked state fires it
		// and writes the same true back.
		String val = SettingsStore.getInstance(this).getValue("DB_MMS_REPLY_SWITCH");
		if (StringUtils.isNotEmpty(val) && Boolean.parseBoolean(val)) {
			replySwitch.setChecked(true);
		}else {
			replySwitch.setChecked(false);
		}
	}

	@Override
	protected int getToolbarId() {
		return R.id.toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit_mms_reply_settings);
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.title_mms_reply_settings));

		replySwitch = (CheckBox) findViewById(R.id.mms_reply_switch);
		setupSwitch();
	}
}
