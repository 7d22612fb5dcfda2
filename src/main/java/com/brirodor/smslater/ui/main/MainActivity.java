/*
 * Main screen that hosts tab fragments from FragmentFactory in the container view, switched by the
 * bottom navigation, with a side drawer and an options menu that open other screens. onCreate sets
 * up the toolbar, drawer and bottom bar, shows the tab at index 1, and restores the saved tab id
 * on recreation. It then runs startup steps in order: license revalidation, the privacy agreement
 * dialog, the battery optimization request, starting core services when permissions are held,
 * registering a local ringing receiver, an SSL prompt on older Android versions, and a one-time
 * permission request. onResume refreshes the permission banner and shows the guide dialog while
 * the ringing status is set. Leaving takes two back presses within 2000 ms, and the cached exit
 * listeners are notified first.
 */
package com.brirodor.smslater.ui.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.brirodor.base.BaseActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.FragmentUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.IAppExitListener;
import com.brirodor.smslater.ui.guide.NewGuideActivity;
import com.brirodor.smslater.ui.misc.AboutActivity;
import com.brirodor.smslater.ui.misc.EditFeedbackActivity;
import com.brirodor.smslater.ui.misc.EditGuideActivity;
import com.brirodor.smslater.ui.timing.AlarmLogsActivity;
import com.brirodor.smslater.ui.timing.EditTimingSettingsActivity;
import com.brirodor.smslater.utils.BatteryOptimizer;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.EventTracker;
import com.brirodor.smslater.utils.ForwardWebSettings;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.LoginStateChecker;
import com.brirodor.smslater.utils.ServiceStarter;

import app.ui.BaseFragment;

import java.util.List;

import mvp.MainPresenter;
import mvp.MainPresenterImpl;
import mvp.MainView;

import tabs.FragmentFactory;

public class MainActivity extends BaseActivity implements MainView<MainPresenter> {
    private FragmentFactory fragmentFactory;
    private MainPresenter presenter;
    /**
     * Used only by promptUpdate to count enabled rules.
     */
    private TimingRuleManager dbHelper = new TimingRuleManager();

    /**
     * True while the permission banner is shown; updateTopMessage sets it when required
     * permissions are missing and clears it once they are granted.
     */
    private boolean showTopMessage;
    /**
     * Set by the first back press and cleared by a delayed callback 2000 ms later; a second press
     * while it is true exits.
     */
    private boolean backPressedOnce;
    private BroadcastReceiver ringingReceiver;

    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavView;
    /**
     * Menu item id of the shown tab; onSaveInstanceState saves it, and onCreateOptionsMenu
     * compares it with R.id.rb_search.
     */
    private int currentItemId;

    @BindView(R.id.nav_view)
    NavigationView navView;

    @BindView(R.id.ll_top_message)
    RelativeLayout llTopMessage;

    @BindView(R.id.tv_btn_set_perm)
    TextView tvBtnSetPerm;

    @BindView(R.id.tv_btn_set_perm_auto)
    TextView tvBtnSetPermAuto;

    @BindView(R.id.tv_btn_know)
    TextView tvBtnKnow;

    @BindView(R.id.tv_top_message)
    TextView tvTopMessage;

    private void requestBatteryOptimization() {
        // be sure relicense
        if (LicenseManager.isLicenseValid(this) && LicenseManager.isInvalidFlagSet(this)) {
            LicenseManager.revalidateLicense(this);
        }
    }

    private void initAppData() {
        // Runs on every onCreate; whether a system prompt appears is left to BatteryOptimizer.
        BatteryOptimizer.requestIgnoreBatteryOptimization(this);
    }

    private void updateTopMessage() {
        // Missing permissions show the banner through onPermissionDenied and mark it shown; the
        // hide branch below can only take effect on a later call, such as onResume after the user
        // grants them.
        if (!DeviceUtils.hasRequiredPermission(this)) {
            onPermissionDenied();
            showTopMessage = true;
        }

        if (showTopMessage) {
            // if permission granted then hide top guide
            if (DeviceUtils.hasRequiredPermission(this)) {
                llTopMessage.setVisibility(View.GONE);
                showTopMessage = false;
            }
        }
    }

    // request permissions once when there are enabled rules
    private void promptUpdate() {

        // The request happens once at most, since the shown flag is set right after it; with zero
        // enabled rules nothing is marked, so the check repeats on each onCreate.
        if (!DeviceUtils.isKeyPermGrantShown(this)) {

            if (dbHelper.countEnabled(this) > 0) {
                // force to request permission
                PermissionUtils.requestPermissions(this, this,
                        DeviceUtils.getRequiredPermissions(this));
                DeviceUtils.markKeyPermGrantShown(this);
            }
        }
    }

    // checkPermissionsDialog
    private void checkPermissionsDialog() {
        // Choice 0 records the agreement and any other choice closes MainActivity; the dialog
        // returns on every onCreate until agreement is recorded.
        if (!DeviceUtils.isPrivacyAgreed(this)) {
            DialogUtils.showHtmlDialog(this, R.string.label_confirm, R.string.message_permission_reason,
                    R.string.label_accept, R.string.label_agree_permission, b -> {
                        if (b == 0) {
                            DeviceUtils.acceptPrivacyPolicy(this);
                        } else {
                            finish();
                        }
                    });
        }
    }

