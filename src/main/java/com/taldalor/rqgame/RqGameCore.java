/*
 * Drives the SDK's lifecycle from one static instance. init runs once: it sets the server URL,
 * restores the pending event queue into EventStore and builds the HTTP client. On first use it
 * then gathers device identifiers and registers once the OAID arrives or a timeout passes;
 * otherwise it restores the stored identifiers and sends a login event. Finally it starts the
 * one-second online timer and the 30-second resend loop on the calling thread's Looper. sendEvent
 * drops repeats of three events and hands the rest to EventCache under the EventStore class lock.
 */
package com.taldalor.rqgame;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.taldalor.rqgame.Datas.JsonStrObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class RqGameCore
{
    /**
     * Created eagerly at class load; other classes reach the core through this field.
     */
    public static RqGameCore instance = new RqGameCore();
    public boolean initialized = false;
    public RqGame.Event pidCallback = null;
    /**
     * Set by register and never cleared here, so every register call after the first does nothing.
     */
    public boolean registered = false;
    /**
     * Last value per deduplicated event name in this process; an entry is filled the first time
     * that name is sent.
     */
    public Map<String, String> lastEventValues = new HashMap<>();
    /**
     * Stores and persists the OAID and then calls register, which does nothing if the timeout task
     * registered first.
     */
    public OaidListener.OaidCallback oaidCallback = new OaidListener.OaidCallback() {
        @Override
        public void onOaid(String oaid)
        {
            GameInfo.oaid = oaid;
            RqGameInside.log(RqGameInside.LogType.info, null, "OAID:" + GameInfo.oaid);

            EventStore.putLocal("oaid", oaid);
            register();
        }
    };

    public String getChannel() {
        return GameInfo.channel;
    }

    /**
     * Reuses the head of JsonStrPool when the pool has an object and allocates a new one
     * otherwise; revertCachedObject hands objects back through JsonStrPool.recycle.
     */
    public JsonStrObject takeCachedObject() {
        JsonStrObject object = null;
        if (JsonStrPool.pool.size() > 0) {
            object = JsonStrPool.pool.get(0);
            JsonStrPool.pool.remove(0);
        } else {
            object = new JsonStrObject();
        }
        return object;
    }

    /**
     * Resets only the per-minute counter, so the next onlinetime event counts from this moment
     * while totalOnlineSeconds keeps growing.
     */
    public void startOnlineTimer() {
        EventStore.onlineTiming = true;
        EventStore.onlineSeconds = 0;
        RqGameInside.log(RqGameInside.LogType.info, null, "");
    }

    /**
     * Flushes the partial minute: stopping 25 seconds into a minute sends an onlinetime value of
     * "25". The counter is left as is until startOnlineTimer resets it.
     */
    public void stopOnlineTimer() {
        EventStore.onlineTiming = false;
        if (EventStore.onlineSeconds > 0) {
            RqGame.instance.sendEvent(RqGame.SendEventName.onlinetime,
                    "" + EventStore.onlineSeconds);
        }
        RqGameInside.log(RqGameInside.LogType.info, null, "记录在线时长:" + EventStore.onlineSeconds + "" + EventStore.totalOnlineSeconds);
    }

    /**
     * A second call returns at once, so the context, URL, source and version passed to later calls
     * are ignored.
     */
    public void init(Context context, String uri, RqGame.Source source, int version) {
        if (initialized) {
            return;
        }
        initialized = true;
        GameInfo.source = source;
        GameInfo.version = version;

        // Every server path is built on the given base with "/api/v1" appended.
        ServerConfig.url = uri + "/api/v1";

        EventStore.appContext = context;
        // eventCount resumes from the persisted "eventApiIndex" value, while eventSentIndex starts
        // from its static value of 0.
        EventStore.eventCount = (int) EventStore.getLocal("eventApiIndex", 0);
        // 缓存数据加入
        SharedPreferences spEventData = EventStore.appContext.getSharedPreferences("spEventApiData", Context.MODE_PRIVATE);
        Map<String, ?> allEventData = spEventData.getAll();
        Map<String, String> eventCache = new HashMap<>();
        // getAll returns Object values, so each one is turned into its string form for the cache.
        for (Map.Entry<String, ?> entry : allEventData.entrySet()) {
            eventCache.put(entry.getKey(), entry.getValue().toString());
        }
        EventStore.eventCache = eventCache;
        // 跳过缓存中已不存在的事件
        while (EventStore.eventSentIndex < EventStore.eventCount && eventCache.get((EventStore.eventSentIndex + 1) + "") == null) {
            EventStore.eventSentIndex++;
        }

        // Requests made with this client pass through HeaderInterceptor.
        HttpClients.client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .build();

        // Chooses between collecting identifiers now and restoring the values that a first run
        // persisted.
        boolean isRegistered = (boolean) EventStore.getLocal("isRegistered", false);
        //判断是否登入过
        if (!isRegistered)
        {
            //--------新增设备信息
            //IMEI
            String imei = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);//需要加权限
                // The IMEI is read only when READ_PHONE_STATE is granted and on API 26 or newer;
                // otherwise, or after any exception, it stays an empty string.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = telephonyManager.getImei();
                    } else {
                        imei = "";//都不满足就是没有啦
                    }

                    if (imei == null)
                        imei = "";
                }
            } catch (Exception e) {
                RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
            }

            GameInfo.setImei(imei);

            //MAC
            String mac = null;

            // The do/while(false) lets a branch break out early. Below API 23 the MAC comes from
            // WifiInfo, on API 23 from the first output line of a shell command, and on API 24 and
            // up from the wlan0 interface's hardware address.
            do
            {
                if (android.os.Build.VERSION.SDK_INT < 23)
                {
                    if (context == null) {
                        mac = "0";
                    } else {
                        WifiManager wifiMan = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = null;
                        try {
                            info = wifiMan.getConnectionInfo();
                        } catch (Exception e) {
                            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
                        }
                        if (info != null)
                            mac = info.getMacAddress();
                    }
                }
                else if (android.os.Build.VERSION.SDK_INT >= 23
                        && android.os.Build.VERSION.SDK_INT < 24)
                {
                    try {
                        mac = null;
                        String str = "";
                        String macSerial = "";
                        Process process = Runtime.getRuntime().exec(
                                "cat/sys/class/net/wlan0/address");
                        InputStreamReader ir = new InputStreamReader(
                                process.getInputStream());
                        LineNumberReader input = new LineNumberReader(ir);

                        // Stops at the first non-null line; with no output, macSerial stays empty.
                        // An IOException leaves mac null.
                        for (; null != str; ) {
                            str = input.readLine();
                            if (str != null) {
                                macSerial = str.trim();// 去空格
                                break;
                            }
                        }
                        mac = macSerial;
                        break;
                    } catch (IOException ex) {
                        // 赋予默认值
                        ex.printStackTrace();
                    }
                }
                else if (android.os.Build.VERSION.SDK_INT < 24)
                {
                    mac = "0";
                }
                else if (android.os.Build.VERSION.SDK_INT >= 24) {
                    // 7.0
                    try {
                        List<NetworkInterface> all = Collections
                                .list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface nif : all) {
                            if (nif.getName().equalsIgnoreCase("wlan0")) {
                                byte[] macBytes = nif.getHardwareAddress();
                                // A wlan0 interface without a hardware address leaves mac null.
                                if (macBytes == null) {
                                    break;
                                }
                                StringBuilder macBuilder = new StringBuilder();
                                for (byte b : macBytes) {
                                    macBuilder.append(String.format("", b));
                                }
                                if (macBuilder.length() > 0) {
                                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                                }
                                mac = macBuilder.toString();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mac = null;
                    }
                }
            }while(false);

            // Null and empty both end up as "", so GameInfo.setMac is never given null.
            if(mac==null || mac.equals(""))
            {
                mac = "";
            }

            GameInfo.setMac(mac);

            //APK渠道包名
            String packageName = "";

            // The channel comes from a manifest meta-data string through HttpHelper.channel; if
            // the lookup fails, whatever HttpHelper.channel already held is used.
            if (!TextUtils.isEmpty(HttpHelper.channel) || context != null) {
                try {

                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        ApplicationInfo appInfo = packageManager
                                .getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA);
                        if (appInfo != null && appInfo.metaData != null) {
                            HttpHelper.channel = appInfo.metaData.getString("");
                        }
                    }
                } catch (PackageManager.NameNotFoundException e1) {
                    RqGameInside.log(RqGameInside.LogType.error, null, e1.toString());
                }
                packageName = HttpHelper.channel;
            }

            GameInfo.setChannel(packageName);

            //-------------

            //游戏包名
            packageName = "";
            // The product is the app's own package name, cached in HttpHelper.packageName.
            if (!TextUtils.isEmpty(HttpHelper.packageName) || context != null) {
                try {

                    PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        ApplicationInfo appInfo = pm
                                .getApplicationInfo(context.getPackageName(),
                                        PackageManager.GET_META_DATA);
                        if (appInfo != null) {
                            HttpHelper.packageName = appInfo.packageName;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e1) {
                    RqGameInside.log(RqGameInside.LogType.error, null, e1.toString());
                }
                packageName = HttpHelper.packageName;
            }

            GameInfo.setProduct(packageName);

            //ANDROIDID
            GameInfo.androidId = Settings.System.getString(
                    context.getContentResolver(), "android_id");

            RqGameInside.log(RqGameInside.LogType.info, null, "PACKAGE_NAME:" + GameInfo.product);
            RqGameInside.log(RqGameInside.LogType.info, null, "IMEI:" + GameInfo.imei);
            RqGameInside.log(RqGameInside.LogType.info, null, "MAC:" + GameInfo.mac);
            RqGameInside.log(RqGameInside.LogType.info, null, "CHANNEL:" + GameInfo.channel);
            RqGameInside.log(RqGameInside.LogType.info, null, "ANDROIDID:" + GameInfo.androidId);

            // Persisted so that later launches, which take the else branch, can restore these
            // values without collecting them again; oaidCallback persists the OAID.
            EventStore.putLocal("product", GameInfo.product);
            EventStore.putLocal("imei", GameInfo.imei);
            EventStore.putLocal("mac", GameInfo.mac);
            EventStore.putLocal("channel", GameInfo.channel);

            //------------------------------

            OaidListener listener = new OaidListener(oaidCallback);

            // The listener delivers the OAID to oaidCallback; the result code is also logged
            // below.
            int result = MdidSdkHelper.InitSdk(context, true, listener);

            // 返回1008614时等待oaid回调后再注册
            if (result != 1008614) {
                register();
            }

            RqGameInside.log(RqGameInside.LogType.info, null, "MittHelper:" + result);

            // Started whatever the result, so registration happens after timeoutMs at the latest,
            // even if no OAID ever arrives.
            new Thread(new OaidTimeoutTask(listener)).start();
        }
        else
        {
            // Missing keys fall back to "" and 0, so a partly persisted state gives empty
            // identifiers rather than null.
            GameInfo.setProduct((String) EventStore.getLocal("product", ""));
            GameInfo.setImei((String) EventStore.getLocal("imei", ""));
            GameInfo.setMac((String) EventStore.getLocal("mac", ""));
            GameInfo.setChannel((String) EventStore.getLocal("channel", ""));
            GameInfo.setOaid((String) EventStore.getLocal("oaid", ""));
            GameInfo.setPid((int) EventStore.getLocal("pid", 0));

            // 登录事件
            RqGame.instance.sendEvent(RqGame.SendEventName.login, null);
        }
        // 在线事件
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one; a delay of 0 starts the ticks at once.
        handler.postDelayed(new OnlineTimer(handler), 0);
        // 定时补发缓存事件
        final Handler resendHandler = new Handler();
        // The first resend attempt comes 30 seconds after init, and DelayedInitTask's reposting
        // repeats it every 30 seconds.
        resendHandler.postDelayed(new DelayedInitTask(resendHandler), 1000 * 30);
    }

    /**
     * Drops the event with a log line if init has not run.
     */
    public void sendEvent(String eventname, String eventvalue)
    {
        if (!initialized) {
            RqGameInside.log(
                    RqGameInside.LogType.error, null, "未进行RqGame.init()"
            );
            return;
        }

        // Lowercasing makes "WXName" and "wxname" the same event for filtering and caching.
        eventname = eventname.toLowerCase();

        boolean filtered = false;
        try {

            if (eventname.equals("wxname")) {
                // Encoding happens before deduplication, so the stored and compared values are in
                // encoded form.
                eventvalue = URLEncoder.encode(eventvalue, "utf-8");
            }

            // Example: if "10" was stored for maxlevel in an earlier run, sending "10" after a
            // restart is filtered, while "11" is persisted and sent. Only these three names are
            // filtered.
            if (eventname.equals("wxname")
                    || eventname.equals("maxlevel")
                    || eventname.equals("target")) {
                // 重复上传
                String lastValue = lastEventValues.get(eventname);
                if (lastValue == null) {
                    lastValue = (String) EventStore.getLocal(eventname, "");
                    lastEventValues.put(eventname, eventvalue);
                }
                if (eventvalue.equals(lastValue)) {
                    filtered = true;
                } else {
                    EventStore.putLocal(eventname, eventvalue);
                    lastEventValues.put(eventname, eventvalue);
                }
            }
        } catch (Exception e) {
            // Any exception here, such as a null value reaching the encoder or equals, is logged,
            // and the event still goes on unfiltered.
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }

        if (filtered) {
            return;
        }

        // 与上传回调线程互斥
        synchronized (EventStore.class) {
            // Taking the EventStore class monitor orders this call against the synchronized
            // consumeEvent and sendNextEvent.
            EventCache.instance.cacheEvent(eventname, eventvalue);
        }
    }

    public void revertCachedObject(JsonStrObject obj) {
        JsonStrPool.recycle(obj);
    }

    /**
     * Prints only when RqGame.DEBUG is set. A null fn becomes "RqGame", a null content gets a
     * placeholder message, and types other than info and error print nothing.
     */
    public void log(RqGameInside.LogType type, String fn, String content)
    {
        if (!RqGame.DEBUG) {
            return;
        }

        String LogTag = "TaldaLor";
        String temp = null;
        if (fn == null) {
            fn = "RqGame";
        }
        fn += ":  ";
        if (content == null) content = "输出日志内容为null";

        temp = fn + content;

        if (type == RqGameInside.LogType.info) {
            Log.i(LogTag, temp);
        }else if(type == RqGameInside.LogType.error){
            Log.e(LogTag, temp);
        }
    }

    /**
     * One-shot per process: the flag lives in memory only, so each launch that reaches this call
     * registers with EventCache once.
     */
    public void register() {
        if (!registered) {
            registered = true;

            EventCache.instance.register();
        }
    }
}
