/*
 * Hosts the guide steps in the R.id.frag_main container. It takes fragments by key from
 * NewGuideFragmentProvider and swaps them in with FragmentUtils.switchFragment. On creation it
 * sets and binds the layout, shows the step at index 1 of the provider's key list, and reads
 * whether the guide was started from inside the app. The skip-all button asks for confirmation,
 * stores the skip flag on an IO thread and leaves the guide, opening the main activity first
 * unless the start flag was set.
 */
package com.brirodor.smslater.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.BaseFragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.base.BaseActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.wozhuan3.ui.main.NewGuideFragmentProvider;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

public class NewGuideActivity extends BaseActivity {

    /**
     * False unless the launching intent carries startFromInner=true; exitGuide uses it to decide
     * whether to open the main activity.
     */
    private boolean startedFromInner;
    private String currentFragmentKey;
    BaseFragment currentFragment = null;

    private NewGuideFragmentProvider fragmentProvider;


    /**
     * When opened from inside the app it just closes. Otherwise it opens the main activity and
     * closes.
     */
    private void exitGuide() {
        if (!startedFromInner) {
            DeviceUtils.openMainActivity(this);
            this.finish();
        } else {
            this.finish();
        }
    }

    private void readStartFlags() {
        startedFromInner = false;
        if (getIntent().getExtras() != null) {
            if (getIntent().getBooleanExtra("startFromInner", false)) {
                startedFromInner = true;
            }
        }
    }

    /**
     * Stores the string form of true under SKIP_QS, whatever Boolean is passed in.
     */
    private void saveSkipFlag(Boolean b) {
        SettingsStore store = SettingsStore.getInstance(this);
        store.saveValue("SKIP_QS", String.valueOf(true));
    }

    private void saveSkipFlagAsync() {
        // The single emission runs saveSkipFlag on the IO scheduler, keeping the settings write
        // off the main thread; errors are only logged locally.
        Observable<Boolean> task = Observable.just(Boolean.TRUE);
        task.subscribeOn(Schedulers.io())
                .subscribe(b -> saveSkipFlag(b), err -> {
                    AppLog.logErrorLocal("", err);
                });
    }


    public void showSkipAllDialog() {
        DialogUtils.showConfirmDialogByRes(this, 2131820978, 2131820966,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int code) {
                        if (code == 0) {
                            saveSkipFlagAsync();
                            // exitGuide does not wait for the write, so the activity may finish
                            // before the flag is stored.
                            exitGuide();
                        }

                    }
                });
    }

    public void showGuide(int frameStep) {
        // get the oldFragment from the BackStack if available

        BaseFragment oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frag_main);

        // frameStep indexes the provider's key list, and that key then selects the fragment.
        currentFragmentKey = fragmentProvider.getFragmentKeys().get(frameStep);
        currentFragment = fragmentProvider.getFragment(currentFragmentKey);

        // If the provider has no fragment for the key, the displayed content stays unchanged, yet
        // currentFragment is now null, so onActivityResult stops forwarding.
        if (currentFragment != null) {
            com.brirodor.base.utils.FragmentUtils.switchFragment(getSupportFragmentManager(),
                    oldFragment, currentFragment, R.id.frag_main);
        }


    }


    @Override
    protected String[] getPermissions() {
        // Returns an empty array: this screen lists no permissions of its own.
        return new String[]{

        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false means up navigation is not handled by this activity.
        return false;
    }

    @OnClick
    public void onSkipAllGuides(View view) {
        showSkipAllDialog();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the displayed guide fragment only on devices that DeviceUtils reports as
        // isProEnFamily.
        if (DeviceUtils.isProEnFamily(this)) {
            if (currentFragment != null) {
                // 把 onActivityResult 转发给当前显示的 Frag
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content is set and bound before super.onCreate runs.
        setContentView(R.layout.act_new_guide);
        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);
        if (fragmentProvider == null) {
            fragmentProvider = new NewGuideFragmentProvider();
        }

        // Shows the step at index 1 rather than 0. readStartFlags runs afterwards, which is fine
        // because showGuide never reads startedFromInner.
        this.showGuide(1);

        readStartFlags();

    }

}
