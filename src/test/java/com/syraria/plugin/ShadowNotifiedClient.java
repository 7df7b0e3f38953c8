package com.syraria.plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The remote client's side of notifications, which Robolectric's GATT server does not keep: each
 * value that the server notifies is recorded as the client would receive it.
 */
@Implements(BluetoothGattServer.class)
public class ShadowNotifiedClient extends ShadowBluetoothGattServer {
    final List<String> notified = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
            boolean confirm) {
        notified.add(new String(characteristic.getValue()));
        return true;
    }
}
