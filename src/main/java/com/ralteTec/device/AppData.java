/*
 * Manages the app's data directory under the internal files dir: it migrates the directory from an
 * older location, reports and wipes its contents, and packs it into or restores it from a zip
 * backup. Backups are written either through a content URI the user picks via the document
 * intents, or to a timestamped file in a directory under the external cache dir. Restores come
 * from a picked URI or a local file path. createBackupCore and applyBackupCore do the real work;
 * the public overloads only resolve the URI and map a missing result to "cancelled". Results go
 * back as small JSON objects keyed "result". createMoveBackupIntent and moveBackup share a static
 * file path and must be called in that order.
 */
package com.ralteTec.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppData {
    private static final String DATA_DIR_NAME = "cash-server";
    private static final String OLD_DATA_DIR_NAME = ".iiko-front";
    private static final String CLOUD_BACKUP_DIR_NAME = "cloud-backup";
    private static final String CLOUD_BACKUP_FILE_NAME = "cloud-backup";

    private static final String BACKUP_DATA_TYPE = "application/zip";
    private static final String HAS_DATA_RESULT_KEY = "result";
    private static final String RESET_DATA_RESULT_KEY = "result";
    private static final String RESET_DATA_RESULT_VALUE_SUCCESS = "success";
    private static final String RESET_DATA_RESULT_VALUE_NO_DATA = "no-data";

    private static final String APPLY_BACKUP_RESULT_KEY = "result";
    private static final String APPLY_BACKUP_CLIENT_BACKUP = "clientBackup";
    private static final String APPLY_BACKUP_RESULT_VALUE_SUCCESS = "success";
    private static final String APPLY_BACKUP_RESULT_VALUE_CANCELLED = "cancelled";

    private static final String CREATE_BACKUP_RESULT_KEY = "result";
    private static final String CREATE_BACKUP_URI_KEY = "uriPath";
    private static final String CREATE_BACKUP_RESULT_VALUE_SUCCESS = "success";
    private static final String CREATE_BACKUP_RESULT_VALUE_CANCELLED = "cancelled";
    private static final String CREATE_BACKUP_RESULT_VALUE_NO_DATA = "no-data";

    /**
     * Builds {"result":true} or {"result":false}. Here and in the result builders below, a failing
     * put is only printed, and the object is returned as it stands.
     */
    private static JSONObject hasDataResult(Boolean hasData) {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(HAS_DATA_RESULT_KEY, hasData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject resetDataResultSuccess() {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(RESET_DATA_RESULT_KEY, RESET_DATA_RESULT_VALUE_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject resetDataResultNoData() {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(RESET_DATA_RESULT_KEY, RESET_DATA_RESULT_VALUE_NO_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject applyBackupResultSuccess(JSONObject clientBackup) {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(APPLY_BACKUP_RESULT_KEY, APPLY_BACKUP_RESULT_VALUE_SUCCESS);
            // A missing client backup is stored as JSON null, so the key is always present in the
            // success result.
            jsonResult.put(APPLY_BACKUP_CLIENT_BACKUP, clientBackup == null ? JSONObject.NULL : clientBackup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject applyBackupResultCancelled() {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(APPLY_BACKUP_RESULT_KEY, APPLY_BACKUP_RESULT_VALUE_CANCELLED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject createBackupResultSuccess(Uri pathUri) {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(CREATE_BACKUP_RESULT_KEY, CREATE_BACKUP_RESULT_VALUE_SUCCESS);
            jsonResult.put(CREATE_BACKUP_URI_KEY, pathUri.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject createBackupResultCancelled() {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(CREATE_BACKUP_RESULT_KEY, CREATE_BACKUP_RESULT_VALUE_CANCELLED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    private static JSONObject createBackupResultNoData() {
        var jsonResult = new JSONObject();

        try {
            jsonResult.put(CREATE_BACKUP_RESULT_KEY, CREATE_BACKUP_RESULT_VALUE_NO_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    /**
     * Called on every access. mkdir creates the directory when it is missing and does nothing when
     * it exists.
     */
    public static File getDataDir(Context context) {
        var dataDirPath = String.format("%s%s%s", context.getFilesDir().getPath(), File.separator, DATA_DIR_NAME);
        var dataDir = new File(dataDirPath);
        dataDir.mkdir();

        return dataDir;
    }

    /**
     * Makes the cloud backup directory and migrates old data, and only then passes the data
     * directory to Config.init.
     */
    public static void init(Context context) {
        var cloudBackupPath = String
            .format("%s%s%s", context.getExternalCacheDir().getPath(), File.separator, CLOUD_BACKUP_DIR_NAME);

        var cloudBackupDir = new File(cloudBackupPath);

        if (!cloudBackupDir.exists())
            cloudBackupDir.mkdir();

        initDataDir(context);
        Config.init(getDataDir(context));
    }

    // Moves data from the old data directory into the current one, unless the current one already has data
    private static void initDataDir(Context context) {
        var old_dir_path = String.format(
                "%s%s%s", context.getFilesDir().getPath(), File.separator, OLD_DATA_DIR_NAME);

        var old_dir = new File(old_dir_path);

        if (!old_dir.exists()) return;

        var new_dir_path = String.format(
                "%s%s%s", context.getFilesDir().getPath(), File.separator, DATA_DIR_NAME);

        var new_dir = new File(new_dir_path);

        // A current directory that already holds files wins, and the old one is deleted. An empty
        // current directory is removed so the old one can be renamed into its place.
        if (new_dir.exists()) {
            if (new_dir.listFiles().length != 0) {
                deleteRecursive(old_dir);
                return;
            }
            deleteRecursive(new_dir);
        }

        old_dir.renameTo(new_dir);
    }

    public static Intent createSelectBackupIntent() {
        var backupIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
        backupIntent.setType(BACKUP_DATA_TYPE);

        return backupIntent;
    }

    public static Intent createSaveBackupIntent() {
        var backupIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        backupIntent.addCategory(Intent.CATEGORY_OPENABLE);
        backupIntent.setType(BACKUP_DATA_TYPE);

        return backupIntent;
    }

    /**
     * Holds the file path between createMoveBackupIntent and moveBackup, so only one move can be
     * pending at a time.
     */
    private static String MOVING_BACKUP_FILE;

    public static Intent createMoveBackupIntent(String filePath) {
        MOVING_BACKUP_FILE = filePath;

        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(BACKUP_DATA_TYPE);
    }

    /**
     * Deletes children before their directory, since a directory must be empty to be removed.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * A null result intent, or one without a URI, means the user closed the picker; this is
     * reported as cancelled.
     */
    public static JSONObject applyBackup(Context context, Intent resultIntent) throws Exception {
        if (resultIntent == null)
            return applyBackupResultCancelled();

        var backupUri = resultIntent.getData();

        if (backupUri == null)
            return applyBackupResultCancelled();

        return applyBackupCore(context, backupUri);
    }

    public static JSONObject applyBackup(Context context, String filePath) throws Exception {
        var backupFile = new File(filePath);

        try {
            return applyBackupCore(context, Uri.fromFile(backupFile));
        } finally {
            // The source file is deleted whether the restore succeeds or throws.
            backupFile.delete();
        }
    }

    public static JSONObject createBackup(Context context, Intent resultIntent, JSONObject clientBackup)
        throws IOException, JSONException {
        if (resultIntent == null)
            return createBackupResultCancelled();

        var backupUri = resultIntent.getData();

        if (backupUri == null)
            return createBackupResultCancelled();

        return createBackupCore(context, backupUri, clientBackup);
    }

    public static JSONObject createBackup(Context context, JSONObject clientBackup)
        throws IOException, JSONException {
        // Writes to a fresh timestamped file in the cloud backup directory rather than to a picked
        // location.
        var backupUri = Uri.fromFile(new File(resolveCloudBackupPath(context)));
        return createBackupCore(context, backupUri, clientBackup);
    }

    public static JSONObject hasData(Context context) {
        var dataDir = getDataDir(context);
        // Reports true only when the directory holds at least one entry.
        return hasDataResult(dataDir.exists() && dataDir.listFiles().length != 0);
    }

    public static JSONObject resetData(Context context) {
        var dataDir = getDataDir(context);

        // Deleting removes the data directory itself; the next getDataDir call recreates it empty.
        if (dataDir.exists() && dataDir.listFiles().length != 0) {

            deleteRecursive(dataDir);

            return resetDataResultSuccess();
        }

        return resetDataResultNoData();
    }

    public static String writeBackupAsBase64(Context context, String base64) {
        // Every call uses the same fixed path, cloud-backup-temp.zip in the cloud backup
        // directory.
        var srcFilePath = resolveCloudBackupTempPath(context);
        return Files.writeFileAsBase64(context, base64, srcFilePath);
    }

    public static void moveBackup(Context context, Intent resultIntent) {
        try {
            Files.moveFile(context, resultIntent, MOVING_BACKUP_FILE);
        } finally {
            // The path is cleared even when the move fails, so a retry must start again from
            // createMoveBackupIntent.
            MOVING_BACKUP_FILE = null;
        }
    }

    private static JSONObject createBackupCore(Context context, Uri backupUri, JSONObject clientBackup)
        throws IOException, JSONException {

        // The config file and the optional client backup are written into the data directory so
        // they are zipped along with the data.
        var srcDir = getDataDir(context);

        try {
            Config.createConfigFile(context, srcDir);

            if (clientBackup != null)
                ClientDatabaseBackup.set(srcDir, clientBackup);

            var files = srcDir.listFiles();

            // An empty directory yields the no-data result, and no zip is written.
            if (files == null || files.length == 0)
                return createBackupResultNoData();

            try (var outputStream = context.getContentResolver().openOutputStream(backupUri)) {
                Zip.zip(srcDir, outputStream);
            }

            return createBackupResultSuccess(backupUri);
        } finally {
            // Runs on every exit, including no-data and failures, so the extra files never stay in
            // the live data directory.
            Config.dropConfigFile(srcDir);

            if (ClientDatabaseBackup.has(srcDir))
                ClientDatabaseBackup.delete(srcDir);
        }
    }

    private static JSONObject applyBackupCore(Context context, Uri backupUri) throws Exception {

        var targetDir = getDataDir(context);
        // The backup is unpacked into a sibling directory named after the data directory plus
        // "_backup", so the live data is untouched until the archive is fully extracted.
        var backupDir = new File(String.format("%s%s", targetDir.getPath(), "_backup"));

        try (InputStream inputStream = context.getContentResolver().openInputStream(backupUri)) {
            Zip.unzip(inputStream, backupDir);
        } catch (Exception e) {
            // A partly extracted directory is removed before the error propagates.
            deleteRecursive(backupDir);
            throw e;
        }

        // The backup's config is read before the live config is reset. The value Config.reset
        // returns is kept so it can be reapplied if the swap fails.
        var backupConfig = Config.parseConfigFile(backupDir);

        var originalConfig = Config.reset(context);

        JSONObject clientBackup = null;

        try {
            // The client backup is read and removed from the extracted tree so it does not end up
            // in the data directory. A failure here is only printed, and the restore goes on
            // without it.
            if (ClientDatabaseBackup.has(backupDir)) {
                clientBackup = ClientDatabaseBackup.get(backupDir);
                ClientDatabaseBackup.delete(backupDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // From here on the live data is gone. If the rename or the config apply throws, the
            // original config is reapplied and the error is rethrown.
            deleteRecursive(targetDir);

            if (!backupDir.renameTo(targetDir))
                throw new IOException(
                        String.format("Can't rename backup dir '%s' to '%s'", backupDir.getPath(), targetDir.getPath()));

            if (backupConfig != null)
                Config.apply(context, backupConfig);
        } catch (Exception e) {
            Config.apply(context, originalConfig);
            throw e;
        }

        return applyBackupResultSuccess(clientBackup);
    }

    private static String resolveCloudBackupTempPath(Context context) {
        return resolveCloudBackupPathCore(context, "temp");
    }

    private static String resolveCloudBackupPath(Context context) {
        // Produces names like cloud-backup-<yy-MM-dd-HH-mm-ss>.zip, with HH on the 24-hour clock.
        return resolveCloudBackupPathCore(context, new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()));
    }

    private static String resolveCloudBackupPathCore(Context context, String timestamp) {
        // With "temp" the path becomes <external cache>/cloud-backup/cloud-backup-temp.zip.
        var cloudBackupFileName = String.format("%s-%s.zip", CLOUD_BACKUP_FILE_NAME, timestamp);

        return String.format("%s%s%s%s%s", context.getExternalCacheDir().getPath(), File.separator,
                CLOUD_BACKUP_DIR_NAME, File.separator, cloudBackupFileName);
    }
}
