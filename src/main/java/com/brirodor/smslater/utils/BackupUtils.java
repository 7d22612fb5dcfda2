/*
 * Moves the app's settings in and out of a single BackupSettings object. collectSettings gathers
 * the master switch, timing rules, lock settings, Wx numbers and net numbers. backup sends these
 * as Base64 JSON to the server through AuthenticatedTask, and createEncryptedBackup builds a local
 * string that restoreFromString reverses. restore writes a BackupSettings back in a fixed order:
 * switches, rules, lock settings, then Wx numbers, and it cuts the Wx numbers to the license send
 * limit. A successful upload records the backup time, marks today in the daily state map and
 * resets the last-changed stamp to zero; markLastChanged sets that stamp to the current time.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.widget.Toast;

import app.send.AuthenticatedTask;
import app.text.CipherUtils;

import com.google.gson.Gson;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.App;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.BackupSettings;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.base.utils.StringUtils;
import com.zhaocw.wozhuan3.common.domain.BackupRequest;

import org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupUtils {
    /**
     * One Gson instance is used for both the request wrapper and the settings JSON.
     */
    static Gson gson = new Gson();
    private static TimingRuleManager ruleDao = new TimingRuleManager();

    static void clearLastChanged(Context context) {
        resetLastChanged(context);
    }

    /**
     * In-memory copy of the value stored under DB_LAST_CHANGED. markLastChanged and
     * resetLastChanged always update the field and the store together.
     */
    private static long lastChangedTime = 0L;

    static String settingsToJson(BackupSettings backupSettings) {
        return toJson(backupSettings);
    }

    /**
     * Receives the server's answer to a backup request and reports it to the user with a toast.
     */
    private static class ToastCallback implements ResultCallback {

        private final Context context;

        public ToastCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(context, context.getString(R.string.backup_failed) + ":" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(String result) {
            // Only the exact reply "ok" counts as success. Any other text, null included, shows
            // the failure toast and changes no stored state.
            if (result != null && result.equals("ok")) {
                SettingsStore.getInstance(context).saveValue("BACKUP_LASTTIME", String.valueOf(System.currentTimeMillis()));
                // The order on success is: store the time in epoch milliseconds, mark today as
                // backed up, then zero the last-changed stamp.
                updateDailyBackupState(context);
                clearLastChanged(context);
                Toast.makeText(context, R.string.backup_ok, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Supplies AuthenticatedTask with the request JSON through the Labeled interface. Each
     * getLabel call takes a fresh snapshot of the settings and a new backup date.
     */
    private static class RequestBuilder implements Labeled {

        private final Context context;

        public RequestBuilder(Context context) {
            this.context = context;
        }

        @Override
        public String getLabel() {
            BackupRequest request = new BackupRequest();
            request.setBackupDate(System.currentTimeMillis());
            // The settings JSON is Base64-encoded here, and the rule list inside it was already
            // Base64-encoded by fillRuleList, so the rules end up encoded twice.
            request.setBackupString(Base64Utils.encodeBase64(settingsToJson(collectSettings(context))));
            request.setDeviceId(App.getDeviceId(context));
            request.setUsername(ForwardWebSettings.getFwdWebUserName(context));
            String jsonData = gson.toJson(request);


            AppLog.logDebug(context, "backup request length:" + jsonData.length());
            return jsonData;
        }
    }

    public static void backup(Context context) {
        // The "request sent" toast appears before the network check. An offline user sees it
        // followed by the no-connection toast, and then nothing is sent or reported.
        Toast.makeText(context, R.string.backup_request_sent, Toast.LENGTH_LONG).show();
        if (!NetworkUtils.isNetworkConnected(context)) {
            try {
                Toast.makeText(context, R.string.msg_noconnection, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
            return;
        }
        // The request goes to the backup3 path under the SMS service URL. The event is reported
        // right after execute is called, whatever the server later replies.
        new AuthenticatedTask(context, new ToastCallback(context), new RequestBuilder(context))
                .execute(ServerUrls.getSmsServiceUrl(context) + "/backup3");
        EventReporter.reportEvent("backup_settings");
    }

    /**
     * Builds a snapshot of the current settings. fillMasterSwitch and fillRuleList leave their
     * field unset when there is nothing to copy, so it keeps the BackupSettings default.
     */
    public static BackupSettings collectSettings(Context context) {
        BackupSettings backupSettings = new BackupSettings();
        fillMasterSwitch(context, backupSettings);
        fillRuleList(context, backupSettings);
        fillLockSettings(context, backupSettings);
        fillWxNumbers(context, backupSettings);
        // Net numbers are copied as the raw stored string, and a null value is copied as null.
        backupSettings.setNetNumbers(SettingsStore.getInstance(context).getValue("DB_NET_NUMBERS"));
        return backupSettings;

    }

    /**
     * Produces JSON, then runs CipherUtils.crypt with the fixed key, then Base64-encodes the
     * result. restoreFromString does the reverse: it Base64-decodes, makes the same crypt call
     * with the same key, then parses the JSON with Gson.
     */
    public static String createEncryptedBackup(Context context) {
        String settingsJsonString = toJson(collectSettings(context));
        String encrypted = CipherUtils.crypt(
                settingsJsonString, "BACKUP_KEY_PLACEHOLDER");
        return Base64Utils.encodeBase64(encrypted);
    }

    private static void fillLockSettings(Context context, BackupSettings backupSettings) {
        backupSettings.setLockSwitchOn(LockSettings.isLockEnabled(context));
        backupSettings.setLockEmail(LockSettings.getEmail(context));
        backupSettings.setLockPasswd(LockSettings.getPassword(context));
        backupSettings.setLockPhone(LockSettings.getPhone(context));

    }

    private static void fillRuleList(Context context, BackupSettings backupSettings) {
        List<TimingRule> allRules = ruleDao.getAllRules(context);
        if (allRules == null) {
            return;
        }
        // The rule JSON is kept Base64-encoded in a string field, and restoreRules decodes it
        // before parsing.
        backupSettings.setStrRuleList(Base64Utils.encodeBase64(JsonListUtils
                .toTimingRuleJson(allRules)));
    }

    private static void fillMasterSwitch(Context context, BackupSettings backupSettings) {
        String masterSwitchStr = SettingsStore.getInstance(context)
                .getValue("autoswitch");
        if (masterSwitchStr == null) {
            return;
        }
        // Boolean.valueOf accepts only "true", in any case. Any other value, such as "yes", leaves
        // the master switch field untouched.
        Boolean masterSwitch = Boolean.valueOf(masterSwitchStr);
        if (masterSwitch) {
            backupSettings.setMasterSwitch(true);
        }
    }

    private static void fillWxNumbers(Context context, BackupSettings backupSettings) {
        List<String> wxNumbers = WxUtils.loadNumbers(context);
        backupSettings.setWxNumbersJson(JsonListUtils
                .toStringListJson(wxNumbers));
    }

    /**
     * Returns false only when the input is null. Failures inside restoreRules are logged there,
     * and the method still returns true.
     */
    public static boolean restore(Context context, BackupSettings backupSettings) {
        if (backupSettings == null) return false;
        restoreSwitches(context, backupSettings);
        restoreRules(context, backupSettings);
        restoreLockSettings(context, backupSettings);
        restoreWxNumbers(context, backupSettings);
        return true;
    }

    /**
     * The fileName argument is decoded directly as the Base64 text that createEncryptedBackup
     * produced; nothing is read from a file.
     */
    public static boolean restoreFromString(Context context, String fileName) {

        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            String encodedData = fileName;
            String base64Decoded = Base64Utils.decodeBase64(encodedData);
            // A null or empty decoded text stops the restore here, before decryption.
            if (!StringUtils.isNotEmpty(base64Decoded)) {
                return false;
            }
            String jsonData = CipherUtils.crypt(base64Decoded, "BACKUP_KEY_PLACEHOLDER");
            BackupSettings importedSettings = gson.fromJson(jsonData, BackupSettings.class);
            if (importedSettings != null) {
                return restore(context, importedSettings);
            }
        } catch (Exception ex) {
            // Any failure along the way, from bad Base64 to malformed JSON, is caught and logged,
            // and the method then returns false.
            AppLog.logErrorLocal("", ex);
        }
        return false;
    }

    private static void resetLastChanged(Context context) {
        lastChangedTime = 0L;
        SettingsStore.getInstance(context).saveValue("DB_LAST_CHANGED",
                String.valueOf(lastChangedTime));
    }

    /**
     * autoswitch is always overwritten, so a backup whose master switch is false turns the switch
     * off. Net numbers are replaced only when the backup holds a value for them.
     */
    private static void restoreSwitches(Context context, BackupSettings backupSettings) {
        SettingsStore.getInstance(context).saveValue("autoswitch",
                String.valueOf(backupSettings.isMasterSwitch()));
        if (backupSettings.getNetNumbers() != null) {
            SettingsStore.getInstance(context).saveValue(
                    "DB_NET_NUMBERS", backupSettings.getNetNumbers());
        }
        // The NET_CONFIG_CHANGED broadcast is sent even when the net numbers were not changed.
        BroadcastSender.sendBroadcast(context,
                "com.zhaocw.wozhuan3.NET_CONFIG_CHANGED");

    }

    private static void restoreLockSettings(Context context, BackupSettings backupSettings) {
        // This step can only turn the lock switch on; a false in the backup leaves the current
        // switch as it was. Each null lock field also keeps its stored value.
        if (backupSettings.isLockSwitchOn()) {
            SettingsStore.getInstance(context).saveValue("DB_LOCK_SWITCH", "true");
        }
        if ((backupSettings.getLockPasswd() != null)) {
            SettingsStore.getInstance(context).putMapEntry("DB_LOCK_SETTINGS_MAP", "passwd", backupSettings.getLockPasswd());
        }
        if ((backupSettings.getLockEmail() != null)) {
            SettingsStore.getInstance(context).putMapEntry("DB_LOCK_SETTINGS_MAP", "email", backupSettings.getLockEmail());
        }
        if ((backupSettings.getLockPhone() != null)) {
            SettingsStore.getInstance(context).putMapEntry("DB_LOCK_SETTINGS_MAP", "phone", backupSettings.getLockPhone());
        }

    }

    private static void restoreRules(Context context, BackupSettings backupSettings) {
        try {
            List<TimingRule> allRules = JsonListUtils
                    .fromTimingRuleJson(Base64Utils
                            .decodeBase64(backupSettings.getStrRuleList()));
            if (allRules == null) return;
            for (TimingRule rule : allRules) {
                // Every restored rule gets the current time as its update time, replacing the
                // value it had in the backup.
                rule.setUpdateTime(System.currentTimeMillis());
            }
            // The rule store receives the license's validity along with the rules.
            ruleDao.restore(context, allRules, LicenseManager.isLicenseValid(context));
            BroadcastSender.sendBroadcast(context,
                    "com.zhaocw.wozhuan3.NET_CONFIG_CHANGED");
            AppLog.logDebug(context, "restore rules ok:" + allRules.size());
        } catch (Exception ex) {
            // Errors are only logged, so the lock and Wx number steps of restore still run
            // afterwards.
            String sst = ex.getMessage();
            AppLog.logErrorLocal(sst, ex);
        }

    }

    private static void restoreWxNumbers(Context context, BackupSettings backupSettings) {

        // The backed-up JSON is stored first and then read back through WxUtils.loadNumbers, so
        // the cap below works on the parsed list.
        SettingsStore.getInstance(context).saveValue("DB_WX_NUMBERS", backupSettings.getWxNumbersJson());
        List<String> numbers = WxUtils.loadNumbers(context);
        // When more numbers are stored than getSendLimit allows, only the first ones up to the
        // limit are kept. For example, 5 numbers with a limit of 3 keep the first 3, which are
        // then rewritten to DB_WX_NUMBERS.
        if (CollectionUtils.isNotEmpty(numbers)
                && numbers.size() > LicenseManager
                .getSendLimit(context)) {
            List<String> wxNumbers = new ArrayList<>();
            for (int j = 0; j < LicenseManager
                    .getSendLimit(context); j++) {
                if ((j > numbers.size() - 1)) {
                    continue;
                }
                wxNumbers.add(numbers.get(j));
            }
            String sst = JsonListUtils
                    .toStringListJson(wxNumbers);
            SettingsStore.getInstance(context).saveValue(
                    "DB_WX_NUMBERS", sst);
        }
    }


    private static String toJson(BackupSettings backupSettings) {
        String jsonData = gson.toJson(backupSettings);
        return jsonData;
    }

    public static void markLastChanged(Context context) {
        lastChangedTime = System.currentTimeMillis();
        SettingsStore.getInstance(context).saveValue("DB_LAST_CHANGED",
                String.valueOf(lastChangedTime));
    }

    /**
     * Keeps a JSON map from a day string to true. Today's key is added or overwritten and earlier
     * days stay, so the map gains one entry for each distinct day this runs.
     */
    public static void updateDailyBackupState(Context context) {
        try {
            String today = TimeUtils.formatDay(System.currentTimeMillis());
            String mapString = SettingsStore.getInstance(context).getValue("BACKUP_DAILY_STATE_MAP");
            Map<String, Boolean> statMap = null;
            if (mapString != null) {
                statMap = JsonListUtils.fromBooleanMapJson(mapString);
            } else {
                statMap = new HashMap<String, Boolean>();
            }
            statMap.put(today, true);
            SettingsStore.getInstance(context).saveValue("BACKUP_DAILY_STATE_MAP",
                    JsonListUtils.toBooleanMapJson(statMap));
        } catch (Exception ex) {
            // A failure, such as stored JSON that cannot be parsed, is only logged, and the stored
            // map is left as it was.
            AppLog.logErrorLocal("error update daily backup state map," + ex.getMessage(), ex);
        }
    }
}
