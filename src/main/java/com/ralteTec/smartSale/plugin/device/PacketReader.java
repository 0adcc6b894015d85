/*
 * Reads packets in the layout PacketBuilder writes: single bytes, low-byte-first 16-bit values,
 * raw buffers, and fields made of an index, a length and data. When a CRC16 is given, each byte
 * read is fed into it. The end of the data shows up as -1 or null, not as an exception.
 */
package com.ralteTec.smartSale.plugin.device;

import com.ralteTec.smartSale.plugin.device.socket.CRC16;

import java.io.ByteArrayInputStream;

public class PacketReader {

    private final CRC16 _crc;
    private final ByteArrayInputStream _input;


    public PacketReader(byte[] packet) {
        this(packet, null);
    }

    public PacketReader(byte[] packet, CRC16 crc) {
        _input = new ByteArrayInputStream(packet);
        _crc = crc;
        _input.reset();
    }

    public boolean hasData() {
        return _input.available() != 0;
    }

    public int readU8() {

        // read gives -1 at the end, and only real bytes reach the CRC.
        int i = _input.read();
        if (i >= 0 && _crc != null) {
            _crc.write((byte) i);
        }

        return i;
    }

    public int readU16() {

        int lsb, msb;

        lsb = _input.read();

        // If only the low byte is left, it is consumed, -1 is returned, and the CRC gets neither
        // byte.
        if (lsb < 0) return lsb;

        msb = _input.read();
        if (msb < 0) return msb;

        if (_crc != null) {
            _crc.write((byte) lsb);
            _crc.write((byte) msb);
        }

        // Bytes 0x34, 0x12 give 0x1234.
        return lsb | (msb << 8);
    }

    public byte[] readBuff(int buffLen) {

        byte[] buff = new byte[buffLen];

        // At the end of the data read gives -1 even for a length of 0, which counts as 0 bytes.
        int len = Math.max(_input.read(buff, 0, buffLen), 0);
        // ByteArrayInputStream returns all available bytes up to buffLen in one read, so a shorter
        // count means the packet is truncated, and the CRC is left untouched.
        if (len != buffLen) { return null; }

        if (_crc != null) {
            _crc.write(buff, 0, buffLen);
        }

        return buff;
    }

    public FieldData readField() {
        int fId, fLen;

        fId = readU8();
        fLen = readU16();

        // Example: header 05 03 00 followed by three bytes gives index 5 with those bytes; a
        // missing header byte or short data gives null.
        if (fId < 0 || fLen < 0) return null;
        byte[] buff = readBuff(fLen);

        if (buff == null) return null;

        return new FieldData(fId, buff);
    }

    public static final class FieldData {


        public final int index;
        public final byte[] bytes;

        public FieldData(int index, byte[] bytes) {
            this.index = index;
            this.bytes = bytes;
        }
    }
}