    // on older Android versions, prompt once how to deal with SSL trust
    private void checkOverlayPermission() {
        // Applies only below Android 8.1 (O_MR1) when SSL is not trusted and the prompt was never
        // marked; it is marked whichever button is pressed, so it appears once.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !DeviceUtils.isSslTrusted(this) &&
                !DeviceUtils.isSslDealMethodPrompted(this)) {
            DialogUtils.showConfirmDialogByRes(this, R.string.label_confirm,
                    R.string.tip_ssl_deal_method, button -> {
                        DeviceUtils.markSslDealMethodPrompted(this);
                        // Button 0 opens the timing settings screen; any other button only shows a
                        // tip.
                        if (button == 0) {
                            Intent intent = new Intent(this, EditTimingSettingsActivity.class);
                            startActivity(intent);
                        } else {
                            // ignore
                            Toast.makeText(this, R.string.tip_ssl_deal_ignore,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * init navigation menu
     */
    private void initNavigationMenu(NavigationView navigationView) {
        if (null == navigationView) {
            return;
        }

        navigationView.getMenu();
    }

    private void updateNavHeader() {
        // The header view may be absent, so null is tolerated; it is refreshed each time the home
        // button opens the drawer.
        TextView tvUserName = navView.findViewById(R.id.tv_user_name);
        if (tvUserName != null) {
            if (LoginStateChecker.isLoggedIn(this)) {
                tvUserName.setText(ForwardWebSettings.getFwdWebUserName(this));
            } else {
                tvUserName.setText(this.getString(R.string.not_login));
            }
        }
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        // Core services start here after a permission grant and also directly in onCreate when
        // permissions are already held.
        ServiceStarter.startCoreServices(this);
    }

    // show tab at position
    private void showFragment(int index) {
        BaseFragment curFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // index is a position in fragmentFactory.getItemIds() mapped to a menu item id; for
        // example, showFragment(1) shows the tab whose id is second in that list.
        int itemId = (Integer) fragmentFactory.getItemIds().get(index);
        BaseFragment fragment = fragmentFactory.getFragment(itemId);
        // A null fragment leaves the current one in place, yet currentItemId still changes to the
        // new id.
        if (null != fragment) {
            FragmentUtils.replaceFragment(getSupportFragmentManager(), curFragment, fragment, R.id.container);
        }
        currentItemId = itemId;
        // the bottom navigation marks the shown tab
        if (bottomNavView != null) {
            // showFragment is called from code rather than from a tap, so the bottom bar item is
            // checked here by hand; switchFragment does not touch the bar.
            bottomNavView.getMenu().findItem(itemId).setChecked(true);
        }
        // Rebuilds the options menu, because onCreateOptionsMenu depends on currentItemId.
        invalidateOptionsMenu();
    }

    /**
     * switchFragment
     *
     * @param itemId menu item id of the tab
     */
    private void switchFragment(int itemId) {
        // Unlike showFragment, this takes a menu item id directly and leaves the bottom bar
        // checked state to the tap that caused it.
        BaseFragment curFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        BaseFragment fragment = fragmentFactory.getFragment(itemId);
        if (null != fragment) {
            FragmentUtils.replaceFragment(getSupportFragmentManager(), curFragment, fragment, R.id.container);
        }
        currentItemId = itemId;
        invalidateOptionsMenu();
    }

    // press back twice within 2 seconds to exit
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            // Exit listeners run before super.onBackPressed finishes the activity.
            notifyAppExit();
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.press_back_again2exit), Toast.LENGTH_SHORT).show();

            // Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the toast twice,
            // because the flag was reset in between.
            new Handler().postDelayed(() -> backPressedOnce = false, 2000);
        }
    }

    // when exit main screen, notify list
    private void notifyAppExit() {
        // A null cached list means there are no listeners; each listener receives this activity.
        List<IAppExitListener> list = App.getCachedList();
        if (null != list) {
            for (IAppExitListener item : list) {
                item.appExit(this);
            }
        }
    }

    @OnClick
    public void onClickSetPerm() {
        Intent intent = new Intent(getActivity(), NewGuideActivity.class);
        // Same launch as the verify menu item, which also passes "startFromInner".
        intent.putExtra("startFromInner", true);
        startActivity(intent);
    }

    @OnClick
    public void onClickSetPermAuto() {
        PermissionUtils.requestPermissions(this, this, DeviceUtils.getRequiredPermissions(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar comes from the toolbar set just above; its home indicator is handled in
        // onOptionsItemSelected by opening the drawer.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_open_white);
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);

        // navView
        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            setupDrawer(navView);
        }

        BottomNavigationView bottomNavView = findViewById(R.id.bottom_nav_view);
        this.bottomNavView = bottomNavView;
        if (bottomNavView != null) {
            setupBottomNav(bottomNavView);
        }

        setPresenter(new MainPresenterImpl(this));

        // A new instance starts with a null factory, so onCreate always creates one here.
        if (fragmentFactory == null) {
            fragmentFactory = new FragmentFactory();
        }

        // show home fragment
        showFragment(1);

        // After recreation the saved tab replaces the index-1 tab that was shown just before.
        if (null != savedInstanceState) {
            switchFragment(savedInstanceState.getInt("currentItemId"));
        }

        // revalidate license if needed
        requestBatteryOptimization();

        checkPermissionsDialog();

        initAppData();

        // start core services when permissions are granted
        if (DeviceUtils.hasRequiredPermission(getApplicationContext())) {
            ServiceStarter.startCoreServices(this);
        }

        registerRingingReceiver();

        checkOverlayPermission();

        promptUpdate();

        EventTracker.logEvent(this, "mainCreated");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The timing menu is inflated for every tab except the search tab; showFragment and
        // switchFragment call invalidateOptionsMenu so that this runs again after a tab change.
        if (currentItemId != R.id.rb_search) {
            getMenuInflater().inflate(R.menu.menu_rb_timing, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu options
        switch (item.getItemId()) {
            // The home button, shown with a menu icon, opens the drawer and refreshes the header
            // name each time.
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                updateNavHeader();
                return true;
            case R.id.item_alarm_log:
                startActivity(new Intent(getActivity(), AlarmLogsActivity.class));
                return true;
            case R.id.item_verify:
                Intent intent = new Intent(getActivity(), NewGuideActivity.class);
                intent.putExtra("startFromInner", true);
                startActivity(intent);
                return true;
            case R.id.item_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentItemId", currentItemId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // trigger node create first
        initNavigationMenu(navView);

        // onCreate already sets the presenter, so this only recreates it when it has become null.
        if (null == presenter) {
            setPresenter(new MainPresenterImpl(this));
        }

        updateTopMessage();

        // show guide dialog
        if (DeviceUtils.isStatusRinging(this)) {
            DeviceUtils.showGuideDialog(this);
        }
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public void onPermissionDenied() {
        // Overrides the base denial hook; updateTopMessage also calls it directly to show the
        // banner with the denial text.
        llTopMessage.setVisibility(View.VISIBLE);
        tvTopMessage.setText(R.string.message_perm_deny);
    }

    @Override
    protected String[] getPermissions() {
        boolean isAgreed = DeviceUtils.isPrivacyAgreed(this);

        return null;
    }

    @Override
    protected void onDestroy() {
        // registerRingingReceiver runs in onCreate, and this null check guards the unregister if
        // it never did.
        if (null != ringingReceiver) {
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(ringingReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void setPresenter(MainPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * register Ringing Receiver
     */
    private void registerRingingReceiver() {
        // The receiver is created once per activity; unregistering before registering keeps a
        // repeated call from adding it twice, and LocalBroadcastManager ignores unregistering a
        // receiver it does not hold.
        if (null == this.ringingReceiver) {
            this.ringingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.brirodor.smslater.BC_RINGING")) {
                        // Both conditions are checked again on receipt, so a broadcast that
                        // arrives after the ringing status cleared, or while the activity is
                        // finishing, shows nothing.
                        if (DeviceUtils.isStatusRinging(MainActivity.this)
                                && !MainActivity.this.isFinishing()) {
                            DeviceUtils.showGuideDialog(MainActivity.this);
                        }
                    }
                }
            };
        }

        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(ringingReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(ringingReceiver,
                new IntentFilter("com.brirodor.smslater.BC_RINGING"));
    }

    private void setupBottomNav(BottomNavigationView _bottomNavView) {
        // Returning true lets the bar mark the tapped item as selected; the item id goes through
        // selectTabFromMenu to switchFragment.
        _bottomNavView.setOnNavigationItemSelectedListener(item -> {
            selectTabFromMenu(MainActivity.this, item.getItemId());
            return true;
        });
    }

    static void selectTabFromMenu(MainActivity activity, int itemId) {
        activity.switchFragment(itemId);
    }


    private void setupDrawer(NavigationView _navView) {
        _navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each entry except rate opens a screen with the same open and close animations;
                // rate calls DeviceUtils.rateApp; ids with no case fall through to the checking
                // and closing below.
                switch (item.getItemId()) {

                    case R.id.item_guide:
                        Intent intent = new Intent(MainActivity.this, EditGuideActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

                        break;
                    case R.id.item_settings:
                        Intent intent2 = new Intent(MainActivity.this, EditTimingSettingsActivity.class);
                        startActivity(intent2);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

                        break;
                    case R.id.item_alarms:
                        Intent intent3 = new Intent(MainActivity.this, AlarmLogsActivity.class);
                        startActivity(intent3);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

                        break;
                    case R.id.item_feedback:
                        Intent intent_feedback = new Intent(MainActivity.this, EditFeedbackActivity.class);
                        startActivity(intent_feedback);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                        break;
                    case R.id.about:
                        Intent intent_about = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intent_about);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                        break;
                    case R.id.item_rate:
                        DeviceUtils.rateApp(MainActivity.this);
                        break;
                }

                // close drawer after click
                item.setChecked(true);
                // Every item, including ids with no case, is checked and the drawer closed before
                // returning true.
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }
}
