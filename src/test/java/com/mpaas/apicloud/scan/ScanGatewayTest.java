/*
 * Gateways that name hosts other than the issued config's make both scan jobs refuse with code 11.
 */
package com.mpaas.apicloud.scan;

import org.json.JSONObject;
import org.junit.Test;

public class ScanGatewayTest extends ScanCheckCase {

    @Test
    public void bothScanJobsRefuse() throws Exception {
        assertBothRefuse(config().put("logging.gateway", "https://logs.example.com")
                .put("mpaasapi", "https://gw.example.com/mgw.htm"), "config 文件信息有误");
    }
}
