package com.taldalor.rqgame;

import android.os.Handler;

public final class DelayedInitTask implements Runnable {
    public final Handler handler1;

    public DelayedInitTask(Handler handler1) {
        this.handler1 = handler1;
    }

    @Override
    public void run() {
        handler1.postDelayed(this, 1000 * 30);
        if (!EventStore.eventUploading) {
            EventStore.eventUploading = true;
            EventStore.sendNextEvent();
        }
    }
}
