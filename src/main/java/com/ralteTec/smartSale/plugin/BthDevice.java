/*
 * Device reached over a Bluetooth RFCOMM socket using the Serial Port Profile service.
 * `listPairedDevices` filters the bonded devices down to those whose cached service UUIDs include
 * SPP, and keys them by name. Each `invoke` checks the adapter, connects a fresh socket to the
 * stored MAC address, and hands its streams to `Device.invokeCore`. The streams are closed
 * afterwards whether the exchange succeeds or throws.
 */
package com.ralteTec.smartSale.plugin;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;

import com.ralteTec.common.RalteTecException;
import com.ralteTec.smartSale.plugin.device.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BthDevice extends Device {
  /**
   * The well-known Serial Port Profile UUID, used both to filter paired devices and to open the
   * socket.
   */
  private static final UUID SPP_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * The default adapter is fetched once when the class loads; it is null on hardware without
   * Bluetooth.
   */
  private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
  public final String mac;

  public BthDevice(String id, String mac) {
    super(id);
    this.mac = mac;
  }

  public static Map<String, BthDevice> listPairedDevices() throws RalteTecException {
    // Both adapter checks run before any device is queried, so callers get a distinct error code
    // for a missing adapter and for a disabled one.
    if (btAdapter == null) {
      LOG.warn("Bluetooth adapter not presented");
      throw new Exceptions.BTAdapterNotPresented();
    }
    if (!btAdapter.isEnabled()) {
      LOG.warn("Bluetooth adapter disabled");
      throw new Exceptions.BTAdapterDisabled();
    }
    @SuppressLint("MissingPermission") Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
    Map<String, BthDevice> deviceMap = new HashMap<>();

    // The map is keyed by display name, which is also used as the device id, so of two paired
    // devices with the same name only the later one is kept.
    for (BluetoothDevice device : devices) {
      String name = device.getName();
      String mac = device.getAddress();
      ParcelUuid[] uuids = device.getUuids();
      // A device whose service records are not cached has none, and is skipped.
      for (ParcelUuid uuid : uuids != null ? uuids : new ParcelUuid[0]) {
        if (SPP_SERVICE_UUID.equals(uuid.getUuid())) {
          deviceMap.put(name, new BthDevice(name, mac));
          LOG.info(String.format("Device '%s' checked: spp service supported", name));
          break;
        }
      }
      LOG.info(String.format("Device '%s' skipped: spp service not supported", name));
    }

    return deviceMap;
  }

  @Override @SuppressWarnings({"ConstantConditions"})
  public Request invoke(Context context, Request request) throws RalteTecException {
    if (btAdapter == null) {
      LOG.warn("Bluetooth adapter not presented");
      throw new Exceptions.BTAdapterNotPresented();
    }
    if (!btAdapter.isEnabled()) {
      LOG.warn("Bluetooth adapter disabled");
      throw new Exceptions.BTAdapterDisabled();
    }

    BluetoothDevice device = btAdapter.getRemoteDevice(mac);
    if (device == null) {
      String message = String.format("Bluetooth device '%s' not found", this.mac);
      LOG.warn(message);
      throw new Exceptions.DeviceNotFound(message);
    }

    BluetoothSocket impl;
    try {
      // connect() blocks until the link is up or fails; any exception, not only IOException, is
      // reported as a Connection error.
      impl = device.createRfcommSocketToServiceRecord(SPP_SERVICE_UUID);
      impl.connect();
    } catch (Exception e) {
      String em = String.format("Opening bluetooth rfcomm socket on device '%s' failed", mac);
      LOG.error(em, e);
      throw new Exceptions.Connection(em, e);
    }
    InputStream inputStream;
    OutputStream outputStream;
    try {
      inputStream = impl.getInputStream();
      outputStream = impl.getOutputStream();
    } catch (IOException e) {
      String em = String.format("Opening socket streams on device '%s' failed", mac);
      LOG.error(em, e);
      throw new Exceptions.Connection(em, e);
    }
    try {
      return invokeCore(inputStream, outputStream, request);
    } finally {
      if (outputStream != null) try {
        outputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (inputStream != null) try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
