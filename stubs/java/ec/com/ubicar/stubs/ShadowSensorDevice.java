// Part of the stand-in for the Bluetooth sensor device: see the class comment and README.
package ec.com.ubicar.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the sensor device STAND-IN: Robolectric's BluetoothDevice shadow does not shadow the
 * insecure RFCOMM socket the app opens, so this one gives a Robolectric socket joined to the
 * SensorDeviceStub at that address. With no device there, the connection fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        SensorDeviceStub stub = SensorDeviceStub.at(device.getAddress());
        if (stub == null) {
            throw new IOException("No sensor device at " + device.getAddress());
        }
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        stub.attach(socket);
        return socket;
    }
}
