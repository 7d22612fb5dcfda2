/*
 * Static helpers that read and write persisted flags and settings through SettingsStore, read the
 * build channel and other values from the app's manifest meta-data, detect the device manufacturer
 * and OS level, and run small UI actions such as opening a store page or a Custom Tab, or playing
 * the chosen sound. Most flags are stored as the strings "true" or "false" under fixed keys, and
 * their readers treat a missing or non-true value as false. Many decisions branch on the same
 * appChannel meta-data value: getRequiredPermissions, hasRequiredPermission, the needs* methods
 * and isDialCallMode. SIM lookups share a static cache of SubscriptionInfo keyed by carrier name
 * and subscription id.
 */
package com.brirodor.smslater.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工具类 （逻辑，UI均适用）
 *
 */
public final class DeviceUtils {

    /**
     * Cache from a SIM key (carrier name, underscore, subscription id) to its SubscriptionInfo,
     * filled only by getSubscriptionInfo; nothing in this class removes entries, so a matched SIM
     * stays cached for the life of the process. The raw Map holds SubscriptionInfo values, which
     * getSubscriptionInfo casts back.
     */
    private static Map subscriptionCache = new HashMap();

    /**
     * Private constructor: every member is static, so there is nothing to instantiate.
     */
    private DeviceUtils() {
    }

    /**
     * The consent flag is written before App.getDeviceId runs and before the broadcast keyed by
     * ServerUrls.privacyAgreedKey goes out, so anything those calls trigger already sees
     * isPrivacyAgreed as true.
     */
    public static void acceptPrivacyPolicy(Context context){
        SettingsStore.getInstance(context).saveValue("DB_PRIVACY_AGREED", "true");
        App.getDeviceId(context);

        BroadcastSender.sendBroadcast(context, ServerUrls.privacyAgreedKey);
    }

    /**
     * True only when the stored string parses as true, and Boolean.parseBoolean ignores case; a
     * missing entry gives false.
     */
    public static boolean isPrivacyAgreed(Context context) {
        String value = SettingsStore.getInstance(context).getValue("DB_PRIVACY_AGREED");
        return (value != null && Boolean.parseBoolean(value));
    }


    public static void markDisclosureAgreed(Context context){
        SettingsStore.getInstance(context).saveValue("DB_DISCLOSURE_AGREED", "true");
    }

    /**
     * Stores agreement in the DB_DINGZHI_AGREED map under today's compact date, so a mark counts
     * for the current day only: isDingzhiAgreed looks up today's key, and a mark made on an
     * earlier day sits under a different key and reads as not agreed.
     */
    public static void markDingzhiAgreed(Context context) {
        SettingsStore.getInstance(context).putMapEntry("DB_DINGZHI_AGREED", TimeUtils.formatTodayCompact(),"true");
    }

    public static boolean isDingzhiAgreed(Context context) {
        String key =   TimeUtils.formatTodayCompact();
        String value = SettingsStore.getInstance(context).getMapValue("DB_DINGZHI_AGREED", key);
        return (value != null && Boolean.parseBoolean(value));
    }

    /**
     * Each key gets its own entry in DB_VIP_FUNC_TRIED_MAP, so marking one key leaves the others
     * reading false in isVipFuncTried.
     */
    public static void markVipFuncTried(Context context,String key) {
        SettingsStore.getInstance(context).putMapEntry("DB_VIP_FUNC_TRIED_MAP", key,"true");
    }

    public static boolean isVipFuncTried(Context context,String key) {
        
        String value = SettingsStore.getInstance(context).getMapValue("DB_VIP_FUNC_TRIED_MAP", key);
        return (value != null && Boolean.parseBoolean(value));
    }

    /**
     * Reads the flag written by setDeviceAdminEnabled and setDeviceAdminDisabled; only a value
     * that parses as true returns true, so both "false" and a missing entry give false.
     */
    public static boolean isDeviceAdminEnabled(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_DEVICE_ADMIN_ENABLED");
        boolean hasSet = false;
        if (storeValue != null) {
            boolean confirmByStore = Boolean.parseBoolean(storeValue);
            if (confirmByStore) {
                hasSet = true;
            }
        }
        return hasSet;
    }

    public static void setDeviceAdminEnabled(Context context){
        SettingsStore.getInstance(context).saveValue("DB_DEVICE_ADMIN_ENABLED", "true");
    }

