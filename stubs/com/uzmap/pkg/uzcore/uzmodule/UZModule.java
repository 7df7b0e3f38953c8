package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the APICloud engine's module base class, which no registry serves. The engine
 * creates one module per web view, calls its jsmethod_ methods, and hands activity results back
 * through onActivityResult.
 */
public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getContext();
    }

    /**
     * The Activity the web view lives in, or null when its Context is no Activity.
     */
    public Activity activity() {
        Context context = context();
        return context instanceof Activity ? (Activity) context : null;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
