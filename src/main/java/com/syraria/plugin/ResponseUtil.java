/*
 * Builds the module's two answer shapes for JS, each sent with last true so that it ends that
 * callback: a boolean state as {status}, an error as {code, msg}.
 */
package com.syraria.plugin;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a JS call: a state as {status}, an error as {code, msg}.
 */
public class ResponseUtil {

    public static void error(UZModuleContext context, int code, String message) {
        JSONObject err = new JSONObject();
        try {
            err.put("code", code);
            err.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.error(err, true);
    }

    public static void successState(UZModuleContext context, boolean state) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.success(ret, true);
    }
}