    public static void setDeviceAdminDisabled(Context context){
        SettingsStore.getInstance(context).saveValue("DB_DEVICE_ADMIN_ENABLED", "false");
    }


    /**
     * Uses the same missing-means-false rule and becomes true once markGuideProtectViewed has run;
     * no method here sets it back to false.
     */
    public static boolean isGuideProtectViewed(Context context) {

        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_GUIDE_PROTECT_VIEWED");
        boolean guideShown = false;
        if (storeValue != null) {
            boolean viewed = Boolean.parseBoolean(storeValue);
            if (viewed) {
                guideShown = true;
            }
        }

        return guideShown;
    }

    /**
     * Stores the ringing state through String.valueOf, so it can be set to either "true" or
     * "false", unlike the mark* methods that only ever store true.
     */
    public static void setStatusRinging(Context context, boolean ringing) {
        SettingsStore.getInstance(context).saveValue("STATUS_RINGING", String.valueOf(ringing));
    }

    public static boolean isStatusRinging(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("STATUS_RINGING");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }


    public static void markGuideProtectViewed(Context context){
        SettingsStore.getInstance(context).saveValue("DB_GUIDE_PROTECT_VIEWED", "true");
    }

    /**
     * Only ever stores true, so once this runs, isHidePermClicked stays true.
     */
    public static void markHidePermClicked(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_HIDE_PERM_CLICKED", "true");
    }

    public static boolean isHidePermClicked(Context context) {

        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_HIDE_PERM_CLICKED");
        boolean clicked = false;
        if (storeValue != null) {
            boolean viewed = Boolean.parseBoolean(storeValue);
            if (viewed) {
                clicked = true;
            }
        }

        return clicked;
    }

    public static void markHideDeviceWarningClicked(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_HIDE_DEVICE_WARNING_CLICKED", "true");
    }


    /**
     * Defaults to false until setSendByIntervalAndSimcards stores true.
     */
    public static boolean isSendByIntervalAndSimcards(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_SENDBY_INTERVAL_AND_SIMCARDS");
        boolean confirmByStore = false;
        if (storeValue != null) {
            confirmByStore = Boolean.parseBoolean(storeValue);
        }
        return confirmByStore;
    }

    public static void setSendByIntervalAndSimcards(Context context, boolean sendByIntervalAndSimcards) {
        SettingsStore.getInstance(context).saveValue("DB_SENDBY_INTERVAL_AND_SIMCARDS", String.valueOf(sendByIntervalAndSimcards));
    }


    /**
     * One-shot alert flags: this reader and the call, lock and email type readers return false
     * until their matching mark method stores true, and none of them is reset in this class.
     */
    public static boolean isRingTypeAlerted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_RING_TYPE_ALERTED");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }

