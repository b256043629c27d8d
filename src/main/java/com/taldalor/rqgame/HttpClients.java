/*
 * Holds the shared OkHttp client that RqGameCore.init builds; it is null before then.
 */
package com.taldalor.rqgame;

import okhttp3.OkHttpClient;

public class HttpClients {
    /**
     * 进行网络请求
     */
    public static OkHttpClient client;
}
