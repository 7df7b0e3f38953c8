/*
 * Exposes QR and barcode scanning to APICloud JavaScript through two entry points. One launches
 * MpaaSScanActivity and answers from onActivityResult. The other runs environment checks first and
 * then starts the SDK scanner with a callback. Both store the caller's context in mJsCallback,
 * which holds one pending request and is cleared once a reply is sent. Before scanning, check runs
 * in order: SDK class presence, reflective SDK init, app-id metadata, and an RSA signature check
 * over manifest metadata. Each check result is cached in static fields for the life of the
 * process, so the first outcome is kept until the process restarts.
 */
package com.mpaas.apicloud.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.alipay.mobile.common.logging.util.Base64;
import com.mpaas.project.aar.convert.converter.FinalRInit;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APICloud 调用 mPaaS 扫码功能
 */
public class MpaasScanModule extends UZModule {

    /**
     * Request code that onActivityResult matches to recognise the result of the launch made in
     * jsmethod_startScanActivityForResult.
     */
    static final int ACTIVITY_REQUEST_CODE_A = 110;

    /**
     * Context of the most recent JS call; each new call replaces it, and it is set to null after a
     * success or error is sent so that a later callback does not answer twice.
     */
    private UZModuleContext mJsCallback;
    /**
     * Per-instance cache of the application info with manifest metadata, filled lazily by
     * getMetaDataAppInfo.
     */
    private ApplicationInfo mMetaDataAppInfo = null;

