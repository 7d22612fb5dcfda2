/*
 * Reads the net numbers kept as a JSON string list under "DB_NET_NUMBERS". A blank or absent
 * setting yields null, not an empty list, so callers must check for null before iterating.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.brirodor.smslater.db.SettingsStore;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class NetNumbers {
    private static Gson gson =new Gson();
    private static int maxCount=20;
    private static String emptyMark="---";
    private static Object lock=new Object();

    public static List<String> getNetNumbers(Context context){
        String s= SettingsStore.getInstance(context).getValue("DB_NET_NUMBERS");
        if(StringUtils.isNotBlank(s)){
            return JsonListUtils.fromStringListJson(s);
        }
        return null;
    }
}
