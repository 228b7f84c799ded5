package com.nearme.gamecenter.open.core.util;

import org.json.JSONObject;

import java.lang.reflect.Field;

public class JsonParser {

    /**
     * The pay plug-in's JSON reply, each key into the PayResult field of that name (null when
     * the key is missing); null when the reply is not JSON.
     */
    public static PayResult getPayResult(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PayResult result = new PayResult();
            // getFields lists public fields only, inherited ones included. Each field is set to a
            // String, so a field of another type makes set throw and the whole result is null.
            for (Field field : PayResult.class.getFields()) {
                // getString turns a number or boolean into its text, e.g. 5 becomes "5".
                field.set(result, obj.has(field.getName()) ? obj.getString(field.getName()) : null);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
