/*
 * Collects key/value pairs in a JSONObject for Lua.
 */
package com.bririrex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回给 Lua 的表，toString 为 Lua 端解码的 JSON 文本
 */
public class LuaTable {
    private final JSONObject table = new JSONObject();

    public void add(String key, Object value) {
        try {
            table.put(key, value);
        } catch (JSONException e) {
            // A rejected value, such as a NaN double or a null key, is printed and left out rather
            // than thrown.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return table.toString();
    }
}
