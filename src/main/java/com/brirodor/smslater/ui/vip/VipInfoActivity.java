package com.brirodor.smslater.ui.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.LicenseManager;

/**
 * What VIP gives, with the current licence state; "activate" opens EditVIPActivity (buy or enter a
 * code).
 */
public class VipInfoActivity extends BaseSubActivity {

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_vip_info);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_vip_info));
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tvState = findViewById(R.id.tv_vip_info_state);
        if (LicenseManager.isLicenseValid(this)) {
            tvState.setText(LicenseManager.getLicenseLabel(this));
        } else {
            tvState.setText(R.string.vip_info_not_vip);
        }
    }

    public void onActivateVip(View view) {
        startActivity(new Intent(this, EditVIPActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
}
