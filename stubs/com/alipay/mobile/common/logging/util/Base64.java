package com.alipay.mobile.common.logging.util;

/**
 * Stand-in for the mPaaS SDK's Base64 helper, which no registry here serves: decodes for real
 * through java.util.Base64, and throws IllegalArgumentException on text that is not Base64.
 */
public class Base64 {

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
