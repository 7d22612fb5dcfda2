/*
 * Base screen that decides, when it is created, whether to ask for runtime permissions right away
 * or to show an explanatory prompt first. It remembers, for each screen class, that the prompt was
 * accepted. onCreate checks needsPermissionPrompt and the stored state from isPromptShown. The
 * prompt's confirm button saves that state in the background through persistPromptState and then
 * calls requestPermissions, and onPermissionResult handles the outcome with the grant or deny
 * hooks and an optional link to the app settings page. After creation, system bar insets are
 * turned into view padding.
 */
package com.brirodor.base;

import app.text.HashUtils;

import com.brirodor.base.utils.DateUtils;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.AppLog;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.security.NoSuchAlgorithmException;

public abstract class BaseActivity extends AppCompatActivity implements DateUtils {
    private boolean promptDismissed;

    static void dismissPermissionPrompt(BaseActivity activity) {
        activity.setPromptDismissed();
    }

    private void applySystemBarInsets() {
        // Padding is captured once here, outside the listener, so each inset dispatch adds to the
        // original padding and not to the already padded value. With a bottom padding of 16 and a
        // 48 navigation bar, the result stays 64 on every pass instead of growing.
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            final int initialPaddingLeft = rootView.getPaddingLeft();
            final int initialPaddingTop = rootView.getPaddingTop();
            final int initialPaddingRight = rootView.getPaddingRight();
            final int initialPaddingBottom = rootView.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                // The content root gets only the navigation bar's bottom inset, and the insets are
                // returned unchanged so child views still receive them.
                int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom + bottomInset);
                return insets;
            });
            ViewCompat.requestApplyInsets(rootView);
        }

        // The view with id mainLayout gets the status bar's top inset instead, so its content sits
        // below the status bar; layouts without that id skip this step.
        View appBarView = findViewById(R.id.mainLayout);
        if (appBarView != null) {
            final int initialPaddingLeft = appBarView.getPaddingLeft();
            final int initialPaddingTop = appBarView.getPaddingTop();
            final int initialPaddingRight = appBarView.getPaddingRight();
            final int initialPaddingBottom = appBarView.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(appBarView, (v, insets) -> {
                int topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                v.setPadding(initialPaddingLeft, initialPaddingTop + topInset, initialPaddingRight, initialPaddingBottom);
                return insets;
            });
            ViewCompat.requestApplyInsets(appBarView);
        }
    }

    private void showPermissionPrompt(final String tag) {
        DialogUtils.showConfirmDialog(this,
                getString(R.string.title_system_prompt),
                tag,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        // Only button index 0 records the prompt as shown and starts the request.
                        // Any other button leaves the state unset, so the prompt appears again on
                        // the next creation.
                        if (buttonIndex == 0) {
                            persistPromptState(tag);
                            requestPermissions(getPermissions());
                        }
                    }
                });
    }

    private void savePromptState(String tag, Boolean flags) throws NoSuchAlgorithmException {
        // The key is the hash of the tag plus the class name, the same derivation isPromptShown
        // uses, so each subclass keeps its own entry; the two derivations must change together.
        tag+=this.getClass().getName();
        String stateTag = HashUtils.getInstance().hash(tag);
        SettingsStore settings = SettingsStore.getInstance(this);
        settings.putMapEntry("DB_PERM_PROMPT_STATEMAP", stateTag, "true");
    }

    private void setPromptDismissed() {
        this.promptDismissed = true;
    }

    protected abstract String[] getPermissions();

    public void requestPermissions(String... permissions) {
        PermissionUtils.requestPermissions(this, this, permissions);
    }

    protected boolean isPromptShown() {
        // Any failure, including one from hashing, counts as not shown, so the prompt is offered
        // again rather than skipped.
        try {
            String tag = getPromptTag();
            tag += this.getClass().getName();
            tag = HashUtils.getInstance().hash(tag);
            SettingsStore settings = SettingsStore.getInstance(this);
            String state = settings.getMapValue("DB_PERM_PROMPT_STATEMAP", tag);
            return state != null && Boolean.parseBoolean(state);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean needsPermissionPrompt() {
        return false;
    }

    protected String getPromptTag() {
        return "";
    }

    protected boolean shouldShowSettingsDialog() {
        return true;
    }

    protected void persistPromptState(final String tag) {
        // The write runs on the RxJava io scheduler, off the main thread. Errors, such as
        // NoSuchAlgorithmException from the hash, go to AppLog instead of crashing the
        // subscription.
        Observable.just(Boolean.TRUE)
                .subscribeOn(Schedulers.io())
                .subscribe((flag) -> savePromptState(tag, (Boolean) flag),
                        (error) -> AppLog.logErrorLocal("", (Throwable) error));
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            onPermissionGranted();
        } else {
            onPermissionDenied();
            // A subclass that returns false from shouldShowSettingsDialog stops after
            // onPermissionDenied, and no dialog is shown.
            if (shouldShowSettingsDialog()) {
                DialogUtils.showConfirmDialogByRes(this, R.string.title_system_prompt, R.string.permission_deny_to_setting, new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int buttonIndex) {
                        BaseActivity.dismissPermissionPrompt(BaseActivity.this);
                        // Whichever button is pressed, the prompt is first marked dismissed; only
                        // index 0 opens the system settings page.
                        if (buttonIndex == 0) {
                            openAppSettings();
                        }
                    }
                });
            }
        }
    }

    protected void onPermissionGranted() {
    }

    protected void onPermissionDenied() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a prompt is needed and not yet recorded, checkPermissions shows it, and permissions
        // are requested only after the user confirms; otherwise they are requested at once.
        if (needsPermissionPrompt() && !isPromptShown()) {
            checkPermissions(getPermissions());
        } else {
            requestPermissions(getPermissions());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs in onPostCreate so the layout set during a subclass's onCreate is already in
        // place for findViewById.
        applySystemBarInsets();
    }

    public void checkPermissions(String[] permissions) {
        // A null or empty permission list shows no prompt.
        if (permissions != null && permissions.length != 0 && needsPermissionPrompt() && !isPromptShown()) {
            showPermissionPrompt(getPromptTag());
        }
    }

    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
