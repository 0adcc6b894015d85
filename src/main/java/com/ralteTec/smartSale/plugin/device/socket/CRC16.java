package com.ralteTec.smartSale.plugin.device.socket;

/**
 * Running CRC-16/CCITT in its reflected form (polynomial 0x8408, initial value 0, no final XOR).
 * Because it is reflected, feeding the value of get() back in low byte first, as
 * PacketBuilder.writeU16 writes it, brings the register to 0, which is what check() tests.
 */
public class CRC16 {
    private static final int POLYNOMIAL = 0x8408;

    private int _crc = 0;

    public void write(byte b) {
        _crc ^= b & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            _crc = (_crc & 1) != 0 ? (_crc >>> 1) ^ POLYNOMIAL : _crc >>> 1;
        }
    }

    public void write(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            write(data[i]);
        }
    }

    public int get() {
        return _crc;
    }

    /**
     * True when the bytes fed in end with their own CRC.
     */
    public boolean check() {
        return _crc == 0;
    }
}
