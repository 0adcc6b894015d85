/*
 * Device reached over TCP at a fixed host and port. Each invoke opens a new connection with a 2500
 * ms connect timeout and passes the socket's streams to the inherited invokeCore for the exchange.
 * Both streams are closed afterwards. A failure to connect or to get the streams is logged and
 * rethrown as Exceptions.Connection, with host and port in the message.
 */
package com.ralteTec.smartSale.plugin;

import android.content.Context;

import com.ralteTec.common.RalteTecException;
import com.ralteTec.smartSale.plugin.device.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpDevice extends Device {

    /**
     * Connect timeout in milliseconds, applied to every new socket.
     */
    private static int CONNECTION_TIMEOUT = 2500;

    public final String hostName;
    /**
     * Unboxed when the socket address is built, so a null port fails there, before the connect is
     * attempted.
     */
    public final Integer port;

    public TcpDevice(String deviceId, String hostName, Integer port) {
        super(deviceId);
        this.hostName = hostName;
        this.port = port;
    }

    @Override
    public Request invoke(Context context, Request request) throws RalteTecException {
        InputStream input;
        OutputStream output;
        Socket socket;

        try {
            // connect to the device with a connection timeout
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostName, port), CONNECTION_TIMEOUT);
        }
        catch (IOException connectEx) {
            String message = String.format("Opening tcp connection to '%s %d' failed", this.hostName, this.port);
            LOG.error(message, connectEx);
            throw new Exceptions.Connection(message, connectEx);
        }

        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        }
        catch (IOException streamEx) {
            String message = String.format("Opening socket streams on socket '%s %d' failed", this.hostName, this.port);
            LOG.error(message, streamEx);
            throw new Exceptions.Connection(message, streamEx);
        }

        // invokeCore's result or exception passes through unchanged; the finally block only
        // releases the streams.
        try {

            return invokeCore(input, output, request);

        }
        finally {

            // Closing a socket stream also closes the socket. Close errors are printed, not
            // thrown, so they never replace invokeCore's outcome.
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }
}
