/*
 * Posts a JSON string to a backend address through the shared Volley queue and hands the reply to
 * a LogCallback. A helper tells whether a reply parses as a successful IFaceResponse. postJson
 * only enqueues the request, and both callbacks run later from Volley. The anonymous StringRequest
 * subclass fixes the body, content type and headers.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.ServerUrls;
import com.zhaocw.wozhuan3.common.domain.IFaceResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class JsonHttpClient {
    private static Gson gson = new Gson();

    /**
     * onSuccess gets the body decoded as UTF-8. onFailure runs only for a non-null VolleyError. If
     * re-decoding fails, neither callback runs.
     */
    public static void postJson(Context context, String url, String json, LogCallback callback) throws AuthFailureError {
        // The given url is passed through ServerUrls.backend before use, and the request is sent
        // as a POST.
        StringRequest request = new StringRequest(Request.Method.POST, ServerUrls.backend(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String responseString;
                        try {
                            // When a reply names no charset, Volley has already decoded it as
                            // ISO-8859-1. Encoding it back that way maps each char to one byte,
                            // and those bytes are then read as UTF-8.
                            responseString = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            callback.onSuccess(responseString);
                        } catch (UnsupportedEncodingException e) {
                            AppLog.logErrorLocal("", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            AppLog.logErrorLocal("error when post " + url + "," + error.getMessage(), error);
                            // The callback gets the message and the error's cause, not the
                            // VolleyError itself, so details such as error.networkResponse are not
                            // passed on.
                            callback.onFailure(error.getMessage(), error.getCause());
                        }
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                try {
                    // The body is the given JSON text as UTF-8 bytes, matching the charset named
                    // in getBodyContentType.
                    return json.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    AppLog.logErrorLocal("", uee);
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map getHeaders() {
                // Accept asks for JSON, and Content-Type repeats the value from
                // getBodyContentType.
                HashMap headers = new HashMap();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=UTF-8");
                return headers;
            }
        };
        // Queueing returns at once, so callers must wait for the callbacks rather than for this
        // method.
        VolleyManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Returns true only when non-empty text parses into a non-null IFaceResponse whose isSuccess()
     * is true. Empty input, a parse failure (logged) or a JSON null all give false.
     */
    public static boolean isSuccessResponse(String responseString) {
        if (StringUtils.isNotEmpty(responseString)) {
            try {
                IFaceResponse response = gson.fromJson(responseString, IFaceResponse.class);
                if (response != null && response.isSuccess()) {
                    return true;
                }
            } catch (Exception e) {
                AppLog.logErrorLocal("", e);
            }
        }
        return false;
    }
}
