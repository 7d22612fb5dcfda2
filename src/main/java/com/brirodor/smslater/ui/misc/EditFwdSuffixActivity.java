/*
 * Lets the user edit the text added to forwarded messages, which is stored under
 * "FWD_SUFFIX_CONTENT" in SettingsStore. onCreate inflates the layout, finds the field and loads
 * any saved text into it. The save handler writes the trimmed text and closes the screen.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;

/**
 * activity for setup fwd content
 */

public class EditFwdSuffixActivity extends BaseSubActivity {

    /**
     * Filled from the stored suffix in loadSuffix and read back when saving.
     */
    EditText etSuffix;

    /**
     * Only a non-empty stored value is shown, so with no saved suffix the field keeps its layout
     * default.
     */
    private void loadSuffix() {
        String suffixContent = SettingsStore.getInstance(this).getValue("FWD_SUFFIX_CONTENT");
        if (suffixContent != null && suffixContent.length() > 0) {
            etSuffix.setText(suffixContent);
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_suffix);

        super.onCreate(savedInstanceState);

        etSuffix = (EditText) this.findViewById(R.id.etSuffix);

        loadSuffix();

        setTitle(getString(R.string.fwd_content_extra));
    }

    /**
     * Blank or whitespace-only input returns early, with no toast, and the screen stays open. So
     * the stored suffix cannot be cleared from this screen.
     */
    public void onSaveFwdSuffixContent(View arg0) {
        if (etSuffix == null || etSuffix.getText().toString().trim().length() == 0) {
            return;
        }
        if (etSuffix.getText() != null && etSuffix.getText().toString().trim().length() > 0) {
            String feedback = etSuffix.getText().toString().trim();
            // The trimmed text overwrites any earlier suffix. For example, "  Sent by me " is
            // stored as "Sent by me".
            SettingsStore.getInstance(this).saveValue("FWD_SUFFIX_CONTENT", feedback);
            Toast.makeText(getBaseContext(), getString(R.string.fwd_suffix_saved), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.fwd_suffix_none), Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

}
