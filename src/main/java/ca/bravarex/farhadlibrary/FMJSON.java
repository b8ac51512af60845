/*
 * Holds one parsed JSON value and gives typed access to it. Text goes through JSONTokener, and key
 * and index step into objects and arrays by returning new wrappers around the child values; those
 * wrappers share the same org.json tree. Writes go into that tree, so a change made through a
 * child wrapper shows in its parent. Files are read through FMFile and assets through the
 * application's asset manager, and both readers turn failures into null.
 */
package ca.bravarex.farhadlibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wraps one parsed JSON value: an object, an array or a plain value. Text that is not JSON throws
 * IllegalArgumentException; null text gives an empty wrapper.
 */
public class FMJSON {

    private Object mValue;

    public FMJSON(String jsonString) {
        // Null text leaves mValue null, so getJsonObject, getJsonArray and value() all return
        // null.
        if (jsonString == null) {
            return;
        }
        try {
            // nextValue accepts any single JSON value, so a bare number or quoted string is
            // wrapped as well as an object or array.
            mValue = new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Stores an already parsed child as it is, so a child that is a string stays that string
     * instead of being parsed again as JSON text.
     */
    private FMJSON(Object value, boolean wrapped) {
        mValue = value;
    }

    /**
     * Returns null when the file is missing or does not hold JSON.
     */
    public static FMJSON readFromJsonFile(String fullPathFile) {
        String text = new FMFile(fullPathFile).readFromFileAsString();
        try {
            return text == null ? null : new FMJSON(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static FMJSON readFromJsonFileAsset(String fileAssetName) {
        try (InputStream in = FarhadLibrary.getInstance().getApplicationContext().getAssets().open(fileAssetName)) {
            // available() is taken as the asset's full size, and the loop reads until the buffer
            // holds that many bytes.
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) {
                read += in.read(buffer, read, buffer.length - read);
            }
            return new FMJSON(new String(buffer, StandardCharsets.UTF_8));
        } catch (Exception e) {
            L4A.NSLOG_ERROR("Unable to read JSON asset " + fileAssetName);
            return null;
        }
    }

    public boolean writeToJsonFile(String fullPathFile) {
        return new FMFile(fullPathFile).writeFromString(toString());
    }

    @Override
    public String toString() {
        // An empty wrapper prints as the text null, and an object or array prints as compact JSON;
        // writeToJsonFile stores exactly this text.
        return String.valueOf(mValue);
    }

    private static Object unwrap(Object value) {
        // Nested wrappers are replaced by the org.json value they hold, so the tree contains only
        // org.json types and can still be serialised.
        return (value instanceof FMJSON) ? ((FMJSON) value).mValue : value;
    }

    public void addEditWithKey(String key, Object value) {
        try {
            getJsonObject().put(key, unwrap(value));
        } catch (JSONException e) {
            L4A.NSLOG_ERROR("Unable to store key " + key);
        }
    }

    public void addObject(Object value) {
        getJsonArray().put(unwrap(value));
    }

    public FMJSON key(String key) {
        JSONObject object = getJsonObject();
        // A missing key, or a wrapper that is not an object, gives an empty wrapper rather than
        // null, so calls can be chained: json.key("a").key("b").value() is null when "a" is
        // absent.
        return new FMJSON(object == null ? null : object.opt(key), true);
    }

    public FMJSON index(int index) {
        JSONArray array = getJsonArray();
        // opt returns null for an index out of range, so index(-1) or index(length) gives an empty
        // wrapper.
        return new FMJSON(array == null ? null : array.opt(index), true);
    }

    /**
     * JSON null reads as null.
     */
    public Object value() {
        // JSONObject.NULL.equals is also true for null, so both an empty wrapper and a JSON null
        // return null here.
        return JSONObject.NULL.equals(mValue) ? null : mValue;
    }

    public JSONObject getJsonObject() {
        return (mValue instanceof JSONObject) ? (JSONObject) mValue : null;
    }

    public JSONArray getJsonArray() {
        return (mValue instanceof JSONArray) ? (JSONArray) mValue : null;
    }
}
