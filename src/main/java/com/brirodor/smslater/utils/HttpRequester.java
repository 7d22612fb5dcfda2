/*
 * Wraps HttpClientFactory GET and POST calls for a context. Each method logs the QueryResult's
 * count and url, then returns the string from getUrl(), or an empty string when that value is
 * empty. GET passes an empty header map and an empty string. POST passes an empty header map, the
 * body, an empty string and false.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import app.model.QueryResult;
import com.google.gson.Gson;
import com.brirodor.base.utils.HttpClientFactory;
import com.brirodor.base.utils.StringUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

public class HttpRequester {
    private Gson gson = new Gson();

    public String get(Context context, String url) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        QueryResult queryResult = HttpClientFactory.get(context,url, new HashMap<String,String>(), "");
        AppLog.logDebug(context, "okhttp getmessage result is " + queryResult.getCount() +"," + queryResult.getUrl());
        // An empty getUrl() is turned into "" here, so the caller gets a string to compare rather
        // than the raw field.
        if (StringUtils.isNotEmpty(queryResult.getUrl())) {
            return queryResult.getUrl();
        }
        return "";
    }

    /**
     * Unlike get, this declares a bare Exception, so whatever HttpClientFactory.post throws
     * reaches the caller unchanged.
     */
    public String post(Context context, String url, String content) throws Exception {
        HashMap<String,String> headers = new HashMap<String,String>();
        QueryResult queryResult = HttpClientFactory.post(context,url, headers, content, "",false);

        AppLog.logDebug(context, "okhttp postmessage result is " + queryResult.getCount() +"," + queryResult.getUrl());
        if (StringUtils.isNotEmpty(queryResult.getUrl())) {
            return queryResult.getUrl();
        }
        return "";
    }
}
