/*
 * Collects device facts into one JSONObject for the caller: OS version, a fixed platform label,
 * WebView version, model, manufacturer, serial, a display name and an emulator guess. get calls
 * the two helpers, getSerialNumber and getName. Each field falls back to a default or to null when
 * the platform cannot supply it, rather than failing the whole result.
 */
package com.ralteTec.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo
{
  private static final String RESULT_OS_VERSION_KEY = "osVersion";
  private static final String RESULT_PLATFORM_KEY = "platform";
  private static final String RESULT_MODEL_KEY = "model";
  private static final String RESULT_MANUFACTURER_KEY = "manufacturer";
  private static final String RESULT_SERIAL_KEY = "serial";
  private static final String RESULT_NAME_KEY = "name";
  private static final String RESULT_IS_VIRTUAL_KEY = "isVirtual";
  private static final String RESULT_WEB_VIEW_VERSION_KEY = "webViewVersion";

  private static final String PLATFORM_VALUE = "Android";

  @NonNull
  public static JSONObject get(@NonNull Activity activity) throws JSONException
  {
    String osVersion = Build.VERSION.RELEASE;
    String model = Build.MODEL;
    String manufacturer = Build.MANUFACTURER;
    String serial = getSerialNumber();
    String name = getName(activity);
    // The device counts as virtual when the build fingerprint contains "generic" or the product
    // name contains "sdk".
    boolean isVirtual = Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk");
    JSONObject result = new JSONObject();
    result.put(RESULT_OS_VERSION_KEY, osVersion);
    result.put(RESULT_PLATFORM_KEY, PLATFORM_VALUE);
    String webViewVersion;
    // WebView.getCurrentWebViewPackage exists only from API 26, so older devices and a null
    // package both report "unknown".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      PackageInfo webViewPackageInfo = WebView.getCurrentWebViewPackage();
      webViewVersion = (webViewPackageInfo != null) ? webViewPackageInfo.versionName : "unknown";
    }
    else
    {
      webViewVersion = "unknown";
    }
    result.put(RESULT_WEB_VIEW_VERSION_KEY, webViewVersion);
    result.put(RESULT_MODEL_KEY, model);
    result.put(RESULT_MANUFACTURER_KEY, manufacturer);
    result.put(RESULT_SERIAL_KEY, serial);
    result.put(RESULT_NAME_KEY, name);
    result.put(RESULT_IS_VIRTUAL_KEY, isVirtual);
    return result;
  }

  // Reads a vendor-specific serial system property, falling back to Build.SERIAL.
  @SuppressLint("PrivateApi")
  private static String getSerialNumber()
  {
    String serialNumber = null;
    // SystemProperties is reached through reflection, and any failure is swallowed so that
    // Build.SERIAL can serve as the fallback.
    try
    {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);
      serialNumber = (String) get.invoke(c, "persist.zt.sn");
    }
    catch (Exception ignored)
    {
    }
    return (serialNumber != null) && !serialNumber.isEmpty() ? serialNumber : Build.SERIAL;
  }

  /**
   * Prefers the user-set global device name, which exists only from API 25 and only when it is not
   * empty. Otherwise it uses the Bluetooth adapter name, and returns null when BLUETOOTH_CONNECT
   * is not granted or no adapter exists.
   */
  @Nullable
  @SuppressLint("HardwareIds")
  public static String getName(@NonNull Activity activity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    {
      String deviceName = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);
      if (deviceName != null && !deviceName.isEmpty())
      {
        return deviceName;
      }
    }
    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED)
    {
      return null;
    }
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null)
    {
      return null;
    }
    return bluetoothAdapter.getName();
  }
}
