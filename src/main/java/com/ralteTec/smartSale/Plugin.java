/*
 * Dispatches Cordova actions that create, list, delete and drive devices, and that read and write
 * device timeouts. Positional arguments are read on the calling thread, and the work then runs on
 * the Cordova thread pool. `runPluginAction` handles work that needs no existing device.
 * `runDeviceAction` first looks up a device by id and holds that device's monitor while the action
 * runs. A null result yields success without a payload and a JSONObject yields success with it,
 * while a RalteTecException yields an error. A JSONException from argument reading becomes a
 * Parser error.
 */
package com.ralteTec.smartSale;

import androidx.annotation.Nullable;

import com.ralteTec.common.RalteTecError;
import com.ralteTec.common.RalteTecException;
import com.ralteTec.smartSale.plugin.BthDevice;
import com.ralteTec.smartSale.plugin.Device;
import com.ralteTec.smartSale.plugin.DeviceTimeouts;
import com.ralteTec.smartSale.plugin.Exceptions;
import com.ralteTec.smartSale.plugin.Instance;
import com.ralteTec.smartSale.plugin.PluginResult;
import com.ralteTec.smartSale.plugin.TcpDevice;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Plugin extends Instance {
  // Positions of each action's arguments in the args array, e.g. setTimeouts expects [id, tim1,
  // tim2] and invoke expects [id, requestObject].
  private static final int CREATE_TCP_DEVICE_ARGS_HOST_INDEX = 0;
  private static final int CREATE_TCP_DEVICE_ARGS_PORT_INDEX = 1;
  private static final int CREATE_BTH_DEVICE_ARGS_MAC_INDEX = 0;
  private static final int DELETE_DEVICE_ID_INDEX = 0;
  private static final int INVOKE_DEVICE_ID_INDEX = 0;
  private static final int INVOKE_REQUEST_INDEX = 1;
  private static final int GET_TIMEOUTS_DEVICE_ID_INDEX = 0;
  private static final int SET_TIMEOUTS_DEVICE_ID_INDEX = 0;
  private static final int SET_TIMEOUTS_TIM_1_INDEX = 1;
  private static final int SET_TIMEOUTS_TIM_2_INDEX = 2;

  @Override
  @SuppressWarnings({"RedundantThrows"})
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    // JSONException can only come from the argument reads in executeCore, because the queued
    // lambdas declare only RalteTecException; so a malformed argument fails synchronously before
    // any work is queued.
    try {
      return executeCore(action, args, callbackContext);
    } catch (JSONException e) {
      LOG.error(String.format("Running method %s failed", action), e);
      Exceptions.Parser pe = new Exceptions.Parser(e);
      callbackContext.error(new RalteTecError(pe));
      return false;
    }
  }

  @SuppressWarnings({"RedundantCast", "SameParameterValue"})
  private boolean executeCore(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // The action string must match an Actions constant exactly, since valueOf is case-sensitive.
    Actions act = Actions.valueOf(action);

    switch (act) {
      case createTcpDevice:
        // Arguments are captured into locals here so that the pool-thread lambda uses
        // already-validated values.
        String host = args.getString(CREATE_TCP_DEVICE_ARGS_HOST_INDEX);
        int port = args.getInt(CREATE_TCP_DEVICE_ARGS_PORT_INDEX);
        LOG.info(String.format("Creating tcp device '%s%d'", host, port));
        return runPluginAction(callbackContext, () -> {
          return PluginResult.CreateDeviceSuccess(createTcp(host, port));
        });
      case createBtDevice:
        String mac = args.getString(CREATE_BTH_DEVICE_ARGS_MAC_INDEX);
        LOG.info(String.format("Creating bluetooth device '%s'", mac));
        return runPluginAction(callbackContext, () -> {
          return PluginResult.CreateDeviceSuccess(createBt(mac));
        });
      case listActiveDevices:
        LOG.info("Listing active devices");
        return runPluginAction(callbackContext,() -> {
            Map<String, Device> devices = listActiveResult();
            return PluginResult.ListActiveDevicesResult(devices);
          }
        );
      // Braces give each case its own scope, because several cases declare a local named id.
      case deleteDevice: {
        String id = args.getString(DELETE_DEVICE_ID_INDEX);
        LOG.info(String.format("Deleting device '%s'", id));
        return runPluginAction(callbackContext, () -> {
            // Returning null makes runPluginAction report success with no payload.
            deleteDevice(id);
            return null;
          }
        );
      }
      case invoke: {
        String id = args.getString(INVOKE_DEVICE_ID_INDEX);
        JSONObject request = args.getJSONObject(INVOKE_REQUEST_INDEX);
        LOG.info(String.format("Invoking request on device '%s'", id));
        // Device-bound actions go through runDeviceAction, so they fail with "not found" for an
        // unknown id and never run at the same time on one device.
        return runDeviceAction(id, callbackContext, (d) -> invoke(d, request));
      }
      case getTimeouts: {
        String id = args.getString(GET_TIMEOUTS_DEVICE_ID_INDEX);
        LOG.info(String.format("Reading timeouts on device '%s'", id));
        return runDeviceAction(id, callbackContext, (d) -> {
          DeviceTimeouts timeouts = getTimeouts(d);
          // Only the two numbers are returned; the DeviceTimeouts object stays on the plugin side.
          return PluginResult.GetTimeoutsResult(timeouts.tim1, timeouts.tim2);
        });
      }
      case setTimeouts: {
        String id = args.getString(SET_TIMEOUTS_DEVICE_ID_INDEX);
        int tim1 = args.getInt(SET_TIMEOUTS_TIM_1_INDEX);
        int tim2 = args.getInt(SET_TIMEOUTS_TIM_2_INDEX);
        LOG.info(String.format("Writing timeouts (%d, %d) on device '%s'", tim1, tim2, id));
        return runDeviceAction(id, callbackContext, (d) -> {
          setTimeouts(d, new DeviceTimeouts(tim1, tim2));
          return null;
        });
      }
        case listPairedBtDevices:
          LOG.info("Listing paired bluetooth devices");
          return runPluginAction(callbackContext, ()-> {
            Map<String, BthDevice> d = listPairedBtDevices();
            return PluginResult.ListPairedBtDevicesResult(d);
          });
      default:
        String message = String.format("Method '%s' not found", action);
        LOG.error("Method not found", message);
        callbackContext.error(new RalteTecError(message));
        return false;
    }
  }

  // A null return means "success without payload".
  @FunctionalInterface
  private interface PluginAction <T> {
    @Nullable
    T run() throws RalteTecException;
  }

  // Returns true immediately; the outcome reaches the callback later from a pool thread, exactly
  // once per path: an error, success() or success(res).
  private <T extends JSONObject> boolean runPluginAction(CallbackContext callbackContext, PluginAction<T> action) {
    cordova.getThreadPool().execute(() -> {
      JSONObject res = null;
      try {
        res = action.run();
      } catch (RalteTecException e) {
        LOG.error("Running plugin action failed", e);
        callbackContext.error(new RalteTecError(e));
        return;
      }
      if (res == null) {
        callbackContext.success();
        return;
      }
      callbackContext.success(res);
    });
    return true;

  }

  @FunctionalInterface
  private interface DeviceAction <T> {
    T run(Device device) throws RalteTecException;
  }

  private <T extends JSONObject> boolean runDeviceAction(String deviceId, CallbackContext callbackContext, DeviceAction<T> action) {
    cordova.getThreadPool().execute(() -> {
      // The lookup runs on the pool thread, so a device deleted between execute and this point is
      // reported as not found.
      Device device = getDevice(deviceId);
      if (device == null) {
        callbackContext.error(new RalteTecError(String.format("Device '%s' not found", deviceId)));
        return;
      }

      T result = null;
      // only one action runs on a device at a time
      synchronized (device) {
        try {
          result = action.run(device);

        } catch (RalteTecException e) {
          LOG.error(String.format("Running device (%s) action failed", deviceId), e);
          callbackContext.error(new RalteTecError(e));
          return;
        }
      }

      // The success callback is sent after the lock is released, so delivering it does not hold up
      // the next action on the device.
      if (result == null) {
        callbackContext.success();
        return;
      }

      callbackContext.success(result);
    });
    return true;
  }

  // Each constant name is also the action string JavaScript must send.
  private enum Actions {
    createTcpDevice,
    createBtDevice,
    listActiveDevices,
    deleteDevice,
    invoke,
    getTimeouts,
    setTimeouts,
    listPairedBtDevices
  }
}
