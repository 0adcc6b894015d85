/*
 * Keeps a registry of devices under random UUID ids and forwards JSON requests to them. createTcp
 * and createBt add a device and return its id, which getDevice and deleteDevice then use, and all
 * registry methods lock on the instance. invoke turns a JSON object into a Request, hands it to
 * the device together with the Cordova Android context, and turns the reply back into JSON. Before
 * each call it waits so that calls are spaced at least COOLDOWN_TIME apart. Timeouts are read from
 * and written to the device's tim1 and tim2 fields.
 */
package com.ralteTec.smartSale.plugin;

import com.ralteTec.common.RalteTecException;
import com.ralteTec.common.Logger;
import com.ralteTec.smartSale.Plugin;
import com.ralteTec.smartSale.plugin.device.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class Instance extends CordovaPlugin {

    protected final static Logger LOG = Logger.get(Plugin.class.getPackage().getName());

    /**
     * Minimum gap in milliseconds between the end of one invoke and the start of the next.
     */
    private static final long COOLDOWN_TIME = 4000;

    private final HashMap<String, Device> _devices = new HashMap<String, Device>();
    /**
     * Time in milliseconds when the last invoke ended; the initial 0 makes the first call skip the
     * wait.
     */
    private long lastOperation = 0;

    // **************************************************************************************
    // *******************************  Device management implementation  *******************
    // **************************************************************************************

    protected synchronized String createTcp(String host, int port) {
        String deviceId = UUID.randomUUID().toString();
        Device dev = new TcpDevice(deviceId, host, port);
        _devices.put(deviceId, dev);
        LOG.info(String.format("TCP device '%s' (%s:%d) created", deviceId, host, port));
        return deviceId;
    }

    protected synchronized String createBt(String mac) {
        String deviceId = UUID.randomUUID().toString();
        Device dev = new BthDevice(deviceId, mac);
        _devices.put(deviceId, dev);
        LOG.info(String.format("BT device '%s' (%s) created", deviceId, mac));
        return deviceId;
    }

    /**
     * Returns the registry map itself, not a copy.
     */
    protected synchronized Map<String, Device> listActiveResult() {
        return _devices;
    }

    protected synchronized Device getDevice(String deviceId){
        return _devices.get(deviceId);
    }

    /**
     * Removing an unknown id changes nothing, but the removal is still logged.
     */
    protected synchronized void deleteDevice(String deviceId){
        _devices.remove(deviceId);
        LOG.info(String.format("Device '%s' deleted", deviceId));
    }


    // **************************************************************************************
    // *******************************  Device control implementation  **********************
    // **************************************************************************************

    protected JSONObject invoke(Device device, JSONObject requestObj) throws RalteTecException {

        try {

            // Make a pause between requests, so that at least COOLDOWN_TIME passes since the last operation
            long remainingCooldown = (lastOperation + COOLDOWN_TIME) - System.currentTimeMillis();
            if (remainingCooldown > 0) {
                try {
                    // An interrupted sleep is only printed, and the request goes ahead anyway.
                    Thread.sleep(remainingCooldown);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Request request = Request.fromJson(requestObj);
            // The device returns its reply as a new Request, which is converted straight back to
            // JSON.
            Request respRequest = device.invoke(cordova.getContext(), request);
            return respRequest.toJson();

        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }
        finally {
            // Set in finally, so the cooldown also counts from calls that failed or threw.
            lastOperation = System.currentTimeMillis();
        }
    }

    protected DeviceTimeouts getTimeouts(Device device) throws RalteTecException{
        // Copies the device's current values, so later changes to the returned object do not reach
        // the device.
        return new DeviceTimeouts(device.tim1, device.tim2);
    }

    protected JSONObject setTimeouts(Device device, DeviceTimeouts timeouts){
        device.tim1 = timeouts.tim1;
        device.tim2 = timeouts.tim2;
        return null;
    }

    // **************************************************************************************
    // ***************************  Bluetooth devices support  ******************************
    // **************************************************************************************

    protected Map<String, BthDevice> listPairedBtDevices() throws RalteTecException{
        return BthDevice.listPairedDevices();
    }
}
