package com.brirodor.smslater.ui.vip;

import android.os.Bundle;
import android.view.View;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.EnterpriseLinks;

/**
 * Introduces the enterprise edition for sending SMS to many targets; "learn more" opens the
 * enterprise page.
 */
public class EntBatchSmsIntroActivity extends BaseSubActivity {

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ent_batch_sms_intro);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_ent_batch_sms));
    }

    public void onLearnMore(View view) {
        EnterpriseLinks.openEnterpriseTimer(this);
    }
}
