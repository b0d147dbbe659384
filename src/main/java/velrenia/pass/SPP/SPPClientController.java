package velrenia.pass.SPP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/*
Bluetooth serial (SPP) client to the desktop, one shared instance for the whole app
 */

public class SPPClientController {

    //standard serial port profile uuid
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static SPPClientController instance = null;

    // Listeners are added and removed on the UI thread while the link thread calls them.
    private final List<SPPListener> listeners = new CopyOnWriteArrayList<SPPListener>();

    private volatile BluetoothSocket socket = null;
    private volatile OutputStream outputStream = null;
    private volatile Thread linkThread = null;
    private volatile String deviceAddress = "";

    //get the shared controller, the adapter used is always the phone's default one
    public static synchronized SPPClientController getInstance(Context context) {
        if (instance == null) {
            instance = new SPPClientController();
        }
        return instance;
    }

    //the paired devices, null when the phone has no bluetooth
    public ArrayList<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
    }

    //connect to a device by its mac address, the link then runs on its own thread
    public void connect(final String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            for (SPPListener listener : listeners) listener.onBluetoothNotSupported();
            return;
        }
        if (!adapter.isEnabled()) {
            for (SPPListener listener : listeners) listener.onBluetoothDisabled();
            return;
        }

        //use the paired device itself, it carries the name
        BluetoothDevice device = null;
        for (BluetoothDevice paired : adapter.getBondedDevices()) {
            if (paired.getAddress().equals(address)) device = paired;
        }
        if (device == null) device = adapter.getRemoteDevice(address);

        final BluetoothDevice linkDevice = device;
        linkThread = new Thread(new Runnable() {
            public void run() {
                RunLink(linkDevice);
            }
        });
        linkThread.start();
    }

    // Connects and then reads on this same thread. The listeners send from inside their
    // callbacks, so every write comes from this thread too, which stays alive while linked.
    private void RunLink(BluetoothDevice device) {
        String address = device.getAddress();
        String name = device.getName();
        for (SPPListener listener : listeners) listener.onBluetoothDeviceConnecting(name);
        try {
            BluetoothSocket linkSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = linkSocket;
            linkSocket.connect();
            InputStream inputStream = linkSocket.getInputStream();
            outputStream = linkSocket.getOutputStream();
            deviceAddress = address;
            for (SPPListener listener : listeners) listener.onBluetoothDeviceConnected(address, name);

            //hand over each chunk as read, until the link ends
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                byte[] data = Arrays.copyOf(buffer, count);
                for (SPPListener listener : listeners) listener.onPacketReceived(address, data);
            }
        } catch (IOException e) {
            //could not connect, lost the link or stopped
        }
        for (SPPListener listener : listeners) listener.onBluetoothDeviceDisconnected(name);
    }

    //send a packet to the connected device
    public void sendPacket(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            for (SPPListener listener : listeners) listener.onPacketSended(deviceAddress, data);
        } catch (IOException e) {
            //link is gone, the read loop reports the disconnect
        }
    }

    //close the link, which ends the read loop
    public void stop() {
        // The interrupt ends a read that closing the socket does not wake, as on the stand-in
        // phone whose socket streams are pipes.
        if (linkThread != null) {
            linkThread.interrupt();
            linkThread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                //already closed
            }
            socket = null;
        }
    }

    public void addSPPListener(SPPListener listener) {
        listeners.add(listener);
    }

    public void removeSPPListener(SPPListener listener) {
        listeners.remove(listener);
    }
}
