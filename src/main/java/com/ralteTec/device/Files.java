/*
 * Reads text files from the app assets or the file system and returns the text as {"content":
 * text-or-null}. It also reads and appends file chunks as Base64, deletes files, and copies a file
 * into a content URI. The three load methods share the same steps: getFilePath joins a root and
 * path segments, a loader reads the text, and loadFileResult wraps it. A failure to open a file
 * becomes a null content value rather than an exception.
 */
package com.ralteTec.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Files
{
  private static final String EMPTY_ROOT = "";
  private static final String SHELL_ROOT = "www";
  private static final String CLIENT_ROOT = "www/client";
  private static final String LOAD_FILE_RESULT_KEY = "content";

  /**
   * A null content is stored as JSONObject.NULL, so the key is still present and tells the caller
   * that the file could not be opened.
   */
  private static JSONObject loadFileResult(String content)
  {
    JSONObject resultObject = new JSONObject();
    try
    {
      resultObject.put(LOAD_FILE_RESULT_KEY, content == null ? JSONObject.NULL : content);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return resultObject;
  }

  /**
   * Returns null when the asset cannot be opened, for example when the path does not exist. Each
   * line gets "\n" appended, so the result ends with a newline even if the asset did not.
   */
  @Nullable
  private static String loadAssetFileString(@NonNull Context context, @NonNull String path) throws IOException
  {
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    InputStream inputStream;
    try
    {
      inputStream = context.getAssets().open(path);
    }
    catch (Exception e)
    {
      Log.i("RalteTecDevice", e.toString());
      return null;
    }
    try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
         BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        stringBuilder.append(line).append("\n");
      }
    }
    finally
    {
      inputStream.close();
    }
    return stringBuilder.toString();
  }

  /**
   * Same steps as loadAssetFileString, but path is a file-system path opened directly, not an
   * asset path.
   */
  @Nullable
  private static String loadDataFileString(@NonNull Context context, @NonNull String path) throws IOException
  {
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    InputStream inputStream;
    try
    {
      inputStream = new FileInputStream(new File(path));
    }
    catch (Exception e)
    {
      Log.i("RalteTecDevice", e.toString());
      return null;
    }
    try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
         BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
    {
      while ((line = bufferedReader.readLine()) != null)
      {
        stringBuilder.append(line).append("\n");
      }
    }
    finally
    {
      inputStream.close();
    }
    return stringBuilder.toString();
  }

  /**
   * Strips a leading "./" from each segment before joining, so root "www" with ["./js", "app.js"]
   * gives "www/js/app.js". With EMPTY_ROOT the join starts with the separator, so ["data",
   * "x.json"] gives "/data/x.json".
   */
  @NonNull
  private static String getFilePath(@NonNull String root, @NonNull JSONArray filePath) throws JSONException
  {
    List<String> paths = new ArrayList<>();
    paths.add(root);
    for (int i = 0; i < filePath.length(); i++)
    {
      String path = filePath.getString(i);
      if (path.startsWith("./"))
      {
        path = path.substring(2);
      }
      paths.add(path);
    }
    return TextUtils.join(File.separator, paths);
  }

  @NonNull
  public static JSONObject loadShellFile(@NonNull Context context, @NonNull JSONArray filePath) throws JSONException, IOException
  {
    String path = getFilePath(SHELL_ROOT, filePath);
    String content = loadAssetFileString(context, path);
    return loadFileResult(content);
  }

  @NonNull
  public static JSONObject loadDataFile(@NonNull Context context, @NonNull JSONArray filePath) throws JSONException, IOException
  {
    String path = getFilePath(EMPTY_ROOT, filePath);
    String content = loadDataFileString(context, path);
    return loadFileResult(content);
  }

  @NonNull
  public static JSONObject loadClientFile(@NonNull Context context, @NonNull JSONArray filePath) throws JSONException, IOException
  {
    String path = getFilePath(CLIENT_ROOT, filePath);
    String content = loadAssetFileString(context, path);
    return loadFileResult(content);
  }

  /**
   * Returns "" for an empty or missing file, or for an offset past the end. A size that reaches
   * beyond the end is clamped: with length 10, offset 8 and size 5, size becomes 2.
   */
  public static String readFileAsBase64(@NonNull Context context, @NonNull String path, int offset, int size)
      throws IOException
  {
    File file = new File(path);
    int length = (int) file.length();
    if (length == 0 || offset > length)
    {
      return "";
    }
    if (offset + size > length)
    {
      size = length - offset;
    }
    byte[] content = new byte[size];
    try
    {
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
      bis.skip(offset);
      bis.read(content, 0, content.length);
      bis.close();
      return Base64.encodeToString(content, Base64.DEFAULT);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Opens the file in append mode, so repeated calls build the file up chunk by chunk. On an
   * IOException the whole file is deleted and null is returned; on success the file path is
   * returned.
   */
  public static String writeFileAsBase64(@NonNull Context context, @NonNull String base64, @NonNull String path)
  {
    byte[] data = Base64.decode(base64, Base64.DEFAULT);
    File file = new File(path);
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, true)))
    {
      bos.write(data);
      bos.flush();
    }
    catch (IOException e)
    {
      file.delete();
      return null;
    }
    return file.getPath();
  }

  public static void removeFile(@NonNull Context context, @NonNull String path)
  {
    try
    {
      File file = new File(path);
      if (file.exists())
      {
        file.delete();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Copies the local file to the URI returned in the result intent in 4096-byte chunks. The
   * finally block deletes the source even if the copy fails, and any exception is only printed.
   */
  public static void moveFile(@NonNull Context context, @Nullable Intent data, @NonNull String path)
  {
    try
    {
      if (data != null && path != null)
      {
        Uri returnUri = data.getData();
        if (returnUri == null)
        {
          return;
        }
        File file = new File(path);
        try (InputStream inputStream = new FileInputStream(file))
        {
          try (OutputStream outputStream = context.getContentResolver().openOutputStream(returnUri))
          {
            int read;
            byte[] buffers = new byte[4096];
            while ((read = inputStream.read(buffers)) > 0)
            {
              outputStream.write(buffers, 0, read);
            }
          }
        }
        finally
        {
          file.delete();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
