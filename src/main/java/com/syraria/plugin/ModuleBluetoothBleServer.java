/*
 * Turns the device into a BLE peripheral driven from JS. jsmethod_startAdvertising starts
 * connectable advertising, and on success advertiseCallback opens a GATT server with one primary
 * service holding two characteristics, whose requests arrive in gattServerCallback. Characteristic
 * reads are passed to JS: getDataFromJs stores an AsyncCallback in the static callbacks list and
 * pushes its id over the context kept by jsmethod_setKeepCallback, and jsmethod_callback later
 * runs and removes the entry whose id JS sends back. jsmethod_setKeepCallback must come first for
 * reads to reach JS, and the service and device queries need advertising to have started, since
 * all state lives in static fields.
 */
package com.syraria.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleBluetoothBleServer extends UZModule {
    private static String TAG = "cheng";
    /**
     * The one context kept open for pushing requests to JS; null until jsmethod_setKeepCallback
     * runs, and replaced by each later call.
     */
    public static UZModuleContext jsCallbackContext;
    /**
     * UUID of the primary service built in onStartSuccess, also placed in the scan response.
     */
    public static UUID UUID_SERVER = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Both characteristics notify and are readable; read requests on either go to JS, since
     * onCharacteristicReadRequest doesn't check the UUID.
     */
    public static UUID UUID_CHAR_READ = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * The only writable characteristic; writes to it are answered in onCharacteristicWriteRequest
     * with the same bytes.
     */
    public static UUID UUID_CHAR_WRITE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor UUID given to both characteristics; writing the enable-notification value to it
     * starts the notification thread in onDescriptorWriteRequest.
     */
    public static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so the activity of the most recently constructed module is used for the system
     * service lookup and for openGattServer.
     */
    private static Activity activity;
    /**
     * Assigned only in onStartSuccess and replaced on each later successful start; the query and
     * removal methods use it directly.
     */
    public static BluetoothGattServer bluetoothGattServer = null;
    public static BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
    /**
     * Taken once when the class loads; jsmethod_startAdvertising gets the advertiser from it.
     */
    private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Assigned only in jsmethod_startAdvertising, which jsmethod_getConnectedDevices and
     * onStartSuccess depend on.
     */
    private static BluetoothManager bluetoothManager;
    /**
     * Requests pushed to JS and still awaiting an answer; jsmethod_callback removes each one it
     * runs. Read requests add to it on the Bluetooth thread while an answer may walk it on another,
     * so each walk goes over a copy.
     */
    public static List<AsyncCallback> callbacks = new CopyOnWriteArrayList<>();

    public ModuleBluetoothBleServer(UZWebView webView) {
        super(webView);
        activity = activity();
    }

    /**
     * Answers the previous kept context with true as the second argument and the new one with
     * false, the same false that getDataFromJs passes on every push, so only the latest caller
     * receives requests.
     */
    public void jsmethod_setKeepCallback(final UZModuleContext moduleContext) {
        if (jsCallbackContext != null) {
            jsCallbackContext.success(null, true);
        }
        jsCallbackContext = moduleContext;
        moduleContext.success(null, false);
    }

    /**
     * JS answers a pushed request here with its "id" and a "data" object; the matching entry's
     * callback gets that data and the params it was stored with, then moduleContext is answered
     * and the entry removed. If no entry has that id, moduleContext is never answered.
     */
    public void jsmethod_callback(final UZModuleContext moduleContext) {
        // Ids come from AsyncCallback's counter, so only the values 1, 2, 3 and so on that
        // getDataFromJs has pushed can match.
        final long id = moduleContext.optLong("id");
        boolean isNewThread = moduleContext.optBoolean("isNewThread");
        final JSONObject data = moduleContext.optJSONObject("data");
        // With isNewThread the lookup and callback run on a fresh thread and this method returns
        // at once; the answer to moduleContext is sent from that thread.
        if (isNewThread) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Iterator<AsyncCallback> it = ModuleBluetoothBleServer.callbacks.iterator();
                        while (it.hasNext()) {
                            AsyncCallback callbackInfo = it.next();
                            if (callbackInfo != null && callbackInfo.id == id && callbackInfo.callback != null) {
                                callbackInfo.callback.run(data, callbackInfo.params);
                                // If run throws, this and the removal are skipped: the error is
                                // reported with code -1 and the entry stays, so a later answer
                                // with the same id can run it again.
                                moduleContext.success(null);
                                // Return right after removing, so each id is served once.
                                ModuleBluetoothBleServer.callbacks.remove(callbackInfo);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        ResponseUtil.error(moduleContext, -1, e.getMessage());
                    }
                }
            }).start();
            return;
        }
        // Same lookup as the thread branch, run on the calling thread.
        try {
            Iterator<AsyncCallback> it = callbacks.iterator();
            while (it.hasNext()) {
                AsyncCallback callbackInfo = it.next();
                if (callbackInfo != null && callbackInfo.id == id && callbackInfo.callback != null) {
                    callbackInfo.callback.run(data, callbackInfo.params);
                    moduleContext.success(null);
                    callbacks.remove(callbackInfo);
                    return;
                }
            }
        } catch (Exception e) {
            ResponseUtil.error(moduleContext, -1, e.getMessage());
        }
    }

    /**
     * Stores the callback under a new id and pushes {"id", "name", "data"} to JS, with params as
     * "data"; the first read request, for instance, pushes
     * {"id":1,"name":"onCharacteristicReadRequest","data":{"deviceAddress":...}}. Without a kept
     * context nothing is stored or pushed, so the callback never runs.
     */
    public static void getDataFromJs(String name, AsyncCallback.Callback callback, Map params, long timeout) {
        if (jsCallbackContext != null) {
            AsyncCallback callbackInfo = new AsyncCallback();
            // The entry is listed and filled before the push, so an answer to the push finds it
            // complete.
            callbacks.add(callbackInfo);
            callbackInfo.name = name;
            callbackInfo.callback = callback;
            callbackInfo.params = params;
            callbackInfo.timeout = timeout;
            JSONObject ret = new JSONObject();
            try {
                ret.put("id", callbackInfo.id);
                ret.put("name", name);
                ret.put("data", new JSONObject(params));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // False as the second argument, as for the context kept in jsmethod_setKeepCallback.
            jsCallbackContext.success(ret, false);
        }
    }

    /**
     * Reports success once advertising is requested; whether it really started is known only in
     * advertiseCallback, which logs a failure but does not reach JS.
     */
    public void jsmethod_startAdvertising(UZModuleContext moduleContext) {
        try {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            // Connectable so clients can open GATT connections; a timeout of 0 leaves advertising
            // running until stopped.
            AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .build();
            // Device name and TX power go in the advertising packet itself.
            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .setIncludeTxPowerLevel(true)
                    .build();
            // The scan response carries the service UUID, which scans filtered on it look for.
            AdvertiseData scanResponse = new AdvertiseData.Builder()
                    .addManufacturerData(0x0002, new byte[]{0x42, 0x42})
                    .addServiceUuid(new ParcelUuid(UUID_SERVER))
                    .build();
            // getBluetoothLeAdvertiser returns null when Bluetooth is off or advertising isn't
            // supported, and the resulting exception is reported below as error -1. The advertiser
            // is kept in a static so jsmethod_close can stop it.
            bluetoothLeAdvertiser = btAdapter.getBluetoothLeAdvertiser();
            // The same advertiseCallback instance must be passed to stopAdvertising, as
            // jsmethod_close does.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, scanResponse, advertiseCallback);

            ResponseUtil.successState(moduleContext, true);
        } catch (Exception e) {
            ResponseUtil.error(moduleContext, -1, e.getMessage());
        }
    }

    /**
     * Stops advertising with the same callback object, then clears and closes the server; answers
     * true even if neither was started.
     */
    public void jsmethod_close(UZModuleContext moduleContext) {
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }

        if (bluetoothGattServer != null) {
            bluetoothGattServer.clearServices();
            bluetoothGattServer.close();
        }

        ResponseUtil.successState(moduleContext, true);
    }

    /**
     * Removes the services but leaves the server open; reports true whether or not a server
     * exists.
     */
    public void jsmethod_clearServices(UZModuleContext moduleContext) {
        if (bluetoothGattServer != null) {
            bluetoothGattServer.clearServices();
        }

        ResponseUtil.successState(moduleContext, true);
    }

    /**
     * Needs bluetoothManager from jsmethod_startAdvertising; answers
     * {"status":true,"devices":[...]} with one address string per device connected to the GATT
     * server.
     */
    public void jsmethod_getConnectedDevices(UZModuleContext moduleContext) {
        JSONArray devices = new JSONArray();
        for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
            devices.put(device.getAddress());
        }
        successList(moduleContext, "devices", devices);
    }

    /**
     * Looks the service up by the "UUID" string and needs a server from onStartSuccess; an unknown
     * UUID still answers true.
     */
    public void jsmethod_removeService(UZModuleContext moduleContext) {
        String UUIDStr = moduleContext.optString("UUID");
        BluetoothGattService service = bluetoothGattServer.getService(UUID.fromString(UUIDStr));
        if (service != null) {
            bluetoothGattServer.removeService(service);
        }
        ResponseUtil.successState(moduleContext, true);
    }

    /**
     * Lists the server's service UUIDs as strings, e.g.
     * {"status":true,"services":["0000ffe1-0000-1000-8000-00805f9b34fb"]} while only the service
     * built in onStartSuccess is added.
     */
    public void jsmethod_getServices(UZModuleContext moduleContext) {
        List<BluetoothGattService> services = bluetoothGattServer.getServices();
        JSONArray uuids = new JSONArray();
        for (BluetoothGattService service : services) {
            uuids.put(service.getUuid().toString());
        }
        successList(moduleContext, "services", uuids);


    }

    /**
     * Answers status true with the list beside it.
     */
    private static void successList(UZModuleContext moduleContext, String name, JSONArray list) {
        // Passes true as the second argument, unlike the false used on the kept context.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put(name, list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Held as a field so jsmethod_close can pass the same instance to stopAdvertising.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        // The GATT server is opened only after advertising starts, so a failed start leaves
        // bluetoothGattServer as it was.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

            BluetoothGattService service
                    = new BluetoothGattService(UUID_SERVER,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

            BluetoothGattCharacteristic readCharacteristic
                    = new BluetoothGattCharacteristic(UUID_CHAR_READ,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);

            BluetoothGattCharacteristic writeCharacteristic
                    = new BluetoothGattCharacteristic(UUID_CHAR_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE);

            // A client enables notifications by writing this descriptor of each notifying
            // characteristic.
            readCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            writeCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID_CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

            //添加characteristic到service中
            service.addCharacteristic(readCharacteristic);
            service.addCharacteristic(writeCharacteristic);

            // A server from an earlier start has its services cleared and is closed before a new
            // server replaces it.
            if (bluetoothGattServer != null) {
                bluetoothGattServer.clearServices();
                bluetoothGattServer.close();
            }
            // Opened with the activity and gattServerCallback, which receives every request below;
            // needs bluetoothManager from jsmethod_startAdvertising.
            bluetoothGattServer = bluetoothManager.openGattServer(activity, gattServerCallback);
            // Adding is asynchronous; its status arrives in onServiceAdded, which only logs it.
            bluetoothGattServer.addService(service);
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Only logged; JS was already told advertising succeeded.
            Log.i(TAG, "onStartFailure: " + errorCode);
        }
    };

    /**
     * Each request here is answered with GATT_SUCCESS, except characteristic reads, which wait for
     * JS, and prepared-write execution, which is only logged.
     */
    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.i(TAG, String.format("onConnectionStateChange:%s,%s,%s,%s", device.getName(), device.getAddress(), status, newState));
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.i(TAG, String.format("onServiceAdded:%s,%s", status, service.getUuid()));
        }

        // The value comes from JS: the response is sent from the callback, with the "res" string's
        // bytes from the request's offset on. If JS never answers or "res" is missing, no response
        // is sent.
        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, String.format("onCharacteristicReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, characteristic.getUuid()));

            // The map becomes the "data" pushed to JS and comes back as params to the callback
            // below.
            Map map = new HashMap();
            map.put("deviceAddress", device.getAddress());
            getDataFromJs("onCharacteristicReadRequest", new AsyncCallback.Callback() {
                @Override
                public void run(JSONObject data, Map params) {
                    try {
                        // A missing "res" or a null data object throws here and is caught below,
                        // so the request gets no response.
                        String valueStr = data.getString("res");
                        byte[] value = valueStr.getBytes();
                        // Sends the bytes from offset on: "res" of "HELLO" with offset 2 sends
                        // "LLO", and offset 5 sends an empty array. An offset past the end makes
                        // copyOfRange throw, which is caught and logged, so no response goes out.
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                                Arrays.copyOfRange(value, offset, value.length));
                        Log.i(TAG, "onCharacteristicReadRequest: response: " + valueStr);
                    } catch (Exception e) {
                        Log.i(TAG, e.getMessage());
                    }
                }
            }, map, 1000);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Decoded only for the log line.
            String valueStr = new String(value);
            Log.i(TAG, String.format("onCharacteristicWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, characteristic.getUuid(), preparedWrite, responseNeeded, offset, valueStr));
            // Echoes the received bytes and offset back with GATT_SUCCESS, whether or not
            // responseNeeded is set; the value is not stored on the characteristic.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.i(TAG, String.format("onDescriptorReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, descriptor.getUuid()));
            // "DESC_" plus a whole number from 0 to 99: Math.random() of 0.427 gives 42 and
            // "DESC_42". The full string is sent whatever the offset.
            String valueStr = "DESC_" + (int) (Math.random() * 100);
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, valueStr.getBytes());
        }

        @Override
        public void onDescriptorWriteRequest(final BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Arrays.toString renders bytes as text like "[1, 0]", and this text is what the check
            // below compares.
            String valueStr = Arrays.toString(value);
            Log.i(TAG, String.format("onDescriptorWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, descriptor.getUuid(), preparedWrite, responseNeeded, offset, valueStr));
            // Answered before the check, for any value written.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);

            // Matches only the enable-notification value, {0x01, 0x00}; disabling or indication
            // values start nothing.
            if (Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).equals(valueStr)) {
                final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                // Sends five notifications 3 seconds apart, the first after 3 seconds and the last
                // after about 15, each "CHAR_" plus 0 to 99; every enabling write starts one more
                // such thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 5; i++) {
                            SystemClock.sleep(3000);
                            String valueStr = "CHAR_" + (int) (Math.random() * 100);
                            characteristic.setValue(valueStr);
                            // False asks for a notification rather than an indication, so no
                            // confirmation is awaited.
                            bluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                        }
                    }
                }).start();
            }
        }

        // Logged only, like the two callbacks after it.
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.i(TAG, String.format("onExecuteWrite:%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, execute));
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            Log.i(TAG, String.format("onNotificationSent:%s,%s,%s", device.getName(), device.getAddress(), status));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Log.i(TAG, String.format("onMtuChanged:%s,%s,%s", device.getName(), device.getAddress(), mtu));
        }


    };


}
