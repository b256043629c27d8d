/*
 * Reads the ec code of an event upload reply. On ec 0 the sent event is consumed from EventStore.
 * On ec -1 or unparseable JSON, eventUploading is cleared so a later upload can start. In the ec 0
 * and ec -1 cases, the wrapped callback gets a short status text. Any other ec changes nothing.
 */
package com.taldalor.rqgame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作为事件重发的 回调Callback，参考 Reporter.sendCachedEvent 函数
 */
public final class ResendCallback implements RqGame.Event {

    public final RqGame.Event callback;

    public ResendCallback(RqGame.Event callback)
    {
        this.callback = callback;
    }

    @Override
    public void cb(String msg)
    {
        try
        {
            handleResponse(msg);
        }
        catch (JSONException e)
        {
            //restore flag
            EventStore.eventUploading = false;

            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
    }

    private void handleResponse(String msg) throws JSONException
    {
        JSONObject json = new JSONObject(msg);
        // A missing ec counts as -1, that is, as a network failure.
        int ec = json.optInt("ec", -1);
        if (ec == 0)
        {
            EventStore.consumeEvent();

            if (callback != null)
                callback.cb("重发数据成功");
        }
        else if (ec  == -1)
        {
            //restore flag
            EventStore.eventUploading = false;

            if (callback != null)
                callback.cb("{网络连接失败，请重试...}");
        }
    }
}
