/*
 * Opens a sub-screen that hosts a VipFragment in the R.id.fragment container of activity_ads_check
 * and sets the VIP screen title.
 */
package com.brirodor.smslater.ui.timing;

import android.os.Bundle;

import app.vip.VipFragment;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.FragmentUtils;
import com.brirodor.smslater.R;

public class VipStatusActivity  extends BaseSubActivity {

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected String[] getPermissions() {
        // Returns an empty array, so this screen names no permissions.
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so R.id.toolbar and R.id.fragment already exist
        // when the base onCreate runs.
        setContentView(R.layout.activity_ads_check);
        super.onCreate(savedInstanceState);
        showFragment();
        setTitle(getString(R.string.title_activity_vip));
    }

    VipFragment fragment;
    /**
     * Creates the fragment only when none is held yet, then shows it in R.id.fragment through
     * FragmentUtils.
     */
    private void showFragment() {
        if (fragment == null) {
            fragment = new VipFragment();
        }
        FragmentUtils.showFragment(getSupportFragmentManager(), null, fragment,
                R.id.fragment);
    }

}
