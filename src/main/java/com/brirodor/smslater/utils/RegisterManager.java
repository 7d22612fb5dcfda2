package com.brirodor.smslater.utils;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.Event;
import com.brirodor.smslater.domain.RegResponse;
import com.zhaocw.wozhuan3.common.domain.DefaultLicense;
import com.zhaocw.wozhuan3.common.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;


/**
 * Single registration client. It supplies the request label and is the default callback, and it
 * holds the context and callback of the latest call.
 */
public class RegisterManager implements ResultCallback, Labeled {
    private static Gson gson = new Gson();
    private static RegisterManager instance;
    private static TimingRuleManager statsStore;
    private Context context;
    private ResultCallback callback;
    private boolean forceCheck;

    private RegisterManager(){
    }

    /**
     * Only an already invalid license is invalidated. A valid one is left alone even when the
     * server flags the version disabled.
     */
    private void handleDisabled(){
        if(LicenseManager.isLicenseValid(context)){
            return;
        }
        LicenseManager.invalidateLicense(context);
        AppLog.logDebug(context,"version disabled.");
    }

    public static RegisterManager getInstance(){
        if(instance==null){
            instance=new RegisterManager();
        }
        return instance;
    }

    public static String getUserMobile(Context context){
        return SettingsStore.getInstance(context).getValue("user.mobile");
    }

    /**
     * A missing LC_HASH is sent as an empty string, and webUserName is sent only when not blank.
     */
    private static Properties buildOtherProps(Context context){
        Properties props=new Properties();
        props.setProperty("monthAutoReplyCount", String.valueOf(UseStatReporter.getAutoReplyMonthCount(context)));

        String lc_json_hash=SettingsStore.getInstance(context).getValue("LC_HASH");
        if(lc_json_hash==null){
            lc_json_hash="";
        }

        props.setProperty("lc_json_hash", lc_json_hash);
        String lcKeyInfo=Base64Utils.encodeBase64(DefaultLicense.getLcKeyInfo(LicenseManager.getLicense(context)));
        props.setProperty("lc_key_info", lcKeyInfo==null?"":lcKeyInfo);
        String webUserName=ForwardWebSettings.getFwdWebUserName(context);
        if(org.apache.commons.lang3.StringUtils.isNotBlank(webUserName)) {
            props.setProperty("webUserName", webUserName);
        }
        props.setProperty("clientType", "netty2");
        props.setProperty("isCN", "true");
        props.setProperty("appType","timer");
        props.setProperty("proEn", String.valueOf(DeviceUtils.isProEnFamily(context)));
        return props;
    }

    /**
     * Returns [mobile, nickname], with a slot left null when unset. The whole result is null only
     * if the store throws.
     */
    public static String [] getUserInfo(Context context){
        String info[]=null;
            try {
                String nickName = SettingsStore.getInstance(context).getValue("user.nickname");
                String mobileNumber = SettingsStore.getInstance(context).getValue("user.mobile");
                info=new String[2];
                if(mobileNumber!=null) {
                    info[0] = mobileNumber;
                }
                if(nickName!=null) {
                    info[1] = nickName;
                }
            }catch(Exception ex){
                // ignore
            }
        return info;
    }
    public static User buildUser(Context context){
        if(statsStore==null){
            statsStore=new TimingRuleManager();
        }
        User user=new User();
        user.setOsVersion(System.getProperty("os.version")+"("+ Build.VERSION.INCREMENTAL+")");
        user.setOsApiLevel(Build.VERSION.SDK);
        user.setDevice(Build.DEVICE);
        user.setBrand(Build.BRAND);
        user.setHardware(Build.HARDWARE);
        user.setManu(Build.MANUFACTURER);
        user.setModel(Build.MODEL);
        user.setProduct(DeviceUtils.getAppChannel(context));
        user.setDeviceId(App.getDeviceId(context));
        user.setFwdCount(UseStatReporter.getAutoReplyMonthCount(context));
        user.setRuleCount(statsStore.countAll(context));
        user.setCreateTime(System.currentTimeMillis());
        user.setLastLoginTime(System.currentTimeMillis());
        user.setVersion(App.getVersionName(context));
        user.setOtherProps(buildOtherProps(context));
        user.setUserName("later");
        try {
            String nickName = SettingsStore.getInstance(context).getValue("user.nickname");
            String mobileNumber = SettingsStore.getInstance(context).getValue("user.mobile");
            if(mobileNumber!=null) {
                user.setMobileNumber(mobileNumber);
            }
            if(nickName!=null) {
                user.setUserName(nickName);
            }
        }catch(Exception ex){
            // ignore
        }
        return user;
    }

