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
 * Plain stand-in for the Bluetooth radio's answer to an advertisement with a scan response:
 * Robolectric's advertiser only records the advertisement, so this keeps the scan response too and
 * reports the start as a success on the main thread, as the radio does.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowRadioAdvertiser extends ShadowBluetoothLeAdvertiser {
    /** What a scanning client gets back besides the advertisement. */
    public AdvertiseData scanResponse;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
            AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        this.scanResponse = scanResponse;
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
    }
}
