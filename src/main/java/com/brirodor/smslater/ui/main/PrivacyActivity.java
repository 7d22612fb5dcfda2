/*
 * Privacy statement screen that sets its layout, opens a fixed privacy policy page in a custom tab
 * through DeviceUtils, and sets the title; onClose finishes it.
 */
package com.brirodor.smslater.ui.main;

import android.os.Bundle;
import android.view.View;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;

/**
 * 隐私声明界面
 */
public class PrivacyActivity extends BaseSubActivity {

    /**
     * Tells BaseSubActivity which view in activity_privacy is the toolbar.
     */
    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    // close
    public void onClose(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_privacy);

        super.onCreate(savedInstanceState);

        // The page opens each time onCreate runs, including after the activity is recreated.
        DeviceUtils.openUrlInCustomTab(this, "https://docs.example/privacy_policy_cn_1.html");
        setTitle(getString(R.string.label_privacy_statement));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