    /**
     * to check if there is nick name and mobile info ready.
     */
    public static boolean hasUserInfo(Context context,boolean checkName){
        // A mobile number is always required. checkName additionally requires the nickname.
        String[] infos=getUserInfo(context);
        if(infos==null||infos.length!=2||infos[0]==null){
            return false;
        }
        if(!checkName){
            if(infos[0]==null){
                return false;
            }
        }else{
            if(infos[1]==null){
                return false;
            }
        }
        return true;
    }

    private void sendRegister(Context context){
        if(!NetworkUtils.isNetworkConnected(context)){
            AppLog.appendDebug("warning ,reg auto reply failed,no network to register.");
            return;
        }
        // 要异步注册
        String regUrl=ServerUrls.getSmsServiceUrl(context);
        String regRounUrl=regUrl+"/regAutoReply";
        AppLog.appendDebug("regsitering to server:"+regRounUrl);
        try {
            // A caller-supplied callback replaces this one, so markRegistered and applyResponse in
            // onSuccess then never run for that request.
            RegisterTask postTask = new RegisterTask(context, callback == null ? this : callback, this);
            postTask.execute(regRounUrl);
        }catch(Throwable ex){
            // ignore
        }
    }

    /**
     * Keys are day plus hour. When the current key is absent, the map is rebuilt, so only the
     * current hour's entry is kept and older ones are dropped.
     */
    private void markRegistered(){
        String progress= TimeUtils.formatTodayCompact()+TimeUtils.formatCurrentHour();
        Map<String,Boolean> regState=JsonListUtils.fromBooleanMapJson( SettingsStore.getInstance(context).getValue("REGISTER_STATE"));
        if(regState==null||regState.get(progress)==null){
            regState=new HashMap<>();
        }
        regState.put(progress,true);
        SettingsStore.getInstance(context).saveValue("REGISTER_STATE",JsonListUtils.toBooleanMapJson(regState));
        SettingsStore.getInstance(context).saveValue("REGISTER_LAST_TIME", String.valueOf(System.currentTimeMillis()));
    }
    private void saveLicenseJson(String lcJson){
        LicenseManager.applyLicense(context,lcJson);
    }

    /**
     * Stores the first value (an empty stored value counts as unset), and afterwards only lowers it. With 30 stored, 40 is ignored and 20
     * is saved. An unparsable stored value blocks updates.
     */
    private void saveRemainDays(int remainDays){
        String remainDaysStr= SettingsStore.getInstance(context).getValue("DB_LC_REMAIN_DAYS");
        try{
            if(remainDaysStr==null||remainDaysStr.isEmpty()){
                SettingsStore.getInstance(context).saveValue("DB_LC_REMAIN_DAYS", String.valueOf(remainDays));
            }else{
                int currRemain=Integer.parseInt(remainDaysStr);
                if(currRemain>=remainDays){
                    SettingsStore.getInstance(context).saveValue("DB_LC_REMAIN_DAYS", String.valueOf(remainDays));
                }
            }
        }catch (Exception ex){
            // ignore
        }
    }

    private void applyFwdByNetRemain(String fwdByNetRemainCount){
    }

    private void applyFwdByNetTotal(String fwdByNetTotalCount){
    }

    private void applyMonthAutoReply(String monAutoReplyCount){
        int fwdMonthCountLocal= UseStatReporter.getAutoReplyMonthCount(context);
        try{
            int total = Integer.parseInt(monAutoReplyCount);
            if(fwdMonthCountLocal==0&&fwdMonthCountLocal<total){
                UseStatReporter.setAutoReplyCount(context,fwdMonthCountLocal+total);
            }
        }catch(Exception ex){
            // ignore
        }
    }

