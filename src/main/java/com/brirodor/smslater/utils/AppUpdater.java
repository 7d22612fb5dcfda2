/*
 * Checks a server for a newer app version, downloads the APK and offers to install it.
 * startUpdateCheck or checkServerVersion sends the query through UrlQueryTask with this object as
 * listener. onResult parses the reply into VersionInfo and hands it to handleServerVersion, which
 * compares versions through isNewerVersion and versionToNumber. A newer version goes to
 * handleNewVersion, which downloads the APK (asking first when off Wi-Fi) or, when the file is
 * already in external storage, shows the install dialog. The manualCheck flag decides whether the
 * user sees status toasts, and a saved postpone time plus a static last-prompt time limit how
 * often updates are offered.
 */
package com.brirodor.smslater.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.brirodor.base.utils.FileDownloader;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.VersionInfo;

import java.io.File;

import app.send.UrlQueryTask;

public class AppUpdater implements ResultListener {
    private static HttpRequester helper = new HttpRequester();
    /**
     * Used by onResult to parse the server reply and by the download path to store VersionInfo as
     * JSON.
     */
    private static Gson gson = new Gson();
    private static String storageDir = Environment.getExternalStorageDirectory().getPath();
    /**
     * Time in milliseconds of the last install dialog, shared by all instances; 0 means none yet
     * and lets the first prompt through.
     */
    public static long lastPromptTime = 0;
    /**
     * Set by startUpdateCheck and read again by handleServerVersion just before comparing.
     */
    private String localVersion;
    /**
     * True when the user asked for the check; only then do the callbacks that follow show status
     * toasts.
     */
    private boolean manualCheck;

