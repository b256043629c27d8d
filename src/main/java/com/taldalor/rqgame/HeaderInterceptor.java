/*
 * Sets the User-Agent header of every outgoing OkHttp request to RqGame.TAG, replacing any earlier
 * value, before passing it on.
 */
package com.taldalor.rqgame;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 为每个请求添加SDK标识的请求头
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", RqGame.TAG)
                .build());
    }
}
