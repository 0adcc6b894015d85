/*
 * Checks shared helpers: named text encodings, the byte builder, the CRC16 checker, and the JSON
 * forms of errors and async results. Each test stands alone and uses only the objects it creates.
 */
package com.ralteTec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralteTec.smartSale.plugin.device.socket.CRC16;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Test
    public void encodingsResolveByNameAndRoundTripTheirCodePages() {
        assertSame(Encoding.ASCII, Encoding.resolve("ASCII"));
        assertSame(Encoding.Binary, Encoding.resolve("Binary"));
        // UTF-8 resolves to the same Binary instance, not to an encoding of its own.
        assertSame(Encoding.Binary, Encoding.resolve("UTF-8"));
        String text = "Итого: 150 ₽ Ёё";
        Encoding cp866 = Encoding.resolve("CP866");
        Encoding cp1251 = Encoding.resolve("CP1251");
        assertEquals("CP866", cp866.name);
        assertEquals("CP1251", cp1251.name);
        // Each single-byte code page gives its own bytes for the same letters, so the two arrays
        // differ.
        assertArrayEquals(new byte[] {(byte) 0x88, (byte) 0xE2}, cp866.getBytes("Ит"));
        assertArrayEquals(new byte[] {(byte) 0xC8, (byte) 0xF2}, cp1251.getBytes("Ит"));
        // The test expects the ruble sign, and only it, to come back as a NUL character after the
        // round trip, while the Cyrillic letters survive.
        assertEquals("Итого: 150 ? Ёё".replace('?', '\0'), cp866.getString(cp866.getBytes(text)));
        assertEquals("Итого: 150 ? Ёё".replace('?', '\0'), cp1251.getString(cp1251.getBytes(text)));
    }

    @Test
    public void byteBuilderLaysOutFieldsAndEmptiesOnFlush() {
        ByteBuilder builder = new ByteBuilder().writeField(5, new byte[] {1, 2}).writeUInt16(0x1234);
        // writeField lays out the tag 5, then the length 2 as two little-endian bytes 2, 0, then
        // the data; writeUInt16 stores 0x1234 low byte first as 0x34, 0x12.
        assertArrayEquals(new byte[] {5, 2, 0, 1, 2, 0x34, 0x12}, builder.flush());
        // Only {3} comes back: flush emptied the builder, and write with 2 takes the bytes from
        // index 2 onward.
        assertArrayEquals(new byte[] {3}, builder.write(new byte[] {1, 2, 3}, 2).flush());
    }

    @Test
    public void crc16ChecksItselfAndMatchesTheKnownValue() {
        CRC16 crc = new CRC16();
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        crc.write(data, 0, data.length);
        // 0x2189 is the value this CRC gives for the nine ASCII digits, so the test pins both the
        // polynomial and the bit order.
        assertEquals(0x2189, crc.get());
        assertFalse(crc.check());
        int value = crc.get();
        // Appending the CRC low byte first, then the high byte, makes check() true over the whole
        // stream; before that it is false.
        crc.write((byte) value);
        crc.write((byte) (value >> 8));
        assertTrue(crc.check());
    }

    @Test
    public void errorsAndFailureResultsHaveTheirJsonShape() throws Exception {
        RalteTecError error = new RalteTecError(new RalteTecException("Request failed", "code-7",
                new EOFException()));
        assertEquals("RalteTecError", error.getString("__object_type__"));
        assertEquals("RalteTecException", error.getString("name"));
        assertEquals("Request failed", error.getString("message"));
        assertEquals("code-7", error.getString("code"));
        assertTrue(error.isNull("data"));
        JSONObject cause = error.getJSONObject("cause");
        // A cause without a message still converts, with an empty one.
        assertEquals("EOFException", cause.getString("name"));
        assertEquals("", cause.getString("message"));
        assertTrue(cause.isNull("cause"));
        // The two-string constructors put the first string in name and the second in message and
        // leave code null; a third argument fills cause.
        RalteTecError named = new RalteTecError("Timeout", "No answer");
        assertEquals("Timeout No answer true", named.getString("name") + " " + named.getString("message") + " " + named.isNull("code"));
        named = new RalteTecError("Timeout", "No answer", new EOFException());
        assertEquals("Timeout No answer true", named.getString("name") + " " + named.getString("message") + " " + named.isNull("code"));
        assertEquals("EOFException", named.getJSONObject("cause").getString("name"));

        JSONObject failed = AsyncResult.Failed("NAME", "text");
        assertEquals("{\"success\":false,\"name\":\"NAME\",\"message\":\"text\",\"stack\":\"\"}", failed.toString());
        JSONObject original = new JSONObject().put("a", 1);
        // Success adds success true to a copy and leaves the passed object without that key.
        assertEquals("{\"a\":1,\"success\":true}", AsyncResult.Success(original).toString());
        assertFalse(original.has("success"));
    }
}
