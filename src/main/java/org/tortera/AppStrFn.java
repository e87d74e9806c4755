/*
 * Static helpers that normalise strings and read JSONObject fields while catching JSONException.
 * Missing keys, a null object and failed reads fall back to a default, which is an empty string,
 * an empty JSONObject, zero or null depending on the method.
 */
package org.tortera;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStrFn {

    private AppStrFn() {

    }

    /**
     * True for null, empty and whitespace-only strings. The final trim check repeats the third
     * condition, so it is only reached for non-blank strings and returns false.
     */
    public static boolean isNull(String str) {
        if (str == null || str.equals("") || str.trim().equals("")) {
            return true;
        }
        return str.trim().equals("");
    }

    /**
     * Returns the trimmed string, or an empty string for null or blank input, so callers never
     * receive null; for example "  ab " gives "ab".
     */
    public static String replaceNull(String str) {
        String s = "";
        if (!isNull(str)) {
            s = str.trim();
            if (isNull(s)) {
                s = "";
            }
        }
        return s;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes + and & becomes %26. Null input or any encoding
     * failure yields an empty string.
     */
    public static String UrlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blank check for a field: false only when the object is non-null, has the key and the key's
     * string form is not blank.
     */
    public static boolean isNull(JSONObject json, String str) {
        try {
            if (!(json == null) && json.has(str) && !isNull(json.getString(str))) {
                return false;
            }
        } catch (JSONException e) {
            return true;
        }
        return true;
    }

    /**
     * Returns the field's string form, or an empty string when the object is null, the key is
     * absent or the read fails.
     */
    public static Object replaceCol(JSONObject json, String key) {
        try {
            if (!(json == null) && json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            return "";
        }
        return "";
    }

    /**
     * Like replaceCol, but keeps the raw value type, with an empty string as the default.
     */
    public static Object replaceObj(JSONObject json, String key) {
        try {
            if (!(json == null) && json.has(key)) {
                return json.get(key);
            }
        } catch (JSONException e) {
            return "";
        }
        return "";
    }

    /**
     * Same lookup as replaceObj, but absence is reported as null, so callers can tell a missing
     * key from an empty value.
     */
    public static Object hasObject(JSONObject json, String key) {
        try {
            if (!(json == null) && json.has(key)) {
                return json.get(key);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * A value that is not a JSONObject lands in the ClassCastException branch, so callers always
     * get an object to read from, never null.
     */
    public static JSONObject replaceJSONObject(JSONObject json, String key) {
        try {
            if (!(json == null) && json.has(key)) {
                return (JSONObject) json.get(key);
            }
        } catch (JSONException | ClassCastException e) {
            return new JSONObject();
        }
        return new JSONObject();
    }

    /**
     * Returns null when the key is absent or its value is not an array.
     */
    public static JSONArray hasJSONArray(JSONObject json, String key) {
        try {
            if (!(json == null) && json.has(key)) {
                return json.getJSONArray(key);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the trimmed string form of the field, or an empty string when the field is absent or
     * blank.
     */
    public static String replaceNull(JSONObject json, String str) {
        try {
            if (!(json == null) && json.has(str) && !isNull(json.getString(str))) {
                return json.getString(str).trim();
            }
        } catch (JSONException e) {
            return "";
        }
        return "";
    }

    /**
     * Returns 0 when the field is missing or not numeric, so a stored 0 cannot be told apart from
     * an absent key.
     */
    public static double replaceDouble(JSONObject json, String str) {
        try {
            if (!(json == null) && json.has(str)) {
                return json.getDouble(str);
            }
        } catch (JSONException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Each pass takes a fresh key iterator and removes its first key, so the object is emptied in
     * place without removing entries from under a running iteration.
     */
    public static void removeJson(JSONObject json) {
        while (json.keys().hasNext()) {
            json.remove(json.keys().next());
        }
    }

    /**
     * Null input returns null, while text that fails to parse returns an empty JSONObject.
     */
    public static JSONObject convertJSON(String str) {
        JSONObject json = null;
        try {
            if (str != null) {
                json = new JSONObject(str);
            }
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }

}
