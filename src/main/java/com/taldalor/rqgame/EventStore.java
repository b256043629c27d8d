/*
 * Holds process-wide static state for online time and for a persisted event queue. Queue entries
 * live in SharedPreferences under the keys "1" to eventCount and are mirrored in eventCache.
 * sendNextEvent forwards the entry after eventSentIndex, and consumeEvent deletes that entry and
 * chains the next send. The queue therefore drains one entry at a time until both counters meet
 * and reset to zero.
 */
package com.taldalor.rqgame;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    public static boolean onlineTiming = true;
    /**
     * Seconds in the current minute; OnlineTimer resets it to 0 on reaching 60.
     */
    public static int onlineSeconds = 0;
    public static int totalOnlineSeconds = 0;
    public static Context appContext = null;
    /**
     * Keeps a second upload chain from starting; only the drained-queue branch of sendNextEvent
     * sets it back to false.
     */
    public static boolean eventUploading = false;
    public static int eventCount = 0;
    /**
     * Number of entries consumed so far; the next entry to send has the key eventSentIndex + 1.
     */
    public static int eventSentIndex = 0;
    public static Map<String, String> eventCache = null;

    /**
     * Picks the typed getter from the runtime type of def, so getLocal("pid", 0) reads an int; a
     * def of any other type returns null.
     */
    public static Object getLocal(String key, Object def) {
        SharedPreferences prefs =
                appContext.getSharedPreferences("spLocalData", Context.MODE_PRIVATE);
        if (def instanceof Boolean) {
            return prefs.getBoolean(key, (boolean) def);
        } else if (def instanceof Float) {
            return prefs.getFloat(key, (float) def);
        } else if (def instanceof Integer) {
            return prefs.getInt(key, (int) def);
        } else if (def instanceof Long) {
            return prefs.getLong(key, (long) def);
        } else if (def instanceof String) {
            return prefs.getString(key, (String) def);
        } else {
            return null;
        }
    }

    /**
     * Shares the class lock with sendNextEvent and with the caching block in RqGameCore.sendEvent.
     */
    public static synchronized void consumeEvent() {
        String key = (eventSentIndex + 1) + "";
        SharedPreferences spEventData = appContext.getSharedPreferences("spEventApiData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spEventData.edit();
        editor.remove(key);
        editor.apply();
        eventCache.remove(key); // 删除缓存
        ++eventSentIndex;
        sendNextEvent();
    }

    public static void startEventUpload() {
        if (!eventUploading) {
            eventUploading = true;
            sendNextEvent();
        }
    }

    public static synchronized void sendNextEvent() {
        // Example: with eventCount 3, this branch runs after the third consume and resets both
        // counters and the persisted index to 0.
        if (eventSentIndex == eventCount) {
            eventUploading = false;
            eventCount = eventSentIndex = 0;
            putLocal("eventApiIndex", 0);
            return;
        }

        String json = eventCache.get((eventSentIndex + 1) + "");
        // A missing entry ends this pass with nothing sent.
        if (json == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(json);
            String event = obj.optString("event", "null");
            String value = obj.optString("value", "null");
            String time = obj.optString("time", "null");
            EventCache.instance.forwardCachedEvent(event, value, time);
        } catch (JSONException e) {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
            // 无法解析的事件无法上报：删除并发送下一个
            consumeEvent();
        }
    }

    public static void putLocal(String key, Object val) {
        HttpHelper.savePreference(appContext, "spLocalData", key, val);
    }
}
