/*
 * Sets how many days of forwarding history are kept, stored as the "retaindays" string in
 * SettingsStore. onCreate finds the label and input views and loads the saved value into both. The
 * save handler accepts only positive integers, and the test handler deletes logs older than the
 * saved number of days through FwdStatDb.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.FwdStatDb;
import com.brirodor.smslater.db.SettingsStore;

/**
 * activity for setting how many days of history are retained
 */

public class EditHistoryActivity extends BaseSubActivity {

    /**
     * Shows the saved value. It changes only after a successful save.
     */
    TextView tvRetainDays;
    EditText etRetainDays;

    /**
     * Both the label and the input show the trimmed saved value. A missing or blank value leaves
     * both at their layout defaults.
     */
    private void loadRetainDays() {
        String retaindays = SettingsStore.getInstance(EditHistoryActivity.this).getValue("retaindays");
        if (retaindays != null && retaindays.trim().length() > 0) {
            try {
                tvRetainDays.setText(retaindays.trim());
                etRetainDays.setText(retaindays.trim());
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_history);

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.fwd_history_title));

        tvRetainDays = (TextView) findViewById(R.id.tvRetainDays);
        etRetainDays = (EditText) findViewById(R.id.etRetainDays);

        loadRetainDays();
    }

    /**
     * The input is trimmed and parsed as an int. For example, " 030 " is saved as "30" and shown
     * in the label. A value of "0" or "-5" is ignored with no toast. "abc" throws
     * NumberFormatException, which shows retain_days_invalid.
     */
    public void onSetRetainDays(View arg0) {
        String retainDays = etRetainDays.getText().toString();

        if (retainDays.trim().length() > 0) {
            try {
                retainDays = retainDays.trim();
                int retaindays = Integer.parseInt(retainDays);
                if (retaindays > 0) {
                    SettingsStore.getInstance(EditHistoryActivity.this).saveValue("retaindays", "" + retaindays);

                    Toast.makeText(EditHistoryActivity.this, R.string.retain_days_saved, Toast.LENGTH_LONG).show();

                    tvRetainDays.setText("" + retaindays);
                }
            } catch (Exception ex) {
                Toast.makeText(EditHistoryActivity.this, R.string.retain_days_invalid, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the stored value, not the input field. That value is always an integer string written
     * by onSetRetainDays, so it parses cleanly. Without a stored value nothing is deleted.
     */
    public void onTestRetainDays(View arg0) {
        String retaindays = SettingsStore.getInstance(EditHistoryActivity.this).getValue("retaindays");
        if (retaindays != null && retaindays.trim().length() > 0) {
            try {
                int days = Integer.parseInt(retaindays);
                FwdStatDb.getInstance(getBaseContext()).deleteLogsOlderThanDays(days);
            } catch (Exception ex) {
            }
        }
    }
}
