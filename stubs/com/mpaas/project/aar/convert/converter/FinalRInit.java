package com.mpaas.project.aar.convert.converter;

import android.content.Context;

/**
 * Plain stand-in for the mPaaS SDK's resource set-up, which no registry here serves: the stand-in
 * scanner has no resources of its own to set up.
 */
public class FinalRInit {

    public static void setR(Context context) {
    }
}
