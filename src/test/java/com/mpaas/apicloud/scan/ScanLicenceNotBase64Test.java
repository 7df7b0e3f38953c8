package com.mpaas.apicloud.scan;

import org.json.JSONObject;
import org.junit.Test;

public class ScanLicenceNotBase64Test extends ScanCheckCase {

    @Test
    public void bothScanJobsRefuse() throws Exception {
        assertBothRefuse(config().put("mpaasConfigLicense", "not base64!"), "验签过程发生异常");
    }
}
