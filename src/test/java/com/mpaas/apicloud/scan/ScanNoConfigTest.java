/*
 * With no meta-data at all, both scan jobs refuse with the missing-config message.
 */
package com.mpaas.apicloud.scan;

import org.json.JSONObject;
import org.junit.Test;

public class ScanNoConfigTest extends ScanCheckCase {

    @Test
    public void bothScanJobsRefuse() throws Exception {
        assertBothRefuse(new JSONObject(), "您没有配置 mPaaS Config 文件");
    }
}
