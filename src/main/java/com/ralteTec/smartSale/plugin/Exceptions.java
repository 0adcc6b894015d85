/*
 * The failure types raised by the device code are grouped as static nested classes of
 * RalteTecException, so callers can catch that one base type. The Bluetooth adapter, Parser and
 * Unknown types pass an empty message, and for these the code alone tells the cases apart.
 * Connection, Communication, Parser and Unknown keep the underlying cause.
 */
package com.ralteTec.smartSale.plugin;

import com.ralteTec.common.RalteTecException;

/**
 * Each exception pairs a message, or an empty message, with one fixed code from ExceptionCodes.
 */
public class Exceptions {
  public static class Argument extends RalteTecException {
    public Argument(String message) {
      super(message, ExceptionCodes.ARGUMENT_ERROR);
    }
  }

  public static class Protocol extends RalteTecException {
    public Protocol(String message) {
      super(message, ExceptionCodes.PROTOCOL_ERROR);
    }
  }

  public static class Timeout extends RalteTecException {
    public Timeout(String message) {
      super(message, ExceptionCodes.TIMEOUT_ERROR);
    }
  }

  /**
   * Raised by BthDevice when the RFCOMM socket or its streams cannot be opened.
   */
  public static class Connection extends RalteTecException {
    public Connection(String message, Throwable cause) {
      super(message, ExceptionCodes.CONNECTION_FAILED, cause);
    }
  }

  public static class Communication extends RalteTecException {
    public Communication(String message, Throwable cause) {
      super(message, ExceptionCodes.COMMUNICATION_FAILED, cause);
    }
  }

  public static class BTAdapterNotSupported extends RalteTecException {
    public BTAdapterNotSupported() {
      super("", ExceptionCodes.BT_ADAPTER_NOT_SUPPORTED);
    }
  }

  /**
   * Raised by BthDevice when the default Bluetooth adapter is null.
   */
  public static class BTAdapterNotPresented extends RalteTecException {
    public BTAdapterNotPresented() {
      super("", ExceptionCodes.BT_ADAPTER_NOT_PRESENTED);
    }
  }

  public static class BTAdapterDisabled extends RalteTecException {
    public BTAdapterDisabled() {
      super("", ExceptionCodes.BT_ADAPTER_DISABLED);
    }
  }

  public static class DeviceNotFound extends RalteTecException {
    public DeviceNotFound(String message) {
      super(message, ExceptionCodes.DEVICE_NOT_FOUND);
    }
  }

  /**
   * Wraps the JSONException thrown while reading action arguments in the smartSale Plugin.
   */
  public static class Parser extends RalteTecException {
    public Parser(Throwable cause) {
      super("", ExceptionCodes.PARSER_ERROR, cause);
    }
  }

  public static class Unknown extends RalteTecException {
    public Unknown(Throwable cause) {
      super("", ExceptionCodes.UNKNOWN_ERROR, cause);
    }
  }
}
