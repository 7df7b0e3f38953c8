package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Context;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;

/**
 * Plain stand-in for the mPaaS scan SDK's entry point, which no registry here serves. The camera
 * scanner is a device: this opens no camera and reports that no code was scanned.
 */
public class MPScan {

    public static void init(Context context) {
    }

    public static void startMPaasScanActivity(Activity activity, ScanRequest request, ScanCallback callback) {
        callback.onScanResult(false, null);
    }
}
