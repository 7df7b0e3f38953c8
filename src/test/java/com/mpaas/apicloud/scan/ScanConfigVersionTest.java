/*
 * A config version other than V_1.0 makes both scan jobs refuse with code 11.
 */
package com.mpaas.apicloud.scan;

import org.json.JSONObject;
import org.junit.Test;

public class ScanConfigVersionTest extends ScanCheckCase {

    @Test
    public void bothScanJobsRefuse() throws Exception {
        assertBothRefuse(config().put("mpaasConfigVersion", "V_2.0"), "您的 config 版本为空，或不等于 V_1.0");
    }
}
