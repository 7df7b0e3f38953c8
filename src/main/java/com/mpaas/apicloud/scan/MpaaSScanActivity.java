/*
 * Runs a one-shot scan screen: on creation it reads the hideAlbum and type extras, checks the
 * app's mPaaS setup, and then either shows the failure text in a dialog or opens the mPaaS
 * standard scan UI. The checks run in order: scan classes present on the classpath, an app id in
 * the manifest meta-data, then an RSA signature over manifest values verified against the embedded
 * public key. The results of the checks are kept in static fields, so later launches in the same
 * process reuse them. Outcomes reach the caller as a RESULT_OK intent whose result extra is a JSON
 * string with resp_code and resp_message.
 */
package com.mpaas.apicloud.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.android.phone.scancode.export.ScanCallback;
import com.alipay.android.phone.scancode.export.ScanRequest;
import com.alipay.android.phone.scancode.export.adapter.MPScan;
import com.alipay.mobile.common.logging.util.Base64;
import com.mpaas.modulempaasscan.R;
import com.mpaas.project.aar.convert.converter.FinalRInit;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提示
 * 您没有使用 mPaaS 插件添加扫码组件
 * <p>
 * 您没有配置 mPaaS Config 文件
 * <p>
 * 您的 Config 版本为空或不等于 V_1.0，无法使用 mPaaS 扫码
 * <p>
 * 当前仅支持阿里云用户使用 mPaaS 扫码
 * <p>
 * 您的 mPaaS Config License 验证失败
 */
public class MpaaSScanActivity extends Activity {

    private boolean hideAlbum = false;
    private String type;

    /**
     * Per-instance cache of the manifest ApplicationInfo with meta-data; it stays null if the
     * lookup failed.
     */
    private ApplicationInfo mMetaDataAppInfo = null;


    /**
     * Each flag is set once its check has run, even when that check ended in an exception, and the
     * stored result is then reused for as long as the class stays loaded.
     */
    private static boolean hasCheckInstallMpaasScan = false;
    private static boolean hasCheckConfig = false;
    private static boolean hasCheckLicense = false;
    private static boolean hasCheckBaseline = false;


    /**
     * Outcomes of the class-presence and app-id checks, valid only after the matching hasCheck
     * flag is true.
     */
    private static boolean hasInstallMpaasScan = false;
    private static boolean hasConfig = false;


    /**
     * Cached license check message; empty means the license passed.
     */
    private static String checkLicense = "";
    private static String checkBaseline = "";

