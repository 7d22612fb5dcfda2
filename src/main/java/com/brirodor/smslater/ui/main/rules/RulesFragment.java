/*
 * Drives the rule list screen: the saved timing rules, an auto-reply on/off switch, a monthly
 * usage line with an activate button, a permission guide panel and a device admin warning.
 * updateAllViews refreshes every panel from stored settings and license state, and runs when the
 * view is created and on each resume. The floating button opens a dialog of rule-type radio
 * buttons; on OK, the checked button's label is mapped to an integer ruleType extra for
 * EditTimingRuleActivity. A local broadcast receiver, registered in onCreateView and removed in
 * onDestroyView, reloads the list when rules change. The adapter's polling runs only while the
 * fragment is resumed and not hidden.
 */
package com.brirodor.smslater.ui.main.rules;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brirodor.base.ui.ShowImageActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.SMSStat;
import com.brirodor.smslater.ui.timing.AlarmLogsActivity;
import com.brirodor.smslater.ui.timing.EditTimingRuleActivity;
import com.brirodor.smslater.ui.timing.ReplyRulesListView;
import com.brirodor.smslater.ui.timing.TimingRuleAdapter;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceAdminHelper;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.NotificationHelper;
import com.brirodor.smslater.utils.ServiceStarter;
import com.brirodor.smslater.utils.UseStatReporter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.ui.BaseFragment;

public class RulesFragment extends BaseFragment {
    /**
     * Static, so one instance serves every fragment; here it is used only to count rules for the
     * title.
     */
    private static TimingRuleManager ruleStats = new TimingRuleManager();
    private TimingRuleAdapter rulesAdapter;
    private BroadcastReceiver rulesChangedReceiver;
    /**
     * Assigned each time the type dialog is built and read by the FAB callback after OK, so it
     * refers to the most recently shown dialog.
     */
    private RadioGroup ruleTypeGroup;


    @BindView(R.id.cb_switch0)
    CheckBox cbSwitch0;

