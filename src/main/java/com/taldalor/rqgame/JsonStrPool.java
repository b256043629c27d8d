/*
 * Shared list of pooled JsonStrObject instances. recycle clears each object before pooling it, so
 * pooled objects carry no old data.
 */
package com.taldalor.rqgame;

import com.taldalor.rqgame.Datas.JsonStrObject;

import java.util.ArrayList;
import java.util.List;

public class JsonStrPool {

    public static List<JsonStrObject> pool = new ArrayList<>();

    public static void recycle(JsonStrObject obj)
    {
        obj.clear();
        pool.add(obj);
    }

}
