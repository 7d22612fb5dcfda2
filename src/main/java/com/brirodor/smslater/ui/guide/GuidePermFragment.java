/*
 * Shows the permission step of the guide. Each permission row has a request button and an ok
 * marker, and exactly one of them is shown, depending on whether the permission is currently
 * granted. updatePermissionViews computes this for SMS sending, phone state, notifications
 * (Android 13 and later, as DeviceUtils reports) and exact alarms (API 31 and later). It runs when
 * the view is created and from the check action. The request buttons only start the system or
 * helper flows, so the user presses check to see the result. GuidePermFragment_ViewBinding wires
 * the views and clicks.
 */
package com.brirodor.smslater.ui.guide;

import guide.BaseGuideFragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.base.utils.DateUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.NotificationPermissionUtils;

public class GuidePermFragment extends BaseGuideFragment {

    @BindView(R.id.btn_perm_sms)
    TextView btnPermSMS;
    @BindView(R.id.btn_perm_sms_ok)
    TextView btnPermSMSOk;
    @BindView(R.id.btn_perm_simcard)
    TextView btnPermSimcard;
    @BindView(R.id.btn_perm_simcard_ok)
    TextView btnPermSimcardOk;
    @BindView(R.id.btn_perm_notif)
    TextView btnPermNotif;
    @BindView(R.id.btn_perm_notif_ok)
    TextView btnPermNotifOk;
    @BindView(R.id.rl_perm_notif_actions)
    RelativeLayout rlPermNotifActions;
    @BindView(R.id.rl_perm_alarm_actions)
    RelativeLayout rlPermAlarmActions;

    @BindView(R.id.btn_perm_alarm)
    TextView btnPermAlarm;
    @BindView(R.id.btn_perm_alarm_ok)
    TextView btnPermAlarmOk;

    /**
     * Each array is passed whole to PermissionUtils, so every listed permission must be granted
     * before the row counts as done.
     */
    private static final String[] smsPermissions = new String[]{
            Manifest.permission.SEND_SMS
    };
    private static final String[] phoneStatePermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };
    private static final String[] notificationPermissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * First the notification and alarm rows are shown or hidden as a whole by platform level;
     * then, inside each visible row, exactly one of the request and ok views stays visible.
     */
    private void updatePermissionViews() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (PermissionUtils.hasAllPermissions(getActivity(), smsPermissions)) {
            btnPermSMSOk.setVisibility(View.VISIBLE);
            btnPermSMS.setVisibility(View.GONE);
        } else {
            btnPermSMSOk.setVisibility(View.GONE);
            btnPermSMS.setVisibility(View.VISIBLE);
        }

        if (PermissionUtils.hasAllPermissions(getActivity(), phoneStatePermissions)) {
            btnPermSimcardOk.setVisibility(View.VISIBLE);
            btnPermSimcard.setVisibility(View.GONE);
        } else {
            btnPermSimcardOk.setVisibility(View.GONE);
            btnPermSimcard.setVisibility(View.VISIBLE);
        }

        // Below Android 13 the whole notification row is hidden and its buttons are left
        // untouched.
        if (DeviceUtils.isAndroid13OrLater(activity)) {
            rlPermNotifActions.setVisibility(View.VISIBLE);
            if (PermissionUtils.hasAllPermissions(getActivity(), notificationPermissions)) {
                btnPermNotifOk.setVisibility(View.VISIBLE);
                btnPermNotif.setVisibility(View.GONE);
            } else {
                btnPermNotifOk.setVisibility(View.GONE);
                btnPermNotif.setVisibility(View.VISIBLE);
            }
        } else {
            rlPermNotifActions.setVisibility(View.GONE);
        }
        // There is no else branch, so below API 31 rlPermAlarmActions keeps whatever visibility
        // the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rlPermAlarmActions.setVisibility(View.VISIBLE);
            if (PermissionUtils.isExactAlarmAllowed(getActivity())) {
                btnPermAlarmOk.setVisibility(View.VISIBLE);
                btnPermAlarm.setVisibility(View.GONE);
            } else {
                btnPermAlarmOk.setVisibility(View.GONE);
                btnPermAlarm.setVisibility(View.VISIBLE);
            }

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @OnClick()
    public void onClickBtnPermCheckSMS(View view) {
        // The checks below run independently. With nothing granted, the user gets two generic
        // toasts plus, on Android 13 and later, a notification toast. Each granted group triggers
        // a full refresh of all rows.
        if (PermissionUtils.hasAllPermissions(getActivity(), smsPermissions)) {
            updatePermissionViews();
        } else {
            Toast.makeText(getActivity(), R.string.please_acquire_permission, Toast.LENGTH_SHORT).show();
        }
        if (PermissionUtils.hasAllPermissions(getActivity(), phoneStatePermissions)) {
            updatePermissionViews();
        } else {
            Toast.makeText(getActivity(), R.string.please_acquire_permission, Toast.LENGTH_SHORT).show();
        }
        if (DeviceUtils.isAndroid13OrLater(getActivity())) {
            if (PermissionUtils.hasAllPermissions(getActivity(), notificationPermissions)) {
                updatePermissionViews();
            } else {
                Toast.makeText(getActivity(), R.string.please_acquire_notif_permission, Toast.LENGTH_SHORT).show();
            }
        }
        // Only switches the alarm row to its ok state; when exact alarms are not allowed, nothing
        // changes and no toast is shown.
        if (PermissionUtils.isExactAlarmAllowed(getActivity())) {
            btnPermAlarmOk.setVisibility(View.VISIBLE);
            btnPermAlarm.setVisibility(View.GONE);
        }
    }

    @OnClick
    public void onClickbtnPrevious(View view) {
        super.goPrevious();
    }


    @OnClick
    public void onClickbtnSkip(View view) {
        super.skipGuide();
    }

    @OnClick
    public void onClickPermAlarm(View view) {
        // Opens the system screen for allowing exact alarms. The outcome is not observed, so the
        // row changes only on the next check.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
    }

    @OnClick
    public void onClickPermNotif(View view) {
        // Hands the notification permission flow to NotificationPermissionUtils; the views are not
        // refreshed here.
        NotificationPermissionUtils.ensureNotificationPermissionChecked(getActivity(), true, true);
    }

    @OnClick
    public void onClickPermSMS(View view) {
        // The callback ignores the result, so the SMS row updates only through the check button or
        // a newly created view.
        PermissionUtils.requestPermissions(getActivity(), new DateUtils() {
            @Override
            public void onPermissionResult(boolean hasAll) {
            }
        }, smsPermissions);
    }

    @OnClick
    public void onClickPermSimcard(View view) {
        // As with SMS, the result is ignored, and the sim card row waits for the next check.
        PermissionUtils.requestPermissions(getActivity(), new DateUtils() {
            @Override
            public void onPermissionResult(boolean hasAll) {
            }
        }, phoneStatePermissions);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout and bind views using ButterKnife
        View view = inflater.inflate(R.layout.frag_guide_perm, container, false);
        // Binding must come first, because updatePermissionViews uses the bound fields.
        ButterKnife.bind(this, view);

        updatePermissionViews();
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
