/*
 * Decides from SettingsStore values whether the app may run its full features. It reads a license
 * stored as Base64-encoded JSON under "LC", a server version record and the last registration
 * time. checkLicense combines version age, license validity and registration age into a
 * CheckLicenseResult. applyLicense and resetLicense write or clear the stored license and turn
 * security settings off when no valid license remains. The other readers decode "LC" afresh on
 * every call to derive a label, send limit, remaining days or usage caps.
 */
package com.brirodor.smslater.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import app.text.HashUtils;
import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.CheckLicenseResult;
import com.brirodor.smslater.domain.VersionInfo;
import com.zhaocw.wozhuan3.common.domain.DefaultLicense;
import com.zhaocw.wozhuan3.common.domain.ILicense;

public class LicenseManager {
    static Gson gson = new Gson();

    public static CheckLicenseResult checkLicense(Context context) {
        CheckLicenseResult result = new CheckLicenseResult();
        String serverVersionStr = SettingsStore.getInstance(context).getValue("SERVER_VERSION");
        if (serverVersionStr != null) {
            VersionInfo versionInfo = gson.fromJson(serverVersionStr, VersionInfo.class);
            // Release age only matters when the server reports a version newer than the installed
            // one; with no stored record or an older one, this block leaves the result untouched.
            if (versionInfo != null && AppUpdater.isNewerVersion(context, App.getVersionName(context), versionInfo.getVersion())) {
                // Whole days since the release, with truncation: 130.9 days counts as 130.
                long daysPassed = (System.currentTimeMillis() - versionInfo.getReleaseDate()) / (1000 * 60 * 60 * 24);
                // More than 130 days is invalid, exactly 130 warns of expiry tomorrow, and 66 to
                // 129 warns with 130 minus the days left (100 days gives 30). Up to 65 days
                // changes nothing.
                if (daysPassed > 130) {
                    result.setValid(false);
                    result.setMessage(String.format(context.getString(R.string.msg_cur_version_expired), versionInfo.getVersion()));
                } else if (daysPassed == 130) {
                    result.setWarning(true);
                    result.setMessage(String.format(context.getString(R.string.msg_cur_version_expires_tomorrow), versionInfo.getVersion()));
                } else if (daysPassed > 65) {
                    result.setWarning(true);
                    result.setMessage(String.format(context.getString(R.string.msg_cur_version_expires), versionInfo.getVersion(), String.valueOf(130 - daysPassed)));
                }
            }
        }
        // A valid license overrides any version-age outcome by forcing valid and clearing the
        // warning, but any message set above is kept.
        if (LicenseManager.isLicenseValid(context)) {
            result.setValid(true);
            result.setWarning(false);
        }
        // The registration-age check runs only when the result is valid with no warning at this
        // point, and it is skipped when REGISTER_LAST_TIME was never stored.
        if (result.isValid() && !result.isWarning()) {
            String lastRegisterTime = SettingsStore.getInstance(context).getValue("REGISTER_LAST_TIME");
            if (lastRegisterTime != null) {
                // The stored value must be a decimal millisecond timestamp; otherwise parseLong
                // throws NumberFormatException out of checkLicense.
                long daysPassed = (System.currentTimeMillis() - Long.parseLong(lastRegisterTime)) / (1000 * 60 * 60 * 24);
                // The same shape with a 6-day window: 7 or more days is invalid, exactly 6 warns
                // of tomorrow, 4 or 5 warns with 6 minus the days left (4 gives 2), and 3 or fewer
                // changes nothing.
                if (daysPassed > 6) {
                    result.setValid(false);
                    result.setMessage(context.getString(R.string.msg_warn_last_version_expired));
                } else if (daysPassed == 6) {
                    result.setWarning(true);
                    result.setMessage(String.format(context.getString(R.string.msg_warn_last_version_expires_tomorrow)));
                } else if (daysPassed > 3) {
                    result.setWarning(true);
                    result.setMessage(String.format(context.getString(R.string.msg_warn_last_version_expires), String.valueOf(6 - daysPassed)));
                }
            }
        }
        return result;
    }

    private static void noOp() {
    }

