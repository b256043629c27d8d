package com.taldalor.rqgame.Datas;

import java.util.HashMap;

/**
 * 池化的JSON对象，保存字符串键值，参考 JsonStrPool
 */
public class JsonStrObject extends HashMap<String, String> {
}
