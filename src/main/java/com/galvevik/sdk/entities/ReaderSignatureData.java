/*
 * Carries the data for signing a reader request: the reader type, its serial, a UTC timestamp and
 * a signature that arrives later. One thread can block in awaitSignature until another supplies
 * the value through setSignature, which wakes every waiter. The timestamp is set at construction,
 * can be refreshed with setTimestamp, and is rendered in two fixed UTC string formats.
 */
package com.galvevik.sdk.entities;

import com.galvevik.sdk.PaymentController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReaderSignatureData {
    /**
     * Fourteen digits with no separators, from the year down to the seconds. The request form
     * below renders the same instant with dashes, colons and a literal T, and no zone suffix.
     */
    private static final SimpleDateFormat TimestampFormatSalt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    private static final SimpleDateFormat TimestampFormatRequest = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    static {
        // Both formatters are pinned to UTC, so the strings do not depend on the device time zone.
        TimestampFormatSalt.setTimeZone(TimeZone.getTimeZone("UTC"));
        TimestampFormatRequest.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final PaymentController.ReaderType readerType;
    /**
     * Lock that guards signature between setSignature and awaitSignature.
     */
    private final Object signatureMonitor = new Object();
    private Date timestamp;
    private String signature, readerSerial;

    public ReaderSignatureData(final PaymentController.ReaderType readerType) {
        this.readerType = readerType;
        timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    public ReaderSignatureData setReaderSerial(String readerSerial) {
        this.readerSerial = readerSerial;
        return this;
    }

    /**
     * Resets the timestamp to the current instant, which changes both formatted strings.
     */
    public ReaderSignatureData setTimestamp() {
        timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        return this;
    }

    public ReaderSignatureData setSignature(String signature) {
        synchronized (signatureMonitor) {
            this.signature = signature;
            // Wakes every thread blocked in awaitSignature; a null signature wakes them only for
            // them to wait again.
            signatureMonitor.notifyAll();
            return this;
        }
    }

    public PaymentController.ReaderType getReaderType() {
        return readerType;
    }

    public String getReaderSerial() {
        return readerSerial;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTimestampStringSalt() {
        // The formatters are shared and not thread-safe, so each use holds its lock.
        synchronized (TimestampFormatSalt) {
            return timestamp == null ? null : TimestampFormatSalt.format(timestamp);
        }
    }

    /**
     * Same instant as the salt string, formatted under the lock of its own formatter.
     */
    public String getTimestampStringRequest() {
        synchronized (TimestampFormatRequest) {
            return timestamp == null ? null : TimestampFormatRequest.format(timestamp);
        }
    }

    public String getSignature() {
        return signature;
    }

    public void awaitSignature() throws InterruptedException {
        // Loops until a non-null signature is set, which also guards against spurious wakeups. It
        // blocks until setSignature supplies a value, and an interrupt ends it with
        // InterruptedException.
        synchronized (signatureMonitor) {
            while (signature == null) signatureMonitor.wait();
        }
    }
}
