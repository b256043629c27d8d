/*
 * Sends two kinds of requests: a registration form of device identifiers whose reply yields pid,
 * and single uploads of cached events tagged with that pid. Registration goes through
 * postWithRetry. A positive pid is stored in GameInfo and in local storage, and is then handed to
 * RqGameCore's pidCallback. Event uploads need a registered pid and report through ResendCallback,
 * which either consumes the event or releases EventStore.eventUploading.
 */
package com.taldalor.rqgame;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;

public class Reporter {
    public static Reporter instance = new Reporter();

    public void register()
    {
        RqGameInside.log(RqGameInside.LogType.info, null, "进行注册");
        RqGame.Event event = new RqGame.Event()    {
            @Override
            public void cb(String msg)
            {
                RqGameInside.log(RqGameInside.LogType.info, null, "注册信息反馈：");
                try {
                    // msg is the "data" text passed on by RetryCallback, so a server body of
                    // {"pid":123} yields pid 123.
                    JSONObject json = new JSONObject(msg);
                    int pid = json.optInt("pid", 0);
                    // A missing or non-positive pid saves nothing, and registration is not
                    // repeated here.
                    if (pid > 0)
                    {
                        //保存到内存
                        GameInfo.setPid(pid);
                        //Save to local SP
                        EventStore.putLocal("isRegistered",  true);
                        EventStore.putLocal("pid", pid);

                        // This reaches a callback that RqGame.getPid set before the reply arrived.
                        // A later getPid call sees GameInfo.pid > 0 and answers at once.
                        RqGame.Event handler = RqGameCore.instance.pidCallback;
                        if (handler != null)
                        {
                            handler.cb("" + pid);
                        }
                    }
                } catch (JSONException e) {
                    RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
                }
            }
        };
        String url = ServerConfig.getUrl();
        FormBody body;
        // Every source except one sends its identifiers in plain form only.
        if (GameInfo.source != RqGame.Source.oppo) {
            body = new FormBody.Builder()
                    .add("action", "register")
                    .add("channel", GameInfo.channel)
                    .add("product", GameInfo.product)
                    .add("imei", GameInfo.imei)
                    .add("mac", GameInfo.mac)
                    .add("oaid", GameInfo.oaid)
                    .add("androidid", GameInfo.androidId)
                    .add("ver", "" + GameInfo.getVersion())
                    .build();
        }
        else {
            String oppoImei = null,oppoOaid = null;
            try {
                // Empty identifiers are sent as empty strings instead of being encrypted, and each
                // non-empty one is also sent AES-encrypted in an extra field.
                oppoImei = (GameInfo.imei.length() != 0) ? HttpHelper.encrypt(GameInfo.imei.getBytes(), "BASE64_AES_KEY_PLACEHOLDER") : "";
                oppoOaid = (GameInfo.oaid.length() != 0) ? HttpHelper.encrypt(GameInfo.oaid.getBytes(), "BASE64_AES_KEY_PLACEHOLDER") : "";
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            body = new FormBody.Builder()
                    .add("action", "register")
                    .add("channel", GameInfo.channel)
                    .add("product", GameInfo.product)
                    .add("imei", GameInfo.imei)
                    .add("imei_oppo", oppoImei)
                    .add("mac", GameInfo.mac)
                    .add("oaid", GameInfo.oaid)
                    .add("oaid_oppo", oppoOaid)
                    .add("androidid", GameInfo.androidId)
                    .add("ver", "" + GameInfo.getVersion())
                    .build();
        }

        HttpHelper.postWithRetry(url, body, event);
    }

    public void sendCachedEvent(String event, String value, String time)
    {
        // Without a pid, no request is made. The upload flag is cleared so that a later upload can
        // start.
        if (GameInfo.pid <= 0)
        {
            RqGameInside.log(RqGameInside.LogType.error, null,"发送本地缓存事件失败，当前用户PID异常pid:" + GameInfo.pid);
            //restore flag
            EventStore.eventUploading = false;
        }
        else
        {
            RqGameInside.log(RqGameInside.LogType.info, null,"发送本地缓存事件数据 事件名称:" + event + ",参数:" + value + ",时间戳:" + time);
            RqGame.Event e = new RqGame.Event()
            {
                @Override
                public void cb(String msg)
                {
                    RqGameInside.log(RqGameInside.LogType.info, null,"发送本地缓存事件反馈信息：" + msg);
                }
            };
            // This uses plain post, not the retry path, so a network failure releases the upload
            // flag through ResendCallback instead of reposting.
            HttpHelper.post(ServerConfig.getUrl(),
                    new FormBody.Builder().add("action", "event")
                            .add("event", event)
                            .add("pid", "" + GameInfo.pid)
                            .add("value", "" + value)
                            .add("time", "" + time).build(), new ResendCallback(e));
        }
    }
}
