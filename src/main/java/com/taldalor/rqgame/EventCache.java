/*
 * Stores each event as a JSON record in memory (EventStore.eventCache) and in the "spEventApiData"
 * preferences file, then starts the upload. The shared counter EventStore.eventCount is the key of
 * each record and is persisted as "eventApiIndex". When the counter reaches 5000, the whole cache
 * is wiped and an exception event is sent in place of the current one. register and
 * forwardCachedEvent just pass on to Reporter.instance.
 */
package com.taldalor.rqgame;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class EventCache {

    public static EventCache instance = new EventCache();

    /**
     * Only the value goes through JSONObject.quote, so the event name must not contain quotes. For
     * example, ("login", "5") at time T gives {"event":"login","value":"5","time":"T"}, and a null
     * value becomes "null".
     */
    public void cacheEvent(String event, String value) {
        // 生成事件
        String msg = "{\"event\":\"" + event + "\",\"value\":"
                + JSONObject.quote("" + value) + ",\"time\":\"" + System.currentTimeMillis() + "\"}";
        // The counter is incremented before use, so a count of 0 gives the record key "1".
        EventStore.eventCount++;
        // On overflow the current event is dropped rather than stored.
        if (EventStore.eventCount >= 5000) {
            //清空
            RqGameInside.log(RqGameInside.LogType.info, null, "发送EventAPI溢出上限,清空所有上报事件");
            SharedPreferences sp = EventStore.appContext
                    .getSharedPreferences("spEventApiData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.apply();
            // The memory map, the counter and the persisted index are all reset, so the next
            // record gets key "1" again.
            EventStore.eventCache.clear();
            EventStore.eventCount = 0;
            EventStore.eventSentIndex = 0;
            EventStore.putLocal("eventApiIndex", EventStore.eventCount);

            //发送溢出上限事件
            RqGame.instance.sendEvent(RqGame.SendEventName.exception, null);
        } else {
            RqGameInside.log(RqGameInside.LogType.info, null, "添加本地缓存事件数据，事件名称:" + event + ",参数:" + value + ",时间戳:" + System.currentTimeMillis() + ",事件编号:" + EventStore.eventCount);
            String index = "" + EventStore.eventCount;
            // The record is written to preferences and to memory under the same key, and the index
            // is persisted before the upload starts.
            HttpHelper.savePreference(EventStore.appContext, "spEventApiData", index, msg);
            EventStore.eventCache.put(index, msg);
            EventStore.putLocal("eventApiIndex", EventStore.eventCount);
            EventStore.startEventUpload();
        }
    }

    public void register()
    {
        Reporter.instance.register();
    }

    public void forwardCachedEvent(String event, String value, String time)
    {
        Reporter.instance.sendCachedEvent(event, value, time);
    }
}
