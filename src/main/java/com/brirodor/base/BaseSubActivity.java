/*
 * Base for secondary screens. It plays a slide-in transition, sets up the toolbar as an action bar
 * with up navigation, and reads a startWithoutHome extra. When a subclass supplies an
 * ActivityGate, it shows a dialog that closes the screen if a gate condition holds. It requests no
 * permissions by default, because getPermissions returns null.
 */
package com.brirodor.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.ActivityGate;

import com.brirodor.base.utils.DialogUtils;

public abstract class BaseSubActivity extends BaseActivity {
    private boolean startWithoutHome;

    private void enforceRequirementOne(ActivityGate activityGate) {
        if (requiresFirstCheck() && !activityGate.isAllowed(this)) {
            DialogUtils.showConfirmDialogByRes(this, R.string.title_system_prompt, R.string.permission_user_is_not_paid, new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                    // Every button closes the screen, so the dialog offers no way to stay.
                    finish();
                }
            });
        }
    }

    private void enforceRequirementTwo(ActivityGate activityGate) {
        if (requiresSecondCheck() && !activityGate.isBlocked(this)) {
            DialogUtils.showConfirmDialogByRes(this, R.string.title_system_prompt, R.string.permission_user_is_blocked, new DialogUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                    finish();
                }
            });
        }
    }

    protected abstract int getToolbarId();

    protected ActivityGate getRequirements() {
        return null;
    }

    protected boolean requiresFirstCheck() {
        return false;
    }

    protected boolean requiresSecondCheck() {
        return false;
    }

    @Override
    protected String[] getPermissions() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载动画
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

        // A toolbar id of 0 means the layout has no toolbar, and the framework action bar, if
        // there is one, gets the home button instead.
        if (getToolbarId() != 0) {
            Toolbar toolbar = findViewById(getToolbarId());
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is not null here because setSupportActionBar has just installed
            // the toolbar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        } else {
            if (getActionBar() != null) {
                getActionBar().setHomeButtonEnabled(true);
            }
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent.
            this.startWithoutHome = intent.getBooleanExtra("startWithoutHome", false);
        }

        // getRequirements is called up to three times, so an override that builds a new gate per
        // call builds three. Requirement two is checked before requirement one, and both dialogs
        // can show.
        if (getRequirements() != null) {
            // 第二关判断
            enforceRequirementTwo(getRequirements());
            // 第一关判断
            enforceRequirementOne(getRequirements());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