    public static final String LICENSE_TAG = "mPaaSConfigLicense";
    /**
     * The license is an RSA signature over a SHA-256 digest of the comma-joined config values.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Base64 X.509 SubjectPublicKeyInfo RSA key, parsed by getPublicKey before each verification.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0VwrpV6ux/gYVyJqRH14BVRn8fnAs4gSi3UI83/AQFVVtchNmxh5oqlsUbLYyUbL5kBrKOizoDG0l4NCnkGkzDz02QL+rgbDU4vqtqjqT40iJwUfC1sRGLj26nDQJ/Qafb0qgMkynZWoTI807tz51RnNNxYf/TDlxSxnNwbWOt1Jevv9qv/J7l+0FCwGqnfyq+p9vKMkVYRvVf4bsZoWGneZMNhEKjAGzh/0/adfU3/FgQxEWGmQSGV8PHP26zRfqCJ7dfTRs02fTcTM3EPHcmIZ2GVo0f8+qRrCXf+cEG+dT0CPKMwTQW5XU+16IIRzsgbGMfSM9AB+ut02iKHVOQIDAQAB";
    public static final String VERSION = "1.0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpaas_scan_activity);

        Intent intent = getIntent();

        // hideAlbum feeds setNotSupportAlbum, and type picks the scan type; both default when the
        // extras are absent.
        hideAlbum = intent.getBooleanExtra("hideAlbum", false);
        type = intent.getStringExtra("type");

        scanWithStandardUI(hideAlbum, type);


    }


    /**
     * 使用标准UI
     */
    private void scanWithStandardUI(Boolean hideAlbum, String type) {
        // check returns an empty string only when every check passed; otherwise it returns the
        // text to show the user.
        String checkErrorString = check(this);
        //如果不为空，则说明Config配置出问题
        if (!TextUtils.isEmpty(checkErrorString)) {
            // Any non-empty check message blocks scanning. The caller receives resp_code 11 with
            // the same text shown in the dialog, once the user closes it.
            new AlertDialog.Builder(this).setMessage(checkErrorString).setPositiveButton("确定", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
            // The result is set before the user closes the dialog, so it is already in place when
            // onDismiss calls finish.
            Intent result_intent = new Intent();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("resp_code", 11);
                jsonObject.put("resp_message", checkErrorString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result_intent.putExtra("result", jsonObject.toString());
            setResult(Activity.RESULT_OK, result_intent);
        } else {
            FinalRInit.setR(this);
            ScanRequest request = new ScanRequest();
            request.setNotSupportAlbum(hideAlbum);
            request.setTranslucentStatusBar(true);
            // QRCODE is the default; type only changes it when it equals an enum name exactly, so
            // "BARCODE" selects barcode while "barcode" or any other value stays QRCODE.
            request.setScanType(ScanRequest.ScanType.QRCODE);
            if (!TextUtils.isEmpty(type)) {
                if (ScanRequest.ScanType.BARCODE.name().equals(type)) {
                    request.setScanType(ScanRequest.ScanType.BARCODE);
                }
                if (ScanRequest.ScanType.QRCODE.name().equals(type)) {
                    request.setScanType(ScanRequest.ScanType.QRCODE);
                }
            }

            MPScan.startMPaasScanActivity(this, request, new ScanCallback() {
                @Override
                public void onScanResult(boolean success, Intent intent) {
                    //扫码后直接关闭
                    Intent result_intent = new Intent();
                    final JSONObject jsonObject = new JSONObject();
                    // A failed scan with no data URI is answered with code 10 right on the
                    // callback thread; every other case is posted to the UI thread.
                    if (!success && (intent == null || intent.getData() == null)) {
                        JSONObject jsonObject2 = new JSONObject();
                        try {
                            jsonObject2.put("resp_code", 10);
                            jsonObject2.put("resp_message", "url is null");
                            result_intent.putExtra("result", jsonObject2.toString());
                            setResult(Activity.RESULT_OK, result_intent);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        finish();
                    } else {

                        MpaaSScanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The success flag is not checked again here: any intent carrying
                                // a data URI gives code 1000, with the URI string as resp_result.
                                if (intent != null && intent.getData() != null) {
                                    String result = intent.getData().toString();
                                    try {
                                        jsonObject.put("resp_code", 1000);//正常成功
                                        jsonObject.put("resp_message", "success");
                                        jsonObject.put("resp_result", result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    result_intent.putExtra("result", jsonObject.toString());
                                    setResult(Activity.RESULT_OK, result_intent);
                                    finish();

                                    return;
                                }
                                try {
                                    // Reached when the scan reported success but brought back no
                                    // data URI.
                                    jsonObject.put("resp_code", 10); //未返回地址
                                    jsonObject.put("resp_message", "url is null");
                                    result_intent.putExtra("result", jsonObject.toString());
                                    setResult(Activity.RESULT_OK, result_intent);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                finish();
                            }
                        });
                    }


                }
            });
        }
    }

    /**
     * 检查 Config 信息是否正确
     */
    private String check(Context context) {

        //检查是否安装插件
        if (!hasInstallMpaasScan()) {
            return "您没有使用 mPaaS 插件添加扫码组件，请先参考文档，接入 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
        }

        try {
            // MPScan.init is called through reflection, and any exception is only printed, so a
            // failed init never stops the config checks that follow.
            Class<?> clazz = Class
                    .forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
            Method method = clazz.getMethod("init", Context.class);
            //如果private 设置为可访问
            method.setAccessible(true);
            method.invoke(null, context);//相当于 MPScan.init(context)
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The app-id check runs after init; its result is cached, so it is only read on the first
        // call.
        if (!hasConfig(context)) {
            return "您没有配置 mPaaS Config 文件，请先参考接入文档配置并下载 Config。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
        }

        // This local shadows the static field of the same name and holds what checkLicense
        // returned.
        String checkLicense = checkLicense(context);
        if (!TextUtils.isEmpty(checkLicense)) {
            return checkLicense;
        }

        return "";
    }


    /**
     * 判断是否安装插件
     */
    private boolean hasInstallMpaasScan() {
        // The lookup runs at most once; later calls return the cached outcome.
        if (!hasCheckInstallMpaasScan) {
            try {
                Class<?> loggerFactory = Class.forName("com.alipay.mobile.common.logging.api.LoggerFactory");
                Class<?> mPaaSScan = Class.forName("com.alipay.android.phone.scancode.export.adapter.MPScan");
                // Class.forName throws instead of returning null, so a missing class ends up in
                // the catch and leaves the flag false.
                if (loggerFactory != null && mPaaSScan != null) {
                    hasInstallMpaasScan = true;
                }
            } catch (Exception e) {
                hasInstallMpaasScan = false;
            } finally {
                hasCheckInstallMpaasScan = true;
            }
        }
        return hasInstallMpaasScan;
    }

    /**
     * 判断是否存在config 文件
     */
    private boolean hasConfig(Context context) {
        if (!hasCheckConfig) {
            try {
                // An empty or absent mobilegw.appid counts as no config; if the lookup throws,
                // hasConfig keeps its false default.
                String appCode = getMetaData(context, "mobilegw.appid", "");
                hasConfig = !TextUtils.isEmpty(appCode);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                hasCheckConfig = true;
            }
        }
        return hasConfig;
    }


    /**
     * 检测 Config 中 License 是否正确
     */
    private String checkLicense(Context context) {
        // After the first run the cached message is returned without verifying again, including a
        // cached failure.
        if (!hasCheckLicense) {
            try {
                String version = getMetaData(context, "mpaasConfigVersion", ""); // 配置文件的版本
                String config_version = "V_1.0";//当前版本号
                String config_appId = getMetaData(context, "mobilegw.appid", ""); //应用 ID
                String config_workspaceId = getMetaData(context, "workspaceId", "");//工作空间ID
                String package_name = context.getPackageName(); //获取当前运行环境的包名
                String logging_gateway = getMetaData(context, "logging.gateway", "");
                String mpaasapi = getMetaData(context, "mpaasapi", "");
                String mpaasConfigEnv = getMetaData(context, "mpaasConfigEnv", "");//环境
                String mpaasConfigPluginExpired = getMetaData(context, "mpaasConfigPluginExpired", "");//过期时间
                String mpaasConfigLicense = getMetaData(context, "mpaasConfigLicense", "");

                String[] tmpss1 = {"https://mpaas-mas-loggw.aliyuncs.com", "https://cn-hangzhou-component-gw.cloud.alipay.com/mgw.htm"};
                // Only app ids starting with ONEX reach verification; any other id gets the
                // unsupported-user message.
                if (config_appId.startsWith("ONEX")) {
                    // Rejection needs all four conditions: both gateways set and both different
                    // from the expected values. If either gateway is empty, or one matches, the
                    // code goes on to the version check.
                    if (!TextUtils.isEmpty(logging_gateway) &&
                            !logging_gateway.equals(tmpss1[0])
                            && !TextUtils.isEmpty(mpaasapi) &&
                            !mpaasapi.equals(tmpss1[1])) {
                        checkLicense = "config 文件信息有误，请勿手动修改 config 内容。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                        return "config 文件信息有误，请勿手动修改 config 内容。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                    } else {
                        // The version passes when it is non-empty and a suffix of V_1.0, so
                        // "V_1.0" and "1.0" both pass, while "2.0" does not.
                        if (!TextUtils.isEmpty(version) && config_version.endsWith(version)) {
                            // The signed message joins nine fields with commas in a fixed order,
                            // with an empty appVersion slot; for example, version 1.0 and package
                            // p give "1.0,<appId>,p,,<workspaceId>,...". Any change of order or
                            // value breaks verification.
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(version).append(',');//version
                            buffer.append(config_appId).append(',');//appId
                            buffer.append(package_name).append(',');//packageName
                            buffer.append("").append(',');//appVersion
                            buffer.append(config_workspaceId).append(',');//workspaceId
                            buffer.append(logging_gateway).append(',');//日志网关
                            buffer.append(mpaasapi).append(',');//mpaas网关
                            buffer.append(mpaasConfigEnv).append(',');//环境
                            buffer.append(mpaasConfigPluginExpired);//过期时间
                            String message = buffer.toString();

                            PublicKey publicKey = getPublicKey(PUBLIC_KEY);
                            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                            signature.initVerify(publicKey);
                            signature.update(message.getBytes());
                            // The license meta-data is Base64-decoded into the signature bytes;
                            // malformed input throws and is handled by the catch below.
                            boolean verify = signature.verify(Base64.decode(mpaasConfigLicense));
                            if (!verify) {
                                checkLicense = "您的 mPaaS Config License 验证失败。\n请确认您的 packageName 和您运行时的包名一致，且 Config 内容没有人为修改。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                                return "您的 mPaaS Config License 验证失败。\n请确认您的 packageName 和您运行时的包名一致，且 Config 内容没有人为修改。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                            }
                            checkLicense = "";//重置错误提示
                            return "";
                        }
                        checkLicense = "您的 config 版本为空，或不等于 V_1.0，暂时无法使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                        return "您的 config 版本为空，或不等于 V_1.0，暂时无法使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                    }
                } else {
                    checkLicense = "当前仅支持阿里云用户使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                    return "当前仅支持阿里云用户使用 mPaaS 扫码。\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                }
            } catch (Exception e) {
                // Any exception, such as a bad key, bad Base64 or missing meta-data, becomes a
                // cached message that includes the exception text, so scanning stays blocked for
                // this process.
                checkLicense = "验签过程发生异常：" + e + "\n\n如有疑问，可以在钉钉上搜索 12345678 进群进行解答。";
                return checkLicense;
            } finally {
                hasCheckLicense = true;
            }
        }
        return checkLicense;
    }


    /**
     * The first successful lookup is kept for this activity instance; on failure the error is
     * printed and null is returned, so the next call tries again.
     */
    private ApplicationInfo getMetaDataAppInfo(Context context) {
        if (mMetaDataAppInfo != null) {
            return mMetaDataAppInfo;
        }

        try {
            mMetaDataAppInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return mMetaDataAppInfo;
    }


    /**
     * 获取AndroidManifest.xml文件中application节点中的meta-data节点的值
     */
    private String getMetaData(Context context, String name, String defValue) {
        // Empty meta-data values are treated like missing ones, and both return defValue.
        String value = getMetaDataAppInfo(context).metaData.getString(name);
        if (!TextUtils.isEmpty(value)) {
            return value;
        } else {
            return defValue;
        }
    }


    private static PublicKey getPublicKey(String key) throws Exception {
        // Line breaks are removed before decoding, so a key copied with CR or LF still parses.
        String fixedKey = key.replace("\r", "").replace("\n", "");
        byte[] keyBytes = Base64.decode(fixedKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pub = keyFactory.generatePublic(keySpec);
        return pub;
    }


    /**
     * Reads two hex digits per byte, high nibble first, and stops once index passes the end; for
     * example, "0aFF" is lowercased, then i=0 gives 0x0a, i=1 gives 0xff, and at i=2 index is 4,
     * so the two-byte array is returned. Empty or null input gives null.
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
            byte highDit = (byte) (Character.digit(hexString.charAt(index), 16) & 0xFF);
            byte lowDit = (byte) (Character.digit(hexString.charAt(index + 1), 16) & 0xFF);
            byteArray[i] = (byte) (highDit << 4 | lowDit);
            index += 2;
        }
        return byteArray;
    }


}
