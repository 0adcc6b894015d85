/*
 * Frames, sends and receives byte messages over a pair of streams with a stop-and-wait protocol:
 * each packet carries a start symbol, 16-bit lengths, the body and a CRC16, and the peer answers
 * each with a one-byte ACK or NAK. send uses one STX packet for short messages or a run of SOH
 * packets, each with a small header whose index is 0 on the last one. read dispatches on the start
 * symbol and reassembles the packets. Both public methods write EOT to the peer before rethrowing
 * a RalteTecException, and every wait polls available() in waitBytes instead of blocking on read.
 */
package com.ralteTec.smartSale.plugin.device;

import com.ralteTec.common.Encoding;
import com.ralteTec.common.RalteTecException;
import com.ralteTec.smartSale.plugin.Exceptions;
import com.ralteTec.smartSale.plugin.device.socket.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Socket {
    /**
     * Body bytes per chunk in a multi-packet send; the header travels on top of it, so a packet
     * carries header.length plus up to 1024 bytes.
     */
    private static final int MESSAGE_WITH_HEADER_LENGTH = 1024;
    /**
     * Messages at or above this length are split, which keeps a single packet's length within the
     * 16-bit field that sendPacket writes.
     */
    private static final int MAX_SINGLE_PACKET_MESSAGE_LENGTH = 0xFFFF;
    private static final int SLEEP_QUANT_MS = 10;
    private final InputStream _input;
    private final OutputStream _output;
    /**
     * _tim1 bounds the wait for the peer's ACK or NAK; _tim2 bounds the wait for a packet's start
     * symbol.
     */
    private final int _tim1;
    private final int _tim2;
    /**
     * Timeout for each length, body and CRC field once a packet has started.
     */
    private final static int TIM_3 = 100;
    /**
     * Total transmissions of one packet, the first included, before a run of NAKs fails the send.
     */
    private static final int SEND_ATTEMPTS_LIMIT = 3;
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;

    public Socket(InputStream input, OutputStream output, int tim1, int tim2) {
        _input = input;
        _output = output;
        _tim1 = tim1;
        _tim2 = tim2;
    }

    public void send(byte[] message) throws RalteTecException {
        try {
            try {
                if (message.length < MAX_SINGLE_PACKET_MESSAGE_LENGTH) {
                    sendPacket(message);
                } else {
                    int packetIndex = 1;
                    // For a 2500-byte message the chunks start at 0, 1024 and 2048 and get indices
                    // 1, 2 and 0, the last because 2048 + 1024 >= 2500.
                    for (int i = 0; i < message.length; i += MESSAGE_WITH_HEADER_LENGTH, packetIndex++) {
                        // the last packet is marked with index 0
                        final HeaderDescriptor header = new HeaderDescriptor(
                                i + MESSAGE_WITH_HEADER_LENGTH >= message.length ? 0 : packetIndex);
                        sendPacket(header.getBytes(), message, i, MESSAGE_WITH_HEADER_LENGTH);
                    }
                }
            } catch (RalteTecException e) {
                // EOT tells the peer the exchange is abandoned; an IOException from this write is
                // wrapped below like any other.
                _output.write(EOT);
                throw e;
            }
        } catch (IOException e) {
            throw new Exceptions.Communication("Sending packet failed", e);
        }
    }

    public byte[] read() throws RalteTecException {
        try {
            try {
                final CRC16 crc = new CRC16();
                // The start byte goes into the checksum, so the CRC covers the frame from the
                // start symbol on.
                final int start = readU8(crc, _tim2);

                switch (start) {
                    case SOH:
                        return readMultiplePackets(crc);
                    case STX:
                        return readSinglePacket(crc);
                    default:
                        throw new Exceptions.Protocol(String.format(Locale.getDefault(), "Unknown package start symbol %d", start));
                }
            } catch (RalteTecException e) {
                _output.write(EOT);
                throw e;
            }
        } catch (IOException e) {
            throw new Exceptions.Communication("Receiving packet failed", e);
        }
    }

    private byte[] readSinglePacket(CRC16 crc) throws IOException, RalteTecException {
        for (; ; ) {
            final int messageLength = readU16(crc, TIM_3);
            final byte[] messageBytes = readBuff(crc, messageLength, TIM_3);
            // the CRC bytes are fed into the checksum, which is then verified by check()
            readU16(crc, TIM_3);

            if (crc.check()) {
                _output.write(ACK);
                return messageBytes;
            }

            // A bad checksum is answered with NAK and the peer is expected to resend; this side
            // sets no retry limit and only waits up to _tim2 for the next start symbol.
            _output.write(NAK);
            // A fresh CRC16 is started so the resent frame is checked on its own, its start byte
            // included as in read.
            crc = new CRC16();
            int startSymbol = readU8(crc, _tim2);

            if (startSymbol != STX) {
                throw new Exceptions.Protocol(
                        String.format(
                                Locale.getDefault(),
                                "Unexpected package start symbol %d (%d expected)",
                                startSymbol,
                                STX));
            }
        }
    }

    private byte[] readMultiplePackets(CRC16 crc) throws IOException, RalteTecException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.reset();
        for (; ; ) {
            // packetLength counts header plus body, so the body length is the difference; 1040 and
            // 16 give a 1024-byte body.
            int packetLength = readU16(crc, TIM_3);
            int headerLength = readU16(crc, TIM_3);
            if (headerLength > packetLength) {
                throw new Exceptions.Protocol(
                        String.format(
                                Locale.getDefault(),
                                "Header length %d exceeds packet length %d",
                                headerLength,
                                packetLength));
            }
            byte[] header = readBuff(crc, headerLength, TIM_3);
            byte[] messageBytes = readBuff(crc, packetLength - headerLength, TIM_3);
            // the CRC bytes are fed into the checksum, which is then verified by check()
            readU16(crc, TIM_3);

            if (crc.check()) {
                // The header is parsed only after the checksum passes, so a corrupted index cannot
                // end the message early.
                HeaderDescriptor d = HeaderDescriptor.parse(header, 0, headerLength);
                os.write(messageBytes);
                // Every good packet is confirmed, the final one too, as sendPacket waits for it.
                _output.write(ACK);

                if (d.packetIndex == 0) {
                    return os.toByteArray();
                }
            } else {
                // A NAK-ed packet's body is dropped; its resend is read on the next pass and
                // appended then, which keeps the chunks in order.
                _output.write(NAK);
            }

            crc = new CRC16();
            int startSymbol = readU8(crc, _tim2);

            if (startSymbol != SOH) {
                throw new Exceptions.Protocol(
                        String.format(
                                Locale.getDefault(),
                                "Unexpected package start symbol %d (%d expected)",
                                startSymbol,
                                SOH));
            }
        }
    }

    private void sendPacket(byte[] message) throws IOException, RalteTecException {
        for (int attempt = 0; ; attempt++) {
            // The frame is rebuilt with a fresh checksum on every attempt: STX, the 16-bit length
            // and the body, in the order readSinglePacket reads them.
            byte[] bytes = new PacketBuilder(new CRC16())
                    .writeU8(STX)
                    .writeU16(message.length)
                    .writeBuff(message, 0, message.length)
                    .flush();
            _output.write(bytes);
            _output.flush();
            // The reply is read without a CRC, as it is a bare control symbol.
            int response = readU8(_tim1);
            switch (response) {
                case ACK:
                    return;
                case NAK:
                    // With a limit of 3, the first two NAKs lead to a resend and the third throws.
                    if (attempt + 1 >= SEND_ATTEMPTS_LIMIT) {
                        throw new Exceptions.Protocol(
                                String.format(Locale.getDefault(),
                                        "Remote NAK-ed package %d times",
                                        attempt + 1));
                    }
                    break;
                default:
                    throw new Exceptions.Protocol(
                            String.format(Locale.getDefault(),
                                    "Unexpected confirmation symbol %d",
                                    response));
            }
        }
    }

    private void sendPacket(byte[] header, byte[] message, int offset, int maxMessageSize) throws IOException, RalteTecException {
        // The last chunk is shorter: 2500 bytes at offset 2048 give 452.
        final int messageSize = Math.min(maxMessageSize, message.length - offset);
        // packetSize counts header and body, the packetLength that readMultiplePackets checks
        // headerLength against.
        final int packetSize = header.length + messageSize;
        for (int attempt = 0; ; attempt++) {
            byte[] bytes = new PacketBuilder(new CRC16())
                    .writeU8(SOH)
                    .writeU16(packetSize)
                    .writeU16(header.length)
                    .writeBuff(header, 0, header.length)
                    .writeBuff(message, offset, messageSize)
                    .flush();

            _output.write(bytes);
            _output.flush();
            int response = readU8(_tim1);
            switch (response) {
                case ACK:
                    return;
                case NAK:
                    if (attempt + 1 >= SEND_ATTEMPTS_LIMIT) {
                        throw new Exceptions.Protocol(
                                String.format(Locale.getDefault(),
                                        "Remote NAK-ed package %d times",
                                        attempt + 1));
                    }
                    break;
                default:
                    throw new Exceptions.Protocol(
                            String.format(Locale.getDefault(),
                                    "Unexpected confirmation symbol %d",
                                    response));
            }
        }
    }

    /**
     * Used only for ACK and NAK replies, which stay out of any checksum.
     */
    private int readU8(int msTimeout) throws IOException, RalteTecException {
        waitBytes(1, msTimeout);
        return 0xFF & _input.read();
    }

    private int readU8(CRC16 crc, int msTimeout) throws IOException, RalteTecException {
        waitBytes(1, msTimeout);
        int result = 0xFF & _input.read();
        crc.write((byte) result);

        return result;
    }

    private int readU16(CRC16 crc, int msTimeout) throws IOException, RalteTecException {
        waitBytes(2, msTimeout);
        int lsb = 0xFF & _input.read();
        crc.write((byte) lsb);
        int msb = 0xFF & _input.read();
        crc.write((byte) msb);

        // The low byte comes first: 0x34 then 0x12 give 0x1234.
        return lsb + (msb << 8);
    }

    private byte[] readBuff(CRC16 crc, int size, int msTimeout) throws IOException, RalteTecException {
        // The whole field must be buffered before the single read; a size of 0 passes on the first
        // check.
        waitBytes(size, msTimeout);
        final byte[] buff = new byte[size];
        _input.read(buff, 0, size);
        crc.write(buff, 0, size);

        return buff;
    }

    private void waitBytes(int requiredBytes, int msTimeout) throws IOException, RalteTecException {
        // The timeout is counted in 10 ms sleep quanta, not wall time, so 100 ms allows ten
        // checks; a timeout of 0 or less throws without checking.
        int rest = msTimeout;
        while (rest > 0) {
            if (_input.available() >= requiredBytes) {
                return;
            }

            try {
                Thread.sleep(SLEEP_QUANT_MS);
            } catch (InterruptedException e) {
                // The interrupt is kept, so the following sleeps end at once and the wait times out.
                Thread.currentThread().interrupt();
            }
            rest -= SLEEP_QUANT_MS;
        }
        // rest is 0 or below here, since the loop only ends when it runs out.
        throw new Exceptions.Timeout(String.format("Required %d bytes not available at %d ms", requiredBytes, rest));
    }

    /**
     * Multi-packet header made of fields that each hold a type byte, a little-endian 16-bit size
     * and ASCII decimal text, here a version and a packet index where 0 marks the last packet.
     */
    private static class HeaderDescriptor {
        private static final Encoding enc = Encoding.ASCII;
        private final static int HEADER_VERSION = 1;
        private static final int HEADER_FIELD_PACKET_INDEX = 2;
        private static final int HEADER_FIELD_VERSION = 1;
        public final int version;
        public final int packetIndex;
        public HeaderDescriptor(int packetIndex) {
            this(HEADER_VERSION, packetIndex);
        }
        private HeaderDescriptor(int version, int packetIndex) {
            this.version = version;
            this.packetIndex = packetIndex;
        }
        public static HeaderDescriptor parse(byte[] buff, int offset, int length) {
            int end = offset + length;
            int version = 0;
            int index = 0;
            // Three bytes are needed for a field's type and size; a field whose size overruns the
            // header stops parsing, and unknown types are skipped.
            while (offset + 3 <= end) {
                int type = buff[offset++];
                int size = (0xFF & buff[offset++]) + ((0xFF & buff[offset++]) << 8);
                if (size > end - offset) {
                    break;
                }

                switch (type) {
                    case HEADER_FIELD_VERSION:
                        version = Integer.parseUnsignedInt(enc.getString(buff, offset, size));
                        break;
                    case HEADER_FIELD_PACKET_INDEX:
                        index = Integer.parseUnsignedInt(enc.getString(buff, offset, size));
                        break;
                }
                offset += size;
            }
            // Missing fields stay 0, so a header without an index field counts as the last packet.
            return new HeaderDescriptor(version, index);
        }
        public byte[] getBytes() {
            final PacketBuilder w = new PacketBuilder();

            // The version goes first, then the index, each as decimal ASCII under its field type.
            w.writeField(HEADER_FIELD_VERSION, enc.getBytes(Integer.toString(this.version)));
            w.writeField(HEADER_FIELD_PACKET_INDEX, enc.getBytes(Integer.toString(this.packetIndex)));

            return w.flush();
        }
    }
}
