package example;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Plain stand-in for the Bluetooth radio's answer to an advertisement: Robolectric's advertiser
 * only records it, so this also reports the start as a success on the main thread, as the radio
 * does.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowRadioAdvertiser extends ShadowBluetoothLeAdvertiser {

    @Implementation
    @Override
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
    }
}
