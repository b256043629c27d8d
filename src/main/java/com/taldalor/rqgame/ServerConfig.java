/*
 * Holds the one server url that every request posts to; it is null until assigned.
 */
package com.taldalor.rqgame;

public class ServerConfig {

    public static String url;

    public static String getUrl()
    {
        return url;
    }
}
