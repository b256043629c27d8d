/*
 * Runs on its own thread, sleeps for the listener's timeout and then registers;
 * RqGameCore.register is one-shot, so this has no effect if the OAID callback registered first.
 */
package com.taldalor.rqgame;

public class OaidTimeoutTask implements Runnable {
    public final OaidListener listener;

    public OaidTimeoutTask(OaidListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(listener.timeoutMs);
        } catch (InterruptedException e) {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
        RqGameInside.log(RqGameInside.LogType.info, null, "超过获取oaid等待时长，直接注册。");
        RqGameCore.instance.register();
    }
}
