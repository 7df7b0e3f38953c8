package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's call context, which no registry serves: the parameters of one
 * JS call, and the way back to its JS callback.
 */
public class UZModuleContext {

    /**
     * The JS side of one call. Each answer holds either ret or err; last is false while more
     * answers are to come on the same callback.
     */
    public interface JsCallback {
        void onAnswer(JSONObject ret, JSONObject err, boolean last);
    }

    private final JSONObject mParams;
    private final JsCallback mJsCallback;

    public UZModuleContext(JSONObject params, JsCallback jsCallback) {
        mParams = params;
        mJsCallback = jsCallback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public boolean optBoolean(String name) {
        return mParams.optBoolean(name);
    }

    public long optLong(String name) {
        return mParams.optLong(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    public void success(JSONObject ret, boolean last) {
        mJsCallback.onAnswer(ret, null, last);
    }

    public void error(JSONObject err, boolean last) {
        mJsCallback.onAnswer(null, err, last);
    }
}
