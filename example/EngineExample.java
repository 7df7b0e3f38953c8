package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.mpaas.apicloud.scan.MpaasScanModule;
import com.syraria.plugin.ModuleBluetoothBleServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the APICloud engine's part for the two modules, with Robolectric as the Android
 * host. It opens a host Activity, builds the UZWebView on it, turns Bluetooth on as a user would,
 * creates each module that a call names (one instance each) and calls its jsmethod_&lt;method&gt;
 * with the call's params, as the engine does for api.require(module).method(params, callback).
 * It prints every answer the JS side gets and the message of each dialog shown; an activity that a
 * module starts for a result is started, its dialog closed with its button, and its result handed
 * back to the module.
 *
 * <p>Input: a JSON file {"metaData": {...}, "calls": [{"module", "method", "params"}, ...]}, run as
 * {@code mvn -q test -Dtest=EngineExample -Dcalls=example/scan.json}.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    private static final Map<String, Class<? extends UZModule>> MODULES = Map.of(
            "MpaasScanModule", MpaasScanModule.class,
            "ModuleBluetoothBleServer", ModuleBluetoothBleServer.class);

    /** Every answer the JS side got: {module, method, ret or err, last}. */
    public final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
    /** The message of every dialog shown. */
    public final List<String> dialogs = new ArrayList<>();
    public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final UZWebView webView = new UZWebView(host);
    private final Map<String, UZModule> modules = new HashMap<>();

    public EngineExample() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        if (input.has("metaData")) {
            setMetaData(input.getJSONObject("metaData"));
        }
        JSONArray calls = input.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject params = call.optJSONObject("params");
            call(call.getString("module"), call.getString("method"), params == null ? new JSONObject() : params);
        }
    }

    /**
     * Puts the mPaaS config on the app's ApplicationInfo, as the app's manifest meta-data would.
     */
    public static void setMetaData(JSONObject metaData) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = metaData.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, metaData.getString(key));
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = bundle;
    }

    public void call(String module, String method, JSONObject params) throws Exception {
        UZModule target = modules.get(module);
        if (target == null) {
            target = MODULES.get(module).getConstructor(UZWebView.class).newInstance(webView);
            modules.put(module, target);
        }
        UZModuleContext context = new UZModuleContext(params,
                (ret, err, last) -> answer(module, method, ret, err, last));
        target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(target, context);
        shadowOf(Looper.getMainLooper()).idle();
        printDialogs();

        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            Class<? extends Activity> activityClass = Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, started.intent).setup().get();
            printDialogs();
            if (!activity.isFinishing()) {
                // The user reads the activity's dialog and taps its button, which ends the activity.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            target.onActivityResult(started.requestCode, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
    }

    private void answer(String module, String method, JSONObject ret, JSONObject err, boolean last) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("module", module).put("method", method).put("ret", ret).put("err", err).put("last", last);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        answers.add(answer);
        System.out.println("answer: " + answer);
    }

    private void printDialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size(); i < shown.size(); i++) {
            String message = String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            dialogs.add(message);
            System.out.println("dialog: " + message);
        }
    }
}
