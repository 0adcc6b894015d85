/*
 * Stores a single JSON object as a file named by CLIENT_DATABASE_FILE_NAME inside the directory
 * the caller passes. Every method rebuilds the same file path from that directory, so callers pair
 * set, get, has and delete by passing the same directory each time.
 */
package com.ralteTec.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDatabaseBackup
{
  private static final String CLIENT_DATABASE_FILE_NAME = "clientDatabase.json";

  /**
   * Returns null in three cases: the file is missing, reading it throws, or its text is not a JSON
   * object. Lines are rejoined with "\n", so line breaks inside the file do not affect parsing.
   */
  @Nullable
  public static JSONObject get(@NonNull File filesPath) throws IOException, JSONException
  {
    File databaseFile = new File(filesPath.getPath(), CLIENT_DATABASE_FILE_NAME);
    if (!databaseFile.exists())
    {
      return null;
    }
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    try (FileReader fileReader = new FileReader(databaseFile);
         BufferedReader bufferedReader = new BufferedReader(fileReader))
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        stringBuilder.append(line).append("\n");
      }
    } catch (Exception e)
    {
      return null;
    }
    String fileContent = stringBuilder.toString();
    try
    {
      return new JSONObject(fileContent);
    } catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  @NonNull
  public static Boolean has(@NonNull File filesPath) throws IOException, JSONException
  {
    File databaseFile = new File(filesPath.getPath(), CLIENT_DATABASE_FILE_NAME);
    return databaseFile.exists();
  }

  /**
   * A missing file is not an error; the call simply does nothing.
   */
  public static void delete(@NonNull File filesPath) throws IOException, JSONException
  {
    File databaseFile = new File(filesPath.getPath(), CLIENT_DATABASE_FILE_NAME);
    if (databaseFile.exists())
    {
      databaseFile.delete();
    }
  }

  /**
   * FileOutputStream opens without append mode, so each call replaces the whole previous file with
   * database.toString().
   */
  public static void set(@NonNull File filesPath, @NonNull JSONObject database) throws IOException, JSONException
  {
    File databaseFile = new File(filesPath.getPath(), CLIENT_DATABASE_FILE_NAME);
    try (OutputStream outputStream = new FileOutputStream(databaseFile);
         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream))
    {
      outputStreamWriter.write(database.toString());
    }
  }
}
