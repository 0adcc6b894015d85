/*
 * Stand-in for the payment terminal that the smartSale plugin talks to (a device that can't be had
 * here). It speaks the plugin's framing from the terminal's side over TCP on loopback, or over any
 * pair of streams (a Bluetooth socket's): STX single packets and SOH multi-packet messages with
 * headers, CRC16, ACK/NAK. A request is answered by rules computed from it:
 *  - a WAIT response (field 25 = "21") comes first;
 *  - operations "1" (sale) and "3" (refund) are online: the terminal relays them to the bank host it
 *    was configured with ("host;port") through the plugin's user commands 63/16 (open, close) and
 *    63/17 (send "AUTH <op> <amount>", read the reply);
 *  - the response repeats the request's fields, with field 39 = "00" when the operation went
 *    through (offline, or online with a host reply) and "05" when the host failed, field 13 = the
 *    host's reply, and field 72 = as many bytes as field 72 of the request asked for. Replies longer
 *    than one packet go out as SOH multi-packet messages.
 */
package standin.terminal;

import com.ralteTec.smartSale.plugin.device.socket.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Terminal implements Closeable {
    private static final int SOH = 0x01, STX = 0x02, ACK = 0x06, NAK = 0x15;
    private static final int PACKET_PAYLOAD = 1024;
    public static final int AMOUNT = 0, HOST_REPLY = 13, CMD_CODE = 25, RESULT = 39, MODE_0 = 64, MODE_1 = 65,
            STATUS = 67, DATA = 70, REPLY_SIZE = 72;

    private final String hostAddress;
    private final ServerSocket server;
    /** Requests received, in order, as field index to bytes. */
    public final List<Map<Integer, byte[]>> requests = Collections.synchronizedList(new ArrayList<>());
    /** Incoming packets to damage on the line (the CRC check then fails and NAK is answered). */
    public volatile int corruptIncoming;
    /** Outgoing packets to send once with a broken CRC before the right one. */
    public volatile int corruptOutgoing;
    /** When set, requests are acknowledged but never answered. */
    public volatile boolean silent;
    public volatile int naksSent, naksReceived;

    public Terminal(String hostAddress) throws IOException {
        this.hostAddress = hostAddress;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // the connection or the terminal was closed
                }
            }
        }, "terminal-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Runs one request/response exchange over the streams. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        Map<Integer, byte[]> request = parse(readMessage(in, out));
        requests.add(request);
        if (silent) return;
        send(in, out, fields(CMD_CODE, "21"));
        String operation = text(request.get(CMD_CODE));
        byte[] hostReply = null;
        boolean online = "1".equals(operation) || "3".equals(operation);
        if (online && command(in, out, "16", "1", hostAddress.getBytes(StandardCharsets.US_ASCII)) != null) {
            byte[] auth = ("AUTH " + operation + " " + text(request.get(AMOUNT))).getBytes(StandardCharsets.US_ASCII);
            if (command(in, out, "17", "0", auth) != null) {
                Map<Integer, byte[]> reply = command(in, out, "17", "1", null);
                hostReply = reply == null ? null : reply.get(DATA);
            }
            command(in, out, "16", "0", null);
        }
        Map<Integer, byte[]> response = new LinkedHashMap<>(request);
        response.put(RESULT, bytes(!online || (hostReply != null && hostReply.length > 0) ? "00" : "05"));
        if (hostReply != null) response.put(HOST_REPLY, hostReply);
        if (request.containsKey(REPLY_SIZE)) {
            byte[] filler = new byte[Integer.parseInt(text(request.get(REPLY_SIZE)))];
            for (int i = 0; i < filler.length; i++) filler[i] = (byte) (i % 251);
            response.put(REPLY_SIZE, filler);
        }
        send(in, out, response);
    }

    /** Sends a user command and returns the plugin's reply, or null when it reports a failure. */
    private Map<Integer, byte[]> command(InputStream in, OutputStream out, String command, String mode, byte[] data)
            throws IOException {
        Map<Integer, byte[]> message = fields(CMD_CODE, "63");
        message.put(MODE_1, bytes(command));
        message.put(MODE_0, bytes(mode));
        if (data != null) message.put(DATA, data);
        send(in, out, message);
        Map<Integer, byte[]> reply = parse(readMessage(in, out));
        return "0".equals(text(reply.get(STATUS))) ? reply : null;
    }

    private static Map<Integer, byte[]> fields(int index, String value) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        map.put(index, bytes(value));
        return map;
    }

    private static byte[] bytes(String ascii) {
        return ascii.getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] ascii) {
        return ascii == null ? "" : new String(ascii, StandardCharsets.US_ASCII);
    }

    // Fields are laid out as index byte, little-endian 16-bit length, data.
    private static Map<Integer, byte[]> parse(byte[] message) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        for (int at = 0; at + 3 <= message.length; ) {
            int index = message[at] & 0xFF;
            int length = (message[at + 1] & 0xFF) | (message[at + 2] & 0xFF) << 8;
            byte[] data = new byte[length];
            System.arraycopy(message, at + 3, data, 0, length);
            map.put(index, data);
            at += 3 + length;
        }
        return map;
    }

    private static byte[] serialize(Map<Integer, byte[]> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> field : fields.entrySet()) {
            out.write(field.getKey());
            writeU16(out, field.getValue().length);
            out.write(field.getValue(), 0, field.getValue().length);
        }
        return out.toByteArray();
    }

    private static void writeU16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static int readU16(InputStream in, CRC16 crc) throws IOException {
        byte[] two = readFully(in, 2, crc);
        return (two[0] & 0xFF) | (two[1] & 0xFF) << 8;
    }

    private static byte[] readFully(InputStream in, int length, CRC16 crc) throws IOException {
        byte[] data = in.readNBytes(length);
        if (data.length != length) throw new IOException("Line closed");
        crc.write(data, 0, length);
        return data;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("Line closed");
        return b;
    }

    /** Reads one message, answering ACK to every good packet and NAK to a damaged one. */
    private byte[] readMessage(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            CRC16 crc = new CRC16();
            int start = readByte(in);
            crc.write((byte) start);
            int length = readU16(in, crc);
            byte[] header = new byte[0];
            if (start == SOH) {
                int headerLength = readU16(in, crc);
                header = readFully(in, headerLength, crc);
                length -= headerLength;
            } else if (start != STX) {
                throw new IOException("Unexpected start byte " + start);
            }
            byte[] payload = readFully(in, length, crc);
            if (corruptIncoming > 0 && payload.length > 0) {
                corruptIncoming--;
                crc.write((byte) 0xFF);
            }
            readFully(in, 2, crc);
            if (!crc.check()) {
                naksSent++;
                out.write(NAK);
                out.flush();
                continue;
            }
            out.write(ACK);
            out.flush();
            message.write(payload, 0, payload.length);
            if (start == STX || packetIndex(header) == 0) return message.toByteArray();
        }
    }

    // Header fields: type byte, 16-bit size, ASCII value; type 2 is the packet index, 0 for the last.
    private static int packetIndex(byte[] header) {
        for (int at = 0; at + 3 <= header.length; ) {
            int type = header[at];
            int size = (header[at + 1] & 0xFF) | (header[at + 2] & 0xFF) << 8;
            if (type == 2) return Integer.parseInt(new String(header, at + 3, size, StandardCharsets.US_ASCII));
            at += 3 + size;
        }
        return 0;
    }

    private void send(InputStream in, OutputStream out, Map<Integer, byte[]> fields) throws IOException {
        byte[] message = serialize(fields);
        if (message.length <= PACKET_PAYLOAD) {
            sendPacket(in, out, STX, null, message, 0, message.length);
            return;
        }
        for (int at = 0, index = 1; at < message.length; at += PACKET_PAYLOAD, index++) {
            boolean last = at + PACKET_PAYLOAD >= message.length;
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            for (String[] field : new String[][] {{"1", "1"}, {"2", last ? "0" : Integer.toString(index)}}) {
                header.write(Integer.parseInt(field[0]));
                writeU16(header, field[1].length());
                header.write(bytes(field[1]), 0, field[1].length());
            }
            sendPacket(in, out, SOH, header.toByteArray(), message, at, Math.min(PACKET_PAYLOAD, message.length - at));
        }
    }

    private void sendPacket(InputStream in, OutputStream out, int start, byte[] header, byte[] message, int offset,
            int length) throws IOException {
        while (true) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(start);
            writeU16(packet, length + (header == null ? 0 : header.length));
            if (header != null) {
                writeU16(packet, header.length);
                packet.write(header, 0, header.length);
            }
            packet.write(message, offset, length);
            CRC16 crc = new CRC16();
            byte[] body = packet.toByteArray();
            crc.write(body, 0, body.length);
            int value = crc.get();
            if (corruptOutgoing > 0) {
                corruptOutgoing--;
                value ^= 0xFFFF;
            }
            writeU16(packet, value);
            out.write(packet.toByteArray());
            out.flush();
            int answer = readByte(in);
            if (answer == ACK) return;
            if (answer != NAK) throw new IOException("Unexpected confirmation " + answer);
            naksReceived++;
        }
    }
}
