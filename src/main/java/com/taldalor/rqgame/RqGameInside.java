/*
 * Static and instance entry points for SDK-internal use. Each one hands logging, JsonStrObject
 * taking and returning, or the channel lookup straight to RqGameCore.instance, with no logic of
 * its own.
 */
package com.taldalor.rqgame;

import com.taldalor.rqgame.Datas.JsonStrObject;

/**
 * Rqgame-SDK 对内使用的类
 */
public class RqGameInside {

    public static RqGameInside instance = new RqGameInside();

    public enum LogType{
        info,
        error
    }

    public static void log(LogType type, String tag, String msg)
    {
        RqGameCore.instance.log(type, tag, msg);
    }

    public JsonStrObject getJsonStrObject()
    {
        return RqGameCore.instance.takeCachedObject();
    }

    public void revertJsonStrObject(JsonStrObject obj)
    {
        RqGameCore.instance.revertCachedObject(obj);
    }

    public String getRqChannel()
    {
        return RqGameCore.instance.getChannel();
    }
}
