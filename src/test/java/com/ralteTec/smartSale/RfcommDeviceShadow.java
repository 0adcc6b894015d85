/*
 * Stands in for the Bluetooth device so that opening an RFCOMM socket returns a Robolectric shadow
 * socket. It also puts that socket in a shared queue, where a test can take it and drive both of
 * its streams.
 */
package com.ralteTec.smartSale;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Hands the RFCOMM sockets the app opens to the test, which connects them to the terminal. */
@Implements(BluetoothDevice.class)
public class RfcommDeviceShadow extends ShadowBluetoothDevice {
    /**
     * The queue is static, so sockets from earlier tests stay in it until a test clears it.
     */
    public static final BlockingQueue<BluetoothSocket> SOCKETS = new LinkedBlockingQueue<>();

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SOCKETS.add(socket);
        return socket;
    }
}
