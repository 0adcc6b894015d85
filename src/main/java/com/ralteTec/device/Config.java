/*
 * Keeps string settings in a private SharedPreferences store and mirrors them to and from a JSON
 * file on disk. Every stored key carries PREFIX, so settings share the store with unrelated keys
 * without clashing. The plugin-facing get, set, has and delete read arguments from a JSONArray and
 * wrap their answers in a PluginResult. parseConfigFile and createConfigFile round-trip the same
 * data through CONFIG_FILE_NAME, and init moves a file with the older name into place before
 * parseConfigFile reads.
 */
package com.ralteTec.device;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config
{
  private static final String GET_EXISTS_KEY = "exists";
  private static final String GET_VALUE_KEY = "value";
  private static final String HAS_RESULT_KEY = "result";

  private static final String PREFERENCES_KEY = "com.ralteTec.device";
  private static final String PREFIX = "ralteTec_config_";

  private static final String OLD_CONFIG_FILE_NAME = "front_next_config.json";
  private static final String CONFIG_FILE_NAME = "credentials.json";

  /**
   * Adds the namespace prefix, so "token" is stored as "ralteTec_config_token"; getRawKey performs
   * the reverse step.
   */
  @NonNull
  private static String getConfigKey(@NonNull String key)
  {
    return String.format("%s%s", PREFIX, key);
  }

  /**
   * Returns null for any key without the prefix, which lets callers skip keys that belong to other
   * users of the store.
   */
  @Nullable
  private static String getRawKey(@NonNull String key)
  {
    if (key.startsWith(PREFIX))
    {
      return key.substring(PREFIX.length());
    }
    return null;
  }

  private static boolean isCredentialKey(@NonNull String key)
  {
    return key.startsWith(PREFIX);
  }

  /**
   * Counts only prefixed keys, so entries written by other code do not make has() report stored
   * settings.
   */
  private static int configKeysCount(SharedPreferences sharedPreferences)
  {
    int count = 0;
    for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet())
    {
      String key = entry.getKey();
      if (isCredentialKey(key))
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Reads the key from args[0]; the result always has "exists", and includes "value" only when a
   * string is stored.
   */
  @NonNull
  public static PluginResult get(@NonNull Context context, @NonNull JSONArray args) throws JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    String key = args.getString(0);
    String configKey = getConfigKey(key);
    String value = sharedPreferences.getString(configKey, null);
    JSONObject result = new JSONObject();
    if (value != null)
    {
      result.put(GET_EXISTS_KEY, true);
      result.put(GET_VALUE_KEY, value);
    }
    else
    {
      result.put(GET_EXISTS_KEY, false);
    }
    return new PluginResult(PluginResult.Status.OK, result);
  }

  /**
   * apply() writes asynchronously, but a read that follows on the same SharedPreferences instance
   * already sees the new value.
   */
  @NonNull
  public static PluginResult set(@NonNull Context context, @NonNull JSONArray args) throws JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    String key = args.getString(0);
    String configKey = getConfigKey(key);
    String value = args.getString(1);
    sharedPreferences.edit().putString(configKey, value).apply();
    return new PluginResult(PluginResult.Status.OK);
  }

  /**
   * When args has no first element, key is null and the answer becomes whether any prefixed key
   * exists at all.
   */
  @NonNull
  public static PluginResult has(@NonNull Context context, @NonNull JSONArray args) throws JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    String key = args.optString(0, null);
    boolean result;
    if (key != null)
    {
      result = sharedPreferences.getString(getConfigKey(key), null) != null;
    }
    else
    {
      result = configKeysCount(sharedPreferences) != 0;
    }
    JSONObject resultObject = new JSONObject();
    resultObject.put(HAS_RESULT_KEY, result);
    return new PluginResult(PluginResult.Status.OK, resultObject);
  }

  /**
   * When no key is given, every prefixed setting is cleared through reset; otherwise only the one
   * named key is removed.
   */
  @NonNull
  public static PluginResult delete(@NonNull Context context, @NonNull JSONArray args) throws JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    String key = args.optString(0, null);
    if (key != null)
    {
      String configKey = getConfigKey(key);
      sharedPreferences.edit().remove(configKey).apply();
    }
    else
    {
      reset(context);
    }
    return new PluginResult(PluginResult.Status.OK);
  }

  /**
   * Removes every prefixed key in one editor commit and returns the removed entries under their
   * unprefixed names, so the caller can still use the old values. Each value is cast to String
   * because set and apply only store strings.
   */
  @NonNull
  public static Map<String, String> reset(@NonNull Context context)
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    Map<String, String> result = new HashMap<>();
    for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet())
    {
      String key = entry.getKey();
      if (!isCredentialKey(key))
      {
        continue;
      }
      String rawKey = getRawKey(key);
      String value = (String) entry.getValue();
      result.put(rawKey, value);
      editor.remove(key);
    }
    editor.apply();
    return result;
  }

  /**
   * Turns a flat JSON object into a map, reading each value with getString; the keys stay
   * unprefixed until apply adds the prefix.
   */
  @NonNull
  public static Map<String, String> parse(String configString) throws JSONException
  {
    Map<String, String> configMap = new HashMap<>();
    JSONObject configJson = new JSONObject(configString);
    Iterator<String> keys = configJson.keys();
    while (keys.hasNext())
    {
      String key = keys.next();
      String value = configJson.getString(key);
      configMap.put(key, value);
    }
    return configMap;
  }

  /**
   * Writes each map entry under its prefixed key in a single edit. Keys already present are
   * overwritten, and keys missing from the map are left as they are.
   */
  public static void apply(@NonNull Context context, @NonNull Map<String, String> config) throws JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    Set<Map.Entry<String, String>> configSet = config.entrySet();
    for (Map.Entry<String, String> item : configSet)
    {
      String key = item.getKey();
      String value = item.getValue();
      String configKey = getConfigKey(key);
      editor.putString(configKey, value);
    }
    editor.apply();
  }

  /**
   * Runs init first so that a file with the legacy name is renamed before the lookup. Returns null
   * only when no config file exists.
   */
  @Nullable
  public static Map<String, String> parseConfigFile(@NonNull File filesPath) throws IOException, JSONException
  {
    init(filesPath);
    File configFile = new File(filesPath.getPath(), CONFIG_FILE_NAME);
    if (!configFile.exists())
    {
      return null;
    }

    StringBuilder stringBuilder = new StringBuilder();
    String line;
    try (FileReader fileReader = new FileReader(configFile);
         BufferedReader bufferedReader = new BufferedReader(fileReader))
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        stringBuilder.append(line).append("\n");
      }
    }
    String json = stringBuilder.toString();
    JSONObject userInfo = new JSONObject(json);
    Map<String, String> config = new HashMap<>();
    Iterator<String> keys = userInfo.keys();
    while (keys.hasNext())
    {
      String key = keys.next();
      String value;
      // Nested objects are stored as their JSON text and other values as strings, so every value
      // fits the string-only store.
      try
      {
        JSONObject possibleJsonObject = userInfo.getJSONObject(key);
        value = possibleJsonObject.toString();
      }
      catch (JSONException e)
      {
        value = userInfo.getString(key);
      }
      config.put(key, value);
    }
    return config;
  }

  // Migrates the legacy config file to the current file name.
  public static void init(@NonNull File filesPath)
  {
    File oldConfigFile = new File(filesPath.getPath(), OLD_CONFIG_FILE_NAME);
    if (!oldConfigFile.exists())
    {
      return;
    }
    File configFile = new File(filesPath.getPath(), CONFIG_FILE_NAME);
    // When both files exist, the current one is kept and the legacy one is discarded.
    if (configFile.exists())
    {
      oldConfigFile.delete();
    }
    else
    {
      oldConfigFile.renameTo(configFile);
    }
  }

  public static void dropConfigFile(@NonNull File filesPath)
  {
    File configFile = new File(filesPath.getPath(), CONFIG_FILE_NAME);
    if (configFile.exists())
    {
      configFile.delete();
    }
  }

  /**
   * Returns without writing when the store has no entries at all, and that count includes
   * non-prefixed keys. Otherwise it writes only prefixed keys, under their raw names.
   */
  public static void createConfigFile(@NonNull Context context, File filesPath) throws IOException, JSONException
  {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (sharedPreferences.getAll().size() == 0)
    {
      return;
    }
    JSONObject uniqueConfig = new JSONObject();
    for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet())
    {
      String key = entry.getKey();
      String configKey = getRawKey(key);
      if (configKey == null)
      {
        continue;
      }
      // Values that parse as JSON objects are written as nested objects rather than quoted
      // strings, which reverses the flattening done in parseConfigFile.
      JSONObject possibleJsonObject;
      try
      {
        possibleJsonObject = new JSONObject((String) entry.getValue());
      }
      catch (JSONException e)
      {
        possibleJsonObject = null;
      }
      if (possibleJsonObject != null)
      {
        uniqueConfig.put(configKey, possibleJsonObject);
      }
      else
      {
        uniqueConfig.put(configKey, entry.getValue());
      }
    }
    String content = uniqueConfig.toString();
    File configFile = new File(filesPath.getPath(), CONFIG_FILE_NAME);
    try (OutputStream outputStream = new FileOutputStream(configFile);
         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream))
    {
      outputStreamWriter.write(content);
    }
  }
}
