/*
 * Stand-in for the bank host that the payment terminal relays online operations to (it can't be
 * had here): a loopback server that answers each connection with what it was sent, then closes it.
 */
package standin.terminal;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class BankHost implements Closeable {
    private final ServerSocket server;

    public BankHost() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    byte[] buffer = new byte[256];
                    int n = s.getInputStream().read(buffer);
                    s.getOutputStream().write(buffer, 0, n);
                } catch (Exception e) {
                    // the connection or the host was closed
                }
            }
        }, "bank-host-stand-in");
        echo.setDaemon(true);
        echo.start();
    }

    /** The address the terminal is configured with: "host;port". */
    public String address() {
        return "127.0.0.1;" + server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
