/*
 * Wraps OkHttp's asynchronous POST so that every outcome reaches a single RqGame.Event as a JSON
 * string. A network failure gives {"ec":-1,...}, and any response gives {"ec":0,"data":<body>}.
 * postWithRetry routes that string through RetryCallback, which reposts on ec -1. The class also
 * offers AES encryption to Base64 and a SharedPreferences writer that picks the put method by
 * type.
 */
package com.taldalor.rqgame;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

public class HttpHelper
{
    /**
     * The callbacks run on OkHttp's thread. An exception while building or enqueuing the request
     * is only logged, and then event is never called.
     */
    public static void post(String url, RequestBody body, final RqGame.Event event) {
        try
        {
            Request req = new Request.Builder().url(url).post(body).build();
            HttpClients.client.newCall(req).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    event.cb("{\"ec\":-1,\"msg\":\"网络连接失败，请重试...\"}");
                }

                @Override
                public void onResponse(Call call, Response rsp) throws IOException
                {
                    // The body is inserted raw as "data" and the status code is not checked. So
                    // any HTTP reply arrives as ec 0, and callers parse it successfully only when
                    // the body is valid JSON.
                    String str = rsp.body().string();
                    str = new String(str.getBytes("UTF-8"), "UTF-8");
                    event.cb("{\"ec\":0,\"data\":" + str + "}");
                }
            });
        }
        catch(Exception e)
        {
            RqGameInside.log(RqGameInside.LogType.error, null, e.toString());
        }
    }

    public static String packageName;
    public static String channel;

    /**
     * 这个方法用于oppo渠道加密
     */
    public static String encrypt(byte[] byteStr, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key is Base64-decoded first. AES needs 16, 24 or 32 decoded bytes, or init throws
        // InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decodeBase64(key), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        // Any CR or LF in the Base64 text is removed, so the result is a single line.
        return Base64.encodeBase64String(cipher.doFinal(byteStr)).replaceAll("\r", "").replaceAll("\n","");
    }


    /**
     * Boolean, Float, Integer and Long get their typed put. Every other value is cast to String,
     * so other types throw ClassCastException. apply writes to disk asynchronously.
     */
    public static void savePreference(Context context, String spName, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();

    }

    /**
     * 带重试的POST
     * 网络请求失败时，方法会重试
     * @param url 服务器地址
     * @param body 请求的参数等
     * @param event 结果返回回调
     */
    public static void postWithRetry(String url, RequestBody body, final RqGame.Event event)
    {
        // RetryCallback reposts the same url and body on every ec -1, so a persistent network
        // failure repeats without limit.
        post(url, body, new RetryCallback(event, url, body));
    }
}
