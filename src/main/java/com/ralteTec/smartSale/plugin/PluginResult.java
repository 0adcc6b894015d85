/*
 * Builds the JSON objects the plugin returns for device operations: the id of a new device, a
 * descriptor for each TCP or Bluetooth device, maps from device id to descriptor, and a pair of
 * timeouts. All builders share the key names below. Each builder wraps any JSONException from
 * org.json in Exceptions.Parser, and the TCP and Bluetooth descriptors are reused by both map
 * builders.
 */
package com.ralteTec.smartSale.plugin;

import com.ralteTec.common.RalteTecException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResult {

    //***********************************************************************************
    //*********************************  KEY WORDS SECTION  *****************************
    //***********************************************************************************

    private static final String DEVICE_ID_KEY = "deviceId";
    /**
     * Key names and type tags of the produced JSON; renaming one changes the output format of
     * every builder that uses it.
     */
    private static final String DEVICE_TYPE_KEY = "type";
    private static final String BTH_DEVICE_MAC_KEY = "mac";
    private static final String TCP_DEVICE_HOST_KEY = "host";
    private static final String TCP_DEVICE_PORT_KEY = "port";
    private static final String DEVICE_TYPE_TCP = "tcp";
    private static final String DEVICE_TYPE_BTH = "bluetooth";
    private static final String TIM_1_KEY = "timeout1";
    private static final String TIM_2_KEY = "timeout2";

    //***********************************************************************************
    //********************************  CREATORS SECTION  *******************************
    //***********************************************************************************

    public static JSONObject CreateDeviceSuccess(String deviceId) throws RalteTecException {

        JSONObject result = new JSONObject();

        try {
            // With org.json, putting a null id removes the key, which gives an empty object.
            result.put(DEVICE_ID_KEY, deviceId);
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }

        return result;
    }

    public static JSONObject TcpDeviceInfo(TcpDevice dev) throws RalteTecException {
        JSONObject tcpDevInfo = new JSONObject();
        try {
            tcpDevInfo.put(DEVICE_TYPE_KEY, DEVICE_TYPE_TCP);
            tcpDevInfo.put(TCP_DEVICE_HOST_KEY, dev.hostName);
            // port is an Integer, so a null port leaves the key out instead of writing a number.
            tcpDevInfo.put(TCP_DEVICE_PORT_KEY, dev.port);
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }

        return tcpDevInfo;
    }

    public static JSONObject BthDeviceInfo(BthDevice dev) throws RalteTecException {

        JSONObject bthDevInfo = new JSONObject();
        try {
            bthDevInfo.put(DEVICE_TYPE_KEY, DEVICE_TYPE_BTH);
            bthDevInfo.put(BTH_DEVICE_MAC_KEY, dev.mac);
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }
        return bthDevInfo;
    }

    /**
     * Maps each id to its descriptor, for example id to {type: "tcp", host, port}, or id to {type:
     * "bluetooth", mac}; an empty map gives an empty object.
     */
    public static JSONObject ListActiveDevicesResult(Map<String, Device> devMap) throws RalteTecException {

        JSONObject result = new JSONObject();
        try {
            for (String deviceId : devMap.keySet()) {
                Device dev = devMap.get(deviceId);
                // A device that is neither a TcpDevice nor a BthDevice, or a null entry, fails
                // both checks and is left out of the result.
                if (dev instanceof TcpDevice) result.put(deviceId, TcpDeviceInfo((TcpDevice) dev));
                else if (dev instanceof BthDevice) result.put(deviceId, BthDeviceInfo((BthDevice) dev));
            }
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }

        return result;
    }


    /**
     * The values are written under timeout1 and timeout2 exactly as given, with no unit
     * conversion.
     */
    public static JSONObject GetTimeoutsResult(int tim_1, int tim_2) throws RalteTecException {

        JSONObject result = new JSONObject();

        try {
            result.put(TIM_1_KEY, tim_1);
            result.put(TIM_2_KEY, tim_2);
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }

        return result;
    }

    /**
     * Unlike ListActiveDevicesResult there is no type check: every entry is described with
     * BthDeviceInfo, and the keys are used as given.
     */
    public static JSONObject ListPairedBtDevicesResult(Map<String, BthDevice> devices) throws RalteTecException {

        JSONObject result = new JSONObject();

        try {
            for (String deviceId : devices.keySet()) {
                BthDevice dev = devices.get(deviceId);
                result.put(deviceId, BthDeviceInfo(dev));
            }
        }
        catch (JSONException e) {
            throw new Exceptions.Parser(e);
        }

        return result;
    }

}
