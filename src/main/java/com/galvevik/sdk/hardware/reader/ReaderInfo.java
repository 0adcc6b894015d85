/*
 * Holds reader details as string key/value pairs in a Hashtable. It has typed getters and
 * chainable setters for the bootloader, hardware and firmware versions and the serial number under
 * the Consts keys, plus put and values for any other key. DefaultSerialNumber is a separate static
 * helper that builds a fallback serial number from the device's Android ID and a reader type.
 */
package com.galvevik.sdk.hardware.reader;

import android.content.Context;
import android.provider.Settings;

import com.galvevik.sdk.PaymentController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ReaderInfo implements Serializable
{
    public static class Consts {
        public static final String BOOTLOADER_VERSION = "bootloaderVersion";
        public static final String HARDWARE_VERSION = "hardwareVersion";
        public static final String FIRMWARE_VERSION = "firmwareVersion";
        public static final String SERIAL_NUMBER = "serialNumber";
    }

    // Derives a serial number from the device's Android ID XOR-ed with the reader type name
    public static String DefaultSerialNumber(Context context, PaymentController.ReaderType readerType) {
        String result = null;
        try {
            byte[] androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
            byte[] readerTypeName = readerType.toString().getBytes();
            // Each Android ID byte is XOR-ed with the reader type name byte at i modulo the name
            // length, so the name repeats along the ID; with a 4-byte name, for example, ID byte 5
            // uses name byte 1. The result has as many bytes as the ID and twice that many hex
            // characters.
            for (int i = 0; i < androidId.length; i++) {
                androidId[i] ^= readerTypeName[i % readerTypeName.length];
            }
            result = Utils.byteArrayToHexString(androidId).toLowerCase();
        } catch (Exception ex) {
            // Any failure, such as a null Android ID, falls back to the hex of the reader type
            // name alone, so every such device gets the same value for that type.
            result = Utils.byteArrayToHexString(readerType.toString().getBytes()).toLowerCase();
        }

        return result;
    }

    private Hashtable<String, String> readerInfo;

    public ReaderInfo() {
        readerInfo = new Hashtable<>();
        // A new, empty info reports firmware 1.0.0 until setFirmwareVersion overwrites it.
        readerInfo.put(Consts.FIRMWARE_VERSION, "1.0.0");
    }

    public ReaderInfo(final Map<String, String> readerInfoMap) {
        // Copies the map; Hashtable throws NullPointerException if the map holds a null key or
        // value.
        readerInfo = new Hashtable<>(readerInfoMap);
    }

    public void clear() {
        if (readerInfo != null)
            readerInfo.clear();
    }

    /**
     * Hashtable rejects nulls, so a null key or value throws NullPointerException here and in the
     * setters.
     */
    public void put(String key, String value) {
        if (readerInfo != null)
            readerInfo.put(key, value);
    }

    public Map<String, String> values() {
        if (readerInfo == null)
            return null;

        // Returns a copy, so changes to the result do not reach this object.
        return new HashMap<>(readerInfo);
    }

    public ReaderInfo setBootloaderVersion(String bootloaderVersion) {
        readerInfo.put(Consts.BOOTLOADER_VERSION, bootloaderVersion);
        return this;
    }

    public ReaderInfo setHardwareVersion(String hardwareVersion) {
        readerInfo.put(Consts.HARDWARE_VERSION, hardwareVersion);
        return this;
    }

    public ReaderInfo setFirmwareVersion(String firmwareVersion) {
        readerInfo.put(Consts.FIRMWARE_VERSION, firmwareVersion);
        return this;
    }

    public ReaderInfo setSerialNumber(String serialNumber) {
        readerInfo.put(Consts.SERIAL_NUMBER, serialNumber);
        return this;
    }

    public String getBootloaderVersion() {
        if (readerInfo == null)
            return null;

        return readerInfo.get(Consts.BOOTLOADER_VERSION);
    }

    public String getHardwareVersion() {
        if (readerInfo == null)
            return null;

        return readerInfo.get(Consts.HARDWARE_VERSION);
    }

    public String getFirmwareVersion() {
        if (readerInfo == null)
            return null;

        return readerInfo.get(Consts.FIRMWARE_VERSION);
    }

    public String getSerialNumber() {
        if (readerInfo == null)
            return null;

        return readerInfo.get(Consts.SERIAL_NUMBER);
    }
}
