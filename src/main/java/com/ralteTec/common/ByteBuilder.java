/*
 * Collects byte arrays as separate chunks and joins them into one array on flush, which also
 * empties the builder for reuse. writeField writes a field as a one-byte code, a two-byte
 * little-endian length, then the data.
 */
package com.ralteTec.common;

import java.util.ArrayList;

public final class ByteBuilder {
    private final ArrayList<byte[]> _chunks = new ArrayList<byte[]>();

    public ByteBuilder writeField(int field_code, byte[] data) {
        // The length keeps only its low 16 bits, so data longer than 65535 bytes gets a wrong
        // length prefix.
        return writeUInt8(field_code).writeUInt16(data.length).write(data);
    }

    public ByteBuilder writeUInt8(int value) {
        return write(new byte[] { (byte)(value & 0xFF) });
    }

    public ByteBuilder writeUInt16(int value) {
        // Little-endian: 0x1234 is written as 0x34 then 0x12.
        return write(new byte[] { (byte)(value & 0xFF), (byte)((value >> 8) & 0xFF) });
    }

    public ByteBuilder write(byte[] data) {
        return write(data, 0);
    }

    public ByteBuilder write(byte[] data, int offset) {
        // Passing data.length as the length relies on the clamp below to stop at the end of the
        // array.
        return write(data, offset, data.length);
    }

    public ByteBuilder write(byte[] data, int offset, int length) {
        // The length is clamped to the bytes left after offset, and the slice is copied, so later
        // changes to the caller's array do not alter the chunk.
        final byte[] chunk = new byte[Math.min(length, data.length - offset)];
        System.arraycopy(data, offset, chunk, 0, chunk.length);
        _chunks.add(chunk);
        return this;
    }

    public byte[] flush() {
        int length = 0;
        for (int i = 0; i < _chunks.size(); i++) {
            length += _chunks.get(i).length;
        }

        final byte[] all_data = new byte[length];

        int position = 0;
        for (int i = 0; i < _chunks.size(); i++) {
            final byte[] data = _chunks.get(i);

            System.arraycopy(data, 0, all_data, position, data.length);

            position += data.length;
        }

        _chunks.clear();
        return all_data;
    }
}
