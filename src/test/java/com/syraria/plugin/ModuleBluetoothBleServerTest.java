/*
 * Drives the BLE server module through EngineExample as the JS side would, with
 * ShadowNotifiedClient in place of the GATT server so that notified values are kept. Each test
 * starts with a fresh engine that has opened a keep-callback and started advertising, then raises
 * Bluetooth traffic by calling the server callback the module registered. Read requests reach JS
 * as pushes that carry an id, and a later callback call with that id and data.res makes the module
 * send the response. Writes and descriptor requests are answered without JS.
 */
package com.syraria.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import example.EngineExample;
import example.ShadowRadioAdvertiser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNotifiedClient.class)
public class ModuleBluetoothBleServerTest {
    private static final String BLE = "ModuleBluetoothBleServer";

    /**
     * Fresh for each test; the server and advertiser read below are static fields of the module,
     * set by startAdvertising.
     */
    private EngineExample engine;
    /**
     * Shadow of the module's GATT server, giving the callback the module registered, the responses
     * it sent and the notified values.
     */
    private ShadowNotifiedClient server;
    private BluetoothGattService service;
    /**
     * Remote device built from a fixed address; every request below comes from it.
     */
    private final BluetoothDevice client = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");

    @Before
    public void startServer() throws Exception {
        // setKeepCallback runs first and leaves a callback open, its answer marked not last;
        // startAdvertising then creates the server and service read on the next lines.
        engine = new EngineExample();
        call("setKeepCallback", "{}");
        call("startAdvertising", "{}");
        server = Shadow.extract(ModuleBluetoothBleServer.bluetoothGattServer);
        service = ModuleBluetoothBleServer.bluetoothGattServer.getService(ModuleBluetoothBleServer.UUID_SERVER);
    }

    /**
     * Returns the newest answer, which belongs to this call only when the call answered at once; a
     * call that answers nothing yields an earlier answer.
     */
    private JSONObject call(String method, String params) throws Exception {
        engine.call(BLE, method, new JSONObject(params));
        return lastAnswer();
    }

    private JSONObject lastAnswer() {
        return engine.answers.get(engine.answers.size() - 1);
    }

    private String lastResponse() {
        return new String(server.getResponses().get(server.getResponses().size() - 1));
    }

