/*
 * Keeps the url and body of a request so a failed post can be repeated. ec -1 reposts the same
 * body with a new RetryCallback, with no delay or attempt limit. ec 0 passes the "data" value, as
 * text, to the wrapped callback.
 */
package com.taldalor.rqgame;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作为主动请求的 回调Callback，参考 HttpHelper.postWithRetry 函数
 */
public final class RetryCallback implements RqGame.Event
{
    public final RqGame.Event callback;
    public final String url;
    public final RequestBody body;

    public RetryCallback(RqGame.Event callback, String url, RequestBody body)
    {
        this.callback = callback;
        this.url = url;
        this.body = body;
    }

    @Override
    public void cb(String msg) {
        try
        {
            JSONObject json = new JSONObject(msg);
            // Other ec values and bad JSON end the chain without calling the wrapped callback.
            int ec = json.optInt("ec", -1);
            if (ec == 0)
            {
                //请求成功
                String pid = json.optString("data", "");

                if (callback != null)
                {
                    callback.cb(pid);
                }
            }
            else if (ec  == -1)
            {
                //请求失败
                HttpHelper.post(url, body, new RetryCallback(callback, url, body));
            }
        }
        catch (JSONException e) {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
    }

}
