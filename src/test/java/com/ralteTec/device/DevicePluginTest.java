/*
 * Drives the Device plugin through CordovaHost, which runs exec calls by action name and hands
 * back each callback's result, so every test acts as the web page would. Most actions need init
 * first; init sets up the cash-server data folder, which the backup, reset and file actions then
 * read and write. Picker actions start a document activity and answer only once a result is
 * delivered to the activity, and log_start keeps its callback open for repeated batches until
 * log_stop.
 */
package com.ralteTec.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.sysanex.front.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
    /**
     * A new host is built in setUp for each test, so plugin state from one test does not reach the
     * next.
     */
    private CordovaHost host;
    private Context context;

    @Before
    public void setUp() {
        host = new CordovaHost();
        context = host.activity;
    }

    /**
     * Runs an action and waits for its callback's first result; host.exec returns the callback id
     * that result is looked up by.
     */
    private CordovaHost.Result call(String action, Object... args) {
        return host.result(host.exec("Device", action, args));
    }

    /**
     * Fails with the action name and the whole result when the callback reports an error, so a
     * broken step names itself.
     */
    private JSONObject ok(String action, Object... args) {
        CordovaHost.Result result = call(action, args);
        assertTrue(action + ": " + result, result.ok);
        return result.json();
    }

    private File dataDir() {
        return new File(context.getFilesDir(), "cash-server");
    }

    private File oldDataDir() {
        // Reads the plugin's private constant by reflection, so the test uses the same legacy
        // folder name the plugin looks for.
        return new File(context.getFilesDir(), (String) ReflectionHelpers.getStaticField(AppData.class, "OLD_DATA_DIR_NAME"));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts a picker action and answers it the way Android delivers the picked document. */
    private Intent pick(String callbackId, String expectedAction, Uri picked) {
        // The plugin must already have started the picker; the request is checked for its action
        // and zip MIME type before the answer is sent.
        Intent request = shadowOf((Activity) context).getNextStartedActivityForResult().intent;
        assertEquals(expectedAction, request.getAction());
        assertEquals("application/zip", request.getType());
        // A null Uri stands for the user backing out: the activity gets RESULT_CANCELED with no
        // data, otherwise RESULT_OK with the Uri as the intent data.
        shadowOf((Activity) context).receiveResult(request, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        return request;
    }

    @Test
    public void actionsAnswerNotInitializedBeforeInit() {
        for (String action : new String[] {"getDataDir", "hasData", "getAppInfo", "readFileAsBase64"}) {
            // The same arguments go to each action; the only check is that none of them runs
            // before init and each answers with the same error text.
            CordovaHost.Result result = call(action, "x", 0, 1);
            assertFalse(result.ok);
            assertEquals("Device not initialized", result.payload);
        }
    }

    @Test
    public void initMovesOldDataFolderAndRenamesConfigFile() throws Exception {
        File old = oldDataDir();
        write(new File(old, "db/data.txt"), "old data");
        write(new File(old, "front_next_config.json"), "{}");

        // init runs with the legacy folder already in place, which is what makes it migrate.
        ok("init");

        // Besides moving the folder, init creates the cloud-backup folder in the external cache,
        // and the config file shows up as credentials.json with no copy left under its old name.
        assertTrue(new File(context.getExternalCacheDir(), "cloud-backup").isDirectory());
        assertFalse(old.exists());
        assertEquals("old data", read(new File(dataDir(), "db/data.txt")));
        assertTrue(new File(dataDir(), "credentials.json").exists());
        assertFalse(new File(dataDir(), "front_next_config.json").exists());
        // getDataDir answers with the path as a plain string, not as a JSON object.
        assertEquals(dataDir().getPath(), call("getDataDir").payload);
    }

    @Test
    public void initKeepsCurrentDataOverOldFolder() throws Exception {
        File old = oldDataDir();
        write(new File(old, "data.txt"), "old data");
        write(new File(dataDir(), "data.txt"), "new data");

        // When both folders hold a file of the same name, the current folder's copy wins, and the
        // legacy folder is still removed.
        ok("init");

        assertFalse(old.exists());
        assertEquals("new data", read(new File(dataDir(), "data.txt")));
    }

    @Test
    public void backupThroughPickerRoundTripsDataConfigAndClientBackup() throws Exception {
        ok("init");
        write(new File(dataDir(), "orders/1.json"), "order 1");
        // A folder whose path repeats the data folder's keeps its place.
        File nested = new File(dataDir(), "orders" + dataDir().getPath() + "/2.json");
        write(nested, "order 2");
        ok("config_set", "token", "{\"a\":1}");
        File zip = new File(context.getCacheDir(), "picked.zip");

        // The options object passed here goes into the archive and is handed back as clientBackup
        // when the archive is applied.
        String create = host.exec("Device", "createDataBackup", new JSONObject().put("db", "client"));
        pick(create, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip));
        JSONObject created = host.result(create).json();
        assertEquals("success", created.getString("result"));
        assertEquals(zip.getPath(), created.getString("uriPath"));
        assertFalse(new File(dataDir(), "credentials.json").exists());

        // Resetting the data and deleting all config means the checks below pass only if both the
        // files and the config come back from the archive.
        ok("resetData");
        ok("config_delete");
        String apply = host.exec("Device", "applyDataBackup");
        pick(apply, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip));
        JSONObject applied = host.result(apply).json();

        assertEquals("success", applied.getString("result"));
        assertEquals("client", applied.getJSONObject("clientBackup").getString("db"));
        assertEquals("order 1", read(new File(dataDir(), "orders/1.json")));
        assertEquals("order 2", read(nested));
        // The client backup is returned in the result, and no clientDatabase.json is left behind
        // in the data folder.
        assertFalse(new File(dataDir(), "clientDatabase.json").exists());
        assertEquals("{\"a\":1}", ok("config_get", "token").getString("value"));

        String cancelled = host.exec("Device", "applyDataBackup");
        pick(cancelled, Intent.ACTION_OPEN_DOCUMENT, null);
        // Backing out of the picker answers with result cancelled.
        assertEquals("cancelled", host.result(cancelled).json().getString("result"));

        // A single file is stored under its own name.
        ByteArrayOutputStream single = new ByteArrayOutputStream();
        Zip.zip(nested, single);
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(single.toByteArray()))) {
            assertEquals("2.json", in.getNextEntry().getName());
        }
    }

    @Test
    public void archiveClimbingOutOfTheFolderIsRefusedAndDataStays() throws Exception {
        ok("init");
        write(new File(dataDir(), "data.txt"), "live");
        File zip = new File(context.getExternalCacheDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../../evil.txt"));
            // The entry name climbs two levels above wherever it is extracted.
            out.write(1);
        }

        CordovaHost.Result result = call("applyDataCloudBackup", zip.getPath());

        assertFalse(result.ok);
        assertTrue(result.json().getString("message").contains("Zip Path Traversal"));
        assertEquals("live", read(new File(dataDir(), "data.txt")));
        // No folder with a _backup suffix is left next to the data folder after the refused apply.
        assertFalse(new File(dataDir().getPath() + "_backup").exists());
    }

    @Test
    public void cloudBackupIsCopiedInBase64ChunksAndApplied() throws Exception {
        ok("init");
        write(new File(dataDir(), "data.txt"), "cloud data");
        // Where the device is, it is now past 15:00; the name's hour is on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // The offset makes local time read hour 15 now: at 04 UTC it is +11 and at 20 UTC it is
        // -5, both within what ZoneOffset allows.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        String backup;
        try {
            backup = ok("createDataCloudBackup", JSONObject.NULL).getString("uriPath");
        } finally {
            // The default zone is put back even if the action fails, since every later test in the
            // JVM shares it.
            TimeZone.setDefault(zone);
        }
        assertEquals(new File(context.getExternalCacheDir(), "cloud-backup").getPath(), new File(backup).getParent());
        // The sixth dash-separated part of the name is the hour; >= 15 instead of == 15 allows for
        // the hour turning over between setting the zone and naming the file, while a 12-hour
        // clock would give 3.
        assertTrue(new File(backup).getName(), Integer.parseInt(new File(backup).getName().split("-")[5]) >= 15);

        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        String temp = null;
        // The backup is read 64 bytes at a time until an empty string marks the end, and each
        // chunk is passed straight on to writeBackupAsBase64.
        for (int offset = 0; ; offset += 64) {
            CordovaHost.Result chunk = call("readFileAsBase64", backup, offset, 64);
            String base64 = (String) chunk.payload;
            if (base64.isEmpty()) break;
            chunks.write(Base64.decode(base64, Base64.DEFAULT));
            // Every write answers with the temp file's path; only the last one is kept, and the
            // equality checks below show that all chunks landed in that one file in order.
            temp = (String) call("writeBackupAsBase64", base64).payload;
        }
        assertArrayEquals(Files.readAllBytes(new File(backup).toPath()), chunks.toByteArray());
        assertArrayEquals(chunks.toByteArray(), Files.readAllBytes(new File(temp).toPath()));

        ok("resetData");
        assertEquals("success", ok("applyDataCloudBackup", temp).getString("result"));
        assertEquals("cloud data", read(new File(dataDir(), "data.txt")));
        // Applying a cloud backup deletes the temp archive it came from.
        assertFalse(new File(temp).exists());
    }

    @Test
    public void moveBackupCopiesToPickedDocumentAndRemovesFile() throws Exception {
        ok("init");
        File source = new File(context.getCacheDir(), "backup.zip");
        write(source, "zip bytes");
        File target = new File(context.getCacheDir(), "moved.zip");

        String move = host.exec("Device", "moveBackup", source.getPath());
        pick(move, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(target));
        assertTrue(host.result(move).ok);
        assertEquals("zip bytes", read(target));
        assertFalse(source.exists());

        ok("removeFile", target.getPath());
        assertFalse(target.exists());
    }

    @Test
    public void hasDataAndResetData() throws Exception {
        ok("init");
        assertFalse(ok("hasData").getBoolean("result"));
        // resetData tells an empty data folder apart from one with files: no-data versus success.
        assertEquals("no-data", ok("resetData").getString("result"));
        write(new File(dataDir(), "data.txt"), "x");
        assertTrue(ok("hasData").getBoolean("result"));
        assertEquals("success", ok("resetData").getString("result"));
        assertFalse(ok("hasData").getBoolean("result"));
    }

    @Test
    public void configGetSetHasDelete() throws Exception {
        // Without a key, config_has answers whether any entry exists, and config_delete without a
        // key removes every entry.
        assertFalse(ok("config_has").getBoolean("result"));
        ok("config_set", "a", "1");
        ok("config_set", "b", "2");
        assertEquals("1", ok("config_get", "a").getString("value"));
        assertTrue(ok("config_has", "b").getBoolean("result"));
        ok("config_delete", "a");
        // A missing key is reported through exists false rather than as an error.
        assertFalse(ok("config_get", "a").getBoolean("exists"));
        assertTrue(ok("config_has").getBoolean("result"));
        ok("config_delete");
        assertFalse(ok("config_has", "b").getBoolean("result"));
    }

    @Test
    public void appDeviceAndNetworkInfo() throws Exception {
        ok("init");
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Ignoring battery optimizations is reported as energySavingMode disabled.
        shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // The uuid in the app info is the ANDROID_ID secure setting.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject app = ok("getAppInfo");
        assertEquals("Front", app.getString("appName"));
        assertEquals("com.sysanex.front", app.getString("packageName"));
        assertEquals("a1b2", app.getString("uuid"));
        assertEquals("disabled", app.getString("energySavingMode"));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(context.getPackageManager()).installPackage(other);
        assertTrue(ok("isAppInstalled", "com.example.other").getBoolean("isAppInstalled"));
        assertFalse(ok("isAppInstalled", "com.example.none").getBoolean("isAppInstalled"));

        // The device name comes from the global DEVICE_NAME setting.
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Till 3");
        JSONObject device = ok("getDeviceInfo");
        assertEquals("Android", device.getString("platform"));
        assertEquals("Till 3", device.getString("name"));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.7.21"));
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The IP is read from the connection info of the application context's WifiManager and
        // given as a dotted string.
        assertEquals("192.168.7.21", ok("getNetworkInfo").getJSONObject("wifi").getString("ip"));
    }

    @Test
    public void notifyPlaysNotificationSound() {
        ok("init");
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Gives the shadow player media info for the default notification Uri so that it can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects each player made during the call, so the test can ask
        // whether it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);

        assertTrue(call("notify").ok);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void dialogsAnswerWhenAButtonIsPressed() throws Exception {
        ok("init");
        String yesNo = host.exec("Device", "showYesNoDialog", "Title", "Sure?", "Yes", "No");
        // Clicking the negative button answers the pending callback with result false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(host.result(yesNo).json().getBoolean("result"));

        String alert = host.exec("Device", "showAlert", "Title", "Done", "OK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.result(alert).ok);
    }

    @Test
    public void openLinkExitAndPowerSavingSettings() throws Exception {
        ok("init");
        // With no activity able to view the link, openLink answers no-browser instead of starting
        // one.
        assertEquals("no-browser", ok("openLink", "https://example.com").getString("result"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering an activity for ACTION_VIEW on the same Uri lets the second openLink resolve
        // it and start that viewer.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), browser);
        assertEquals("success", ok("openLink", "https://example.com").getString("result"));
        assertEquals(Uri.parse("https://example.com"), shadowOf((Activity) context).getNextStartedActivity().getData());

        ok("openPowerSavingConfig");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf((Activity) context).getNextStartedActivity().getAction());

        host.exec("Device", "exitApp");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void loadsShellClientAndDataFiles() throws Exception {
        ok("init");
        assertEquals("<html>shell</html>\n", ok("loadShellFile", "index.html").getString("content"));
        // The client file path may start with ./.
        assertEquals("client();\n", ok("loadClientFile", "./app.js").getString("content"));
        File data = new File(dataDir(), "a.txt");
        write(data, "line");
        // a.txt is written without a newline and comes back with one, so the content is rebuilt
        // line by line.
        assertEquals("line\n", ok("loadDataFile", data.getPath()).getString("content"));
        // A missing data file gives null content rather than an error.
        assertTrue(ok("loadDataFile", data.getPath() + ".none").isNull("content"));
    }

    @Test
    public void logEntriesReachTheLogCallbackInBatches() throws Exception {
        String log = host.exec("Device", "log_start");
        // Any action after log_start adds an entry; config_has is used because it runs without
        // init.
        call("config_has");
        List<CordovaHost.Result> batch = host.results(log, 1);
        // keep true means the log callback stays open for more batches.
        assertTrue(batch.get(0).keep);
        JSONArray entries = (JSONArray) batch.get(0).payload;
        JSONObject last = entries.getJSONObject(entries.length() - 1);
        assertEquals("com.ralteTec.device", last.getString("package"));
        assertEquals("Executing method 'config_has'", last.getString("message"));

        host.exec("Device", "log_stop");
        // log_stop sends a last result with keep false, which closes the callback.
        assertFalse(host.results(log, 2).get(1).keep);
    }

    @Test
    public void navigationBarIsLeftAloneFromAndroid15AndPluginStartsWithTheApp() throws Exception {
        WebView view = (WebView) host.webView.getEngine().getView();
        CordovaHost.idle();
        assertTrue(view.getSettings().getAllowFileAccess());
        String log = host.exec("Device", "log_start");
        host.controller.pause();
        String entries = "";
        while (!entries.contains("Activity 'HostActivity' paused")) entries += host.result(log).payload;
        host.exec("Device", "log_stop");
        // The color is taken before resume and the system-bar updates, so the checks below compare
        // against the window's earlier state.
        int before = host.activity.getWindow().getNavigationBarColor();

        host.webView.handleResume(true);
        host.webView.getPluginManager().onConfigurationChanged(new Configuration());
        host.webView.postMessage("updateSystemBars", null);
        CordovaHost.idle();

        // The preference holds the color, but the window's navigation bar keeps its earlier color
        // and never takes this one.
        assertEquals("#FF1E3A5F", host.webView.getPreferences().getString("NavigationBarBackgroundColor", null));
        assertEquals(before, host.activity.getWindow().getNavigationBarColor());
        assertNotEquals(0xFF1E3A5F, host.activity.getWindow().getNavigationBarColor());
    }
}
