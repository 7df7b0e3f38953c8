/*
 * The issued-style config, whose licence cannot be signed here, still makes both scan jobs refuse;
 * a module whose web view lives on the application Context instead answers mpaasScan with code 11
 * straight away.
 */
package com.mpaas.apicloud.scan;

import static org.junit.Assert.assertEquals;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScanLicenceTest extends ScanCheckCase {

    @Test
    public void bothScanJobsStopAtTheLicenceRefusal() throws Exception {
        assertBothRefuse(config(), "您的 mPaaS Config License 验证失败");
    }

    @Test
    public void moduleOutsideAnActivityAnswersElevenOnMpaasScan() throws Exception {
        List<JSONObject> errors = new ArrayList<>();
        // The application Context is no Activity, so the module's activity() is null.
        MpaasScanModule module = new MpaasScanModule(new UZWebView(RuntimeEnvironment.getApplication()));
        module.jsmethod_mpaasScan(new UZModuleContext(new JSONObject(), (ret, err, last) -> errors.add(err)));
        assertEquals(1, errors.size());
        assertRefusal(errors.get(0), "mWXSDKInstance.getContext() is not activity.");
    }
}
