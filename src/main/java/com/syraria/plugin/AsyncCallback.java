/*
 * Holds one request pushed to JS: an id from a shared counter starting at 1, its name, params,
 * timeout and the callback run on JS's answer.
 */
package com.syraria.plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsyncCallback {
    public static long createId = 0;
    public long id;
    public String name;
    public Callback callback;
    public Map params = new HashMap();
    public long timeout;

    public AsyncCallback() {
        this.id = ++createId;
    }

    public interface Callback {
        void run(JSONObject data, Map params);
    }
}