    /**
     * Format is count, then "-wx-", then days. Without the marker, both values are removed.
     * "5-wx--2" stores count 5 and days 0. A non-numeric day count stores nothing.
     */
    private void applyWxExtra(String wxExtraInfo){
        if(wxExtraInfo.indexOf("-wx-")==-1){
            SettingsStore.getInstance(context).removeValue("DB_WX_EXTRA_COUNT");
            SettingsStore.getInstance(context).removeValue("DB_WX_EXTRA_RDAYS");
            return;
        }
        try{
            String arr[]=wxExtraInfo.split("-wx-");
            int toAddDays=Integer.parseInt(arr[1]);
            SettingsStore.getInstance(context).saveValue("DB_WX_EXTRA_COUNT",arr[0]);
            if(toAddDays>=0){
                SettingsStore.getInstance(context).saveValue("DB_WX_EXTRA_RDAYS",arr[1]);
            }else{
                SettingsStore.getInstance(context).saveValue("DB_WX_EXTRA_RDAYS","0");
            }
            AppLog.appendDebug("update local wxExtra ok:"+toAddDays+",count="+arr[0]);
        }catch(Exception ex){
            // ignore
        }
    }

    /**
     * Fills nickname and mobile only when both are unset. The value must split on "#$#$" into
     * exactly two parts.
     */
    private void applyLastRegInfo(String lastRegInfo){
        if(lastRegInfo!=null){
            String nickName = SettingsStore.getInstance(context).getValue("user.nickname");
            String mobile = SettingsStore.getInstance(context).getValue("user.mobile");
            if(nickName==null&&mobile==null){
                String[] regInfos=lastRegInfo.split("#\\$#\\$");
                if(regInfos!=null&&regInfos.length==2) {
                    SettingsStore.getInstance(context).saveValue("user.nickname",regInfos[0]);
                    SettingsStore.getInstance(context).saveValue("user.mobile",regInfos[1]);
                }
            }
        }
    }

    @Override
    public String getLabel() {
        return gson.toJson(buildUser(context));
    }

    @Override
    public void onError(Exception e) {
        AppLog.logErrorLocal("register error",e);
    }

    /**
     * Marks this hour as registered before parsing, so a reply that fails to parse still counts.
     */
    @Override
    public void onSuccess(String result) {
        AppLog.appendDebug("got reg response:"+result);
        markRegistered();
        RegResponse response=parseResponse(result);
        if(response!=null) {
            applyResponse(context,response);
        }
    }

