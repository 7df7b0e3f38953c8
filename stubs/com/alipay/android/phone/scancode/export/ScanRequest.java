package com.alipay.android.phone.scancode.export;

/**
 * Stand-in for the mPaaS scan SDK's request, which no registry here serves: what kind of code to
 * scan and how the scan screen looks.
 */
public class ScanRequest {

    public enum ScanType {
        QRCODE, BARCODE
    }

    private ScanType mScanType = ScanType.QRCODE;
    private boolean mNotSupportAlbum;
    private boolean mTranslucentStatusBar;

    public void setScanType(ScanType scanType) {
        mScanType = scanType;
    }

    public void setNotSupportAlbum(boolean notSupportAlbum) {
        mNotSupportAlbum = notSupportAlbum;
    }

    public void setTranslucentStatusBar(boolean translucentStatusBar) {
        mTranslucentStatusBar = translucentStatusBar;
    }
}
