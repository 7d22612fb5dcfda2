package com.brirodor.smslater.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirodor.base.BaseActivity;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.misc.DisclosureActivity;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LicenseManager;

public class SplashActivity extends BaseActivity {
    /**
     * Static, so it outlives activity instances for the life of the process; it is set only after
     * the exit task has been scheduled in onCreate.
     */
    private static boolean splashShown = false;

    /**
     * When true, the path past disclosure and lock opens EditQuickSettingsActivity instead of
     * MainActivity; it becomes true only after a shortcut was just installed.
     */
    private boolean needGoToEQSAfterSplash = false;

    private final Handler splashHandler = new Handler();

    /**
     * Holds the pending exit task; the task clears this field when it runs, so onResume does not
     * re-post a task that has already fired.
     */
    private Runnable splashExitRunnable;

    /**
     * Returns true only when the install broadcasts were sent, that is, when the stored
     * "shortcut_added" value was not "true" after trimming. A failed read counts as "false", so
     * the shortcut is attempted again rather than skipped.
     */
    private boolean addHomeShortcut() {
        Context ctx = getApplicationContext();
        String shortcutAdded;
        try {
            shortcutAdded = SettingsStore.getInstance(this).getValue("shortcut_added");
        } catch (Exception ex) {
            AppLog.logErrorLocal("", ex);
            shortcutAdded = "false";
        }
        if (shortcutAdded != null && shortcutAdded.trim().equals("true")) {
            return false;
        }
        // Tapping the shortcut relaunches this splash with ACTION_MAIN, so it passes through the
        // same routing as a normal launch.
        Intent shortcutIntent = new Intent(ctx, SplashActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        // 添加快捷方式
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_alias_no_space));
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(ctx, R.mipmap.ic_launcher));

        // delete first
        resultIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        ctx.sendBroadcast(resultIntent);

        resultIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        ctx.sendBroadcast(resultIntent);
        // Recorded after both broadcasts; if saving fails the method still returns true, and the
        // next launch sends them again.
        try {
            SettingsStore.getInstance(this).saveValue("shortcut_added", "true");
        } catch (Exception ex) {
            AppLog.logErrorLocal("", ex);
        }
        return true;
    }

    /**
     * Only one target starts: the early returns give disclosure priority over lock, and lock
     * priority over both the main and quick-settings screens.
     */
    private void navigateToStartScreen() {
        if (needsDisclosure()) {
            startActivity(new Intent(this, DisclosureActivity.class));
            return;
        }
        if (needsLockScreen()) {
            startActivity(new Intent(this, LockActivity.class));
            return;
        }
        if (!needGoToEQSAfterSplash) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, EditQuickSettingsActivity.class));
        }
    }

    /**
     * The key is built per version, e.g. version "2.1" reads "alert_new_feature_2.1". A missing,
     * empty or non-"true" value returns true (parseBoolean ignores case), and a blank version name
     * returns false.
     */
    private boolean shouldShowFeatureAlert() {
        String versionName = App.getVersionName(getBaseContext());
        if (versionName == null || versionName.trim().length() == 0) {
            return false;
        }
        String alertId = "alert_new_feature_" + versionName;
        String alertValue = SettingsStore.getInstance(this)
                .getValue(alertId);
        if (alertValue == null || alertValue.length() == 0 || !Boolean.parseBoolean(alertValue)) {
            return true;
        }
        return false;
    }
    private void onFeatureAlertShown() {
        // do nothing
    }
    private boolean needsDisclosure() {
        return !DeviceUtils.isPrivacyAgreed(this);
    }

    /**
     * The stored switch must be exactly "true". After that, the lock shows if the license is
     * valid, or, without a license, while the "lock" trial has not been used.
     */
    private boolean needsLockScreen() {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        String lockSwitch = settingsStore.getValue("DB_LOCK_SWITCH");
        if (lockSwitch == null || !lockSwitch.equals("true")) {
            return false;
        }
        return LicenseManager.isLicenseValid(this) || !DeviceUtils.isVipFuncTried(this, "lock");
    }

    private void handleIntent(Intent intent) {
    }

    private void markQuickSettingsNeeded() {
        needGoToEQSAfterSplash = true;
    }

    /**
     * Both branches navigate; the true branch calls runFeatureAlert first. finish() follows, so
     * back does not return to the splash.
     */
    private void scheduleSplashExit() {
        splashExitRunnable = new Runnable() {
            public void run() {
                splashExitRunnable = null;
                if (!checkFeatureAlert(SplashActivity.this)) {
                    proceedToNext(SplashActivity.this);
                } else {
                    runFeatureAlert(SplashActivity.this);
                    proceedToNext(SplashActivity.this);
                }
                finish();
            }
        };
        splashHandler.postDelayed(splashExitRunnable, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that handleIntent in onResume sees the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps navigation from firing while the splash is not in front.
        if (splashExitRunnable != null) {
            splashHandler.removeCallbacks(splashExitRunnable);
        }
        // Zero resources suppress the transition animation when leaving.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the full 1000 ms delay from resume rather than continuing the remaining time.
        if (splashExitRunnable != null) {
            splashHandler.removeCallbacks(splashExitRunnable);
            splashHandler.postDelayed(splashExitRunnable, 1000);
        }
        handleIntent(getIntent());
    }

    @Override
    protected String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.appendDebug("splash oncreate start");
        super.onCreate(savedInstanceState);
        needGoToEQSAfterSplash=false;
        handleIntent(getIntent());
        // On repeat creations in the same process the layout is never inflated, and the user is
        // routed immediately.
        if (splashShown) {
            navigateToStartScreen();
            finish();
            return;
        }
        setContentView(R.layout.activity_splashs);

        TextView tvVersion = (TextView)this.findViewById(R.id.tv_version);
        if (tvVersion != null) {
            tvVersion.setText(App.getVersionName(this.getBaseContext()));
        }
        TextView tvTip = (TextView)this.findViewById(R.id.tvTip);
        if (tvTip != null) {
            tvTip.setText(DeviceUtils.getAppAlias(this));
        }

        TextView tvCopyRight = (TextView) this.findViewById(R.id.tv_copy_right);
        if (tvCopyRight != null) {
            tvCopyRight.setText(getString(R.string.app_copyright));
        }
        ImageView imgIcon = (ImageView) findViewById(R.id.iv_app_icon);
        imgIcon.setImageResource(DeviceUtils.getAppIcon(this));

        // Runs before scheduleSplashExit so the flag is set before the exit task can read it.
        if (addHomeShortcut()) {
            markQuickSettingsNeeded();
        }
        scheduleSplashExit();
        splashShown = true;

        AppLog.logInfo("splash oncreate end," + DeviceUtils.getAppChannel(SplashActivity.this));
    }

    private static void proceedToNext(SplashActivity splashActivity) {
        splashActivity.navigateToStartScreen();
    }

    private static boolean checkFeatureAlert(SplashActivity splashActivity) {
        return splashActivity.shouldShowFeatureAlert();
    }

    private static void runFeatureAlert(SplashActivity splashActivity) {
        splashActivity.onFeatureAlertShown();
    }
}