    /**
     * A missing or empty server version does nothing, and a local or server version of two
     * characters or fewer also stops silently. Equal trimmed versions, or a server version not
     * judged newer, give the already-latest toast, but only on a manual check.
     */
    private void handleServerVersion(Context context, VersionInfo info) {
        String serverVersion = info.getVersion();
        Log.i("smslater",  "check ok,start update...");
        if (serverVersion != null && serverVersion.length() > 0) {
            try {
                // If this throws, the value read by startUpdateCheck stays in place.
                localVersion = App.getVersionNameOrNull(context);
            } catch (Exception e) {
            }
            if (localVersion == null || localVersion.length() <= 2 || serverVersion.length() <= 2) {
                return;
            }
            // Trimmed text equality settles the plain case before the numeric comparison runs.
            if (!localVersion.trim().equals(serverVersion.trim())) {
                if (isNewerVersion(context, localVersion, serverVersion)) {
                    handleNewVersion(context, localVersion, info);
                } else {
                    if (manualCheck) {
                        try {
                            Toast.makeText(context, R.string.alread_latest_version, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }
                }
            } else {
                if (manualCheck) {
                    try {
                        Toast.makeText(context, R.string.alread_latest_version, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }


    /**
     * Fetches the home URL plus "/" plus the file name on a background thread. Progress value 1
     * shows the start toast on the main thread. On failure, -1 shows the error toast, and the null
     * result makes onPostExecute show it as well. On success the full VersionInfo is saved as JSON
     * under DB_UPDATE_READY, and a notification reports the finished download.
     */
    private void downloadApk(final Context context, final VersionInfo info, final String apkName) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    publishProgress(1);
                    Log.i("smslater",  "start downloading new version:" + info.getVersion().trim() + " apk...");
                    String apkFilePath = FileDownloader.download(ServerUrls.getHomeUrl(context) + "/" + apkName, null, apkName);
                    return apkFilePath;
                } catch (Exception e) {
                    Log.e("smslater",  "error when download apk", e);
                }
                publishProgress(-1);
                return null;
            }

            @Override
            protected void onPostExecute(Object nameObj) {
                if (nameObj == null) {
                    try {
                        Toast.makeText(context, context.getString(R.string.err_download), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("smslater",  "", e);
                    }
                    return;
                }
                Log.i("smslater",  "download ok:" + apkName);
                SettingsStore.getInstance(context).saveValue("DB_UPDATE_READY", gson.toJson(info));
                NotificationHelper.showSmsNotification(context, context.getString(R.string.new_version), context.getString(R.string.version_download_ok));
            }

            @Override
            protected void onProgressUpdate(Object[] updateState) {
                if (updateState != null) {
                    // The cast relies on publishProgress receiving an Integer, as both calls above
                    // pass.
                    if ((Integer) (updateState[0]) == 1) {
                        try {
                            Toast.makeText(context, R.string.start_download, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            AppLog.logErrorLocal("onProgressUpdate exception " + e.getMessage(), e);
                        }
                    } else if ((Integer) (updateState[0]) == -1) {
                        try {
                            Toast.makeText(context, context.getString(R.string.err_download), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("smslater",  "", e);
                        }
                    }

                }
            }

        }.execute();
    }


    /**
     * Stores now plus seven days (1000 * 24 * 3600 * 7 = 604,800,000 ms, which fits in an int) as
     * minTime. shouldCheckUpdate then reports false until that moment passes, so isNewerVersion
     * answers false for a week.
     */
    private void savePostponeTime(Context context) {
        String EXPIRE_TAG = "minTime";
        long latestTime = System.currentTimeMillis() + 1000 * 24 * 3600 * 7;
        SettingsStore.getInstance(context).putMapEntry("UPDATE_SETTINGS_MAP", EXPIRE_TAG, String.valueOf(latestTime));
    }

    /**
     * Starts the asynchronous query. The reply comes back through onResult because this object is
     * passed as the listener, and the device id is sent as a query parameter.
     */
    private void requestServerVersion(Context context) {
        if (manualCheck) {
            try {
                Toast.makeText(context, R.string.version_checking, Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
        UrlQueryTask queryTask = new UrlQueryTask(context, this);
        queryTask.execute(ServerUrls.getSmsServiceUrl(context) + "/versionEn?deviceId=" + App.getDeviceId(context));
    }

    /**
     * Returns false while the current time is at or before the saved minTime, for example three
     * days after postponing. A missing, non-numeric or unparsable value allows the check.
     */
    private static boolean shouldCheckUpdate(Context context) {
        long now = System.currentTimeMillis();
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String dbTimeStr = settingsStore.getMapValue("UPDATE_SETTINGS_MAP", "minTime");

        // 获取升级控制时间
        if (dbTimeStr != null && StringUtils.isNumeric(dbTimeStr)) {
            try {
                long dbTime = Long.parseLong(dbTimeStr);
                if (now <= dbTime) return false;
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * A valid license makes this return false before any comparison. A single trailing newline is
     * cut from the server version, and versionToNumber also trims each part. Both versions must
     * parse and the postpone window must have passed. The server number must then be strictly
     * greater: 1.9.2 against 1.10 gives 1000900020000 < 1001000000000, so the result is true.
     */
    public static boolean isNewerVersion(Context context, String localVersion, String newVersion) {
        if (LicenseManager.isLicenseValid(context)) {
            return false;
        }
        if (newVersion == null || newVersion.trim().length() == 0) {
            return false;
        }
        if (newVersion.endsWith("\n")) {
            newVersion = newVersion.substring(0, newVersion.length() - 1);
        }
        long localNumber = versionToNumber(localVersion);
        long serverNumber = versionToNumber(newVersion);
        if (localNumber != -1 && serverNumber != -1) {
            if (!shouldCheckUpdate(context)) {
                return false;
            }
            if ((serverNumber - localNumber) > 0) { // 如果服务器上的升级版本号大于当前安装的版本号
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through the 30-minute limit in showUpdateDialog.
     */
    public static void promptUpdate(Context context, VersionInfo info) {
        showUpdateDialog(context, info, false);
    }

    /**
     * Shows the install dialog unless one was shown less than 30 minutes (1,800,000 ms) ago;
     * ignoreLastPromptTime skips that wait. The timestamp is set before the dialog is built, so a
     * dialog that fails to show still counts as a prompt.
     */
    public static void showUpdateDialog(final Context context, final VersionInfo info, final boolean ignoreLastPromptTime) {
        long now = System.currentTimeMillis();
        if (ignoreLastPromptTime || (lastPromptTime == 0 || (now - lastPromptTime) > 30 * 60 * 1000)) {
            Log.d("smslater",  "in prompt updating ...");
            lastPromptTime = System.currentTimeMillis();
            // Same name pattern that handleNewVersion checks for, so the dialog points at the file
            // found at the external storage root.
            final String upgradeFileName = "wozhuan2-" + info.getVersion().trim() + "-signed-aligned.apk";
            final File file = new File(Environment.getExternalStorageDirectory() + "/" + upgradeFileName);
            // The description uses @@ as a line separator, and each part becomes one line of the
            // message.
            String[] parts = info.getDesc().split("@@");
            StringBuffer buffer = new StringBuffer();
            for (String s : parts) {
                buffer.append(s + "\n");
            }
            try {
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.new_version) + " " + info.getVersion())
                        .setMessage(buffer.toString())
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The file is exposed through a FileProvider under the authority
                                // of the package name plus .fileprovider. The read grant flag lets
                                // the installer open the content URI.
                                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                                context.startActivity(intent);
                                EventReporter.reportEvent("UPDATE_REAL");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            } catch (Exception e) {
                AppLog.logErrorLocal("prompt upgrade exception:" + e.getMessage(), e);
            }
            Log.i("smslater",  "alerted update");
        } else {
            Log.w("smslater",  "in lastPrompt update time.This prompty cancelled");
        }

    }

    /**
     * Reached only for a version judged newer. A missing APK is downloaded at once on Wi-Fi or
     * after a confirm dialog on mobile data; with no network, a toast is shown instead. An APK
     * that already exists goes straight to the install prompt.
     */
    private void handleNewVersion(final Context context, String localVersion, final VersionInfo info) {
        EventReporter.reportEvent("UPDATE_CONFIRMED");
        final String upgradeFileName = "wozhuan2-" + info.getVersion().trim() + "-signed-aligned.apk";
        File file = new File(Environment.getExternalStorageDirectory() + "/" + upgradeFileName);
        boolean isUpgradeFileExist = file.exists();
        if (!isUpgradeFileExist) { // 如果不存在，则进入下载升级文件的逻辑
            Log.d("smslater",  "update file not exist ,start downloading file");
            if (NetworkUtils.isNetworkConnected(context)) {
                if (!NetworkUtils.isWifiConnected(context)) {
                    new AlertDialog.Builder(context).setTitle(context.getString(R.string.prompt_version) + " " + info.getVersion())
                            .setMessage(R.string.prompt_use_gprs)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    downloadApk(context, info, upgradeFileName);
                                }
                            })
                            .setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Postponing needs a valid license; without one, a toast
                                    // explains and no postpone time is saved.
                                    if (!LicenseManager.isLicenseValid(context)) {
                                        Toast.makeText(context, R.string.msg_vip_only, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    savePostponeTime(context);
                                    Toast.makeText(context, R.string.version_delay, Toast.LENGTH_LONG).show();

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                } else {
                    downloadApk(context, info, upgradeFileName);
                }
            } else {
                try {
                    Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        } else {//如果存在，则提示是否安装升级
            Log.d("smslater",  "update file exist,start prompt update");
            promptUpdate(context, info);
        }
    }

    @Override
    public void onStart() {

    }

    /**
     * Parses a String version to a long value for comparing.
     * in: "1.9.2"
     * out:1000900020000 (four parts of four digits each, missing parts count as 0)
     *
     * @param stringVersion to be parsed
     * @return the parts as a number, or -1 if there is no dot or it can't be parsed
     */
    public static long versionToNumber(String stringVersion) {
        long ret = -1;
        if (stringVersion == null || stringVersion.indexOf('.') == -1) {
            return ret;
        }

        String[] nums = stringVersion.split("\\.");
        try {
            long number = 0;
            // Always fills four slots of four decimal digits and ignores any parts past the
            // fourth. Ordering holds only while each part stays below 10000. A non-numeric part
            // such as "beta" throws, which leaves ret at -1.
            for (int i = 0; i < 4; i++) {
                number = number * 10000 + (i < nums.length ? Long.parseLong(nums[i].trim()) : 0);
            }
            ret = number;
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * Query failures stop here, so a manual check shows no result toast in that case.
     */
    @Override
    public void onError(Exception error) {

    }

    /**
     * Gson gives null for an empty reply, which a manual check reports as already latest. The
     * reply is saved as SERVER_VERSION only after handleServerVersion returns normally. Any
     * exception, including malformed JSON, is only logged.
     */
    @Override
    public void onResult(Context context, String responseText) {
        try {
            VersionInfo info = gson.fromJson(responseText, VersionInfo.class);
            if (info != null) {
                handleServerVersion(context, info);
                SettingsStore.getInstance(context).saveValue("SERVER_VERSION", gson.toJson(info));
            } else {
                if (manualCheck) {
                    Toast.makeText(context, R.string.alread_latest_version, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            Log.e("smslater",  "error when handle server version", ex);
        }
    }

    /**
     * Runs an empty background step and then calls requestServerVersion from onPostExecute on the
     * main thread. manualCheck is left as it was, so toasts follow the last startUpdateCheck call,
     * which is false on a fresh instance.
     */
    public void checkServerVersion(final Context context) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    Log.i("smslater",  "start check server version...");
                } catch (Exception e) {
                    Log.e("smslater",  e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object nameObj) {
                try {
                    requestServerVersion(context);
                } catch (Exception e) {
                    Log.e("smslater",  e.getMessage() + "");
                }
            }
        }.execute();
    }

    /**
     * Records whether the user asked for the check before anything else, because every later toast
     * reads that flag.
     */
    public void startUpdateCheck(final Context context, boolean manualCheck) {
        this.manualCheck = manualCheck;
        Log.d("smslater",  "update service started");
        if (!NetworkUtils.isNetworkConnected(context)) {
            Log.w("smslater",  "network not connected,update cancelled.");
            if (manualCheck) {
                try {
                    Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
            return;
        }
        if (manualCheck) {
            try {
                Toast.makeText(context, R.string.check_update, Toast.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
        try {
            // Any exception from reading the version or starting the query is only logged.
            localVersion = App.getVersionNameOrNull(context);
            requestServerVersion(context);
        } catch (Exception e) {
            Log.e("smslater",  e.getMessage() + "");
        }
    }
}
