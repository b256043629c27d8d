/*
 * Runs the SDK end to end under Robolectric against a MockWebServer that records each request
 * body, can drop connections or hold answers, and gives each registration the next pid from 1.
 * freshSdk resets the SDK's statics as a process restart would, while SharedPreferences survive,
 * so tests can seed or inspect spLocalData and spEventApiData across simulated runs. Helpers parse
 * recorded bodies in order, poll for asynchronous results and advance the main looper that drives
 * the SDK's timers.
 */
package com.taldalor.rqgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taldalor.rqgame.Datas.JsonStrObject;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RqGameTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Each body is added before the failure check, so dropped attempts are recorded too.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final AtomicInteger pids = new AtomicInteger();
    /** 接下来失败的请求数（连接被断开） */
    private final AtomicInteger failures = new AtomicInteger();
    /** 服务器在它打开前不作答 */
    private volatile CountDownLatch held = new CountDownLatch(0);
    private Context context;
    private String url;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // 设备与应用的部分：Android ID 与渠道 meta-data
        Settings.System.putString(context.getContentResolver(), "android_id", "aid-1");
        Bundle metaData = new Bundle();
        metaData.putString("", "chan-1");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // A latch of count 0 passes at once; a closed one delays the answer until it is
                // opened or 5 seconds pass.
                held.await(5, TimeUnit.SECONDS);
                String body = request.getBody().readUtf8();
                bodies.add(body);
                // With failures set to 2, the counter goes from 2 to 1 and from 1 to 0 on two
                // dropped requests, then below zero, so later requests are answered.
                if (failures.getAndDecrement() > 0) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                if (!"/api/v1".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                if (body.contains("action=register")) {
                    return new MockResponse().setBody("{\"pid\":" + pids.incrementAndGet() + "}");
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // server.url("/") ends in a slash; stripping it leaves a base URL without a trailing
        // slash.
        url = server.url("/").toString().replaceAll("/$", "");
        freshSdk();
    }

    @After
    public void tearDown() throws Exception {
        // OaidTimeoutTask 的线程 10 秒后会注册，先结束它
        RqGameCore.instance.registered = true;
        // Interrupts and joins each thread whose stack holds an OaidTimeoutTask frame, so that
        // thread has ended before the server shuts down.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(t.getValue()).contains(OaidTimeoutTask.class.getName())) {
                t.getKey().interrupt();
                t.getKey().join();
            }
        }
        server.shutdown();
    }

    /** 如同进程重启：SDK 的静态状态回到初始值，SharedPreferences 保留 */
    private static void freshSdk() {
        RqGameCore.instance = new RqGameCore();
        RqGame.OPEN = RqGame.DEBUG = false;
        EventStore.onlineTiming = true;
        EventStore.onlineSeconds = EventStore.totalOnlineSeconds = 0;
        EventStore.eventUploading = false;
        EventStore.eventCount = EventStore.eventSentIndex = 0;
        GameInfo.pid = -1;
        GameInfo.product = GameInfo.channel = GameInfo.imei = GameInfo.mac = GameInfo.oaid = "";
        JsonStrPool.pool.clear();
    }

    private void init(RqGame.Source source) {
        // Version 3 reaches the server as ver; the final true keeps the SDK on, while false makes
        // it ignore events.
        RqGame.instance.init(context, url, source, 3, true, true);
    }

    /** 首次运行：初始化，等注册完成，返回注册请求 */
    private Map<String, String> register(RqGame.Source source) throws Exception {
        init(source);
        Map<String, String> reg = next();
        await(() -> GameInfo.pid > 0);
        return reg;
    }

    private Map<String, String> next() throws Exception {
        String body = bodies.poll(5, TimeUnit.SECONDS);
        assertNotNull(body);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            // Splits at the first '=' only, so value=x=y maps value to x=y; both halves are then
            // URL-decoded.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private void assertEvent(String event, String value, Map<String, String> fields) {
        assertEquals("event", fields.get("action"));
        assertEquals(event, fields.get("event"));
        assertEquals(value, fields.get("value"));
        // The pid is compared as text, so pid 1 must arrive as "1".
        assertEquals("" + GameInfo.pid, fields.get("pid"));
    }

    private void assertNothingSent() throws Exception {
        assertNull(bodies.poll(300, TimeUnit.MILLISECONDS));
    }

    /** 等所有缓存事件上传完毕 */
    private void awaitSent() throws Exception {
        await(() -> EventStore.eventCount == 0 && prefs("spEventApiData").getAll().isEmpty());
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts the condition once more.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks that fall due within the given seconds; the online-time and
        // resend timers advance through this.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void initRegistersFirstRunAndLogsInLaterRun() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        // With the last flag false the SDK is off, so this pay event is never sent; the first
        // request is the registration, whose ver comes from the later init.
        RqGame.instance.init(context, url, RqGame.Source.other, 9, true, false);
        RqGame.instance.sendEvent(RqGame.SendEventName.pay, "1");

        Map<String, String> reg = register(RqGame.Source.other);
        assertEquals("register", reg.get("action"));
        assertEquals("chan-1", reg.get("channel"));
        assertEquals(context.getPackageName(), reg.get("product"));
        assertEquals("860000000000001", reg.get("imei"));
        assertEquals("aid-1", reg.get("androidid"));
        assertEquals("3", reg.get("ver"));

        // 关闭SDK后事件被忽略
        RqGame.instance.init(context, url, RqGame.Source.other, 3, true, false);
        RqGame.instance.sendEvent(RqGame.SendEventName.pay, "1");
        assertNothingSent();

        // 再次启动：恢复保存的信息并发送登录事件
        freshSdk();
        // No new registration happens after the restart: init restores the saved pid and sends a
        // login event whose value is null.
        init(RqGame.Source.other);
        assertEvent("login", "null", next());
        assertEquals(1, GameInfo.pid);
        assertEquals("860000000000001", GameInfo.imei);
        assertEquals(context.getPackageName(), GameInfo.product);
        assertEquals("chan-1", RqGameInside.instance.getRqChannel());
        awaitSent();
    }

    @Test
    public void getPidAnswersWhenRegisteredAndPidIsSaved() throws Exception {
        CountDownLatch handed = new CountDownLatch(1);
        AtomicReference<String> pid = new AtomicReference<>();
        // getPid is called before registration finishes; its callback later receives the pid as a
        // string.
        init(RqGame.Source.other);
        RqGame.instance.getPid(msg -> {
            pid.set(msg);
            handed.countDown();
        });
        assertTrue(handed.await(5, TimeUnit.SECONDS));
        assertEquals("1", pid.get());
        assertTrue(prefs("spLocalData").getBoolean("isRegistered", false));
        assertEquals(1, prefs("spLocalData").getInt("pid", 0));

        // Once registered, the callback runs before getPid returns, as the immediate assertion
        // shows.
        RqGame.instance.getPid(pid::set);
        assertEquals("1", pid.get());
    }

    @Test
    public void registrationRetriesAndWaitsForOaid() throws Exception {
        // 网络失败时重新注册
        failures.set(2);
        init(RqGame.Source.other);
        await(() -> GameInfo.pid == 1);
        bodies.clear();

        // OAID 服务给出 OAID：保存并带上它注册
        RqGameCore.instance.registered = false;
        // The OAID from the supported answer is saved to spLocalData and sent with the
        // registration.
        new OaidListener(RqGameCore.instance.oaidCallback).OnSupport(true, () -> "oaid-1");
        assertEquals("oaid-1", next().get("oaid"));
        assertEquals("oaid-1", prefs("spLocalData").getString("oaid", ""));
        await(() -> GameInfo.pid == 2);

        // 等不到 OAID 时超时后直接注册
        RqGameCore.instance.registered = false;
        OaidListener noAnswer = new OaidListener(null);
        // A zero timeout with no callback makes the task, run here on the test thread, register
        // without waiting.
        noAnswer.timeoutMs = 0;
        new OaidTimeoutTask(noAnswer).run();
        assertEquals("register", next().get("action"));
        await(() -> GameInfo.pid == 3);
    }

    @Test
    public void sendEventUploadsInOrderOnceEach() throws Exception {
        // Saved maxlevel 2 is the level to beat: maxlevel 2 and the repeated 3 are dropped, and
        // only the first 3 is sent.
        HttpHelper.savePreference(context, "spLocalData", "maxlevel", "2");
        register(RqGame.Source.other);
        long before = System.currentTimeMillis();
        // Holding the server's answer keeps the first upload in flight while later events are
        // cached.
        held = new CountDownLatch(1);
        // 第1个事件的回答在第2个事件写入缓存时到达
        SharedPreferences.OnSharedPreferenceChangeListener answerWhileCaching = (sp, key) -> {
            if ("2".equals(key)) {
                held.countDown();
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(300));
            }
        };
        prefs("spEventApiData").registerOnSharedPreferenceChangeListener(answerWhileCaching);
        RqGame.instance.sendEvent(RqGame.SendEventName.maxlevel, "2");
        RqGame.instance.sendEvent(RqGame.SendEventName.maxlevel, "3");
        RqGame.instance.sendEvent(RqGame.SendEventName.maxlevel, "3");
        RqGame.instance.sendEvent(RqGame.SendEventName.pay, "6");
        RqGame.instance.sendEvent(RqGame.SendEventName.target, "say \"hi\" \\o/");

        Map<String, String> first = next();
        assertEvent("maxlevel", "3", first);
        // time is the creation time in epoch milliseconds, so it must fall between before and now.
        long time = Long.parseLong(first.get("time"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEvent("pay", "6", next());
        assertEvent("target", "say \"hi\" \\o/", next());
        awaitSent();
        assertEquals("3", prefs("spLocalData").getString("maxlevel", ""));
    }

    @Test
    public void fullCacheIsClearedAndExceptionSent() throws Exception {
        // Seeds a registered earlier run with pid 5, last index 4999 and one cached event, so init
        // logs in instead of registering.
        HttpHelper.savePreference(context, "spLocalData", "isRegistered", true);
        HttpHelper.savePreference(context, "spLocalData", "pid", 5);
        HttpHelper.savePreference(context, "spLocalData", "eventApiIndex", 4999);
        HttpHelper.savePreference(context, "spEventApiData", "4999",
                "{\"event\":\"pay\",\"value\":\"1\",\"time\":\"100\"}");
        // 登录事件是第5000个
        init(RqGame.Source.other);
        // At the cache limit the cache is cleared and one exception event with value null is sent;
        // neither the cached pay nor the login is uploaded.
        assertEvent("exception", "null", next());
        awaitSent();
        assertNothingSent();
    }

    @Test
    public void onlineTimeIsSentEveryMinuteAndPauses() throws Exception {
        register(RqGame.Source.other);
        // The looper clock, not real time, counts online time; 59 idle seconds already yield the
        // first report of 60.
        idle(59);
        assertEvent("onlinetime", "60", next());
        awaitSent();
        idle(5);
        // Stopping sends the partial count since the last report, 5 here; while stopped, nothing
        // accrues.
        RqGame.instance.stopRecordTime();
        assertEvent("onlinetime", "5", next());
        idle(60);
        assertNothingSent();
        RqGame.instance.restartRecordTime();
        // After restart, counting begins at zero: 59 seconds send nothing and the 60th sends a
        // full 60.
        idle(59);
        assertNothingSent();
        idle(1);
        assertEvent("onlinetime", "60", next());
        awaitSent();
    }

    @Test
    public void unsentEventsAreResentByTimer() throws Exception {
        // 上次运行留下的事件（第1个已发送）
        HttpHelper.savePreference(context, "spLocalData", "eventApiIndex", 4);
        HttpHelper.savePreference(context, "spEventApiData", "2",
                "{\"event\":\"pay\",\"value\":\"1\",\"time\":\"100\"}");
        // 无法解析的事件被跳过
        HttpHelper.savePreference(context, "spEventApiData", "3",
                "{\"event\":\"target\",\"value\":\"say \"hi\"\",\"time\":\"150\"}");
        HttpHelper.savePreference(context, "spEventApiData", "4",
                "{\"event\":\"pay\",\"value\":\"2\",\"time\":\"200\"}");
        // Holding the register answer lets the cash event arrive before any pid exists, so it is
        // only cached.
        held = new CountDownLatch(1);
        init(RqGame.Source.other);
        // 还没有pid时的事件
        RqGame.instance.sendEvent(RqGame.SendEventName.cash, "3");
        held.countDown();
        assertEquals("register", next().get("action"));
        await(() -> GameInfo.pid > 0);
        assertNothingSent();

        // Within 30 looper seconds the timer uploads pending entries in key order with their
        // stored times, skipping the unparseable key 3.
        idle(30);
        Map<String, String> first = next();
        assertEvent("pay", "1", first);
        assertEquals("100", first.get("time"));
        assertEvent("pay", "2", next());
        assertEvent("cash", "3", next());
        awaitSent();
    }

    @Test
    public void failedUploadIsKeptAndResent() throws Exception {
        register(RqGame.Source.other);
        // Every request in this stretch is dropped, so the upload fails and the event stays cached
        // until the timer resends it.
        failures.set(100);
        RqGame.instance.sendEvent(RqGame.SendEventName.pay, "1");
        assertEvent("pay", "1", next());
        await(() -> !EventStore.eventUploading);
        failures.set(0);
        bodies.clear();
        idle(30);
        assertEvent("pay", "1", next());
        awaitSent();
    }

    @Test
    public void oppoRegistrationCarriesEncryptedIds() throws Exception {
        // Checks that HttpHelper.encrypt yields Base64 of AES/ECB/PKCS5Padding ciphertext under a
        // Base64-encoded key, by decrypting it back.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        String encrypted = HttpHelper.encrypt("860000000000001".getBytes(), Base64.encodeBase64String(key.getEncoded()));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
        assertEquals("860000000000001", new String(cipher.doFinal(Base64.decodeBase64(encrypted))));

        // The oppo source adds imei_oppo and oaid_oppo; with no phone-state permission or OAID
        // here, both are empty.
        Map<String, String> reg = register(RqGame.Source.oppo);
        assertEquals("", reg.get("imei_oppo"));
        assertEquals("", reg.get("oaid_oppo"));
    }

    @Test
    public void insidePoolsObjectsAndLogsOnlyInDebug() {
        // A reverted object is cleared and handed out again by the next get, so it must not be
        // used after revert.
        JsonStrObject object = RqGameInside.instance.getJsonStrObject();
        object.put("key", "value");
        RqGameInside.instance.revertJsonStrObject(object);
        assertSame(object, RqGameInside.instance.getJsonStrObject());
        assertTrue(object.isEmpty());

        // With DEBUG off, nothing reaches the tag; once DEBUG is set, the error message is logged
        // there with an RqGame prefix.
        RqGameInside.log(RqGameInside.LogType.info, null, "hidden");
        assertTrue(ShadowLog.getLogsForTag("TaldaLor").isEmpty());
        RqGame.DEBUG = true;
        RqGameInside.log(RqGameInside.LogType.error, null, "shown");
        assertEquals("RqGame:  shown", ShadowLog.getLogsForTag("TaldaLor").get(0).msg);
    }
}