    /**
     * Adopts ctx only when no context is set yet. Each section swallows its own failures so later
     * sections still run.
     */
    public void applyResponse(Context ctx,RegResponse response){
        if(response==null){
            return;
        }
        if(this.context==null&&ctx!=null){
            this.context=ctx;
        }
        if(response.isDisabled()){
            try{
                handleDisabled();
            }catch(Throwable ex){
                // ignore
            }
        }

        if(response.isBackup()){
            // try backup
            try{
                BackupUtils.backup(ctx);
            }catch(Throwable ex){
                // ignore
            }
        }

        String popupMessage=response.getPopupMessage();
        if(popupMessage!=null&&popupMessage.length()>0){
            try {
                SettingsStore.getInstance(this.context).saveValue("POPUP_MESSAGE",popupMessage);
                App.doNothing();
                // Shown-state is keyed by the message's hashCode. The notification appears unless
                // that flag reads true.
                String flagKey=String.valueOf(popupMessage.hashCode());
                String shownFlag = SettingsStore.getInstance(ctx).getMapValue("POPUP_MESSAGE_STATE_MAP",flagKey);
                if(shownFlag==null||!Boolean.valueOf(shownFlag)) {
                    NotificationHelper.showSmsNotification(ctx, ctx.getString(R.string.popup_info_title), popupMessage);
                }
            }catch(Throwable ex){
                // ignore
            }
        }

        // Queues the in-memory log entries as a type-4 "debug" event.
        if(response.isUploadDebugInfo()){
            if(NetworkUtils.isNetworkConnected(ctx)) {
                if (AppLog.getCount() > 0) {
                    List<String> entries=AppLog.getEntries();
                    if(entries!=null) {
                        String logInfos = JsonListUtils.toStringListJson(entries);
                        Event ev = new Event();
                        ev.setEventType(4);
                        ev.setDeviceId(App.getDeviceId(ctx));
                        ev.setEventName("debug");
                        Map<String,String> props=new HashMap<>();
                        props.put("debug",logInfos);
                        ev.setEventProps(props);
                        EventStore.saveTodoEvent(ctx,ev);
                        if(NetworkUtils.isNetworkConnected(ctx)) {
                            EventStore.initStore(ctx);
                        }
                    }
                }
            }
        }

        // FWD_BY_NET_ONLINE_MAP
        if(response.getOtherProps()!=null){
            String onlineRuleNumbers = (String) response.getOtherProps().get("onlineRuleNumbers");
            if(onlineRuleNumbers!=null){
                List<String> numerlineList=JsonListUtils.fromStringListJson(onlineRuleNumbers);
                if(numerlineList!=null&&numerlineList.size()>0){
                    // update
                    SettingsStore.getInstance(ctx).resetValue("FWD_BY_NET_ONLINE_MAP");
                    for(String number:numerlineList){
                        SettingsStore.getInstance(ctx).putMapEntry("FWD_BY_NET_ONLINE_MAP",number,"true");
                    }
                }
            }
            String rank = (String) response.getOtherProps().get("rank");
            if(rank !=null){
                if(rank.trim().length()>0) {
                    SettingsStore.getInstance(ctx).saveValue("FWD_RANK", rank);
                }
            }
            // The license is applied only when lc_json_update is exactly "true".
            String lc_json_update=(String) response.getOtherProps().get("lc_json_update");
            if(lc_json_update!=null){
                if(lc_json_update.equals("true")) {
                    saveLicenseJson((String) response.getOtherProps().get("lc_json"));
                }
            }

            String wxExtraInfo=(String) response.getOtherProps().get("wxExtraInfo");
            if(StringUtils.isNotEmpty(wxExtraInfo)){
                applyWxExtra(wxExtraInfo);
            }
            String monAutoReplyCount = (String) response.getOtherProps().get("monAutoReplyCount");
            if(monAutoReplyCount!=null){
                applyMonthAutoReply(monAutoReplyCount);
            }

            String fwdByNetRemainCount = (String) response.getOtherProps().get("fwdByNetRemainCount");
            if(fwdByNetRemainCount!=null){
                applyFwdByNetRemain(fwdByNetRemainCount);
            }
            String fwdByNetTotalCount = (String) response.getOtherProps().get("fwdByNetTotalCount");
            if(fwdByNetTotalCount!=null){
                applyFwdByNetTotal(fwdByNetTotalCount);
            }
            String lastRegInfo = (String) response.getOtherProps().get("lastRegInfo");
            if(lastRegInfo!=null){
                applyLastRegInfo(lastRegInfo);
            }
            String ldRemainDays = (String) response.getOtherProps().get("LCRemainDays");
            if(StringUtils.isNotEmpty(ldRemainDays)){
                try{
                    int days=Integer.parseInt(ldRemainDays);
                    // Values above 365 are ignored, and saveRemainDays only ever lowers the stored
                    // count.
                    if(days<=365) {
                        saveRemainDays(days);
                    }
                }catch(Exception ex){
                    // ignore
                }
            }
        }
    }

    /**
     * True only when the current day-and-hour slot was recorded by markRegistered.
     */
    public boolean isRegistered(Context context){
        String progress= TimeUtils.formatTodayCompact()+TimeUtils.formatCurrentHour();
        Map<String,Boolean> regState=JsonListUtils.fromBooleanMapJson( SettingsStore.getInstance(context).getValue("REGISTER_STATE"));
        return (regState!=null&&regState.get(progress)!=null)?regState.get(progress):false;
    }
    /**
     * Returns null for malformed JSON instead of throwing.
     */
    public RegResponse parseResponse(String response){
        RegResponse regRes=null;
        try {
            regRes=gson.fromJson(response, RegResponse.class);
        }catch(Throwable ex){
            // ignore
        }
        return regRes;
    }

    public void register(Context context,boolean forceCheck){
        registerWithCallback(context,forceCheck,null);
    }
    public void registerWithCallback(Context context,boolean forceCheck,ResultCallback extraCb){
        this.context=context;
        this.forceCheck=forceCheck;
        this.callback=extraCb;
        // With forceCheck set, nothing is sent once this hour is registered. Otherwise a request
        // is always sent.
        if(forceCheck) {
            if (isRegistered(context)) {
                return;
            }
            sendRegister(context);
        }else{
            sendRegister(context);
        }
    }
}
