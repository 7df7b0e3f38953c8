package com.alipay.android.phone.scancode.export;

import android.content.Intent;

/**
 * Stand-in for the mPaaS scan SDK's result callback, which no registry here serves: the scanned
 * code comes as the intent's data.
 */
public interface ScanCallback {
    void onScanResult(boolean success, Intent intent);
}
