/*
 * Base class for a device that speaks a field-based request protocol over a pair of streams and
 * can relay a TCP host connection on the device's behalf. `invokeCore` sends the request and then
 * reads response packets in a loop. A wait code makes it read again. User-command codes ask the
 * phone to open or close a host socket, or to send data to or read data from the host. Each is
 * served and answered, and the loop continues. Any other response ends the loop and is returned.
 * `_hostSocket` is shared by the four host handlers and outlives a single `invokeCore` call on the
 * same object.
 */
package com.ralteTec.smartSale.plugin;

import android.content.Context;

import com.ralteTec.common.RalteTecException;
import com.ralteTec.common.Logger;
import com.ralteTec.smartSale.Plugin;
import com.ralteTec.smartSale.plugin.device.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class Device {
  protected static final Logger LOG = Logger.get(Plugin.class.getPackage().getName());
  /**
   * Field indices in a Request and the string codes compared against those fields in responses.
   */
  private static final int CMD_CODE_FIELD = 25;
  private static final int USER_CMD_STATUS_FIELD = 67;
  private static final int DATA_FIELD = 70;
  private static final int USER_CMD_MODE_1_FIELD = 65;
  private static final int USER_CMD_MODE_0_FIELD = 64;
  private static final String OPERATION_CODE_WAIT = "21";
  private static final String OPERATION_CODE_USER_COMMAND = "63";
  private static final String USER_COMMAND_HOST_CONNECTION = "16";
  private static final String USER_COMMAND_HOST_DATA = "17";
  private static final String USER_COMMAND_HOST_CONNECTION_ERROR = "1";
  private static final String USER_COMMAND_HOST_CONNECTION_SUCCESS = "0";
  private static final String USER_COMMAND_HOST_DATA_ERROR = "1";
  private static final String USER_COMMAND_HOST_DATA_SUCCESS = "0";
  private static final String USER_COMMAND_HOST_DATA_FROM_HOST = "1";
  private static final String USER_COMMAND_HOST_DATA_TO_HOST = "0";
  private static final String USER_COMMAND_HOST_CONNECTION_MODE_OPEN = "1";
  private static final String USER_COMMAND_HOST_CONNECTION_MODE_CLOSE = "0";
  /**
   * Passed to the device Socket on each invokeCore call, so a change applies from the next invoke.
   */
  public int tim1 = 5000, tim2 = 45000;
  private final String _id;
  /**
   * Opened and closed by device commands; stays open between invokeCore calls until a close
   * command or a reopen replaces it.
   */
  private Socket _hostSocket = null;

  public Device(String id) {
    _id = id;
  }

  /**
   * Builds the reply to an open or close command: field 25 = "63", field 65 = "16", field 67 = "0"
   * on success or "1" on failure.
   */
  private static Request hostConnectionResult(boolean success) {
    String status = success ?
      Device.USER_COMMAND_HOST_CONNECTION_SUCCESS : Device.USER_COMMAND_HOST_CONNECTION_ERROR;
    return new Request()
      .putString(Device.CMD_CODE_FIELD, Device.OPERATION_CODE_USER_COMMAND)
      .putString(Device.USER_CMD_MODE_1_FIELD, Device.USER_COMMAND_HOST_CONNECTION)
      .putString(Device.USER_CMD_STATUS_FIELD, status);
  }

  /**
   * A successful data reply that also carries the host's bytes in field 70.
   */
  private static Request hostDataResult(byte[] data) {
    return hostDataResult(true).putBytes(Device.DATA_FIELD, data);
  }

  private static Request hostDataResult(boolean success) {
    String status = success ?
      Device.USER_COMMAND_HOST_DATA_SUCCESS : Device.USER_COMMAND_HOST_DATA_ERROR;
    return new Request()
      .putString(Device.CMD_CODE_FIELD, Device.OPERATION_CODE_USER_COMMAND)
      .putString(Device.USER_CMD_MODE_1_FIELD, Device.USER_COMMAND_HOST_DATA)
      .putString(Device.USER_CMD_STATUS_FIELD, status);
  }

  /**
   * One line per field: the index right-aligned in three columns, each byte as two hex digits,
   * then the decoded value; e.g. field 25 holding "63" gives a line starting " 25:".
   */
  protected String logRequest(Request request) {
    List<String> lns = new ArrayList<>();

    for (Request.FieldInfo fi : request.enumerateFields()) {
      List<String> bnums = new ArrayList<>();
      for (byte b : fi.bytes)
        bnums.add(String.format("%02X ", b));
      String bytes = String.join(" ", bnums);
      String line = String.format("% 3d: %s | %s", fi.index, bytes, fi.value);
      lns.add(line);
    }
    return String.join("\n", lns);
  }

  public abstract Request invoke(Context context, Request request) throws RalteTecException;

  protected Request invokeCore(InputStream io, OutputStream oo, Request req) throws RalteTecException {
    Request res;
    String cmdCode;
    com.ralteTec.smartSale.plugin.device.Socket sck =
      new com.ralteTec.smartSale.plugin.device.Socket(io, oo, tim1, tim2);
    sck.send(req.serialize());
    LOG.info(String.format("Device '%s' request:\n%s", _id, logRequest(req)));

    // The loop and the host handlers read fields 25, 65 and 70 from each response parsed through
    // req, so req is made to declare them if the caller left them out.
    if (!req.has(Device.CMD_CODE_FIELD))
      req.putString(Device.CMD_CODE_FIELD);

    if (!req.has(Device.USER_CMD_MODE_1_FIELD))
      req.putString(Device.USER_CMD_MODE_1_FIELD);

    if (!req.has(Device.DATA_FIELD))
      req.putBytes(Device.DATA_FIELD);

    // Each pass reads one packet; every continue goes back for the next packet after a reply has
    // been sent.
    for (byte[] packet = sck.read(); ; packet = sck.read()) {
      res = req.parse(packet);
      LOG.info(String.format("Device '%s' response:\n%s", _id, logRequest(res)));
      cmdCode = res.getString(Device.CMD_CODE_FIELD);
      switch (cmdCode) {
        // Wait code: the device is still working, so the packet is ignored and the next one is
        // read.
        case OPERATION_CODE_WAIT:
          continue;
        case OPERATION_CODE_USER_COMMAND:
          String mode = res.getString(Device.USER_CMD_MODE_1_FIELD);

          switch (mode) {
            case USER_COMMAND_HOST_CONNECTION:
              // Field 64 selects the sub-operation: "0" closes and "1" opens the host connection.
              String status = res.getString(Device.USER_CMD_MODE_0_FIELD);
              switch (status) {
                case USER_COMMAND_HOST_CONNECTION_MODE_CLOSE:
                  packet = closeHostSocket().serialize();
                  sck.send(packet);
                  continue;
                case USER_COMMAND_HOST_CONNECTION_MODE_OPEN:
                  packet = openHostSocket(res).serialize();
                  sck.send(packet);
                  continue;
              }
              break;
            case USER_COMMAND_HOST_DATA:
              status = res.getString(Device.USER_CMD_MODE_0_FIELD);
              switch (status) {
                case USER_COMMAND_HOST_DATA_FROM_HOST:
                  packet = receiveDataFromHost().serialize();
                  sck.send(packet);
                  continue;
                case USER_COMMAND_HOST_DATA_TO_HOST:
                  packet = sendDataToHost(res).serialize();
                  sck.send(packet);
                  continue;
              }
              break;
          }
      }
      // Reached for any response that is neither a wait nor a handled host command, e.g. code 63
      // with mode 16 but an unknown field-64 value; that response becomes the result.
      break;
    }

    LOG.info(String.format("Device '%s' response: done", _id));
    return res;
  }

  /**
   * Always answers success, even when close() throws, and always clears the field.
   */
  private Request closeHostSocket() {
    if (_hostSocket != null && !_hostSocket.isClosed()) try {
      _hostSocket.close();
    } catch (IOException e) {
      LOG.error("Closing host socket failed", e);
    }
    _hostSocket = null;
    LOG.info("Host socket closed");
    return hostConnectionResult(true);
  }


  /**
   * Any earlier host socket is closed first. Field 70 holds "host;port", e.g. "srv;8080" connects
   * to srv on port 8080.
   */
  private Request openHostSocket(Request req) {
    closeHostSocket();

    String data = req.getString(Device.DATA_FIELD);
    String[] parts = data.split(";");
    String host = parts[0];
    int port = Integer.parseInt(parts[1]);
    try {
      // The constructor connects synchronously, with no timeout set here.
      _hostSocket = new Socket(host, port);
    } catch (IOException e) {
      LOG.error(String.format("Opening host socket (%s:%d) failed", host, port), e);
      return hostConnectionResult(false);
    }
    LOG.info(String.format("Host socket (%s:%d) opened", host, port));
    return hostConnectionResult(true);
  }

  /**
   * Relies on a host socket left open by an earlier open command.
   */
  private Request sendDataToHost(Request req) {
    byte[] data = req.getBytes(Device.DATA_FIELD);

    // The stream stays open: closing it would close the socket before the host's reply is read.
    try {
      _hostSocket.getOutputStream().write(data);
    } catch (IOException e) {
      LOG.error("Sending host data failed", e);
      return hostDataResult(false);
    }
    LOG.info("Host data sent");
    return hostDataResult(true);
  }


  private Request receiveDataFromHost() {
    @SuppressWarnings({"resource"}) ByteArrayOutputStream buf = new ByteArrayOutputStream();
    buf.reset();
    // Reads until end of stream, i.e. until the host closes its side. Leaving the try block closes
    // the socket's input stream, which also closes the socket, so a later close command finds it
    // already closed.
    try (InputStream stream = _hostSocket.getInputStream()) {
      byte[] d = new byte[1024];
      int len = 0;
      while ((len = stream.read(d)) != -1)
        buf.write(d, 0, len);
    } catch (IOException e) {
      LOG.error("Reading data from host failed", e);
      return hostDataResult(false);
    }

    byte[] data = buf.toByteArray();
    // data.length is an int formatted with %s, so it prints as its decimal value.
    LOG.info(String.format("%s bytes loaded from host", data.length));
    return hostDataResult(data);
  }
}
