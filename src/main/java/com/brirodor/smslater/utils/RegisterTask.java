/*
 * Runs one registration request off the main thread and reports the reply. doInBackground builds
 * the payload from the Labeled provider, encrypts it and posts it, then onPostExecute hands the
 * text or the recorded exception to the ResultCallback.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import app.text.CipherUtils;
import com.zhaocw.wozhuan3.common.domain.Reg3Req;

public class RegisterTask extends AsyncTask<String,Object,String> {
    private final ResultCallback callback;
    private final Labeled infoProvider;
    private final Context context;
    /**
     * Written by sendRegistration on the background thread and read afterwards in deliverResult,
     * where it separates a failed post from a skipped one.
     */
    Exception error;
    private static HttpRequester httpPoster = new HttpRequester();
    private static Gson gson = new Gson();

    public RegisterTask(Context context,ResultCallback cb, Labeled provider){
        callback = cb;
        infoProvider = provider;
        this.context=context;
    }

    /**
     * Returns null without any request until privacy is agreed. Otherwise the label is encrypted
     * with the key "regAutoReply", wrapped in a Reg3Req as JSON and posted to the first URL; any
     * exception is kept in error and null is returned.
     */
    protected String sendRegistration(String... urls) {
        try{
            if(!DeviceUtils.isPrivacyAgreed(context)){
                return null;
            }
            String param = infoProvider.getLabel();
            Reg3Req request=new Reg3Req();
            request.setReqJson(CipherUtils.crypt(param,"regAutoReply"));
            String reqJson=gson.toJson(request);
            return httpPoster.post(context,urls[0], reqJson);
        }catch(Exception ex){
            error = ex;
            return null;
        }
    }
    /**
     * A non-empty reply goes to onSuccess trimmed. A null or empty reply calls onError only when
     * an exception was recorded, so the privacy skip or an empty server reply reaches no callback.
     */
    protected void deliverResult(String result){
        if(result!=null && result.length()>0){
            if(callback!=null){
                callback.onSuccess(result.trim());
            }
        }else{
            if(error!=null){
                if(callback!=null){
                    callback.onError(error);
                }
            }
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        return sendRegistration(urls);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
