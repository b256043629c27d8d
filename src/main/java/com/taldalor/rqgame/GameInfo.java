/*
 * Static holders for the app and device identity that Reporter reads to build the registration
 * form. The strings start empty, and pid starts at -1 until registration returns a positive value.
 */
package com.taldalor.rqgame;

public class GameInfo
{
    public static RqGame.Source source;

    public static String product = "", channel = "",
            imei = "", mac = "", oaid = "", androidId = "";

    /**
     * Reporter.sendCachedEvent refuses to upload while pid is 0 or less.
     */
    public static int pid = -1, version = 0;

    public static void setPid(int uid)
    {
        GameInfo.pid = uid;
    }

    public static void setChannel(String channel)
    {
        GameInfo.channel = channel;
    }

    public static void setImei(String imei)
    {
        GameInfo.imei = imei;
    }

    public static void setMac(String mac)
    {
        GameInfo.mac = mac;
    }

    public static void setOaid(String oaid)
    {
        GameInfo.oaid = oaid;
    }

    public static void setProduct(String product)
    {
        GameInfo.product = product;
    }

    public static int getVersion()
    {
        return version;
    }
}
