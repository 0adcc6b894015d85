/*
 * Drives complete card operations through PaymentController with a P17 reader whose cards are
 * presented through QPOSService.present. Each step the controller reports to its listener is
 * checked in order by Fixture.Recorder. setUp authenticates, registers the recorder, turns
 * single-step EMV off and pairs the reader. tearDown disables the controller and drops the
 * listener so the next test starts clean. Each test checks both the event sequence and what the
 * server stored: masked card, input type, operation, state and amount.
 */
package com.galvevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dspread.xpos.QPOSService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;


@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest extends Fixture.ServerTest {
    /**
     * Before an operation, tests set the recorder's application, inputType and confirmSchedule
     * fields to choose the listener's answers; result holds the outcome of the last finished
     * operation.
     */
    private final Fixture.Recorder recorder = new Fixture.Recorder();

    @Before
    public void setUp() throws Exception {
        // A valid auth is a precondition for every test here, because payments use the account's
        // acquirer and limits.
        assertTrue(controller.auth(context).isValid());
        controller.setPaymentControllerListener(recorder);
        // Single-step EMV starts off; the contactless test is the only one that turns it on.
        controller.setSingleStepEMV(false);
        Fixture.pairReader();
    }

    @After
    public void tearDown() {
        controller.disable();
        controller.setPaymentControllerListener(null);
    }

    /**
     * Order matters here: the reader type and custom params are set before initPaymentSession and
     * enable, and the helper waits for the whole connect-and-init sequence before any operation
     * starts.
     */
    private void startP17(boolean noTup) throws Exception {
        controller.setReaderType(context, PaymentController.ReaderType.P17, Fixture.READER);
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("NOTUP", noTup);
        controller.setCustomReaderParams(params);
        controller.initPaymentSession();
        controller.enable();
        recorder.expect("CONNECTED", "START_INIT", "BATTERY 87", "INIT_SUCCESSFULLY");
    }

    private PaymentContext payment(double amount, String extId) {
        PaymentContext payment = new PaymentContext();
        payment.setAmount(amount);
        payment.setCurrency(PaymentController.Currency.RUB);
        payment.setExtID(extId);
        // A1 is the acquirer code the account lists for card payments.
        payment.setAcquirerCode("A1");
        return payment;
    }

    @Test
    public void chipPaymentWithPinAndTwoApplications() throws Exception {
        startP17(true);
        // Application 1 picks the second of the two offered applications, which is why the server
        // records MIR as the chosen app.
        recorder.application = 1;
        controller.startPayment(context, payment(250.5, "order-1"));
        recorder.expect("WAITING_FOR_CARD");
        // The chip card carries PIN 1234 and two applications, and the SELECT event lists them in
        // the order given here.
        QPOSService.present(Fixture.chip("1234", Fixture.VISA, Fixture.MIR));
        recorder.expect("EMV_TRANSACTION_STARTED", "SELECT [" + Fixture.VISA + ", " + Fixture.MIR + "]",
                "PIN_REQUEST", "PIN_ENTERED", "STARTED", "FINISHED");

        assertFalse(recorder.result.isRequiresSignature());
        JSONObject made = server.transactions().get(0);
        // Only a masked PAN is stored, showing the first six and last four digits.
        assertEquals("427638******5678", made.getJSONObject("Card").getString("PanMasked"));
        assertEquals("MIR", made.getJSONObject("EMVData").getString("APP"));
        assertEquals("CHIP", made.getString("InputType"));
        // The transaction ID in the listener's result is the ID the server assigned.
        assertEquals(recorder.result.getTranId(), made.getString("ID"));
    }

    @Test
    public void contactlessPaymentUnderAndOverTheLimit() throws Exception {
        startP17(false);
        // With single-step EMV on, every payment here first asks for the input type and lists NFC,
        // CHIP and SWIPE.
        controller.setSingleStepEMV(true);
        recorder.inputType = PaymentController.PaymentInputType.NFC;
        // 999.99 is under the Visa no-CDCVM limit and 1000.01 is over it: 100000 at two decimals
        // is 1000.00.
        controller.startPayment(context, payment(999.99, "nfc-1"));
        recorder.expect("INPUT_TYPE [NFC, CHIP, SWIPE]", "WAITING_FOR_CARD");
        QPOSService.present(Fixture.contactless(false));
        recorder.expect("NFC_TRANSACTION_STARTED", "STARTED", "FINISHED");

        controller.startPayment(context, payment(1000.01, "nfc-2"));
        recorder.expect("INPUT_TYPE [NFC, CHIP, SWIPE]", "WAITING_FOR_CARD");
        // The same over-limit amount fails with contactless(false) but succeeds with
        // contactless(true), so the card alone decides the outcome.
        QPOSService.present(Fixture.contactless(false));
        recorder.expect("NFC_TRANSACTION_STARTED", "ERROR NFC_LIMIT_EXCEEDED");

        controller.startPayment(context, payment(1000.01, "nfc-3"));
        recorder.expect("INPUT_TYPE [NFC, CHIP, SWIPE]", "WAITING_FOR_CARD");
        QPOSService.present(Fixture.contactless(true));
        recorder.expect("NFC_TRANSACTION_STARTED", "STARTED", "FINISHED");
        // Only nfc-1 and nfc-3 reach the server; the over-limit attempt is stopped before anything
        // is submitted.
        assertEquals(2, server.transactions().size());

        // Answering the input-type question with SWIPE and then tapping a card is refused as
        // NFC_NOT_ALLOWED.
        recorder.inputType = PaymentController.PaymentInputType.SWIPE;
        controller.startPayment(context, payment(10, "nfc-4"));
        recorder.expect("INPUT_TYPE [NFC, CHIP, SWIPE]", "WAITING_FOR_CARD");
        QPOSService.present(Fixture.contactless(true));
        recorder.expect("ERROR NFC_NOT_ALLOWED");
    }

    @Test
    public void giftCardIsActivatedAndItsBalanceReadBySwipe() throws Exception {
        startP17(true);
        // 300.129 is cut, not rounded, to two places for RUB, so the activation is stored as
        // 300.12 rather than 300.13.
        controller.activateGiftCard(context, new GiftCardActivationContext(true)
                .setAmount(new java.math.BigDecimal("300.129")).setCurrency(PaymentController.Currency.RUB));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("6006490000000123"));
        recorder.expect("STARTED", "FINISHED");
        assertEquals("GIFT_CARD_ACTIVATION", recorder.result.getTransactionItem().getOperation());
        assertEquals(300.12, recorder.result.getTransactionItem().getAmount(), 0);

        // A balance inquiry by swipe reads back the activated 300.12 and needs no signature.
        controller.startBalanceInquiry(context, PaymentController.Currency.RUB, "A1");
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("6006490000000123"));
        recorder.expect("STARTED", "FINISHED");
        assertEquals(300.12, recorder.result.getTransactionItem().getAmount(), 0);
        assertTrue(recorder.result.isRequiresSignature() == false);

        controller.startBalanceInquiry(context, PaymentController.Currency.RUB, "A1");
        recorder.expect("WAITING_FOR_CARD");
        // A chip card is refused for the balance inquiry with EMV_NOT_ALLOWED.
        QPOSService.present(Fixture.chip(null, Fixture.VISA));
        recorder.expect("ERROR EMV_NOT_ALLOWED");
    }

    private String paidBySwipe(double amount) throws Exception {
        controller.startPayment(context, payment(amount, "sale"));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        recorder.expect("STARTED", "FINISHED");
        // Swipe sales are expected to need a signature, unlike the chip-and-PIN sale above.
        assertTrue(recorder.result.isRequiresSignature());
        return recorder.result.getTranId();
    }

    private ReversePaymentContext reverse(String transactionId, PaymentController.ReverseAction action, double amount) {
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID(transactionId);
        reverse.setAction(action);
        reverse.setReturnAmount(amount);
        reverse.setCurrency(PaymentController.Currency.RUB);
        return reverse;
    }

    @Test
    public void cancelNeedsNoCardAndReturnReadsTheSameCard() throws Exception {
        startP17(true);
        String cancelled = paidBySwipe(100);
        // A cancel goes to the server without asking for a card, and a partial cancel of 40 out of
        // 100 is accepted.
        controller.reversePayment(context, reverse(cancelled, PaymentController.ReverseAction.CANCEL, 40));
        recorder.expect("STARTED", "FINISHED");
        assertEquals("CANCEL", recorder.result.getTransactionItem().getOperation());
        assertEquals(40, recorder.result.getTransactionItem().getAmount(), 0);
        controller.reversePayment(context, reverse(cancelled, PaymentController.ReverseAction.CANCEL, 100));
        recorder.expect("ERROR SERVER_ERROR");

        String returned = paidBySwipe(80);
        // The day is closed before the return, and unlike a cancel, the return waits for the same
        // card to be swiped.
        server.closeDay();
        controller.reversePayment(context, reverse(returned, PaymentController.ReverseAction.RETURN, 30));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        recorder.expect("STARTED", "FINISHED");
        assertEquals("RETURN", recorder.result.getTransactionItem().getOperation());
        assertEquals(30, recorder.result.getTransactionItem().getAmount(), 0);

        // 30 of the 80 has already been returned, so another 60 exceeds the remaining 50; the
        // error comes only after the card is read.
        controller.reversePayment(context, reverse(returned, PaymentController.ReverseAction.RETURN, 60));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        recorder.expect("ERROR INVALID_AMOUNT");
        // An unknown transaction ID fails before any card is asked for.
        controller.reversePayment(context, reverse("none", PaymentController.ReverseAction.CANCEL, 1));
        recorder.expect("ERROR NO_SUCH_TRANSACTION");
    }

    @Test
    public void regularPaymentConfirmsItsScheduleThenReadsTheCard() throws Exception {
        startP17(true);
        java.util.Calendar start = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        start.set(2027, java.util.Calendar.JANUARY, 10, 0, 0, 0);
        // The schedule runs monthly on day 31 at 09:30 from a start in mid-month, for three runs
        // of 500, so the confirmation reports 3 runs totalling 3 × 500 = 1500.0.
        RegularPaymentContext regular = new RegularPaymentContext()
                .setRepeatType(RegularPaymentContext.RepeatType.MONTHLY).setDay(31).setTime(9, 30)
                .setStartDate(start.getTime()).setEndType(RegularPaymentContext.EndType.COUNT).setRepeatCount(3);
        regular.setAmount(500);
        regular.setCurrency(PaymentController.Currency.RUB);

        controller.startPayment(context, regular);
        recorder.expect("CONFIRM_SCHEDULE 3 1500.0", "WAITING_FOR_CARD");
        // The first run falls on day 31 of the start month, and the second is moved to day 28
        // because the next month is shorter.
        assertEquals("2027-01-31T09:30:00", APIClient.formatDate(recorder.steps.get(0).getKey()));
        assertEquals("2027-02-28T09:30:00", APIClient.formatDate(recorder.steps.get(1).getKey()));
        QPOSService.present(Fixture.swipe("5100000000000008"));
        recorder.expect("STARTED", "FINISHED");
        assertEquals("SCHEDULE", recorder.result.getTransactionItem().getOperation());

        // Declining the schedule ends the operation with EMV_CANCEL before any card is asked for.
        recorder.confirmSchedule = false;
        controller.startPayment(context, regular);
        recorder.expect("CONFIRM_SCHEDULE 3 1500.0", "ERROR EMV_CANCEL");
        // setRepeatCount changes the same context; a count of 0 is refused by the server, and this
        // is reported first as SCHEDULE_FAILED and then as the operation error.
        controller.startPayment(context, regular.setRepeatCount(0));
        recorder.expect("SCHEDULE_FAILED SERVER_ERROR", "ERROR SERVER_ERROR");
    }

    @Test
    public void attachCardDeferredKeepsTheCardAndOtherwiseLinksIt() throws Exception {
        startP17(true);
        // A deferred attach keeps the raw reader data and the reader type on the context and
        // submits nothing, so FINISHED comes with no transaction item.
        AttachCardContext deferred = new AttachCardContext().setDeferred(true).setCurrency(PaymentController.Currency.RUB);
        controller.attachCard(context, deferred);
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.swipe("5100000000000008"));
        recorder.expect("FINISHED");
        assertEquals(null, recorder.result.getTransactionItem());
        assertEquals("5100000000000008=3001101", deferred.getReaderData());
        assertEquals(PaymentController.ReaderType.P17, deferred.getDeferredReaderType());
        assertTrue(server.transactions().isEmpty());

        controller.attachCard(context, new AttachCardContext().setCurrency(PaymentController.Currency.RUB));
        recorder.expect("WAITING_FOR_CARD");
        // Without deferral, the chip card is read and linked on the server as LINK_CARD.
        QPOSService.present(Fixture.chip(null, Fixture.VISA));
        recorder.expect("EMV_TRANSACTION_STARTED", "STARTED", "FINISHED");
        assertEquals("LINK_CARD", recorder.result.getTransactionItem().getOperation());
    }

    @Test
    public void declinedCardCardTimeoutAndReaderDisconnectEndInTheirErrors() throws Exception {
        startP17(true);
        // The server declines 6000 but still stores the attempt, marked DECLINED.
        controller.startPayment(context, payment(6000, "too-much"));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.chip(null, Fixture.VISA));
        recorder.expect("EMV_TRANSACTION_STARTED", "ERROR EMV_DECLINED");
        assertEquals("DECLINED", server.transactions().get(0).getString("StateDisplay"));

        controller.startPayment(context, payment(10, "timeout"));
        recorder.expect("WAITING_FOR_CARD");
        // Presenting no card lets the wait run out, which is reported as CARD_TIMEOUT.
        QPOSService.present(null);
        recorder.expect("CARD_TIMEOUT");

        controller.startPayment(context, payment(10, "unplugged"));
        recorder.expect("WAITING_FOR_CARD");
        // Unplugging the reader during the wait is reported as DISCONNECTED.
        QPOSService.unplug();
        recorder.expect("DISCONNECTED");
    }

    @Test
    public void p17OverUsbConnectsToTheAttachedReader() throws Exception {
        // With no USB device attached, init fails right after START_INIT and there is no CONNECTED
        // event.
        controller.setReaderType(context, PaymentController.ReaderType.P17, PaymentController.USB_READER_ADDRESS);
        controller.initPaymentSession();
        controller.enable();
        recorder.expect("START_INIT", "INIT_FAILED");
        controller.disable();

        // A USB device is built with its name and vendor ID set directly on its fields, and it is
        // registered with permission granted; after that, the same setup connects and initialises.
        android.hardware.usb.UsbDevice device = org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class);
        org.robolectric.util.ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004");
        org.robolectric.util.ReflectionHelpers.setField(device, "mVendorId", 2965);
        org.robolectric.Shadows.shadowOf((android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        controller.setReaderType(context, PaymentController.ReaderType.P17, PaymentController.USB_READER_ADDRESS);
        controller.enable();
        recorder.expect("CONNECTED", "START_INIT", "BATTERY 87", "INIT_SUCCESSFULLY");
        // The connect thread watches for unplugging only after the reader has reported in; the
        // disconnect in tearDown must come after that.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("QposUsbConnectThread")) thread.join(5000);
    }
}
