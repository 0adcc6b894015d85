package com.galvevik.sdk.hardware.reader;

/**
 * Connection settings of a reader that is reached through another application or service.
 */
public interface ISettings {
}
