/*
 * Builds and reads BER-TLV data items. Parse splits a byte array into tags, put methods append to
 * a tag's value held in a byte stream, and value() encodes tag, length and value back into bytes.
 * Getters read the same stored bytes back as raw bytes, hex, BCD numbers, text, dates, times,
 * amounts or nested tags. Dates, times and BCD numbers are written as decimal digit strings turned
 * into bytes through hex, two digits per byte.
 */
package com.galvevik.sdk.hardware.reader.tlv;

import android.util.SparseArray;

import com.galvevik.sdk.hardware.reader.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BerTLVTag {
    private final static String CHARSET = "UTF-8";
    /**
     * Digits from these patterns are stored as BCD: a time of 13:45:07 becomes "134507" and then
     * the bytes 13 45 07.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    public static BerTLVParseResult Parse(byte[] tlvarray) {
        SparseArray<BerTLVTag> tlvs = new SparseArray<>();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(tlvarray);
            while (buffer.position() < tlvarray.length) {
                //read tag
                int tag = buffer.get() & 0xFF;
                // When the low five bits are all set, more tag bytes follow until one has its top
                // bit clear, and all the bytes form the tag number big-endian: 9F 02 gives 0x9F02.
                if ((tag & 0x1F) == 0x1F) {
                    ByteArrayOutputStream tagstream = new ByteArrayOutputStream();
                    tagstream.write(tag);
                    byte b;
                    do {
                        b = buffer.get();
                        tagstream.write(b);
                    } while ((b & 0x80) != 0);
                    tag = new BigInteger(1, tagstream.toByteArray()).intValue();
                }
                //read length
                int len = buffer.get() & 0xFF;
                // A set top bit means the low seven bits count the length bytes that follow: 81 C8
                // means one length byte and a length of 200.
                if ((len & 0x80) != 0) {
                    len = Math.abs(len - 0x80);
                    byte[] n = new byte[len];
                    buffer.get(n, 0, len);
                    len = new BigInteger(1, n).intValue();
                }
                if (len > 100000)
                    throw new IllegalArgumentException("invalid length of tag " + tag);
                //read value
                byte[] value = new byte[len];
                if (len != 0) {
                    buffer.get(value, 0, value.length);
                }
                // A repeated tag replaces the earlier one with the same number.
                tlvs.put(tag, new BerTLVTag(tag, value));
            }
        } catch (Exception e) {
            // Any error, such as a truncated buffer, a null array or the length limit, empties the
            // map, so callers get all tags or none.
            e.printStackTrace();
            tlvs.clear();
        }

        return new BerTLVParseResult(tlvs);
    }

    private final int mTag;
    private final ByteArrayOutputStream mBaos;

    public BerTLVTag(int nTag) {
        mTag = nTag;
        mBaos = new ByteArrayOutputStream();
    }

    private BerTLVTag(int nTag, byte[] nValue) {
        this(nTag);
        mBaos.write(nValue, 0, nValue.length);
    }

    public int getTag() {
        return mTag;
    }

    private byte[] getUnsigned(int value) {
        // Strips the leading zero byte that BigInteger adds to keep the sign positive: 0x9F02
        // gives 00 9F 02 and then 9F 02.
        byte[] temp = BigInteger.valueOf(value).toByteArray();
        if (temp[0] == 0)
            return Arrays.copyOfRange(temp, 1, temp.length);
        return temp;
    }

    public byte[] value() {
        byte[] data = mBaos.toByteArray();
        //Tag
        byte[] tag = getUnsigned(mTag);
        // If the first byte marks a multi-byte tag but the bytes do not end it, a zero byte is
        // appended so a parser can find the tag's end: 0x1F becomes 1F 00.
        if ((tag[0] & 0x1F) == 0x1F) {
            int offset = tag.length == 0 ? 1 : 0;
            offset += (tag.length <= 1 || (tag[tag.length - 1] & 0x80) != 0) ? 1 : 0;
            byte[] newtag = new byte[tag.length + offset];
            System.arraycopy(tag, 0, newtag, 0, tag.length);
            tag = newtag;
        }

        //Length
        byte[] length = null;
        // Short form for lengths under 128; longer ones use 0x80 plus a byte count, so 300 becomes
        // 82 01 2C.
        if (data.length < 0x80) {
            length = new byte[]{(byte) data.length};
        } else {
            byte[] encodelen = getUnsigned(data.length);
            length = new byte[1 + encodelen.length];
            length[0] = (byte) (0x80 | (encodelen.length & 0x7F));
            System.arraycopy(encodelen, 0, length, 1, encodelen.length);
        }

        ByteBuffer buffer = ByteBuffer.allocate(tag.length + length.length + data.length);
        buffer.put(tag);
        buffer.put(length);
        buffer.put(data);
        return buffer.array();
    }

    public BerTLVTag putByte(byte nByte) {
        mBaos.write(nByte);
        return this;
    }

    public BerTLVTag putArray(byte[] value) {
        mBaos.write(value, 0, value.length);
        return this;
    }

    public BerTLVTag putHex(String value) {
        return putArray(Utils.hexStringToByteArray(value));
    }

    public BerTLVTag putBCD(long value) {
        StringBuilder buffer = new StringBuilder(String.valueOf(value));
        // Pads the decimal digits to an even count: 123 becomes "0123" and then the bytes 01 23.
        while (buffer.length() % 2 != 0) {
            buffer.insert(0, '0');
        }
        return putHex(buffer.toString());
    }

    public BerTLVTag putString(String value, Charset nCharset) {
        byte[] temp = value.getBytes(nCharset);
        mBaos.write(temp, 0, temp.length);
        return this;
    }

    public BerTLVTag putString(String value) {
        return putString(value, Charset.forName(CHARSET));
    }

    public BerTLVTag putDate(Date date) {
        return putHex(DATE_FORMAT.format(date));
    }

    public BerTLVTag putTime(Date time) {
        return putHex(TIME_FORMAT.format(time));
    }

    public BerTLVTag putAmount(BigDecimal value) {
        // Writes the unscaled digits as text, not BCD, so 12.50 becomes the four characters
        // "1250".
        return putString(value.unscaledValue().toString());
    }

    public BerTLVTag putTLV(BerTLVTag value) {
        // Appends the other tag's full encoding, tag and length included, which getTLVs can split
        // out again.
        putArray(value.value());
        return this;
    }

    public byte[] getArray() {
        return mBaos.toByteArray();
    }

    public byte getByte() {
        // An empty value throws ArrayIndexOutOfBoundsException.
        return getArray()[0];
    }

    public String getHex() {
        // Whitespace is removed so the callers below can parse the hex text as a number.
        return Utils.byteArrayToHexString(getArray()).replaceAll("\\s", "");
    }

    public long getBCD() {
        // Reads the hex digits as a decimal number, so 01 23 gives 123; any nibble above 9 throws
        // NumberFormatException.
        return Long.parseLong(getHex());
    }

    public String getString(Charset nCharset) {
        return new String(getArray(), nCharset);
    }

    public String getString() {
        return getString(Charset.forName(CHARSET));
    }

    public Date getDate() throws ParseException {
        return DATE_FORMAT.parse(getHex());
    }

    public Date getTime() throws ParseException {
        return TIME_FORMAT.parse(getHex());
    }

    /*
    * Read decimal field with issuing system prescribed decimal point location
    * */
    public BigDecimal getAmount(int nDecimalLocation) {
        // Reads the bytes as BCD and places the decimal point: 00 12 50 with location 2 gives 1250
        // and then 12.50, and setScale keeps that same scale.
        return BigDecimal.valueOf(Long.parseLong(getHex()), nDecimalLocation).setScale(nDecimalLocation,
                RoundingMode.HALF_UP);
    }

    //Parse nested TLV data
    public List<BerTLVTag> getTLVs() {
        // An unparseable value yields an empty list rather than null, since Parse always hands a
        // non-null map to the result.
        return Parse(getArray()).getAll();
    }
}