    @BindView(R.id.tv_title_rules)
    TextView tvTitleRules;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.lv_rules0)
    ReplyRulesListView lvRules0;

    @BindView(R.id.tv_view_help)
    TextView tvViewHelp;

    @BindView(R.id.tv_view_history)
    TextView tvViewHistory;

    @BindView(R.id.tv_remains0)
    TextView tvRemains0;

    @BindView(R.id.btn_perm_guide)
    TextView btnPermGuide;

    @BindView(R.id.rl_perm_guide)
    RelativeLayout rlPermGuide;

    @BindView(R.id.btn_hide_perm)
    TextView btnHidePerm;

    @BindView(R.id.btn_activate_now10)
    TextView btnActivateNow10;

    @BindView(R.id.rl_device_admin_warning)
    RelativeLayout rlDeviceAdminWarning;


    /**
     * Matches the radio button's visible label against localized strings, so dialog labels must
     * equal these resources; an empty or unmatched label starts nothing. Each match logs the label
     * and starts EditTimingRuleActivity with its own integer "ruleType" extra.
     */
    private void openEditRuleForType(String ruleTypeString) {
        if (StringUtils.isNotEmpty(ruleTypeString)) {
            AnalyticsLogger.logEvent("createRuleType", ruleTypeString);
            if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_smsAutoReply))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 3);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_adAutoReply))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 2);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_workTime))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 9);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_singleDate))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 4);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_international))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 8);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_robot))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 6);
                getActivity().startActivity(intent);
            } else if (ruleTypeString.equals(getString(R.string.editTimingRule_ruleType_confirm))) {
                Intent intent = new Intent(getActivity(), EditTimingRuleActivity.class);
                intent.putExtra("ruleType", 5);
                getActivity().startActivity(intent);
            }
        }
    }

    public RulesFragment() {
    }


    /**
     * Order matters. The SMS command button is first hidden when isHuaweiDevice returns false and
     * isProCnChannel returns true. The isProEnFamily check runs afterwards, forces that button
     * visible again and hides the robot button instead.
     */
    private void setupRuleTypeVisibility(View v) {
        RadioButton rbSingleDate = (RadioButton) v.findViewById(R.id.rbRuleSingleDate);
        RadioButton rbAdReply = (RadioButton) v.findViewById(R.id.rbRuleAdAutoReply);
        RadioButton rbSmsCommand = (RadioButton) v.findViewById(R.id.rbRuleSmsAutoReply);
        RadioButton rbRobotSms = (RadioButton) v.findViewById(R.id.rbRuleRobotSms);

        if (!DeviceUtils.isHuaweiDevice(v.getContext())) {

            if (DeviceUtils.isProCnChannel(v.getContext())) {
                rbSmsCommand.setVisibility(View.GONE);
            }
        }
        if (DeviceUtils.isProEnFamily(v.getContext())) {
            rbRobotSms.setVisibility(View.GONE);
            rbSmsCommand.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored hide flag counts only when it is exactly "true"; any other or missing value
     * leaves the warning visible while admin is active.
     */
    private void updateDeviceAdminWarning() {
        // Shows the warning while admin is active and the user has not hidden it, otherwise
        // hides it.
        if (DeviceAdminHelper.isAdminActive(getActivity())
                && !"true".equals(SettingsStore.getInstance(getActivity()).getValue("DB_HIDE_DEVICE_WARNING_CLICKED"))) {
            rlDeviceAdminWarning.setVisibility(View.VISIBLE);
        } else {
            rlDeviceAdminWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Neither this method nor hidePermGuideIfGranted ever sets the panel visible, so once hidden
     * it stays hidden until the layout is inflated again.
     */
    private void updatePermGuide() {
        if (DeviceUtils.isProEnFamily(getActivity())) {
            rlPermGuide.setVisibility(View.GONE);
        }
        if (DeviceUtils.isHidePermClicked(getActivity())) {
            rlPermGuide.setVisibility(View.GONE);
        }
    }

    private void hidePermGuideIfGranted() {
        if (DeviceUtils.isProEnFamily(getActivity())) {
            rlPermGuide.setVisibility(View.GONE);
        }
    }

    /**
     * Each radio button shows its description view only while checked and hides it when unchecked.
     * Pairings follow the view ids: rbRuleSingleDate to tvRuleType, rbRuleAdAutoReply to
     * tvAdRuleDesc, rbRuleConfirm to tvHolidayRuleDesc, rbRuleSmsAutoReply to tvSmsRuleDesc,
     * rbRuleRobotSms to tvAIRuleDesc, rbRuleWorkTime to tvSingleDate, and rbRuleInternational to
     * tvInternationalDesc.
     */
    private void bindRuleTypeToggles(View v) {

        final RadioButton rbSingleDate = (RadioButton) v.findViewById(R.id.rbRuleSingleDate);
        final RadioButton rbAdReply = (RadioButton) v.findViewById(R.id.rbRuleAdAutoReply);
        final RadioButton rbImNot = (RadioButton) v.findViewById(R.id.rbRuleSmsAutoReply);
        final RadioButton rbWorkTime = (RadioButton) v.findViewById(R.id.rbRuleRobotSms);
        final RadioButton rbWorkTime2 = (RadioButton) v.findViewById(R.id.rbRuleWorkTime);
        final RadioButton rbInternational = (RadioButton) v.findViewById(R.id.rbRuleInternational);
        final RadioButton rbConfirm = (RadioButton) v.findViewById(R.id.rbRuleConfirm);

        final TextView tvRuleType = (TextView) v.findViewById(R.id.tvRuleType);
        final TextView tvAdRuleDesc = (TextView) v.findViewById(R.id.tvAdRuleDesc);
        final TextView tvSmsRuleDesc = (TextView) v.findViewById(R.id.tvSmsRuleDesc);
        final TextView tvAIRuleDesc = (TextView) v.findViewById(R.id.tvAIRuleDesc);
        final TextView tvInternationalDesc = (TextView) v.findViewById(R.id.tvInternationalDesc);
        final TextView tvSingleDate = (TextView) v.findViewById(R.id.tvSingleDate);
        final TextView tvHolidayRuleDesc = (TextView) v.findViewById(R.id.tvHolidayRuleDesc);

        rbSingleDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvRuleType.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbAdReply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvAdRuleDesc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvHolidayRuleDesc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbImNot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvSmsRuleDesc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbWorkTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvAIRuleDesc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbWorkTime2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvSingleDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        rbInternational.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvInternationalDesc.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * The monthly auto-reply count picks the text. Licensed users, and unlicensed counts of 3 or
     * less, get the blue remains text with the activate button hidden. Above 3 without a license,
     * the red exceed text gets the count and 6 minus it, e.g. 5 gives "5" and "1", and the
     * activate button is shown.
     */
    private void updateRemainsText() {
        int autoReplyItem = UseStatReporter.getAutoReplyMonthCount(getActivity());
        if (LicenseManager.isLicenseValid(getActivity())) {
            btnActivateNow10.setVisibility(View.GONE);
            tvRemains0.setText(Html.fromHtml(String.format(getString(R.string.listRules_autoReply_remains),
                    String.valueOf(autoReplyItem))));
            tvRemains0.setTextColor(Color.BLUE);
            // Licensed users return here, so the stat load and button listener below run only for
            // unlicensed counts above 3.
            return;
        } else {
            if (autoReplyItem > 3) {
                tvRemains0.setText(Html.fromHtml(String.format(getString(R.string.listRules_autoReply_exceedlimit),
                        String.valueOf(autoReplyItem), String.valueOf(6 - autoReplyItem))));
                tvRemains0.setTextColor(Color.RED);
                btnActivateNow10.setVisibility(View.VISIBLE);
            } else {
                btnActivateNow10.setVisibility(View.GONE);
                tvRemains0.setText(Html.fromHtml(String.format(getString(R.string.listRules_autoReply_remains),
                        String.valueOf(autoReplyItem))));
                tvRemains0.setTextColor(Color.BLUE);
            }
        }

        if (!LicenseManager.isLicenseValid(getActivity()) && autoReplyItem > 3) {
            // Builds the stat on an io thread and delivers it on the main thread, where
            // showMonthlyStat writes it; failures are only logged.
            Observable.create(new ObservableOnSubscribe<SMSStat>() {

                @Override
                public void subscribe(ObservableEmitter<SMSStat> emitter) throws Exception {
                    SMSStat smsStat = UseStatReporter.buildSmsStat(getActivity());
                    emitter.onNext(smsStat);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SMSStat>() {


                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(SMSStat smsStat) {
                            showStat(smsStat);
                        }

                        private void showStat(SMSStat smsStat) {
                            showMonthlyStat(smsStat);
                        }

                        @Override
                        public void onError(Throwable e) {
                            AppLog.logErrorLocal("", e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

            // The listener is attached only in this case; on the other paths the button is hidden.
            if (btnActivateNow10 != null) {
                btnActivateNow10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(getActivity().getBaseContext(), EditVIPActivity.class);
                        startActivity(loginIntent);
                        getActivity().overridePendingTransition(R.anim.card_flip_right_in, R.anim.card_flip_right_out);
                    }
                });
            }
        }
    }

    /**
     * Returns when detached. The adapter is created once and reused, but it is reattached to the
     * current activity and reloaded on each call; the empty view is looked up in the activity's
     * hierarchy. The title inserts the rule count, e.g. 4 rules puts "4" into title_showRules.
     */
    private void refreshRulesList() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (rulesAdapter == null) {
            rulesAdapter = new TimingRuleAdapter(activity);
        }
        rulesAdapter.attachActivity(activity);
        rulesAdapter.reloadRules();
        lvRules0.setAdapter(rulesAdapter);
        lvRules0.setEmptyView(activity.findViewById(R.id.emptyListRules));
        int ruleCount = ruleStats.countAll(activity);
        tvTitleRules.setText(
                Html.fromHtml(String.format(getActivity().getString(R.string.title_showRules), String.valueOf(ruleCount)))
        );
    }

    /**
     * Uses a click listener rather than a checked-change listener, so setChecked here restores the
     * stored state without running onAutoSwitchToggled. The box is disabled while the license
     * invalid flag is set.
     */
    private void setupAutoSwitch() {
        CheckBox chkOnOff = cbSwitch0;
        boolean isAutoSwitched = DeviceUtils.isAutoSwitch(getActivity());
        chkOnOff.setChecked(isAutoSwitched);
        chkOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoSwitchToggled(v, getActivity());
            }
        });
        if (LicenseManager.isInvalidFlagSet(getActivity())) {
            cbSwitch0.setEnabled(false);
        } else {
            cbSwitch0.setEnabled(true);
        }
    }

    public static RulesFragment newInstance() {
        RulesFragment fragment = new RulesFragment();
        return fragment;
    }


    /**
     * The receiver is built once and reused. Unregistering before registering keeps repeated
     * calls, such as after the detach and attach in onAutoSwitchToggled, from adding a second
     * registration.
     */
    private void registerRulesReceiver() {
        if (rulesChangedReceiver == null) {
            rulesChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    if (!action.equals("com.example.wozhuan3.RULES_CHANGED")) {
                        return;
                    }
                    // A broadcast can arrive after the fragment detaches; this check avoids using
                    // a missing activity.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshRulesList();
                        }
                    });
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rulesChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rulesChangedReceiver,
                new IntentFilter("com.example.wozhuan3.RULES_CHANGED"));
    }

    /**
     * The flag travels under an extra key equal to the action name; any failure is swallowed so
     * the toggle still completes.
     */
    private void sendSwitchChanged(boolean newIsOn) {
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent("com.brirodor.smslater.SWITCH_CHANGED");
            intent.putExtra("com.brirodor.smslater.SWITCH_CHANGED", newIsOn);
            manager.sendBroadcast(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * Inflates a fresh layout on each call and wires the descriptions and visibility. OK passes 0
     * to the callback, posted to the UI thread; Cancel passes 1 directly. The window height is set
     * to 200 pixels before show.
     */
    private void showRuleTypeDialog(final DialogUtils.DialogCallback callback) {
        FragmentActivity curActiviy = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(curActiviy);

        final View v = getActivity().getLayoutInflater().inflate(R.layout.default_rules, null);

        // Must be set before the dialog shows, because the FAB callback reads the checked button
        // from it.
        ruleTypeGroup = (RadioGroup) v.findViewById(R.id.rule_type_group);
        bindRuleTypeToggles(v);
        setupRuleTypeVisibility(v);

        b.setView(v);

        b.setTitle(getString(R.string.chooseRuleType));
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onButtonClick(0);
                        }
                    });
                }
            }
        });
        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onButtonClick(1);
                }
            }
        });

        Dialog dialog = b.create();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 200);
        dialog.show();
    }

    @OnClick(R.id.btn_perm_guide)
    public void clickPermGuide() {
        AnalyticsLogger.logEvent("clickPerm", "true");
        DeviceUtils.openPermissionGuide(getActivity());
    }

    @OnClick(R.id.btn_remove_deviceadmin)
    public void clickRemoveDeviceAdmin() {
        // Deactivation happens only when the callback reports 0.
        DialogUtils.showConfirmDialogByRes(getActivity(), R.string.confirm_remove_device_admin_title, R.string.confirm_remove_device_admin_message,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which == 0) {
                            DeviceAdminHelper.deactivateAdmin(getActivity());
                        }
                    }
                });
    }

    /**
     * Called from onCreateView and onResume, so each pass resyncs the switch, usage text, list and
     * both panels with stored state.
     */
    protected void updateAllViews() {
        setupAutoSwitch();
        updateRemainsText();
        hidePermGuideIfGranted();
        refreshRulesList();
        updatePermGuide();
        updateDeviceAdminWarning();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @OnClick(R.id.btn_hide_admin_warning)
    public void onClickHideDeviceAdminWarning() {
        AnalyticsLogger.logEvent("hideDeviceWarning", "true");
        // Records the choice through DeviceUtils and hides the panel at once, instead of waiting
        // for the next updateAllViews.
        DeviceUtils.markHideDeviceWarningClicked(getActivity());
        rlDeviceAdminWarning.setVisibility(View.GONE);
    }

    @OnClick(R.id.btn_hide_perm)
    public void onClickHidePerm() {
        AnalyticsLogger.logEvent("hidePerm", "true");
        // Records the choice and hides the guide now; on later refreshes updatePermGuide consults
        // isHidePermClicked.
        DeviceUtils.markHidePermClicked(getActivity());
        rlPermGuide.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rules, container, false);

        // Binding must come first, because the FAB, switch and panels used below are the injected
        // fields.
        ButterKnife.bind(this, rootView);

        LicenseManager.isInvalidFlagSet(getActivity());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRuleTypeDialog(new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which == 0) {
                            // -1 means no type was checked; in that case nothing opens, but the id
                            // is still logged.
                            int ruleType = ruleTypeGroup.getCheckedRadioButtonId();
                            if (ruleType != -1) {
                                final RadioButton rb = (RadioButton) ruleTypeGroup.findViewById(ruleType);
                                if (rb != null) {
                                    String ruleTypeName = rb.getText().toString();
                                    openEditRuleForType(ruleTypeName);
                                }
                            }
                            AppLog.appendDebug("ruleType:" + ruleType);
                        }
                    }
                });
            }
        });

        // Views are filled before the receiver is registered; onDestroyView removes the
        // registration made here.
        updateAllViews();
        registerRulesReceiver();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Pairs with registerRulesReceiver in onCreateView; the activity check skips unregistering
        // when it is no longer available.
        if (rulesChangedReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rulesChangedReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding always stops polling. Showing reloads and polls only if resumed; otherwise
        // onResume starts polling itself.
        if (rulesAdapter != null) {
            if (hidden) {
                rulesAdapter.stopPolling();
            } else {
                if (isResumed()) {
                    rulesAdapter.reloadRules();
                    rulesAdapter.startPolling();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Polling stops before super.onPause so it does not keep running while the fragment is in
        // the background.
        if (rulesAdapter != null) {
            rulesAdapter.stopPolling();
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        updateAllViews();
        if (rulesAdapter != null) {
            rulesAdapter.reloadRules();
            // A hidden fragment waits for onHiddenChanged(false) to start polling.
            if (!isHidden()) {
                rulesAdapter.startPolling();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns when detached. Otherwise it shows this month's alarm count against 6, e.g. 5 fills
     * "5" and "6", in red in tv_vip_expire, which is found in the activity layout.
     */
    public void showMonthlyStat(SMSStat smsStat) {
        if (getActivity() == null) {
            return;
        }
        int totalCount = smsStat.getAlarmCountThisMonth();
        String title = String.format(getActivity().getString(R.string.activation_expired1), String.valueOf(totalCount),
                String.valueOf(6));

        TextView tvVipExpire = (TextView) getActivity().findViewById(R.id.tv_vip_expire);
        tvVipExpire.setText(title);
        tvVipExpire.setTextColor(Color.RED);
    }

    /**
     * By the time the click fires, the box already holds its new state. Saves "true" or "false"
     * under "autoswitch", then starts the core services when on, or cancels the notification when
     * off.
     */
    public void onAutoSwitchToggled(View btnView, Context context) {
        CheckBox chkStatus = (CheckBox) btnView;
        boolean newIsChecked = chkStatus.isChecked();
        if (newIsChecked) {
            SettingsStore.getInstance(context).saveValue("autoswitch", Boolean.toString(true));
            ServiceStarter.startCoreServices(context);
        } else {
            SettingsStore.getInstance(context).saveValue("autoswitch", Boolean.toString(false));
            NotificationHelper.cancelNotification(context);
        }
        // re-attach the fragment so all views reflect the new switch state
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detach and attach rebuild the view, which reruns onCreateView, updateAllViews and the
        // receiver registration once the queued commit executes.
        ft.detach(this).attach(this).commit();

        // Listeners receive the new boolean value, sent after the re-attach has been queued.
        sendSwitchChanged(newIsChecked);


        AppLog.logDebug(getActivity(),
                "set autoswitch ok,now value=" + newIsChecked);
    }


    /**
     * Opens ShowImageActivity with the "ic_notif" image name and the setup help text as its
     * description.
     */
    @OnClick(R.id.tv_view_help)
    public void showHelp() {
        Intent showImageIntent = new Intent(getActivity(), ShowImageActivity.class);
        showImageIntent.putExtra("imageName", "ic_notif");
        showImageIntent.putExtra("imageDesc", getActivity().getString(R.string.helpTipForSetup));
        showImageIntent.putExtra("downloadUrl", "#");
        getActivity().startActivity(showImageIntent);
    }

    @OnClick(R.id.tv_view_history)
    public void showHistory() {
        // Opens the alarm log list as a new activity.
        Intent showImageIntent = new Intent(getActivity(), AlarmLogsActivity.class);
        startActivity(showImageIntent);
    }
}
