package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public final class LoginStateChecker {

    /**
     * Only the exact stored string "true" counts; null or any other value means not logged in.
     */
    public static boolean isLoggedIn(Context context) {
        String isLogin = SettingsStore.getInstance(context).getValue("DB_LOGIN_STATE");
        return isLogin != null && isLogin.equals("true");
    }
}
