package velrenia.pass.SPP;

import android.support.annotation.Nullable;

/*
Callbacks of the Bluetooth serial (SPP) link, called on the link's own thread
 */

public interface SPPListener {
    //a packet went out to the device
    void onPacketSended(String address, byte[] data);

    //a chunk of data came in from the device, a frame can arrive split over several chunks
    void onPacketReceived(String address, byte[] data);

    //the phone has no bluetooth
    void onBluetoothNotSupported();

    //bluetooth is switched off
    void onBluetoothDisabled();

    //the link is up
    void onBluetoothDeviceConnected(String address, String name);

    //busy connecting to the device
    void onBluetoothDeviceConnecting(@Nullable String name);

    //the link is down, or could not be made
    void onBluetoothDeviceDisconnected(@Nullable String name);
}