    /**
     * Polls every 10 ms for up to 5 seconds while the list is short, then asserts the exact size,
     * so a list that ends up longer also fails.
     */
    private void await(int count, List<?> list) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; list.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(count, list.size());
    }

    @Test
    public void newKeepCallbackEndsTheOldOneWithALastAnswer() throws Exception {
        int before = engine.answers.size();
        // A second setKeepCallback first ends the old callback with an answer marked last, then
        // opens the new one with an answer that is not, adding two answers.
        call("setKeepCallback", "{}");
        assertEquals(before + 2, engine.answers.size());
        assertTrue(engine.answers.get(before).getBoolean("last"));
        assertFalse(lastAnswer().getBoolean("last"));
    }

    @Test
    public void startAdvertisingOpensTheGattServerWithItsService() throws Exception {
        // Still the newest answer after setup, so this is startAdvertising's.
        assertEquals(true, lastAnswer().getJSONObject("ret").getBoolean("status"));
        BluetoothGattCharacteristic read = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_READ);
        BluetoothGattCharacteristic write = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_WRITE);
        // The read characteristic allows read and notify; the write one adds write.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                read.getProperties());
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, write.getProperties());
        // Each carries the client config descriptor that a client writes to turn notifications on.
        assertNotNull(read.getDescriptor(ModuleBluetoothBleServer.UUID_CLIENT_CONFIG));
        assertNotNull(write.getDescriptor(ModuleBluetoothBleServer.UUID_CLIENT_CONFIG));
        ShadowRadioAdvertiser radio = Shadow.extract(ModuleBluetoothBleServer.bluetoothLeAdvertiser);
        // The service UUID goes out in the scan response, which only the radio shadow records.
        assertTrue(radio.scanResponse.getServiceUuids().contains(new ParcelUuid(ModuleBluetoothBleServer.UUID_SERVER)));
    }

    @Test
    public void startAdvertisingWithBluetoothOffAnswersAnError() throws Exception {
        // Airplane mode turns Bluetooth off, so the adapter has no LE advertiser.
        Settings.Global.putInt(engine.host.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Without an advertiser, the call answers an error with code -1, not a status.
        assertEquals(-1, call("startAdvertising", "{}").getJSONObject("err").getInt("code"));
    }

    @Test
    public void characteristicReadIsAnsweredByJs() throws Exception {
        BluetoothGattCharacteristic read = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_READ);
        // Request 1 at offset 0 is not answered yet; the module pushes it to JS under its name,
        // with the device address and an id.
        server.getGattServerCallback().onCharacteristicReadRequest(client, 1, 0, read);
        JSONObject push = lastAnswer().getJSONObject("ret");
        assertEquals("onCharacteristicReadRequest", push.getString("name"));
        assertEquals(client.getAddress(), push.getJSONObject("data").getString("deviceAddress"));

        call("callback", "{id: " + push.getLong("id") + ", data: {res: 'hello'}}");
        // JS answers with the push's id and data.res; at offset 0 the whole value is sent.
        assertEquals("hello", lastResponse());

        // A long value is read on from where the client's last part ended.
        server.getGattServerCallback().onCharacteristicReadRequest(client, 6, 3, read);
        // At offset 3, 'hello' is sent from index 3 on, which gives 'lo'.
        call("callback", "{id: " + lastAnswer().getJSONObject("ret").getLong("id") + ", data: {res: 'hello'}}");
        assertEquals("lo", lastResponse());

        server.getGattServerCallback().onCharacteristicReadRequest(client, 2, 0, read);
        long id = lastAnswer().getJSONObject("ret").getLong("id");
        int answers = engine.answers.size();
        // isNewThread moves the response, then the answer to JS, onto another thread, so the test
        // waits for that answer before reading the response.
        call("callback", "{id: " + id + ", isNewThread: true, data: {res: 'threaded'}}");
        // The answer to JS follows the response on the same thread.
        await(answers + 1, engine.answers);
        assertEquals("threaded", lastResponse());
    }

    @Test
    public void readRequestsArrivingWhileJsAnswersAreAllServed() throws Exception {
        // Answers 200 pending reads, newest first, while another thread keeps adding reads, and
        // expects exactly 200 responses: one for each answered id and none for the unanswered
        // reads.
        BluetoothGattCharacteristic read = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_READ);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            server.getGattServerCallback().onCharacteristicReadRequest(client, i, 0, read);
            // The id from each read's push is kept for the answers below.
            ids.add(lastAnswer().getJSONObject("ret").getLong("id"));
        }
        // Requests keep arriving on the Bluetooth thread while JS answers the earlier ones.
        AtomicBoolean answering = new AtomicBoolean(true);
        Thread binder = new Thread(() -> {
            while (answering.get()) {
                server.getGattServerCallback().onCharacteristicReadRequest(client, 0, 0, read);
            }
        });
        binder.start();
        for (int i = ids.size() - 1; i >= 0; i--) {
            call("callback", "{id: " + ids.get(i) + ", data: {res: 'r'}}");
        }
        // The reading thread is stopped and joined before the count, so no read is still arriving.
        answering.set(false);
        binder.join();
        assertEquals(ids.size(), server.getResponses().size());
    }

    @Test
    public void jsAnswerWithUnknownIdOrWithoutResSendsNoResponse() throws Exception {
        int before = engine.answers.size();
        // No request holds this id, so nothing goes to JS and no response is sent.
        call("callback", "{id: 999999, data: {res: 'lost'}}");
        assertEquals(before, engine.answers.size());

        server.getGattServerCallback().onCharacteristicReadRequest(client, 1, 0,
                service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_READ));
        // Without data.res, JS still gets a last answer, but the client gets no response.
        call("callback", "{id: " + lastAnswer().getJSONObject("ret").getLong("id") + ", data: {}}");
        assertEquals(true, lastAnswer().getBoolean("last"));
        assertTrue(server.getResponses().isEmpty());
    }

    @Test
    public void characteristicWriteIsEchoed() {
        // A write that needs a response, at offset 0, is answered by the module at once with the
        // written bytes, with no JS round trip.
        server.notifyOnCharacteristicWriteRequest(client, 3,
                service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_WRITE), false, true, 0, "ping".getBytes());
        assertEquals("ping", lastResponse());
    }

    @Test
    public void descriptorReadAnswersDescAndANumber() {
        BluetoothGattDescriptor descriptor = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_READ)
                .getDescriptor(ModuleBluetoothBleServer.UUID_CLIENT_CONFIG);
        // The module answers a descriptor read itself with DESC_ and one or two digits.
        server.getGattServerCallback().onDescriptorReadRequest(client, 4, 0, descriptor);
        assertTrue(lastResponse(), lastResponse().matches("DESC_\\d{1,2}"));
    }

    @Test
    public void enablingNotificationsIsAnsweredThenFiveNotificationsFollow() throws Exception {
        BluetoothGattDescriptor descriptor = service.getCharacteristic(ModuleBluetoothBleServer.UUID_CHAR_WRITE)
                .getDescriptor(ModuleBluetoothBleServer.UUID_CLIENT_CONFIG);
        // Writing the enable-notification value gets one response at once; the five notifications
        // come later, so they are awaited.
        server.getGattServerCallback().onDescriptorWriteRequest(client, 5, descriptor, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals(1, server.getResponses().size());
        await(5, server.notified);
        for (String value : server.notified) {
            assertTrue(value, value.matches("CHAR_\\d{1,2}"));
        }
    }

    @Test
    public void getConnectedDevicesListsTheirAddresses() throws Exception {
        BluetoothManager manager = (BluetoothManager) engine.host.getSystemService(Context.BLUETOOTH_SERVICE);
        // Robolectric's BluetoothManager shadow now lists the client as connected to the GATT
        // server profile, which getConnectedDevices reports by address.
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, client);
        JSONObject ret = call("getConnectedDevices", "{}").getJSONObject("ret");
        assertTrue(ret.getBoolean("status"));
        assertEquals(client.getAddress(), ret.getJSONArray("devices").getString(0));
    }

    @Test
    public void servicesAreListedAndRemoved() throws Exception {
        String uuid = ModuleBluetoothBleServer.UUID_SERVER.toString();
        assertEquals(uuid, call("getServices", "{}").getJSONObject("ret").getJSONArray("services").getString(0));
        // removeService takes the service UUID as text under the key UUID.
        call("removeService", "{UUID: '" + uuid + "'}");
        assertEquals(0, call("getServices", "{}").getJSONObject("ret").getJSONArray("services").length());
    }

    @Test
    public void clearServicesEmptiesTheServer() throws Exception {
        assertTrue(call("clearServices", "{}").getJSONObject("ret").getBoolean("status"));
        // Beyond the answer's status, the module's static server must itself be empty.
        assertTrue(ModuleBluetoothBleServer.bluetoothGattServer.getServices().isEmpty());
    }

    @Test
    public void closeStopsTheServer() throws Exception {
        assertTrue(call("close", "{}").getJSONObject("ret").getBoolean("status"));
        // The shadow records that close closed the server, which also holds no services
        // afterwards.
        assertTrue(server.isClosed());
        assertTrue(ModuleBluetoothBleServer.bluetoothGattServer.getServices().isEmpty());
    }
}
