/*
 * Settings screen for what gets added to forwarded messages: a signature, an owner flag,
 * long-message splitting, a content-based state switch, and whether the source number and source
 * name are included. Each setup method reads its current value, sets the check box or spinner to
 * match, and then attaches a listener that writes each change back. The signature and state-flag
 * switches go through EditFwdSuffixActivity and IncludeOwnerSwitch, the rest through SettingsStore
 * string keys. onCreate runs all six setups after the layout is inflated, because each one looks
 * up its view by ID.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.IncludeOwnerSwitch;

import java.util.ArrayList;
import java.util.List;

/**
 * activity for setup fwd content
 */

public class EditFwdContentActivity extends BaseSubActivity {

    /**
     * These controls are filled by their setup methods during onCreate.
     */
    CheckBox checkFwdSignature;
    CheckBox checkFwdByContent;
    CheckBox checkStateFlag;

    CheckBox checkSplitLongSms;

    Spinner spinnerSourceNumber;
    Spinner spinnerSourceName;

    /**
     * The spinner offers two items: index 0 for disabled and index 1 for enabled. A missing
     * "contain_source_name" value selects 0. A stored value equal to notContainSourceNameKey also
     * selects 0, and any other stored value selects 1.
     */
    private void setupSourceNameSpinner() {
        String contain_source_name = SettingsStore.getInstance(EditFwdContentActivity.this).getValue("contain_source_name");
        spinnerSourceName = (Spinner) findViewById(R.id.spinnerSourceName);
        List<String> list = new ArrayList<String>();
        list.add(this.getString(R.string.app_key_disabled));
        list.add(this.getString(R.string.app_key_enabled));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSourceName.setAdapter(dataAdapter);
        if (contain_source_name == null) {
            spinnerSourceName.setSelection(0);
        } else {
            spinnerSourceName.setSelection(contain_source_name.equals(AppConstants.notContainSourceNameKey) ? 0 : 1);
        }

        spinnerSourceName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The position maps back to a stored key: 0 saves notContainSourceNameKey and 1 saves
            // containSourceNameKey.
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                if (pos == 0) {
                    SettingsStore.getInstance(EditFwdContentActivity.this).saveValue("contain_source_name", AppConstants.notContainSourceNameKey);
                } else {
                    SettingsStore.getInstance(EditFwdContentActivity.this).saveValue("contain_source_name", AppConstants.containSourceNameKey);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Same two-item layout as the source-name spinner. The stored "contain_source_number" value is
     * compared with ServerUrls.notContainSourceNumberValue: a match or a missing value selects 0,
     * and anything else selects 1.
     */
    private void setupSourceNumberSpinner() {
        String contain_source_number = SettingsStore.getInstance(EditFwdContentActivity.this).getValue("contain_source_number");
        spinnerSourceNumber = (Spinner) findViewById(R.id.spinnerSourceNumber);
        List<String> list = new ArrayList<String>();
        list.add(this.getString(R.string.app_key_disabled));
        list.add(this.getString(R.string.app_key_enabled));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSourceNumber.setAdapter(dataAdapter);
        if (contain_source_number == null) {
            spinnerSourceNumber.setSelection(0);
        } else {
            spinnerSourceNumber.setSelection(contain_source_number.equals(ServerUrls.notContainSourceNumberValue) ? 0 : 1);
        }

        spinnerSourceNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                // Turning the source number off also saves "contain_source_name" as not contained.
                // Turning it on leaves the name setting as it is.
                if (pos == 0) {
                    SettingsStore.getInstance(EditFwdContentActivity.this).
                            saveValue("contain_source_number", ServerUrls.notContainSourceNumberValue);
                    SettingsStore.getInstance(EditFwdContentActivity.this).saveValue("contain_source_name", AppConstants.notContainSourceNameKey);
                } else {
                    SettingsStore.getInstance(EditFwdContentActivity.this).
                            saveValue("contain_source_number", ServerUrls.containSourceNumberValue);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    //signature
    private void setupSignature() {
        checkFwdSignature = (CheckBox) findViewById(R.id.checkFwdSignature);
        // Boolean.valueOf treats only "true" (any case) as on, so a missing or malformed value
        // leaves the box unchecked.
        String switchConfig = SettingsStore.getInstance(this).getValue("FWD_SIGNATURE_SWITCH");
        if (checkFwdSignature != null) {
            if (switchConfig != null && (Boolean.valueOf(switchConfig))) {
                checkFwdSignature.setChecked(true);
            } else {
                checkFwdSignature.setChecked(false);
            }
        }
        checkFwdSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved first. Switching it on then opens the suffix editor, so
                // the user can enter the text to add.
                SettingsStore.getInstance(EditFwdContentActivity.this).
                        saveValue("FWD_SIGNATURE_SWITCH", String.valueOf(isChecked));

                if (isChecked) {
                    Intent intent = new Intent(EditFwdContentActivity.this, EditFwdSuffixActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Tapping the signature row opens the same suffix editor without changing the switch.
        RelativeLayout relSuffix = (RelativeLayout) findViewById(R.id.rl_signature);
        if (relSuffix != null) {
            relSuffix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EditFwdContentActivity.this, EditFwdSuffixActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The owner setting is read from and written to IncludeOwnerSwitch, not to a SettingsStore key
     * in this class.
     */
    private void setupStateFlag() {
        checkStateFlag = (CheckBox) findViewById(R.id.checkStateFlag);
        boolean isOwnerIncluded = IncludeOwnerSwitch.isIncludeOwner(this);
        checkStateFlag.setChecked(isOwnerIncluded);
        checkStateFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IncludeOwnerSwitch.setIncludeOwner(EditFwdContentActivity.this, isChecked);
            }
        });
    }

    private void setupContentSwitch() {
        checkFwdByContent = (CheckBox) findViewById(R.id.checkFwdByContent);
        // Like the signature switch, only a stored "true" checks the box.
        String content_switch = SettingsStore.getInstance(this).getValue("FWDSTATE_BY_CONTENT_SWITCH");
        if (content_switch != null && (Boolean.valueOf(content_switch))) {
            checkFwdByContent.setChecked(true);
        } else {
            checkFwdByContent.setChecked(false);
        }
        checkFwdByContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change stores "true" or "false" under FWDSTATE_BY_CONTENT_SWITCH.
                SettingsStore.getInstance(EditFwdContentActivity.this).
                        saveValue("FWDSTATE_BY_CONTENT_SWITCH", String.valueOf(isChecked));
            }
        });
    }

    private void setupSplitLongSms() {
        // The stored "split_long_sms" value can only turn the box on. For a missing, empty or
        // non-"true" value, the check box keeps the state it has in the layout.
        String lSplitLongSmsSwitch = SettingsStore.getInstance(EditFwdContentActivity.this).getValue("split_long_sms");
        // The view is looked up only if the field is still null, so running this again reuses the
        // same check box.
        if (checkSplitLongSms == null) {
            checkSplitLongSms = findViewById(R.id.checkSplitLongSms);
        }
        if (lSplitLongSmsSwitch != null && lSplitLongSmsSwitch.length() > 0) {
            try {
                if (Boolean.parseBoolean(lSplitLongSmsSwitch)) {
                    if (checkSplitLongSms != null) {
                        checkSplitLongSms.setChecked(true);
                    }
                }
            } catch (Exception ex) {
            }
        }
        if (checkSplitLongSms != null) {
            // Like the other switches, this listener is attached after the saved state is
            // applied, so opening the screen neither re-saves nor reports it.
            checkSplitLongSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // Each change writes the literal string "true" or "false" and reports a
                    // matching on or off event.
                    if (isChecked) {
                        SettingsStore.getInstance(EditFwdContentActivity.this).saveValue("split_long_sms", "true");
                        EventReporter.reportEvent("split_long_sms_on");
                    } else {
                        SettingsStore.getInstance(EditFwdContentActivity.this).saveValue("split_long_sms", "false");
                        EventReporter.reportEvent("split_long_sms_off");
                    }

                }

            });
        }

    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated first, because every setup method finds its views by ID.
        setContentView(R.layout.fwd_content);

        super.onCreate(savedInstanceState);

        setupSignature();
        setupStateFlag();
        setupSplitLongSms();
        setupContentSwitch();
        setupSourceNumberSpinner();
        setupSourceNameSpinner();

        setTitle(getString(R.string.fwd_content));
    }
}
