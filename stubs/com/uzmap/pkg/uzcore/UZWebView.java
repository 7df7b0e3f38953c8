package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the APICloud engine's web view, which no registry serves: it only tells the modules
 * the Context (usually an Activity) that it lives in.
 */
public class UZWebView {
    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
