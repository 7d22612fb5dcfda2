/*
 * Shows and stores miscellaneous notification options in SettingsStore: the notification method
 * chosen in a spinner, plus three check boxes for vibration, a notification on forwarding and an
 * ongoing forwarding state. onCreate loads each view from its stored key. After that, each control
 * writes its own key as soon as the user changes it, with no separate save step. The ongoing-state
 * toggle also sends a local broadcast, and the forwarding and vibration toggles report an event
 * through EventReporter.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditNotifyActivity extends BaseSubActivity {
    Spinner notifyMethod;

    private void initNotifyMethodSpinner() {
        String notifMethod = SettingsStore.getInstance(EditNotifyActivity.this).getValue("notify_method");

        notifyMethod = findViewById(R.id.spinner_notify_method);
        // The order of these three entries fixes the positions used below: 0 is "notif", 1 is
        // "tan", 2 is "none". Reordering the list means changing both the selection code and the
        // listener.
        List<String> data_list = new ArrayList<String>();
        data_list.add(getString(R.string.notify_by_notification));
        data_list.add(getString(R.string.notify_by_tan));
        data_list.add(getString(R.string.notify_del_only));

        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notifyMethod.setAdapter(arr_adapter);

        // A stored value other than the three known strings matches no branch, so the spinner
        // keeps its initial selection.
        if (notifMethod == null) {
            notifyMethod.setSelection(0);
        } else {
            if (notifMethod.equals("notif")) {
                notifyMethod.setSelection(0);
            }

            if (notifMethod.equals("tan")) {
                notifyMethod.setSelection(1);
            }

            if (notifMethod.equals("none")) {
                notifyMethod.setSelection(2);
            }
        }

        // Saves on every selection, with no save button. The stored strings are the same three the
        // block above reads, so a stored choice maps back to its position next time.
        notifyMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 2) {
                    SettingsStore.getInstance(EditNotifyActivity.this).saveValue("notify_method",
                            "none");
                } else if (position == 0) {
                    SettingsStore.getInstance(EditNotifyActivity.this).saveValue("notify_method",
                            "notif");
                } else if (position == 1) {
                    SettingsStore.getInstance(EditNotifyActivity.this).saveValue("notify_method",
                            "tan");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void loadFwdOngoingState() {
        CheckBox fwdOngoingState = findViewById(R.id.btn_fwd_ongoing_switch);
        if (fwdOngoingState != null) {
            String fwdOkSwitchState = SettingsStore.getInstance(getBaseContext()).getValue("FWDSMS_ONGOING_STATE");
            // Anything other than the exact string "true", null included, explicitly unchecks the
            // box, overriding the layout default.
            if (fwdOkSwitchState != null && fwdOkSwitchState.equals("true")) {
                fwdOngoingState.setChecked(true);
            } else {
                fwdOngoingState.setChecked(false);
            }
        }
    }

    private void loadNotifFwdState() {
        CheckBox notifFwdState = findViewById(R.id.btn_notifyfwd_switch);
        if (notifFwdState != null) {
            String isNotifFwdOn = SettingsStore.getInstance(getBaseContext()).getValue("NOTIFY_FWDSMS_STATE");
            // Same rule as the ongoing state: only "true" checks the box, and everything else,
            // including a missing key, unchecks it.
            if (isNotifFwdOn != null && isNotifFwdOn.equals("true")) {
                notifFwdState.setChecked(true);
            } else {
                notifFwdState.setChecked(false);
            }
        }
    }

    private void loadVibrateState() {
        CheckBox vibrateState = findViewById(R.id.btn_vibrate_switch);
        if (vibrateState != null) {
            String isVibrateOn = SettingsStore.getInstance(getBaseContext()).getValue("notify_vibrate");
            // Same rule again for vibration; the string compared against is the Boolean.toString
            // value written by onSwitchVibrate.
            if (isVibrateOn != null && isVibrateOn.equals("true")) {
                vibrateState.setChecked(true);
            } else {
                vibrateState.setChecked(false);
            }
        }
    }

    /**
     * Broadcast ongoing state change.
     *
     * @param ongoingState The ongoing state.
     */
    private void broadcastOngoingState(boolean ongoingState) {
        // Any exception from the local broadcast is swallowed, so a failed broadcast never
        // interrupts or undoes the toggle, which is already saved.
        try {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(EditNotifyActivity.this);
            // 创建广播消息意图
            Intent intent = new Intent("com.example.forwarder.FWD_ONGOING_STATE_CHANGED");
            // The action string doubles as the extra key, so a receiver reads the boolean under
            // the action name.
            intent.putExtra("com.example.forwarder.FWD_ONGOING_STATE_CHANGED", ongoingState);
            mLocalBroadcastManager.sendBroadcast(intent);
        } catch (Exception ignore) {}
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_notify);
        super.onCreate(savedInstanceState);

        initNotifyMethodSpinner();

        loadVibrateState();
        loadNotifFwdState();
        loadFwdOngoingState();

        setTitle(getString(R.string.other_functions));
    }

    public void onSwitchSMSFwdOngoingState(View view) {
        // Called from the layout with the clicked check box as view, which the cast relies on. A
        // CheckBox toggles itself before its click handler runs, so isChecked already holds the
        // new state.
        CheckBox btn_fwdokswitch = (CheckBox) view;
        boolean checked = btn_fwdokswitch.isChecked();
        // The value is saved before the broadcast is sent, so it is already stored when the
        // broadcast goes out.
        SettingsStore.getInstance(getBaseContext()).saveValue("FWDSMS_ONGOING_STATE", Boolean.toString(checked));
        Toast.makeText(EditNotifyActivity.this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
        broadcastOngoingState(checked);
    }

    public void onSwitchSMSFwdState(View view) {
        CheckBox btn_notifyfwdswitch = (CheckBox) view;
        boolean checked = btn_notifyfwdswitch.isChecked();
        SettingsStore.getInstance(getBaseContext()).saveValue("NOTIFY_FWDSMS_STATE", Boolean.toString(checked));
        Toast.makeText(EditNotifyActivity.this, R.string.setting_saved, Toast.LENGTH_SHORT).show();

        // The flag is appended straight to the event name, giving "change_fwdsms_statetrue" or
        // "change_fwdsms_statefalse".
        EventReporter.reportEvent("change_fwdsms_state" + checked);
    }

    public void onSwitchVibrate(View view) {
        CheckBox btn_vibrateswitch = (CheckBox) view;
        boolean checked = btn_vibrateswitch.isChecked();
        // Both branches store Boolean.toString of the checked state, "true" or "false", the same
        // strings loadVibrateState compares against.
        if (checked) {
            SettingsStore.getInstance(getBaseContext()).saveValue("notify_vibrate", Boolean.toString(true));
        } else {
            SettingsStore.getInstance(getBaseContext()).saveValue("notify_vibrate", Boolean.toString(false));
        }
        Map<String, String> params = new HashMap<>();
        params.put("new_vibrate_value", "" + checked);
        EventReporter.reportEventWithParams("change vibrate", params);
        // Reads the key back from the store after writing it, so the log shows what SettingsStore
        // now returns rather than the box state.
        Log.i("smslater", "set vibrate ok,now value=" + SettingsStore.getInstance(getBaseContext()).getValue("notify_vibrate"));
    }
}
