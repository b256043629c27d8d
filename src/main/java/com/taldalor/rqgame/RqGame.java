package com.taldalor.rqgame;

import android.content.Context;

/**
 * Rqgame-SDK对外接口
 */
public class RqGame {

    public static RqGame instance = new RqGame();
    public static final String TAG = "RqGame";
    public static boolean DEBUG = false;
    //SDK开关
    public static boolean OPEN = false;

    public enum Source
    {
        toutiao,        //今日头条
        kuaishou,       //快手
        oppo,           //oppo
        huawei,         //华为
        aiqiyi,         //爱奇艺
        other           //其他
    }

    /**
     * 回调接口
     */
    public interface Event
    {
        /**
         *
         * @param msg 回调方法的参数，可能是字符串或JSON格式
         */
        void cb(String msg);
    }

    /**
     * 初始化方法， 在调用Rqsdk任何接口前，必须先调用此方法
     * @param context 可以传ApplicationContext
     * @param product app的唯一标识，需要和后台匹配
     * @param source 推广渠道（枚举）
     * @param version 调试版本（正式包可不传，或者0）
     * @param debug 是否显示SDK日志
     * @param open 是否开启SDK(true开启，false关闭)
     */
    public void init(Context context, String product, Source source, int version, boolean debug, boolean open) {
        // The flags are set before the early return, so a closed SDK turns sendEvent into a no-op.
        OPEN = open;
        DEBUG = debug;

        //如果关闭sdk则直接返回
        if (!open)
        {
            return;
        }

        try
        {
            RqGameCore.instance.init(context, product, source, version);
        }
        catch (Exception e)
        {
            // Core init failures are logged and not rethrown, so init does not throw from here.
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
    }

    /**
     * 获取用户注册后的用户ID（PID）
     * @param event 获取用户ID（PID）后的回调方法
     */
    public void getPid(Event event) {
        RqGameCore core = RqGameCore.instance;
        // The callback is stored even when no pid is known yet, and register calls it later. A
        // second call replaces the first callback.
        core.pidCallback = event;

        if (GameInfo.pid > 0)
        {
            core.pidCallback.cb("" + GameInfo.pid);
        }
    }


    /**
     * 重启发送在线时长事件
     */
    public void restartRecordTime() {
        RqGameCore.instance.startOnlineTimer();
    }

    /**
     * 上传事件
     * @param eventName 事件名枚举，外部开发者需定义好
     * @param value 事件附加值,没有则为空： ""
     */
    public void sendEvent(SendEventName eventName, String value) {
        //开启SDK这里才继续往下执行
        if (!OPEN)
        {
            return;
        }

        try
        {
            // The constant's name is what gets sent, so renaming a constant changes the event name
            // on the wire. A null eventName is caught and logged.
            String name = eventName.toString();
            RqGameCore.instance.sendEvent(name, value);
        }
        catch (Exception e)
        {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
    }

    /**
     * 暂停在线时长事件发送
     * 在游戏暂停时外部调用stopRecordTime暂停在线时长事件发送。
     * 在游戏恢复时外部调用restartRecordTime重启发送在线时长事件。
     */
    public void stopRecordTime() {
        RqGameCore.instance.stopOnlineTimer();
    }

    /**
     * 【注意】游戏定制枚举
     */
    public enum SendEventName {
        //以下事件为SDK自定义上传事件，无特殊情况不需自行发送！
        actorid,//角色ID
        login,//登录
        exception,//数据小于或等于0时异常上传
        onlinetime,//在线时长
        splash, //片头
        intervedio, //全屏视频
        inter,   //插屏
        target,   //行为
        cash,   //提现
        pay,//充值
        rewardvediofinish, //完整看完视频
        rewardvediounfinish,    //没有看完视频
        maxlevel      //最高关卡
    }

}
