/*
 * Opens enterprise-related screens: the enterprise page, either in the app's own URL viewer or in
 * a custom tab; the batch-SMS introduction activity; and an exit confirmation. The confirmation's
 * choice either shows that page or closes the activity. Each helper starts its screen directly and
 * passes no result back.
 */
package com.brirodor.smslater.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brirodor.base.ui.ShowUrlActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ui.vip.EntBatchSmsIntroActivity;

public class EnterpriseLinks {

    static void openEnterprisePage(Context context) {
        openEnterpriseUrl(context);
    }

    private static void openEnterpriseUrl(Context context) {
        ShowUrlActivity.start(context, "https://vendor.example/timer/#timer-enterprise");
    }

    public static void openBatchSmsIntro(Activity activity) {
        Intent intent = new Intent(activity, EntBatchSmsIntroActivity.class);
        activity.startActivity(intent);
    }

    public static void openEnterpriseTimer(Activity activity) {
        // Opens the same address as openEnterprisePage, but through DeviceUtils in a custom tab
        // instead of ShowUrlActivity.
        DeviceUtils.openUrlInCustomTab(activity, "https://vendor.example/timer/#timer-enterprise");
    }

    /**
     * 显示确认框：选择确定时打开企业版页面，否则关闭当前页面
     */
    public static void confirmExit(Activity activity) {
        DialogUtils.showConfirmDialogByRes(activity, R.string.common_ok, R.string.prompt_exit_app,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        // On index 0 the activity is not finished, so leaving the enterprise page
                        // returns to it; every other index closes it.
                        if (which == 0) {
                            openEnterprisePage(activity);
                        } else {
                            activity.finish();
                        }
                    }
                });
    }
}
