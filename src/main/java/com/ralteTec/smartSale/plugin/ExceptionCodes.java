/*
 * String codes carried by the exceptions in Exceptions, one per failure kind. The part before the
 * dot names the category, and argument errors use their own prefix, separate from the
 * communication and adapter failures. The part after the dot names the case, so a receiver can
 * switch on the whole string to tell, for example, a disabled adapter from a missing one.
 */
package com.ralteTec.smartSale.plugin;

public class ExceptionCodes {
  public static final String ARGUMENT_ERROR = "smart-sale-argument-error.argument";
  public static final String DEVICE_NOT_FOUND = "smart-sale-acquiring-error.device-not-found";
  public static final String BT_ADAPTER_DISABLED = "smart-sale-acquiring-error.bt-adapter-disabled";
  public static final String BT_ADAPTER_NOT_PRESENTED = "smart-sale-acquiring-error.bt-adapter-not-presented";
  public static final String BT_ADAPTER_NOT_SUPPORTED = "smart-sale-acquiring-error.bt-adapter-not-supported";
  public static final String COMMUNICATION_FAILED = "smart-sale-acquiring-error.communication-error";
  public static final String CONNECTION_FAILED = "smart-sale-acquiring-error.connection-failed";
  public static final String PROTOCOL_ERROR = "smart-sale-acquiring-error.protocol";
  public static final String TIMEOUT_ERROR = "smart-sale-acquiring-error.timeout";
  public static final String UNKNOWN_ERROR = "smart-sale-acquiring-error.unknown";
  public static final String PARSER_ERROR = "smart-sale-acquiring-error.parser-failed";
}