    public MpaasScanModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads "type" and "hideAlbum" from the JS arguments and starts the scan activity for a
     * result; no reply is sent here, it comes later from onActivityResult. The type string is
     * passed under both "appParam" and "type".
     */
    public void jsmethod_startScanActivityForResult(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        final String type = moduleContext.optString("type");
        final boolean hideAlbum = moduleContext.optBoolean("hideAlbum");
        Intent scanCodeIntent = new Intent(context(), MpaaSScanActivity.class);
        scanCodeIntent.putExtra("appParam", type);
        scanCodeIntent.putExtra("hideAlbum", hideAlbum);
        scanCodeIntent.putExtra("type", type);
        startActivityForResult(scanCodeIntent, ACTIVITY_REQUEST_CODE_A);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled scans and other request codes are ignored without calling back.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_A) {
            // The "result" extra must be a JSON object string; if parsing throws, the exception is
            // printed and mJsCallback is left as it is.
            String result = data.getStringExtra("result");

            //只有扫一扫结果有值时，才给应调用结果
            if (result != null && mJsCallback != null) {
                try {
                    JSONObject ret = new JSONObject(result);
                    mJsCallback.success(ret, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the full path: activity check, environment check, request setup, then
     * MPScan.startMPaasScanActivity with a callback that reports to JS. Errors carry resp_code 11,
     * or 10 when the scanner reports failure with no data; success carries 1000 with the scanned
     * URI text in resp_result.
     */
    public void jsmethod_mpaasScan(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        final String type = moduleContext.optString("type");
        final boolean hideAlbum = moduleContext.optBoolean("hideAlbum");

        try {
            // The scanner and the alert dialog need an Activity, so any other host ends the call
            // at once with code 11.
            if (!(activity() instanceof Activity)) {
                JSONObject content = new JSONObject();
                content.put("resp_code", 11);
                content.put("resp_message", "mWXSDKInstance.getContext() is not activity.");
                mJsCallback.error(content, true);
                mJsCallback = null;
                return;
            }

            // 环境检查
            String msg = check(activity());
            final Activity activity = activity();
            // An empty message from check means every check passed; anything else is shown in a
            // dialog and also returned as the error message.
            if (!TextUtils.isEmpty(msg)) {
                new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("确定", null).create().show();
                JSONObject content = new JSONObject();
                content.put("resp_code", 11);
                content.put("resp_message", msg);
                mJsCallback.error(content, true);
                mJsCallback = null;
                return;
            }

            //mPaaS 扫一扫初始化额外资源文件
            FinalRInit.setR(activity());

            // Defaults to QRCODE, and type switches it only when it equals an enum name exactly.
            // "BARCODE" selects barcode scanning, while "barcode" or any other text keeps QRCODE.
            ScanRequest request = new ScanRequest();
            try {
                //调用时需要设置scanType
                request.setTranslucentStatusBar(true);
                request.setScanType(ScanRequest.ScanType.QRCODE);
                if (!TextUtils.isEmpty(type)) {
                    if (ScanRequest.ScanType.BARCODE.name().equals(type)) {
                        request.setScanType(ScanRequest.ScanType.BARCODE);
                    }
                    if (ScanRequest.ScanType.QRCODE.name().equals(type)) {
                        request.setScanType(ScanRequest.ScanType.QRCODE);
                    }

                }
                // hideAlbum is passed straight through as the scanner's not-support-album flag.
                request.setNotSupportAlbum(hideAlbum);

            } catch (Exception e) {
                JSONObject content = new JSONObject();
                content.put("resp_code", 11);
                content.put("resp_message", "input param error: " + e);
                mJsCallback.error(content, true);
                mJsCallback = null;
                return;
            }

            MPScan.startMPaasScanActivity(activity(), request, new ScanCallback() {
                @Override
                public void onScanResult(boolean success, Intent intent) {
                    // Failure is reported here only when success is false and there is no data
                    // URI; a false success that still carries data falls through to the success
                    // branch.
                    if (!success && (intent == null || intent.getData() == null)) {
                        JSONObject content = new JSONObject();
                        try {
                            content.put("resp_code", 10);
                            content.put("resp_message", "url is null");
                            mJsCallback.error(content, true);
                            mJsCallback = null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // The reply is posted to the UI thread. A success with no data URI is
                        // reported with code 11 rather than 10.
                        activity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                String url;
                                if (intent != null && intent.getData() != null) {
                                    url = intent.getData().toString();
                                    JSONObject content = new JSONObject();
                                    try {
                                        content.put("resp_code", 1000);
                                        content.put("resp_message", "success");
                                        content.put("resp_result", url);
                                        mJsCallback.success(content, true);
                                        mJsCallback = null;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    JSONObject content = new JSONObject();
                                    try {
                                        content.put("resp_code", 11);
                                        content.put("resp_message", "url is null");
                                        mJsCallback.error(content, true);
                                        mJsCallback = null;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Any other exception during setup ends the call with code 11 and the exception text;
            // if filling the JSON throws, the partly filled object is still sent.
            e.printStackTrace();
            JSONObject content = new JSONObject();
            try {
                content.put("resp_code", 11);
                content.put("resp_message", "scan error: " + e);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            mJsCallback.error(content, true);
            mJsCallback = null;
        }
    }

    private static String checkBaseline = "";

    private static boolean hasCheckBaseline = false;

    private static String checkLicense = "";

    private static boolean hasCheckLicense = false;

    private static boolean hasInstallMpaasScan = false;

    private static boolean hasCheckInstallMpaasScan = false;

    private static boolean hasConfig = false;

    private static boolean hasCheckConfig = false;

    /**
     * Returns an empty string when all checks pass, otherwise the message of the first failing
     * check. The SDK presence test runs before init is invoked by reflection, and init runs before
     * the metadata checks. Failures of the reflective init are only printed and do not stop the
     * later checks.
     */
    private String check(Context context) {
        if (!hasInstallMpaasScan()) {
            return "您没有使用 mPaaS 插件添加扫码组件，请先参考文档，接入 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
        }
        //初始化 mPaaS
        String checkMsg = "";
        try {
            //通过 SDK 提供的 MPScan init(Context) 方法完成 mPaaS 初始化
            Class<?> clazzMPScan = Class.forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
            Method initMethod = clazzMPScan.getMethod("init", new Class[]{Context.class});
            initMethod.setAccessible(true);
            initMethod.invoke(null, new Object[]{context});
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!hasConfig(context)) {
            return "您没有配置 mPaaS Config 文件，请先参考接入文档配置并下载 Config。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
        }
        String micMsg = checkLicense(context);
        if (!TextUtils.isEmpty(micMsg)) {
            return micMsg;
        }

        return checkMsg;
    }

    /**
     * 查看 SDK 是否已经安装
     */
    private boolean hasInstallMpaasScan() {
        // Computed once per process; finally sets the flag even when a lookup throws, so a missing
        // class is remembered as not installed.
        if (!hasCheckInstallMpaasScan) {
            try {
                //LoggerFactory 与 MPScan 类都存在时视为已接入 SDK
                Class<?> loggerFactoryClazz = Class.forName("com.alipay.mobile.common.logging.api.LoggerFactory");
                Class<?> mpScanClazz = Class.forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
                // Class.forName throws rather than returning null for an unknown class, so
                // reaching this test means both classes were found.
                if (loggerFactoryClazz != null && mpScanClazz != null) {
                    hasInstallMpaasScan = true;
                }
            } catch (Exception ex) {
                hasInstallMpaasScan = false;
            } finally {
                hasCheckInstallMpaasScan = true;
            }
        }
        return hasInstallMpaasScan;
    }

    /**
     * 确定是否有配置
     */
    private boolean hasConfig(Context ctx) {
        // Config counts as present when the "mobilegw.appid" metadata is non-empty. If reading
        // metadata throws, hasConfig stays false, and because finally still sets the flag, that
        // outcome is kept.
        if (!hasCheckConfig) {
            try {
                String appId = getMetaData(ctx, "mobilegw.appid", "");
                hasConfig = !TextUtils.isEmpty(appId);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                hasCheckConfig = true;
            }
        }
        return hasConfig;
    }

    /**
     * Cached like the other checks: checkLicense holds the message, and an empty string means the
     * license verified. The finally block runs before each return inside try, so hasCheckLicense
     * is set on every path, including the exception path, whose message is then cached too.
     */
    private String checkLicense(Context ctx) {
        if (!hasCheckLicense) {
            try {
                String mpaasConfigVersion = getMetaData(ctx, "mpaasConfigVersion", "");
                String onexToken = getMetaData(ctx, "mobilegw.appid", "");
                // appStage is always empty, so the signed string has an empty field between the
                // package name and workspaceId.
                String appStage = "";
                String cinkArtifactId = getMetaData(ctx, "workspaceId", "");
                String packageName = ctx.getPackageName();
                String mobileLoggingGateway = getMetaData(ctx, "logging.gateway", "");
                String mGwUrl = getMetaData(ctx, "mpaasapi", "");
                String mpaasEnv = getMetaData(ctx, "mpaasConfigEnv", "");
                String mpaasConfigPluginExpired = getMetaData(ctx, "mpaasConfigPluginExpired", "");
                String mpaasConfigLicense = getMetaData(ctx, "mpaasConfigLicense", "");

                String[] gw = {"https://mpaas-mas-loggw.aliyuncs.com", "https://cn-hangzhou-component-gw.cloud.alipay.com/mgw.htm"};
                //暂时只支持阿里云用户配置
                if (onexToken.startsWith("ONEX")) {
                    // Rejects only when both gateway entries are present and both differ from the
                    // expected values in gw; if either one is empty or matches, this test passes.
                    if (!TextUtils.isEmpty(mobileLoggingGateway) && !mobileLoggingGateway.equals(gw[0])
                            && !TextUtils.isEmpty(mGwUrl) && !mGwUrl.equals(gw[1])) {
                        checkLicense = "config 文件信息有误，请勿手动修改 config 内容。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                        return checkLicense;
                    }


                    // The version passes when it is non-empty and "V_1.0" ends with it, so "V_1.0"
                    // and "1.0" both pass.
                    if (!TextUtils.isEmpty(mpaasConfigVersion) && "V_1.0".endsWith(mpaasConfigVersion)) {
                        StringBuffer stringBuffer = new StringBuffer();
                        // Fields are joined with commas in a fixed order that the signed data must
                        // match. For example, version "V_1.0", app id "ONEXABC" and package
                        // "com.example.app" with the rest empty give
                        // "V_1.0,ONEXABC,com.example.app,,,,,,".
                        String sourceData = stringBuffer
                                .append(mpaasConfigVersion).append(",")
                                .append(onexToken).append(',')
                                .append(packageName).append(',')
                                .append(appStage).append(',')
                                .append(cinkArtifactId).append(',')
                                .append(mobileLoggingGateway).append(',')
                                .append(mGwUrl).append(',')
                                .append(mpaasEnv).append(',')
                                .append(mpaasConfigPluginExpired).toString();
                        PublicKey publicKey = getPublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0VwrpV6ux/gYVyJqRH14BVRn8fnAs4gSi3UI83/AQFVVtchNmxh5oqlsUbLYyUbL5kBrKOizoDG0l4NCnkGkzDz02QL+rgbDU4vqtqjqT40iJwUfC1sRGLj26nDQJ/Qafb0qgMkynZWoTI807tz51RnNNxYf/TDlxSxnNwbWOt1Jevv9qv/J7l+0FCwGqnfyq+p9vKMkVYRvVf4bsZoWGneZMNhEKjAGzh/0/adfU3/FgQxEWGmQSGV8PHP26zRfqCJ7dfTRs02fTcTM3EPHcmIZ2GVo0f8+qRrCXf+cEG+dT0CPKMwTQW5XU+16IIRzsgbGMfSM9AB+ut02iKHVOQIDAQAB");
                        // The license metadata is base64-decoded and verified as a SHA256withRSA
                        // signature over the bytes of sourceData, which getBytes() encodes in the
                        // platform default charset.
                        Signature signature = java.security.Signature.getInstance("SHA256withRSA");
                        signature.initVerify(publicKey);
                        signature.update(sourceData.getBytes());
                        boolean result = signature.verify(Base64.decode(mpaasConfigLicense));
                        if (!result) {
                            checkLicense = "您的 mPaaS Config License 验证失败。\n" + "请确认您的 packageName 和您运行时的包名一致，且 Config 内容没有人为修改。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                            return checkLicense;
                        } else {
                            checkLicense = "";
                            return checkLicense;
                        }
                    } else {
                        checkLicense = "您的 config 版本为空，或不等于 V_1.0，暂时无法使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                        return checkLicense;
                    }
                } else {
                    checkLicense = "当前仅支持阿里云用户使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                    return checkLicense;
                }

            } catch (Exception e) {
                checkLicense = "验签过程发生异常：" + e + "\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                return checkLicense;
            } finally {
                hasCheckLicense = true;
            }
        }
        return checkLicense;
    }

    /**
     * On failure the field stays null, so the next call retries the package manager lookup.
     */
    private ApplicationInfo getMetaDataAppInfo(Context context) {
        if (mMetaDataAppInfo != null) {
            return mMetaDataAppInfo;
        }
        try {
            mMetaDataAppInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return mMetaDataAppInfo;
    }

    /**
     * Metadata values that are missing or empty fall back to defaultVal. Exceptions raised here,
     * such as when there is no metadata bundle, propagate to the callers, which catch them.
     */
    private String getMetaData(Context context, String key, String defaultVal) {
        String result = getMetaDataAppInfo(context).metaData.getString(key);
        return TextUtils.isEmpty(result) ? defaultVal : result;
    }

    /**
     * Removes line breaks so a wrapped key still decodes, then reads the base64 bytes as an
     * X.509-encoded RSA public key.
     */
    private static PublicKey getPublicKey(String key) throws Exception {
        key = key.replace("\r", "").replace("\n", "");
        byte[] keyBytes = Base64.decode(key);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /**
     * Lowercases the input and converts each pair of hex digits into one byte; index walks the
     * string two characters at a time while i fills the output. For "0a1f" the output has length
     * 2: i=0 reads "0a" into 0x0a, and i=1 reads "1f" into 0x1f. At i=2, index is 4, past the last
     * position 3, so the array is returned. Empty or null input yields null.
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() >> 1];
        int index = 0;
        for (int i = 0; i < hexString.length(); i++) {
            if (index > hexString.length() - 1) {
                return byteArray;
            }
            byte highDit = (byte) (Character.digit(hexString.charAt(index),
                    16) & 0xFF);
            byte lowDit = (byte) (Character.digit(hexString.charAt(index + 1),
                    16) & 0xFF);
            byteArray[i] = (byte) (highDit << 4 | lowDit);
            index += 2;
        }
        return byteArray;
    }

}
