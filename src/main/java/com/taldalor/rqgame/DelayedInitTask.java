/*
 * Every 30 seconds, reposts itself on its Handler and starts draining the stored event queue
 * unless an upload run is already active.
 */
package com.taldalor.rqgame;

import android.os.Handler;

public final class DelayedInitTask implements Runnable {
    public final Handler handler;

    public DelayedInitTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.postDelayed(this, 1000 * 30);
        if (!EventStore.eventUploading) {
            EventStore.eventUploading = true;
            EventStore.sendNextEvent();
        }
    }
}