    private static void clearLicenseFlags(Context context){
        SettingsStore.getInstance(context).saveValue("autoswitch", Boolean.toString(false));
        SettingsStore.getInstance(context).saveValue("db_popup_switch", Boolean.toString(false));
    }
    /**
     * The switches and INVALID are written before the dialog is built, so they persist even when
     * showing the dialog fails, for example with a non-activity context; that failure is
     * swallowed.
     */
    public static void invalidateLicense(Context context) {
        clearLicenseFlags(context);
        SettingsStore.getInstance(context).saveValue("INVALID", "true");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.msg_info_need_update)
                    .setMessage(R.string.msg_warn_license_expired);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppUpdater.lastPromptTime = 0;
                }
            });
            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes false to the database lock switch and to three entries across two settings maps;
     * resetLicense, and applyLicense when no valid license results, call it.
     */
    private static void disableSecurityFeatures(Context context) {
        SettingsStore.getInstance(context).saveValue("DB_LOCK_SWITCH", Boolean.toString(false));
        SettingsStore.getInstance(context).putMapEntry("FWD_SECURITY_SETTINGS_MAP", "autoControlSwitch",
                String.valueOf(false));
        SettingsStore.getInstance(context).putMapEntry("FWD_SECURITY_SETTINGS_MAP", "notifySwitch",
                String.valueOf(false));
        SettingsStore.getInstance(context).putMapEntry("REMOTE_CONTROL_SETTINGS_MAP", "switchOn",
                String.valueOf(false));
    }

    private static void enableAutoSwitch(Context context) {
        SettingsStore.getInstance(context).saveValue("autoswitch", Boolean.toString(true));
    }

    /**
     * Only part of invalidateLicense is reversed: autoswitch is turned back on and INVALID becomes
     * false, while db_popup_switch stays as it was.
     */
    public static void revalidateLicense(Context context) {
        enableAutoSwitch(context);
        SettingsStore.getInstance(context).saveValue("INVALID", "false");
    }

    /**
     * Type 3 gets the pro label, with an extra suffix on the channel DeviceUtils.isProCnEntChannel
     * reports, and type 4 gets the senior label. Any other type, or no stored license, gives null.
     * The license status is not consulted.
     */
    public static String getLicenseLabel(Context context) {
        ILicense license = getLicense(context);
        if (license == null) {
            return null;
        }
        int type = license.getType();
        if (type == 3) {
            // 专业版
            if (DeviceUtils.isProCnEntChannel(context)) {
                return context.getString(R.string.mm_pro) + context.getString(R.string.promotion_present);
            }
            return context.getString(R.string.mm_pro);
        } else if (type == 4) {
            return context.getString(R.string.mm_senior);
        } else {
            return null;
        }
    }

    /**
     * Returns null only when LC is absent; otherwise the stored value is decoded and parsed on
     * every call with no caching, and any decode or parse exception reaches the caller.
     */
    public static ILicense getLicense(Context context) {
        String lcStr = SettingsStore.getInstance(context).getValue("LC");
        if (lcStr != null) {
            String bdStr = Base64Utils.decodeBase64(lcStr);
            return gson.fromJson(bdStr, DefaultLicense.class);
        }
        return null;
    }

    /**
     * 1000 for a valid license on the channels DeviceUtils names, 2 for any other valid license,
     * and 1 without one.
     */
    public static int getSendLimit(Context context) {
        if (isLicenseValid(context)) {
            if (DeviceUtils.isProEnFamily(context) || DeviceUtils.isEntChannel(context)) {
                return 1000;
            } else {
                return 2;
            }
        }
        return 1;
    }

    /**
     * Only status 6 counts: type 4 gives Integer.MAX_VALUE, and type 3 gives validateDays minus
     * whole days since activation. For example, 365 valid days activated 100 days ago gives 265,
     * negative once past. Other types and statuses give 0.
     */
    public static int getRemainingDays(Context context) {
        ILicense lcInfo = getLicense(context);
        int result = 0;
        if (lcInfo != null) {
            if (lcInfo.getStatus() != 6) {
                result = 0;
            } else {
                // 永久授权
                if (lcInfo.getType() == 4) {
                    result = Integer.MAX_VALUE;
                } else if (lcInfo.getType() == 3) {
                    result = (int) ((System.currentTimeMillis() - lcInfo.getActivateTime()) / (1000 * 60 * 60 * 24));
                    result = (int) lcInfo.getValidateDays() - result;
                }
            }
        }

        // A numeric DB_LC_REMAIN_DAYS caps the license figure through Math.min; an unparsable
        // value is ignored and the license figure is returned.
        try {
            String s = SettingsStore.getInstance(context).getValue("DB_LC_REMAIN_DAYS");
            if (StringUtils.isNotEmpty(s)) {
                int temp = Integer.parseInt(s);
                return Math.min(temp, result);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Without a valid license, more than 30 forwards this month counts as over the limit; with
     * one, this always returns false.
     */
    public static boolean isUsageOverLimit(Context context) {
        int count = UseStatReporter.getFwdMonthCount(context);
        return !isLicenseValid(context) && count > 30;
    }

    /**
     * Same rule as isUsageOverLimit, but uses the monthly auto-reply count with a threshold above
     * 6.
     */
    public static boolean isNearUsageLimit(Context context) {
        int count = UseStatReporter.getAutoReplyMonthCount(context);
        return !isLicenseValid(context) && count > 6;
    }

    public static boolean isLifetimeLicense(Context context) {
        ILicense lcInfo = getLicense(context);
        return lcInfo != null && lcInfo.getStatus() == 6 && lcInfo.getType() == 4;
    }

    /**
     * Status 6 is required. Type 3 stays valid while whole days since activation are at most
     * validateDays (with 30: day 30 valid, day 31 not), and type 4 is always valid. Any other type
     * is not valid.
     */
    public static boolean isLicenseValid(Context context) {
        ILicense lcInfo = getLicense(context);
        if (lcInfo != null && lcInfo.getStatus() == 6) {
            if (lcInfo.getType() == 3) {
                int daysPassed = (int) ((System.currentTimeMillis() - lcInfo.getActivateTime()) / (1000 * 60 * 60 * 24));
                return daysPassed <= lcInfo.getValidateDays();
            } else if (lcInfo.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInvalidFlagSet(Context context) {
        String invalid = SettingsStore.getInstance(context).getValue("INVALID");
        return invalid != null && invalid.equals("true");
    }

    /**
     * Blanks the stored license and its hash, then switches off security features; applyLicense
     * takes this same path for null or blank input.
     */
    public static void resetLicense(Context context) {
        SettingsStore.getInstance(context).saveValue("LC", "");
        SettingsStore.getInstance(context).saveValue("LC_HASH", "");
        LicenseManager.noOp();
        disableSecurityFeatures(context);
    }

    public static void applyLicense(Context context, String lc) {
        if (lc == null || lc.trim().equals("")) {
            SettingsStore.getInstance(context).saveValue("LC", "");
            SettingsStore.getInstance(context).saveValue("LC_HASH", "");
            LicenseManager.noOp();
            disableSecurityFeatures(context);
            return;
        }
        try {
            // 获取license
            AppLog.appendDebug("got lc, length=" + lc.length());
            // Decoding and parsing happen before anything is written, so input that throws, or
            // parses to null, leaves the previous license in place; an exception is only logged.
            String lcInfo = Base64Utils.decodeBase64(lc);
            AppLog.appendDebug("got lc bd");
            ILicense licenseInfo = gson.fromJson(lcInfo, DefaultLicense.class);
            if (licenseInfo != null) {
                SettingsStore.getInstance(context).saveValue("LC", lc);
                // The remaining-days cap is cleared so getRemainingDays goes by the new license
                // alone until that setting is written again.
                SettingsStore.getInstance(context).saveValue("DB_LC_REMAIN_DAYS", "");
                // The hash is taken over the decoded JSON, not the Base64 text stored under LC.
                SettingsStore.getInstance(context).saveValue("LC_HASH", HashUtils.getInstance().hash(lcInfo));
                AppLog.logInfo("got lc info " + licenseInfo.getStatus() + "," + licenseInfo.getType());
                // A license that parses but is not currently valid is still stored; only the
                // security features are turned off.
                if (!LicenseManager.isLicenseValid(context)) {
                    LicenseManager.disableSecurityFeatures(context);
                }
            }
        } catch (Exception ex) {
            Log.e("smslater", "", ex);
        }
    }
}
