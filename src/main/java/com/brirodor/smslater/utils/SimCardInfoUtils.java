/*
 * Reads the device's SIM cards into a map keyed by slot index and caches it in App.extras. On API
 * 22 and later it queries SubscriptionManager's active subscriptions, which needs
 * READ_PHONE_STATE. Earlier versions query the telephony siminfo content provider. Any error is
 * logged and the cards collected so far are returned, possibly an empty map. loadSimCards queries
 * only while the cache is null or empty, and hasMultipleSims counts the cached entries.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.brirodor.smslater.App;
import com.brirodor.smslater.domain.SimcardInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimCardInfoUtils {
    /**
     * Content provider used only on the pre-API-22 path, where SubscriptionManager is not
     * available.
     */
    private static final Uri simInfoUri = Uri.parse("content://telephony/siminfo");

    public static Map querySimCards(Context ctx) {
        Map<Integer, SimcardInfo> simCards = new HashMap<Integer, SimcardInfo>();
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                boolean permissionOk = com.brirodor.base.utils.PermissionUtils.hasPermission(ctx, "android.permission.READ_PHONE_STATE");
                // Without the permission, an empty map is returned. loadSimCards then treats the
                // cache as unloaded and queries again on its next call.
                if (!permissionOk) {
                    AppLog.logDebug(ctx, "no read_phone_state permission granted, query simcard failed");
                    return simCards;
                }

                // The string is the value of Context.TELEPHONY_SUBSCRIPTION_SERVICE.
                SubscriptionManager mSubscriptionManager = (SubscriptionManager)ctx.getSystemService("telephony_subscription_service");
                List<SubscriptionInfo> simInfoList = mSubscriptionManager.getActiveSubscriptionInfoList();
                if (simInfoList != null && simInfoList.size() > 0) {
                    for (SubscriptionInfo info: simInfoList) {
                        SimcardInfo simInfo = new SimcardInfo();
                        // An exception thrown while reading a card ends the loop. The catch below
                        // logs it, and the map keeps only the cards added before.
                        simInfo.setmCarrierName(info.getCarrierName().toString());
                        simInfo.setmIccId(info.getIccId().toString());
                        simInfo.setmSimSlotIndex(info.getSimSlotIndex());
                        simInfo.setmNumber(info.getNumber().toString());
                        simInfo.setmCountryIso(info.getCountryIso().toString());
                        simInfo.setmSubscriptionId(info.getSubscriptionId());
                        AppLog.logDebug(ctx, "Got simInfo:" + simInfo);
                        // Cards with the same slot index overwrite each other, so the last one
                        // read wins.
                        simCards.put(simInfo.getmSimSlotIndex(), simInfo);
                    }
                }
            } else {
                Cursor c = ctx.getContentResolver().query(simInfoUri,
                        new String[] {
                                "_id", "icc_id", "sim_id",
                                "display_name", "carrier_name", "name_source",
                                "color", "number", "display_number_format",
                                "data_roaming", "mcc", "mnc"
                        }, null, null, null);
                try {
                if (c != null && c.moveToFirst()) {
                    do {
                        SimcardInfo simInfo = new SimcardInfo();
                        simInfo.setmCarrierName(c.getString(c.getColumnIndex("carrier_name")));
                        simInfo.setmIccId(c.getString(c.getColumnIndex("icc_id")));
                        // On this path the key comes from the provider's sim_id column, and the
                        // country field is filled from the mcc column.
                        simInfo.setmSimSlotIndex(c.getInt(c.getColumnIndex("sim_id")));
                        simInfo.setmNumber(c.getString(c.getColumnIndex("number")));
                        simInfo.setmCountryIso(c.getString(c.getColumnIndex("mcc")));
                        simCards.put(simInfo.getmSimSlotIndex(), simInfo);
                    } while (c.moveToNext());
                    c.close();
                    return simCards;
                }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return simCards;
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }
        return simCards;
    }


    public static void loadSimCards(Context ctx) {
        // An empty map counts as not loaded, so a device with no readable SIM cards is queried
        // again on every call.
        if (App.extras == null || App.extras.size() == 0) {
            App.extras = querySimCards(ctx);
        }
    }

    public static boolean hasMultipleSims(Context ctx) {
        loadSimCards(ctx);
        // True only when more than one distinct slot index was stored.
        return App.extras != null && App.extras.size() > 1;
    }
}
