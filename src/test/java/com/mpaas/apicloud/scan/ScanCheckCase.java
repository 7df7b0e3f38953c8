package com.mpaas.apicloud.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.EngineExample;

/**
 * Runs both scan jobs from the engine with one config. The check results are cached for the life
 * of the process, so each config is a test class of its own, in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanCheckCase {

    /** A config as mPaaS issues it, but for its licence, which nobody here can sign. */
    static JSONObject config() throws Exception {
        return new JSONObject()
                .put("mobilegw.appid", "ONEX570DA89211721")
                .put("workspaceId", "default")
                .put("mpaasConfigVersion", "V_1.0")
                .put("logging.gateway", "https://mpaas-mas-loggw.aliyuncs.com")
                .put("mpaasapi", "https://cn-hangzhou-component-gw.cloud.alipay.com/mgw.htm")
                .put("mpaasConfigEnv", "ONLINE")
                .put("mpaasConfigPluginExpired", "2099-12-31")
                .put("mpaasConfigLicense", java.util.Base64.getEncoder().encodeToString(new byte[256]));
    }

    /**
     * mpaasScan and startScanActivityForResult both show the refusal in a dialog and answer
     * resp_code 11 with it: the first as an error, the second through the activity's result.
     */
    static void assertBothRefuse(JSONObject metaData, String message) throws Exception {
        EngineExample engine = new EngineExample();
        EngineExample.setMetaData(metaData);
        engine.call("MpaasScanModule", "mpaasScan", new JSONObject("{type: 'QRCODE', hideAlbum: false}"));
        engine.call("MpaasScanModule", "startScanActivityForResult", new JSONObject("{type: 'BARCODE', hideAlbum: true}"));

        assertEquals(2, engine.answers.size());
        assertRefusal(engine.answers.get(0).getJSONObject("err"), message);
        assertRefusal(engine.answers.get(1).getJSONObject("ret"), message);
        assertEquals(2, engine.dialogs.size());
        for (String dialog : engine.dialogs) {
            assertTrue(dialog, dialog.startsWith(message));
        }
    }

    static void assertRefusal(JSONObject answer, String message) throws Exception {
        assertEquals(11, answer.getInt("resp_code"));
        assertTrue(answer.getString("resp_message"), answer.getString("resp_message").startsWith(message));
    }
}
