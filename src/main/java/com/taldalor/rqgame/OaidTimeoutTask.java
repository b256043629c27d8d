package com.taldalor.rqgame;

public class OaidTimeoutTask implements Runnable {
    public final OaidListener config;

    public OaidTimeoutTask(OaidListener oaidInfo) {
        this.config = oaidInfo;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(config.timeoutMs);
        } catch (InterruptedException e) {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
        RqGameInside.log(RqGameInside.LogType.info, null, "超过获取oaid等待时长，直接注册。");
        RqGameCore.instance.register();
    }
}
