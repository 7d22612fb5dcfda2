// Stand-in for the Alipay payment SDK's com.alipay.sdk.app.PayTask (com.alipay.sdk:alipaysdk-android,
// not served by the registries). No payment can be made here: every payment answers unpaid, with
// Alipay's status "6001" (cancelled by the user).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The status payV2 answers; only a test in this package may change it. */
    static String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed order string; answers the map the real SDK gives (resultStatus, result,
     * memo).
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(resultStatus) ? "" : "payment not made");
        return result;
    }
}