    public static void markRingTypeAlerted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_RING_TYPE_ALERTED", "true");
    }

    public static boolean isCallTypeAlerted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_CALL_TYPE_ALERTED");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }


    public static boolean isLockTypeAlerted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_LOCK_TYPE_ALERTED");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }


    public static void markCallTypeAlerted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_CALL_TYPE_ALERTED", "true");
    }

    public static void markLockTypeAlerted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_LOCK_TYPE_ALERTED", "true");
    }

    /**
     * isEmailTypeAlerted, further down, reads this flag back.
     */
    public static void markEmailTypeAlerted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_EMAIL_TYPE_ALERTED", "true");
    }

    public static boolean isBackPermAlerted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_BACK_PERM_ALERTED");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }

    public static void markBackPermAlerted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_BACK_PERM_ALERTED", "true");
    }

    /**
     * Android 13 is API level 33; the context argument is passed on but getSdkInt ignores it and
     * reads Build.VERSION.SDK_INT directly.
     */
    public static boolean isAndroid13OrLater(Context context) {
        return getSdkInt(context) >= 33;
    }


    public static int getSdkInt(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the lowercase "autoswitch" key, which no method in this class writes; a missing or
     * non-true value gives false.
     */
    public static boolean isAutoSwitch(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("autoswitch");
        boolean autoSwitch = false;
        if (storeValue != null) {
            autoSwitch = Boolean.parseBoolean(storeValue);
        }
        return autoSwitch;
    }


    /**
     * Every channel check reads the appChannel meta-data string. The equalsIgnoreCase checks trim
     * and ignore case, while the isProCnFamily and isProEnFamily prefix checks are case-sensitive.
     * For example, "proCnEnt" passes isProCnFamily but "procnent" does not.
     */
    public static boolean isProCnChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().equalsIgnoreCase("proCn");
    }

    public static boolean isProCnEntChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().equalsIgnoreCase("proCnEnt");
    }

    public static boolean isProCnHuaweiChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().equalsIgnoreCase("proCnHuawei");
    }

    /**
     * Prefix match, so proCn, proCnEnt and proCnHuawei all count as the proCn family.
     */
    public static boolean isProCnFamily(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().startsWith("proCn");
    }

    public static boolean isProEnChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().toLowerCase().equals("proen");
    }

    /**
     * Case-sensitive prefix, so it also covers proEnLimited and channels starting with proEnU.
     */
    public static boolean isProEnFamily(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().startsWith("proEn");
    }

    public static boolean isProEnLimitedChannel(Context context){
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().equalsIgnoreCase("proEnLimited");
    }

    /**
     * Lowercases before the prefix test, so any casing of proEnU matches. This family and the
     * proCn family get the larger permission set in getRequiredPermissions.
     */
    public static boolean isProEnUFamily(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.trim().toLowerCase().startsWith("proenu");
    }

    /**
     * Falls back to "default" when the manifest has no appChannel entry or no meta-data at all; a
     * value that is present is returned untrimmed.
     */
    public static String getAppChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        if (appChannel == null) {
            return "default";
        }
        return appChannel;
    }

    /**
     * Substring test on the lowercased, trimmed channel: "proCnEnt" matches, and so does any other
     * channel whose name contains "ent" anywhere.
     */
    public static boolean isEntChannel(Context context) {
        String appChannel = getMetaDataString(context, "appChannel");
        return appChannel != null && appChannel.toLowerCase().trim().contains("ent");
    }

    /**
     * First match wins, and proEnU is tested before the exact proEn check. A null context, or a
     * channel that matches none of the branches, keeps the default package name; proCnHuawei and
     * proEnLimited both fall through to that default.
     */
    public static String getPkgNameForChannel(Context context) {
        String channelPackageName = "com.brirodor.smslater";
        if (context != null) {
            if (isProEnUFamily(context)) {
                channelPackageName = "com.brirodor.smslaterenutm";
            } else if (isProEnChannel(context)) {
                channelPackageName = "com.brirodor.smslateren";
            } else if (isProCnChannel(context)) {
                channelPackageName = "com.brirodor.smslater";
            } else if (isProCnEntChannel(context)) {
                channelPackageName = "com.brirodor.smslaterent";
            }
        }

        return channelPackageName;
    }

    /**
     * Icon resource id stored as integer meta-data: 0 when it is unset and -1 when the package
     * lookup fails, per getMetaDataInt.
     */
    public static int getAppIcon(Context context) {

        return getMetaDataInt(context, "appIcon");
    }

    /**
     * Rules of type 5 get the fixed R.string.smslater text. Every other type fills the smsreqtitle
     * format with the rule name and the current date-time from TimeUtils.
     */
    public static String buildRuleTitle(Context context, TimingRule rule) {
        // 返回补上规则名和当前时间的标题
        String title = "";
        if (rule.getType() == 5) {
            title = String.format(context.getString(R.string.smslater));
        } else {
            title = String.format(context.getString(R.string.smsreqtitle),
                    rule.getName(), TimeUtils.formatDateTime(System.currentTimeMillis()));

        }
        return title;
    }

    /**
     * Appends either today's date or the current date-time after one space. When both flags are
     * set, the date-only suffix wins because it is tested first. Example: content "Hi" with
     * isAddSuffixDate gives "Hi " followed by TimeUtils.formatToday().
     */
    public static String buildSmsContent(Context context, TimingRule rule) {
        String realContent = rule.getRealContent();
        if (rule.isAddSuffixDate()) {
            return realContent + " " + TimeUtils.formatToday();
        } else if (rule.isAddSuffixDateTime()) {
            return realContent + " " + TimeUtils.formatDateTime(System.currentTimeMillis());
        }
        return realContent;
    }

    /**
     * Manufacturer checks lowercase Build.MANUFACTURER and test for a substring, so any casing
     * matches; the context argument is ignored.
     */
    public static boolean isMeizuDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("meizu");
    }

    public static boolean isXiaomiDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("xiaomi");
    }

    /**
     * Accepts either of two manufacturer names, so both map to the same guide page in
     * getPermissionGuideUrl.
     */
    public static boolean isHuaweiDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("huawei") || manu.contains("honor");
    }

    public static boolean isVivoDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("vivo");
    }

    public static boolean isOppoDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("oppo");
    }

    public static boolean isSamsungDevice(Context context) {
        String manu = getManufacturer().toLowerCase();
        return manu.contains("samsung");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Opens the store details page for this app's package when some activity can handle the
     * market: URI, and otherwise shows a toast. The queryIntentActivities check keeps
     * startActivity from throwing ActivityNotFoundException when no store app is installed.
     * DB_RATED is saved as true in both cases, even when nothing was opened.
     */
    public static void rateApp(Context context) {

        Uri uri = Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        boolean marketFound = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0).size() > 0;
        if (marketFound) {
            context.startActivity(rateIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.rateAppMsg), Toast.LENGTH_LONG).show();
        }
        SettingsStore.getInstance(context).saveValue("DB_RATED", String.valueOf(true));
    }

    /**
     * get value from AndroidManifest.xml,such as:
     * <meta-data android:name="Channel" android:value="${channelName}" />
     *
     * @param context
     * @param lhd
     * @return metaDataString, from above xml, Channel will return ${channelName}
     */
    public static String getMetaDataString(Context context, String lhd) {
        ApplicationInfo info;
        String metaDataString;
        try {
            info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing key both give null; Bundle.getString also
            // returns null when the value under that name is not a string, for example a number
            // written in the manifest.
            metaDataString = info.metaData == null ? null : info.metaData.getString(lhd);
        } catch (PackageManager.NameNotFoundException e) {
            metaDataString = null;
        }
        return metaDataString;
    }

    /**
     * get int value from AndroidManifest.xml meta-data
     *
     * @param context
     * @param lhd
     * @return metaDataInt, -1 if the package can not be found
     */
    public static int getMetaDataInt(Context context, String lhd) {
        ApplicationInfo info;
        int metaDataInt;
        try {
            info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Unlike getMetaDataString, an absent value gives 0 here: both when the bundle is null
            // and when Bundle.getInt falls back to its default for a missing key. -1 is kept for
            // the lookup failure below.
            metaDataInt = info.metaData == null ? 0 : info.metaData.getInt(lhd);
        } catch (PackageManager.NameNotFoundException e) {
            metaDataInt = -1;
        }
        return metaDataInt;
    }

    /**
     * Returns null when the manifest has no appAlias entry; unlike getAppChannel, no default is
     * applied.
     */
    public static String getAppAlias(Context context) {
        String appAlias = getMetaDataString(context, "appAlias");
        return appAlias   ;
    }

    /**
     * Returns getMapValue's result unchanged, without the null check the other map readers here
     * apply.
     */
    public static String getOtherSetting(Context context, String key) {
        String url1 = SettingsStore.getInstance(context).getMapValue("DB_OTHER_SETTINGS_MAP", key);
        return url1;
    }

    public static void setNotifPermChecked(Context context, boolean checked) {
        SettingsStore.getInstance(context).saveValue("DB_NOTIF_PERM_CHECKED", String.valueOf(checked));
    }

    public static boolean isNotifPermChecked(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_NOTIF_PERM_CHECKED");
        boolean permChecked = false;
        if (storeValue != null) {
            permChecked = Boolean.parseBoolean(storeValue);
        }
        return permChecked;
    }

    /**
     * A null value is ignored, so the previous interval stays. Any other string is stored as it is
     * and must be a plain integer for getSendIntervalSeconds to parse it.
     */
    public static void setSendIntervalSeconds(Context context, String data) {
        if (data == null) {
            return;
        }
        SettingsStore.getInstance(context).saveValue("DB_SENDBY_INTERVAL_IN_SECONDS", data);
    }

    /**
     * Defaults to 10 seconds when nothing is stored. A stored non-integer string such as "10s"
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int getSendIntervalSeconds(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_SENDBY_INTERVAL_IN_SECONDS");
        int value = 10;

        if(storeValue!=null){
            value = Integer.parseInt(storeValue);
        }

        return value;
    }

    // check chinese language
    public static boolean isChineseLocale(Context context) {
        // Only the language code is tested, so Chinese in any region counts; the contains test
        // also accepts any language code that merely includes "zh".
        if (context.getResources().getConfiguration().locale.getLanguage().toLowerCase().contains("zh")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same channel test as getRequiredPermissions: the proCn and proEnU families must
     * hold every permission in permissionsWithPhoneState, and all other channels every one in
     * permissionsWithSendSms.
     */
    public static boolean hasRequiredPermission(Context context) {
        if(DeviceUtils.isProCnFamily(context)||DeviceUtils.isProEnUFamily(context)){
            return (PermissionUtils.hasAllPermissions(context
                    , AppConstants.permissionsWithPhoneState));
        }
        return (PermissionUtils.hasAllPermissions(context
                , AppConstants.permissionsWithSendSms));
    }

    /**
     * Returns the same array that hasRequiredPermission checks; the two stay consistent only while
     * their channel conditions match.
     */
    public static String[] getRequiredPermissions(Context context){
        if(DeviceUtils.isProCnFamily(context)||DeviceUtils.isProEnUFamily(context)){
            return AppConstants.permissionsWithPhoneState;
        }
        return AppConstants.permissionsWithSendSms;
    }


    public static void setSslTrusted(Context context, boolean sslTrusted) {
        SettingsStore.getInstance(context).saveValue("DB_SSL_TRUSTED", String.valueOf(sslTrusted));
    }

    public static boolean isSslTrusted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_SSL_TRUSTED");
        boolean sslTrusted = false;
        if (storeValue != null) {
            sslTrusted = Boolean.parseBoolean(storeValue);
        }
        return sslTrusted;
    }


    public static void setPlaySoundBeforeRule(Context context, boolean play) {
        SettingsStore.getInstance(context).saveValue("DB_PLAYSOUND_BEFORE_RULE", String.valueOf(play));
    }

    /**
     * Uses isNotEmpty rather than a null check, but an empty string would parse as false either
     * way.
     */
    public static boolean isPlaySoundBeforeRule(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_PLAYSOUND_BEFORE_RULE");
        boolean playSound = false;
        if (StringUtils.isNotEmpty(storeValue)) {
            playSound = Boolean.parseBoolean(storeValue);
        }
        return playSound;
    }

    /**
     * Stores a 1-based name from a 0-based index: index 0 becomes "sound1" and index 4 becomes
     * "sound5". getSoundName reads the same misspelled key, so the two must change together.
     */
    public static void setSoundName(Context context, int soundIndex) {
        String soundName = "sound" + (soundIndex + 1);
        SettingsStore.getInstance(context).saveValue("DB_PLAYSOUND_BEORE_RULE_SOUND_NAME", soundName);

    }

    public static String getSoundName(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        return cpc.getValue("DB_PLAYSOUND_BEORE_RULE_SOUND_NAME");
    }

    /**
     * Inverse of setSoundName: skips the five-letter "sound" prefix and subtracts one, so "sound3"
     * gives 2. Null or empty gives 0, and a name with nothing numeric after the prefix makes
     * parseInt throw.
     */
    public static int parseSoundIndex(String soundName) {
        int soundIndex = 0;
        if (StringUtils.isNotEmpty(soundName)) {
            soundIndex = Integer.parseInt(soundName.trim().toLowerCase().substring(5)) - 1;
        }
        return soundIndex;
    }

    /**
     * Only sound1 to sound5 map to resources. Null, empty or any other name falls back to sound1,
     * so the result always names a bundled sound.
     */
    private static int getSoundResId(String soundName) {
        int resId = R.raw.sound1; // default one
        if (StringUtils.isNotEmpty(soundName)) {
            if (soundName.equals("sound1")) {
                resId = R.raw.sound1;
            } else if (soundName.equals("sound2")) {
                resId = R.raw.sound2;
            } else if (soundName.equals("sound3")) {
                resId = R.raw.sound3;
            } else if (soundName.equals("sound4")) {
                resId = R.raw.sound4;
            } else if (soundName.equals("sound5")) {
                resId = R.raw.sound5;
            }
        }
        return resId;
    }

    /**
     * Plays the saved sound once. The completion listener releases the player, so each call's
     * MediaPlayer is freed when playback ends.
     */
    public static void playSound(Context context) {
        String soundName = DeviceUtils.getSoundName(context);
        MediaPlayer mp = MediaPlayer.create(context, getSoundResId(soundName));
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    public static void openMainActivity(Context myactivity) {
        Intent intent = new Intent(myactivity, MainActivity.class);
        myactivity.startActivity(intent);
    }

    // shows a confirm dialog; the first button stops the ringtone
    public static void showGuideDialog(final Activity activity) {

        DialogUtils.showConfirmDialogByRes(activity, R.string.dialogTitle, R.string.addEditSaveMsg, new DialogUtils.DialogCallback() {

            @Override
            public void onButtonClick(int button) {
                if (button == 0) {
                    RingtoneUtils.stopRingtone(activity);
                }

            }

        });

    }

    /**
     * The URL comes from getPermissionGuideUrl, which falls back to a general page, so it is never
     * empty.
     */
    public static void openPermissionGuide(Activity activity) {

        String url = getPermissionGuideUrl(activity);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    public static void openUrlInCustomTab(Activity activity, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Manufacturers are tested in a fixed order and the first matching page is returned; any
     * device that matches none of them falls through to the general page.
     */
    private static String getPermissionGuideUrl(Activity activity) {
        String url = "";
        if (isHuaweiDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_hw.html";
        } else if (isXiaomiDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_xm.html";
        } else if (isOppoDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_op.html";
        } else if (isVivoDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_vv.html";
        } else if (isMeizuDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_mz.html";
        } else if (isSamsungDevice(activity)) {
            url = "http://helpcenter.example/helps/help_perm_guide_ss.html";
        } else {
            // others, general way
            url = "http://helpcenter.example/helps/help_perm_guide_others.html";
        }
        return url;
    }

    /**
     * Returns null for an empty key, below API 22, without READ_PHONE_STATE, with fewer than two
     * active SIMs, or when no active SIM builds the same key. Only a match is cached, and a cached
     * entry is returned before any permission or SIM check. Keys follow getActiveSimLabels:
     * carrier "A" with subscription id 2 gives "A_2".
     */
    public static SubscriptionInfo getSubscriptionInfo(Context context, String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        if (subscriptionCache != null && subscriptionCache.get(key) != null) {
            return (SubscriptionInfo) subscriptionCache.get(key);
        }


        if (android.os.Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {


                // With a single active SIM the loop is skipped and null is returned, even when the
                // key would have matched that SIM.
                if (sm.getActiveSubscriptionInfoCount() > 1) {
                    List<SubscriptionInfo> sis = sm.getActiveSubscriptionInfoList();

                    for (int i = 0; i < sis.size(); i++) {
                        SubscriptionInfo si = sis.get(i);
                        String currentKey = si.getCarrierName().toString() + "_" + si.getSubscriptionId();
                        if (currentKey.equals(key)) {
                            // cache it
                            subscriptionCache.put(key, si);
                            return si;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds one key per active SIM, as carrier name, underscore and subscription id, in the order
     * SubscriptionManager lists them; these are the keys getSubscriptionInfo accepts. Returns null
     * rather than an empty array below API 22, without READ_PHONE_STATE, or with fewer than two
     * active SIMs, and isCallSimReminderEnabled relies on that null.
     */
    public static String[] getActiveSimLabels(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {

                if (sm.getActiveSubscriptionInfoCount() > 1) {
                    List<SubscriptionInfo> sis = sm.getActiveSubscriptionInfoList();

                    // get label list
                    List<String> allKeys = new ArrayList<String>();
                    for (int i = 0; i < sis.size(); i++) {
                        SubscriptionInfo si = sis.get(i);
                        String currentKey = si.getCarrierName().toString() + "_" + si.getSubscriptionId();
                        allKeys.add(currentKey);
                    }

                    return allKeys.toArray(new String[allKeys.size()]);
                }
            }
        }
        return null;
    }

    /**
     * Fixed value of 30; the context argument is ignored, as in getDefaultDelaySeconds and the two
     * timeout getters at the end.
     */
    public static long getRetryIntervalSeconds(Context context) {
        return 30L;
    }

    public static long getDefaultDelaySeconds(Context context) {
        return 30L;
    }

    public static void acquireWakeLock(final Context context){
        new AsyncTask() {
            @Override
            protected Exception doInBackground(Object[] objects) {
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);


                    int level = PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    final PowerManager.WakeLock wakeLock = pm.newWakeLock(level, "smslater:mywakelocktag");
                    wakeLock.acquire(1000);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wakeLock.release();
                        }
                    }, 5000);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

        }.execute();
    }

    public static boolean isSslDealMethodPrompted(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_SSLDEALMETHOD_PROMPTED");
        boolean hasSet = false;
        if (storeValue != null) {
            hasSet = Boolean.parseBoolean(storeValue);
        }
        return hasSet;
    }

    public static void markSslDealMethodPrompted(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_SSLDEALMETHOD_PROMPTED", "true");
    }

    public static void markKeyPermGrantShown(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_KEYPERM_GRANT_SHOWN", "true");
    }

    /**
     * Same missing-means-false rule; it turns true after markKeyPermGrantShown, and nothing here
     * resets it.
     */
    public static boolean isKeyPermGrantShown(Context context) {
        SettingsStore cpc = SettingsStore.getInstance(context);
        String storeValue = cpc.getValue("DB_KEYPERM_GRANT_SHOWN");
        boolean grantShown = false;
        if (storeValue != null) {
            grantShown = Boolean.parseBoolean(storeValue);
        }
        return grantShown;
    }

    /**
     * Constant false; the context is ignored, so this check never reports a feature as disabled.
     */
    public static boolean isFeatureDisabled(Context contex) {
        return false;
    }

    /**
     * Reads the flag that markEmailTypeAlerted sets, with the same missing-means-false rule as the
     * other readers, written as a single expression.
     */
    public static boolean isEmailTypeAlerted(Context context) {
        String storeValue = SettingsStore.getInstance(context).getValue("DB_EMAIL_TYPE_ALERTED");
        return storeValue != null && Boolean.parseBoolean(storeValue);
    }

    /**
     * The proCnHuawei channel allows a single SMS target.
     */
    public static boolean isSingleContactMode(Context context) {
        return isProCnHuaweiChannel(context);
    }

    /**
     * The SIM reminder for call rules matters only with two or more active SIMs.
     */
    public static boolean isCallSimReminderEnabled(Context context) {
        // getActiveSimLabels returns null with one SIM, without READ_PHONE_STATE, or below API 22,
        // so any of those turns this reminder off.
        return getActiveSimLabels(context) != null;
    }

    /**
     * Sending by interval is for licensed users and the enterprise channels.
     */
    public static boolean canUseInterval(Context context) {
        // isEntChannel is a substring test, so any channel containing "ent" gets interval sending
        // whatever the license result.
        return LicenseManager.isLicenseValid(context) || isEntChannel(context);
    }

    /**
     * The channels whose required permission set holds SEND_SMS.
     */
    public static boolean needsSmsPermission(Context context) {
        // Decided only by membership in the permission array, so editing the AppConstants arrays
        // changes which channels need SMS permission without touching any channel name here.
        return Arrays.asList(getRequiredPermissions(context)).contains(Manifest.permission.SEND_SMS);
    }

    /**
     * The channels whose required permission set holds READ_PHONE_STATE place calls themselves.
     */
    public static boolean needsCallPermission(Context context) {
        return Arrays.asList(getRequiredPermissions(context)).contains(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The full-featured channels (same condition as getRequiredPermissions) ask for every permission.
     */
    public static boolean needsAllPermissions(Context context) {
        // Repeats the condition in getRequiredPermissions and hasRequiredPermission; all three
        // must change together.
        return isProCnFamily(context) || isProEnUFamily(context);
    }

    /**
     * Channels that do not ask for the call permissions open the dialer instead of calling.
     */
    public static boolean isDialCallMode(Context context) {
        // True only when neither check holds. needsAllPermissions is true for the proCn and proEnU
        // families, so those never use dial mode. Any other channel uses it unless
        // permissionsWithSendSms contains READ_PHONE_STATE.
        return !(needsCallPermission(context) || needsAllPermissions(context));
    }

    /**
     * Defaults to false when the key was never stored.
     */
    public static boolean isCookiesDisabled(Context context) {
        String storeValue = SettingsStore.getInstance(context).getValue("DB_COOKIES_DISABLED");
        return storeValue != null && Boolean.parseBoolean(storeValue);
    }

    public static long getConnectTimeout(Context context) {
        return 30L;
    }

    public static long getReadTimeout(Context context) {
        return 30L;
    }
}
