package com.alipay.mobile.common.logging.api;

/**
 * Stand-in for the mPaaS SDK's logger factory, which no registry here serves. The scan module only
 * looks it up by name, as the sign that the SDK is installed.
 */
public class LoggerFactory {
}
