/*
 * With mobilegw.appid changed to an APP-prefixed id, both scan jobs refuse with code 11.
 */
package com.mpaas.apicloud.scan;

import org.json.JSONObject;
import org.junit.Test;

public class ScanNotOnexTest extends ScanCheckCase {

    @Test
    public void bothScanJobsRefuse() throws Exception {
        assertBothRefuse(config().put("mobilegw.appid", "APP570DA89211721"), "当前仅支持阿里云用户使用 mPaaS 扫码");
    }
}
