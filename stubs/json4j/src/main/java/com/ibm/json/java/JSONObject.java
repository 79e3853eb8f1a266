// Stand-in for the app server's JSON object type: a HashMap that parses and prints JSON text
// through org.json. Parsed whole numbers come back as Long, decimals as Double, JSON null as null.
package com.ibm.json.java;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JSONObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** Parses JSON object text; any syntax error (or text that is not an object) is an IOException. */
    public static JSONObject parse(String text) throws IOException {
        if (text == null) {
            throw new IOException("No JSON text to parse");
        }
        try {
            return fromOrg(new org.json.JSONObject(text));
        } catch (RuntimeException e) {
            throw new IOException("Invalid JSON object text: " + e.getMessage(), e);
        }
    }

    /** The JSON text of this object. */
    @Override
    public String toString() {
        return toOrg(this).toString();
    }

    static JSONObject fromOrg(org.json.JSONObject source) {
        JSONObject result = new JSONObject();
        for (String key : source.keySet()) {
            result.put(key, fromOrgValue(source.opt(key)));
        }
        return result;
    }

    static Object fromOrgValue(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) {
            return null;
        }
        if (value instanceof org.json.JSONObject) {
            return fromOrg((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                result.add(fromOrgValue(source.opt(i)));
            }
            return result;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Float || value instanceof BigDecimal) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }

    /** Turns maps, collections and plain values into org.json values, null into JSON null. */
    static Object toOrg(Object value) {
        if (value == null) {
            return org.json.JSONObject.NULL;
        }
        if (value instanceof Map) {
            org.json.JSONObject result = new org.json.JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), toOrg(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            org.json.JSONArray result = new org.json.JSONArray();
            for (Object item : (Collection<?>) value) {
                result.put(toOrg(item));
            }
            return result;
        }
        return value;
    }
}
