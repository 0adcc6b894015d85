/*
 * Connects a QPOS reader over Bluetooth or USB, chosen once by the constructor's isUsb flag.
 * Bluetooth connect and disconnect go to the base class, and USB goes through the inner USBClass.
 * For USB, connect starts a background thread that finds the reader among attached devices, asks
 * for permission if needed and waits for the answer, then opens the USB link and registers for
 * detach events. The permission receiver and the worker thread meet on a shared monitor object,
 * and a detach of the opened device calls back into the outer disconnect.
 */
package com.galvevik.sdk.hardware.reader.qpos;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.dspread.xpos.QPOSService;
import com.dspread.xpos.Tip;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.lang.reflect.Field;
import java.util.HashMap;

public class QPOSMiniHandler extends QPOSHandler {

    private final boolean usbMode;
    private final USBClass usbClass;

    private final static String ACTION_USB_PERMISSION = "com.galvevik.sdk.USB_PERMISSION";

    static {
        if (PaymentController.DEBUG) {
            try {
                Field sIgnoreCheckLRC = Tip.class.getDeclaredField("a");
                sIgnoreCheckLRC.setAccessible(true);
                sIgnoreCheckLRC.set(null, true);

                Field sIgnoreCheckCRC = Tip.class.getDeclaredField("b");
                sIgnoreCheckCRC.setAccessible(true);
                sIgnoreCheckCRC.set(null, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected QPOSService getService(Context context) {
        // Reads usbMode, so that field must be assigned before the first call.
        return QPOSService.getInstance(context, usbMode ? QPOSService.CommunicationMode.USB_OTG_CDC_ACM
                : QPOSService.CommunicationMode.BLUETOOTH);
    }

    public QPOSMiniHandler(Context context, String btAddress, ReaderListener listener, boolean isUsb) {
        mContext = context;
        // Assigned before getService is called below, since getService picks the communication
        // mode from it.
        usbMode = isUsb;
        usbClass = new USBClass(getService(context));

        pos = getService(context);
        pos.setContext(context);
        this.btAddress = btAddress;

        setListener(listener);
    }

    @Override
    public boolean isConnected() {
        if (usbMode) {
            // In USB mode the device must also still be attached, not only connected as far as the
            // base class knows.
            return usbClass.isConnected() && super.isConnected();
        }
        return super.isConnected();
    }

    @Override
    protected void connect() {
        if (usbMode) {
            usbClass.connect(getContext());
        } else {
            super.connect();
        }
    }

    @Override
    protected void disconnect() {
        if (usbMode) {
            // Closes the reader's USB link before USBClass drops its device and detach receiver.
            pos.closeUsb();
            usbClass.disconnect();
        } else {
            super.disconnect();
        }
    }

    /**
     * Tracks one USB connection: lastDevice is non-null only after a device was opened, and
     * connectionInProgress stops a second connect from starting while the worker thread runs.
     */
    private class USBClass {
        private volatile boolean connectionInProgress;
        private final Object permissionMonitor = new Object();
        private UsbDevice lastDevice;

        private final QPOSService service;

        public USBClass(QPOSService posService) {
            service = posService;
        }

        /**
         * Wakes the worker thread waiting on the monitor; a grant whose intent carries no device
         * wakes nothing, and the worker then waits out its full timeout.
         */
        private void onGranted(UsbDevice device) {
            if (device != null) {
                Log.i("QPOS", "usb permission granted for device " + device);
                synchronized (permissionMonitor) {
                    permissionMonitor.notifyAll();
                }
            }
        }

        /**
         * Wakes the worker on a denial too; the worker rechecks the permission itself rather than
         * relying on which callback fired.
         */
        private void onDenied(UsbDevice device) {
            Log.i("QPOS", "usb permission denied for device " + device);
            synchronized (permissionMonitor) {
                permissionMonitor.notifyAll();
            }
        }

        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    // The device and the granted flag come from extras that the system adds to the
                    // permission PendingIntent.
                    final UsbDevice grantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        onGranted(grantedDevice);
                    } else {
                        onDenied(grantedDevice);
                    }
                }
            }
        };

        private final BroadcastReceiver mDisconnectedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // when device just disconnected after successful connection
                if (lastDevice != null) {
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED
                            .equals(intent.getAction())) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Devices are matched by name, so only the opened reader triggers
                        // disconnect and other unplugged USB devices are ignored.
                        if (device != null && device.getDeviceName().equals(lastDevice.getDeviceName())) {
                            Log.i("QPOS", "usb unplugged " + intent);
                            QPOSMiniHandler.this.disconnect();
                        }
                    }
                }
            }

        };

        /**
         * Looks up lastDevice by name in the current attached-device map, which UsbManager keys by
         * device name, so an unplugged reader reads as disconnected even before the detach
         * receiver has run.
         */
        public boolean isConnected() {
            if (lastDevice != null) {
                // make sure device is still attached
                UsbManager mManager = (UsbManager) getContext()
                        .getSystemService(Context.USB_SERVICE);

                @SuppressLint("MissingPermission") HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
                return deviceList != null && deviceList.containsKey(lastDevice.getDeviceName());
            }

            return false;
        }

        /**
         * The work runs on its own thread, so connect returns before the device is opened; if no
         * matching device is found or permission is refused, onRequestNoQposDetected is called
         * from that thread.
         */
        public synchronized void connect(final Context context) {
            // A call made while an attempt is running is ignored; the flag is cleared only in the
            // worker's finally block.
            if (connectionInProgress) {
                return;
            }
            connectionInProgress = true;

            final UsbManager mManager = (UsbManager) context
                    .getSystemService(Context.USB_SERVICE);
            // FLAG_MUTABLE lets the system fill in the device and grant extras when it sends the
            // broadcast; the explicit package keeps the broadcast within this app.
            final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            // Registered before the thread starts, so a reply to the permission request always
            // finds a receiver in place.
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }

            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        UsbDevice usbDevice = null;
                        @SuppressLint("MissingPermission") HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
                        for (UsbDevice device : deviceList.values()) {
                            // Takes the first attached device whose vendor ID is one of the two
                            // accepted values; if several match, the map's order decides which
                            // one.
                            if (device.getVendorId() == 2965 || device.getVendorId() == 1003) {
                                usbDevice = device;
                                break;
                            }
                        }

                        if (usbDevice == null) {
                            QPOSMiniHandler.this.onRequestNoQposDetected();
                            return;
                        }

                        @SuppressLint("MissingPermission") boolean hasPermission = mManager.hasPermission(usbDevice);
                        if (!hasPermission) {
                            // requestPermission returns at once; the answer comes through
                            // mUsbReceiver, which wakes this thread.
                            mManager.requestPermission(usbDevice, mPermissionIntent);
                            synchronized (permissionMonitor) {
                                try {
                                    // Waits at most 30 seconds; a timeout or an interrupt falls
                                    // through to the same permission recheck as a real answer.
                                    permissionMonitor.wait(30000);
                                } catch (InterruptedException e) {
                                    if (PaymentController.DEBUG) e.printStackTrace();
                                }
                            }
                            // Permission is read again from the manager, so a grant, a denial and
                            // a timeout are all decided here.
                            @SuppressLint("MissingPermission") boolean permissionResult = mManager.hasPermission(usbDevice);
                            if (!permissionResult) {
                                QPOSMiniHandler.this.onRequestNoQposDetected();
                                return;
                            }
                        }

                        service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
                        service.openUsb(usbDevice);

                        // Set only after the link is open; isConnected and the detach receiver
                        // rely on it staying null until then.
                        lastDevice = usbDevice;

                        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            context.registerReceiver(mDisconnectedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(mDisconnectedReceiver, filter);
                        }
                    } finally {
                        // Runs on every path, including the early returns, so the permission
                        // receiver is always removed and a new connect can start.
                        context.unregisterReceiver(mUsbReceiver);
                        connectionInProgress = false;
                    }
                }
            }, "QposUsbConnectThread");
            t.start();
        }

        public synchronized void disconnect() {
            // The detach receiver is registered only after a device is opened, so it is
            // unregistered only when lastDevice is set, and a second call does nothing.
            if (lastDevice != null) {
                getContext().unregisterReceiver(mDisconnectedReceiver);
                lastDevice = null;
            }
        }
    }

}
