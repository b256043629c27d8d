/*
 * Ticks once a second while online timing is on, adding to both second counters. After each full
 * minute it sends an onlinetime event with the value 60 and resets the minute counter.
 */
package com.taldalor.rqgame;

import android.os.Handler;

public final class OnlineTimer implements Runnable {
    public final Handler handler;

    public OnlineTimer(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Reposting first keeps the tick alive even if the work below throws.
        handler.postDelayed(this, 1000);
        if (EventStore.onlineTiming) {
            ++EventStore.totalOnlineSeconds;
            ++EventStore.onlineSeconds;
            if (EventStore.onlineSeconds == 60) {
                EventStore.onlineSeconds = 0;
                RqGame.instance.sendEvent(RqGame.SendEventName.onlinetime, 60 + "");
                RqGameInside.log(RqGameInside.LogType.info, null, "记录在线时长:" + 60 + ",总时长：" + EventStore.totalOnlineSeconds);
            }
        }
    }
}
