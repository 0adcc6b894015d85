/*
 * Checks SDK rules that need no reader or session. It covers how reversal contexts cut amounts and
 * combine card-input flags, how purchases map to tags and tax codes, and how terminal config and
 * contactless CVM limits are read. It also covers BER-TLV parsing and encoding, default reader
 * serials, signature timestamps across threads, bitmap receipt slicing, and location handling.
 * Each test builds its objects directly; only the location test starts a local processing server,
 * to see what a submitted payment carries.
 */
package com.galvevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.galvevik.sdk.entities.Purchase;
import com.galvevik.sdk.entities.ReaderSignatureData;
import com.galvevik.sdk.entities.TerminalConfig;
import com.galvevik.sdk.hardware.reader.ConfigUtils;
import com.galvevik.sdk.hardware.reader.ReaderInfo;
import com.galvevik.sdk.hardware.reader.Utils;
import com.galvevik.sdk.hardware.reader.tlv.BerTLVParseResult;
import com.galvevik.sdk.hardware.reader.tlv.BerTLVTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void returnAmountIsCutToTheCurrencyAndCardInputFlagsCombine() {
        ReversePaymentContext reverse = new ReversePaymentContext();
        // 10.129 becomes 10.12 for RUB and 10 for JPY, so the scale follows the currency and the
        // amount is truncated rather than rounded.
        reverse.setReturnAmount(10.129);
        reverse.setCurrency(PaymentController.Currency.RUB);
        assertEquals(new BigDecimal("10.12"), reverse.getReturnAmountBig());
        reverse.setCurrency(PaymentController.Currency.JPY);
        assertEquals(new BigDecimal("10"), reverse.getReturnAmountBig());

        // NFC is allowed before any flag is set; once setNFC(true) is called, CHIP is refused.
        assertTrue(reverse.useCardInputMethod(PaymentController.CardInputMethod.NFC));
        reverse.setNFC(true);
        assertTrue(reverse.getNFC());
        assertFalse(reverse.useCardInputMethod(PaymentController.CardInputMethod.CHIP));
        // The flags form a bitmask of each method's flag(), and CHIP | SWIPE replaces the earlier
        // NFC setting.
        reverse.setCardInputMethodFlags(PaymentController.CardInputMethod.CHIP.flag() | PaymentController.CardInputMethod.SWIPE.flag());
        // The copy keeps both the flags and the currency, since its amount is still cut the JPY
        // way to 10.
        ReversePaymentContext copy = new ReversePaymentContext(reverse);
        assertFalse(copy.useCardInputMethod(PaymentController.CardInputMethod.NFC));
        assertTrue(copy.useCardInputMethod(PaymentController.CardInputMethod.SWIPE));
        assertEquals(new BigDecimal("10"), copy.getReturnAmountBig());
    }

    @Test
    public void purchaseTagsAndTaxCodesGoIntoTheAuxData() throws Exception {
        // Building from fields stores each value as tag text: the price 150 becomes "150.0" and
        // VAT_20 is written as "1".
        Purchase coffee = Purchase.Build("Coffee", 150, 2, null, List.of(Purchase.TaxCode.VAT_20));
        Map<Integer, String> tags = coffee.getTags();
        assertEquals("Coffee", tags.get(Purchase.Tags.Title));
        assertEquals("150.0", tags.get(Purchase.Tags.Price));
        assertEquals("1", tags.get(Purchase.Tags.VAT));
        assertEquals(List.of(Purchase.TaxCode.VAT_20), coffee.getTaxCodes());

        Map<Integer, Object> byTag = new HashMap<>();
        byTag.put(Purchase.Tags.Title, "Tea");
        byTag.put(Purchase.Tags.Price, 90.5);
        byTag.put(Purchase.Tags.VAT, "2");
        // Building from a tag map works the other way: VAT tag "2" reads back as VAT_10, and the
        // numeric price is kept.
        Purchase tea = Purchase.Build(byTag);
        assertEquals(90.5, tea.getPrice(), 0);
        assertEquals(List.of(Purchase.TaxCode.VAT_10), tea.getTaxCodes());

        ReversePaymentContext reverse = new ReversePaymentContext();
        // Each purchase and the invoice tag return true when added, and all of them appear in the
        // aux data: two entries under Purchases and tag 1192 under Tags, keyed by its number as
        // text.
        assertTrue(reverse.putPurchase(coffee));
        assertTrue(reverse.putPurchase(tea));
        assertTrue(reverse.putInvoiceTag(1192, "A-17"));
        JSONObject aux = reverse.getAuxData();
        assertEquals(2, aux.getJSONArray("Purchases").length());
        assertEquals("A-17", aux.getJSONObject("Tags").getString("1192"));
    }

    @Test
    public void terminalConfigSectionsAndContactlessLimits() throws Exception {
        // TerminalConfig splits the account JSON into a terminal tag set, AIDs and CAPKs, while a
        // config built from an empty object has no global section.
        TerminalConfig config = new TerminalConfig(Fixture.account().getJSONObject("TerminalConfig"));
        assertEquals(Long.valueOf(300000), config.getTtkTerminalLimit());
        assertEquals("22", config.getTerminal().getTag("9F35"));
        assertEquals(2, config.getTerminal().getAllTags().size());
        assertEquals("A0000000031010", config.getAIDs().get(0).getTag("9F06"));
        assertEquals(List.of("A000000003|92"), config.getCAPKs());
        assertNull(new TerminalConfig(new JSONObject()).getGlobal());

        // The Visa limit of 100000 at two decimals is 1000.00; the two Visa maps differ only in
        // 9F69, and that alone switches checkCDCVM.
        ConfigUtils.setCDCVMLimits(context, new JSONObject().put("global", new JSONObject().put("visa_nocdcvm_limit", 100000)));
        HashMap<String, String> visa = new HashMap<>();
        visa.put("9F06", "A0000000031010");
        visa.put("9F6C", "0080");
        visa.put("9F69", "01000000000080");
        // While the card has CDCVM, 5000 is not over the limit.
        assertTrue(ConfigUtils.checkCDCVM(visa));
        assertFalse(ConfigUtils.checkCDCVMOverLimit(context, visa, 5000, 2));
        visa.put("9F69", "01000000000000");
        assertFalse(ConfigUtils.checkCDCVM(visa));
        // Without CDCVM the limit applies, so 1000 is allowed and 1000.01 is over.
        assertFalse(ConfigUtils.checkCDCVMOverLimit(context, visa, 1000, 2));
        assertTrue(ConfigUtils.checkCDCVMOverLimit(context, visa, 1000.01, 2));
        HashMap<String, String> mir = new HashMap<>();
        mir.put("9F06", "A0000006581010");
        mir.put("9F10", "0000000000000001");
        // A Mir card is judged by 9F10 instead, and with CDCVM even 1000000 passes.
        assertTrue(ConfigUtils.checkCDCVM(mir));
        assertFalse(ConfigUtils.checkCDCVMOverLimit(context, mir, 1_000_000, 2));
        // A Mir limit of 300000 means 3000.00; once 9F10 is changed the card falls under it, so
        // 3000 is allowed and 3000.01 is over.
        ConfigUtils.setCDCVMLimits(context, new JSONObject().put("global", new JSONObject().put("mir_nocdcvm_limit", 300000)));
        mir.put("9F10", "0000000000000000");
        assertFalse(ConfigUtils.checkCDCVMOverLimit(context, mir, 3000, 2));
        assertTrue(ConfigUtils.checkCDCVMOverLimit(context, mir, 3000.01, 2));
    }

    @Test
    public void berTlvParsesNestedTagsAndEncodesLongLengths() throws Exception {
        // The 6F template holds a nested 84 tag, and 9F02's six bytes read as an amount with two
        // decimals, 12345 → 123.45.
        byte[] data = Utils.hexStringToByteArray("6F 09 84 07 A0000000031010 9F02 06 000000012345 5F20 03 414243");
        BerTLVParseResult parsed = BerTLVTag.Parse(data);
        assertEquals(new BigDecimal("123.45"), parsed.find(0x9F02).getAmount(2));
        assertEquals("ABC", parsed.find(0x5F20).getString());
        assertEquals("A0000000031010", parsed.find(0x6F).getTLVs().get(0).getHex());
        // A tag whose declared length of 6 runs past the three bytes that follow gives no tags
        // rather than an error.
        assertTrue(BerTLVTag.Parse(Utils.hexStringToByteArray("9F0206000000")).getAll().isEmpty());

        // A 200-byte value needs the long length form, 81 followed by C8 (200), so the value
        // starts 9F1E 81 C8 and parses back to 200 bytes.
        byte[] value = new BerTLVTag(0x9F1E).putArray(new byte[200]).value();
        assertArrayEquals(Utils.hexStringToByteArray("9F1E81C8"), java.util.Arrays.copyOf(value, 4));
        assertEquals(200, BerTLVTag.Parse(value).find(0x9F1E).getArray().length);
        assertEquals(123, new BerTLVTag(0x9A).putBCD(123).getBCD());
    }

    @Test
    public void readerInfoSerialSignatureDataAndReceiptPieces() throws Exception {
        // The expected default serial is the Android ID's bytes XORed with the reader type name
        // repeated cyclically, written as lowercase hex.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123");
        byte[] mixed = "0123".getBytes();
        byte[] type = "P17".getBytes();
        for (int i = 0; i < mixed.length; i++) mixed[i] ^= type[i % type.length];
        assertEquals(Utils.byteArrayToHexString(mixed).toLowerCase(), ReaderInfo.DefaultSerialNumber(context, PaymentController.ReaderType.P17));
        assertEquals("1.0.0", new ReaderInfo().getFirmwareVersion());

        ReaderSignatureData signature = new ReaderSignatureData(PaymentController.ReaderType.D20).setReaderSerial("QP1");
        // The request timestamp runs to the second, and the salt is the same text with the dashes,
        // T and colons removed.
        assertTrue(signature.getTimestampStringRequest().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(signature.getTimestampStringRequest().replaceAll("[-T:]", ""), signature.getTimestampStringSalt());
        // Readers sign on their own threads at once; each gets its own timestamp's text.
        ReaderSignatureData other = new ReaderSignatureData(PaymentController.ReaderType.P17);
        // The other reader's timestamp is set to 0, so its salt must be the epoch's text; each
        // thread reads its own salt 20000 times, and any mismatch is counted.
        other.getTimestamp().setTime(0);
        String own = signature.getTimestampStringSalt();
        java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
        Thread[] signers = new Thread[2];
        for (int t = 0; t < signers.length; t++) {
            ReaderSignatureData data = t == 0 ? signature : other;
            String expected = t == 0 ? own : "19700101000000";
            signers[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) if (!expected.equals(data.getTimestampStringSalt())) wrong.incrementAndGet();
            });
            signers[t].start();
        }
        for (Thread t : signers) t.join();
        assertEquals(0, wrong.get());
        // awaitSignature is expected to return only after another thread calls setSignature, which
        // here happens 50 ms later.
        Thread signer = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            signature.setSignature("c2lnbg==");
        });
        signer.start();
        signature.awaitSignature();
        assertEquals("c2lnbg==", signature.getSignature());

        // Pieces are capped at a height of 100; with this image and a printing speed of 50, the
        // timeout multiplier comes to 5.
        BitmapReceiptBuilder receipt = new BitmapReceiptBuilder() {
            @Override
            public int getMaximumPieceHeight() {
                return 100;
            }

            @Override
            public int getPrintingSpeed() {
                return 50;
            }
        };
        // The 400 × 250 image is cut into three pieces of 100, 100 and 50 rows, and each piece is
        // 576 pixels wide.
        receipt.addImage(Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888), BitmapReceiptBuilder.TextAlignment.ALIGN_CENTER);
        assertEquals(5f, receipt.getTimeoutMultiplier(), 0);
        Bitmap[] pieces = receipt.getBitmap();
        assertEquals(3, pieces.length);
        assertEquals(576, pieces[0].getWidth());
        assertEquals(50, pieces[2].getHeight());

        // A text taller than the cap that comes first is a piece of its own.
        receipt.reset();
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setTextSize(30);
        // Six lines at size 30 are taller than the cap of 100, so the text stays whole as the
        // first piece and the 20-high image becomes a second piece.
        receipt.addText("1\n2\n3\n4\n5\n6", android.text.Layout.Alignment.ALIGN_NORMAL, paint);
        receipt.addImage(Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888), BitmapReceiptBuilder.TextAlignment.ALIGN_CENTER);
        pieces = receipt.getBitmap();
        assertEquals(2, pieces.length);
        assertTrue(pieces[0].getHeight() > 100);
        assertEquals(20, pieces[1].getHeight());
    }

    /** The most accurate location fix is kept and goes with every request. */
    @Test
    public void locationKeepsTheMostAccurateFixAndGoesWithOperations() throws Exception {
        // The submitted payment below takes its Location from this same LocationManager instance.
        LocationManager locations = LocationManager.getInstance();
        android.location.Location coarse = new android.location.Location("network");
        coarse.setLatitude(55.75);
        coarse.setLongitude(37.61);
        coarse.setAccuracy(50);
        android.location.Location fine = new android.location.Location(coarse);
        fine.setLatitude(55.7558);
        fine.setAccuracy(5);
        locations.onLocationChanged(fine);
        // The coarser 50 m fix arrives after the 5 m fix and does not replace it.
        locations.onLocationChanged(coarse);
        assertEquals(55.7558, locations.getCurrentLocation().getLatitude(), 0);

        try (standin.processing.ProcessingServer server = Fixture.server()) {
            SessionData session = new SessionData();
            session.setEmail(Fixture.LOGIN);
            session.setPassword(Fixture.PASSWORD);
            session.setProcessing(server.url(), false);
            PaymentContext payment = new PaymentContext();
            payment.setAmount(10);
            payment.setCurrency(PaymentController.Currency.RUB);
            // The server sees the kept fix's latitude and its accuracy of 5 under Location.
            APIClient.Payment.submit(context, session, 7, payment, PaymentController.PaymentInputType.SWIPE, null,
                    "5100000000000008=3001101", null);
            JSONObject sent = server.transactions().get(0).getJSONObject("Location");
            assertEquals(55.7558, sent.getDouble("Latitude"), 0);
            assertEquals(5, sent.getDouble("Accuracy"), 0);
        }

        // Six minutes on the fix has expired, and the next one is taken whatever its accuracy.
        ReflectionHelpers.setField(locations, "mLocationUpdated", new java.util.Date(System.currentTimeMillis() - 6 * 60_000));
        assertNull(locations.getCurrentLocation());
        // After expiry, the 50 m fix is accepted even though it is worse than the expired one.
        locations.onLocationChanged(coarse);
        assertEquals(55.75, locations.getCurrentLocation().getLatitude(), 0);
    }
}
