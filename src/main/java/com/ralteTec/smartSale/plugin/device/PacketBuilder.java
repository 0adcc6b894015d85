/*
 * Collects bytes into a packet and, when a CRC16 is given, feeds every written byte into it as
 * well. Methods return the builder for chaining. 16-bit values are written low byte first, and a
 * field is an index byte, a 16-bit length and then the data.
 */
package com.ralteTec.smartSale.plugin.device;

import com.ralteTec.smartSale.plugin.device.socket.CRC16;

import java.io.ByteArrayOutputStream;

public class PacketBuilder {

    private final CRC16 _crc;
    private final ByteArrayOutputStream _output = new ByteArrayOutputStream();

    public PacketBuilder(CRC16 crc) {
        _crc = crc;
        _output.reset();
    }

    public PacketBuilder() {
        this(null);
    }

    public PacketBuilder writeU8(byte b) {
        _output.write(b);
        if (_crc != null) {
            _crc.write(b);
        }
        return this;
    }

    public PacketBuilder writeU16(int value) {

        // Low byte first: 0x1234 is written as 0x34, 0x12; bits above the lowest 16 are dropped.
        byte a = (byte) (value & 0xFF);
        byte b = (byte) ((value >> 8) & 0xFF);

        _output.write(a);
        _output.write(b);
        if (_crc != null) {
            _crc.write(a);
            _crc.write(b);
        }
        return this;
    }

    public PacketBuilder writeBuff(byte[] bytes, int offset, int len) {

        // Clamps len to what the array holds past offset: with length 10, offset 4 and len 8, only
        // 6 bytes are written.
        int lenLimit = bytes.length - offset;
        if (lenLimit < len) len = lenLimit;

        _output.write(bytes, offset, len);
        if (_crc != null) {
            _crc.write(bytes, offset, len);
        }
        return this;
    }

    public PacketBuilder writeField(int fieldIdx, byte[] fieldData) {
        // Only the low 8 bits of the index are kept, so 258 is written as 2.
        writeU8((byte) (fieldIdx & 0xFF));
        writeU16(fieldData.length);
        writeBuff(fieldData, 0, fieldData.length);
        return this;
    }

    // Appends the CRC (if any) and returns all data written so far
    public byte[] flush() {

        if (_crc != null) {
            writeU16(_crc.get());
        }

        return _output.toByteArray();
    }
}
