/*
 * Collects free-text feedback and saves it in SettingsStore. When saved, it also sets a
 * "sent_feedback" flag and logs an analytics event. The save handler checks the length of the
 * trimmed text and closes the screen only after a successful save.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.AnalyticsLogger;

public class EditFeedbackActivity extends BaseSubActivity {
    /**
     * Looked up by ID in onCreate, after the layout is set.
     */
    EditText etFeedback;

    /**
     * Writes one key and value through the SettingsStore instance obtained from the base context.
     */
    private void saveSetting(String key, String value) {
        SettingsStore.getInstance(getBaseContext()).saveValue(key, value);
    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);

        super.onCreate(savedInstanceState);

        etFeedback = (EditText) this.findViewById(R.id.etFeedback);

        setTitle(getString(R.string.feedback));
    }

    /**
     * Empty or whitespace-only text returns here silently, with no toast, and the screen stays
     * open.
     */
    public void onSaveFeedback(View arg0) {
        if (etFeedback == null || etFeedback.getText().toString().trim().length() == 0) {
            return;
        }
        // The trimmed length must exceed 6. For example, "abcdef" (6 chars) shows
        // feedback_too_short, and the screen stays open.
        if (etFeedback.getText() != null && etFeedback.getText().toString().trim().length() > 6) {
            String feedback = etFeedback.getText().toString().trim();
            // The trimmed text is stored under "feedback", and "sent_feedback" is set to "true" in
            // the same store.
            this.saveSetting("feedback", feedback);
            SettingsStore.getInstance(this).saveValue("sent_feedback", "true");
            // log event
            AnalyticsLogger.logEvent("submitFeedback", feedback);

            Toast.makeText(getBaseContext(), getString(R.string.thanks_for_feedback), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.feedback_too_short), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after a save, because the too-short branch returns first.
        this.finish();
    }
}
