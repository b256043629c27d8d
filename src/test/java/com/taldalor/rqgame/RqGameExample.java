/*
 * Drives the SDK once the way a game would, inside Robolectric, against the server URL given in
 * the rqgame.server system property. It first fakes the host side (Android ID, the app's meta-data
 * bundle and log output). It then initialises, blocks until getPid reports a pid and sends a few
 * events. It advances the main looper by 65 seconds so the online-time timer runs, stops and
 * restarts time recording, and prints how many events remain cached.
 */
package com.taldalor.rqgame;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * 示例：游戏如何调用SDK。Robolectric 作为 Android 宿主，服务器地址来自 -Drqgame.server。
 * mvn -q test -Dtest=RqGameExample -Drqgame.server=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class RqGameExample {

    @Test
    public void run() throws Exception {
        // 宿主的部分：设备的 Android ID、应用的渠道 meta-data、日志输出
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), "android_id", "example-android-id");
        Bundle metaData = new Bundle();
        metaData.putString("", "example-channel");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        ShadowLog.stream = System.out;

        // 游戏的部分
        RqGame.instance.init(context, System.getProperty("rqgame.server"), RqGame.Source.other, 1, true, true);
        CountDownLatch registered = new CountDownLatch(1);
        RqGame.instance.getPid(pid -> {
            System.out.println("getPid: " + pid);
            registered.countDown();
        });
        // There is no assertion here: if no pid arrives within 10 seconds, the run simply
        // continues.
        registered.await(10, TimeUnit.SECONDS);

        RqGame.instance.sendEvent(RqGame.SendEventName.splash, "");
        RqGame.instance.sendEvent(RqGame.SendEventName.maxlevel, "5");
        RqGame.instance.sendEvent(RqGame.SendEventName.maxlevel, "5");
        RqGame.instance.sendEvent(RqGame.SendEventName.pay, "6");
        // 游戏运行 65 秒
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(65));
        RqGame.instance.stopRecordTime();
        RqGame.instance.restartRecordTime();

        // Polls at most 50 times at 100 ms, about 5 seconds, for cached events to upload; a
        // nonzero count is only printed.
        for (int i = 0; i < 50 && EventStore.eventCount > 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("events still cached: " + EventStore.eventCount);
    }
}
