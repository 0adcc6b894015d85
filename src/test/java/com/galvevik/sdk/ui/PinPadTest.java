/*
 * Runs a chip-and-PIN payment on a D20 reader. It checks that the controller starts
 * PinPadActivity, that the PIN goes through its PinPadView, and that the pad finishes once the
 * payment completes. It uses the shared PaymentController instance with a local processing server
 * bound to it. The finally block disables the controller, removes the listener and clears the
 * reader type, so the shared instance carries no state into other tests.
 */
package com.galvevik.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.Fixture;
import com.galvevik.sdk.PaymentContext;
import com.galvevik.sdk.PaymentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.processing.ProcessingServer;

@RunWith(RobolectricTestRunner.class)
public class PinPadTest {
    @Test
    public void d20PinPadIsOpenedKeyedAndDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentController controller = PaymentController.getInstance();
        Fixture.Recorder recorder = new Fixture.Recorder();
        try (ProcessingServer server = Fixture.serverFor(controller)) {
            controller.auth(app);
            controller.setPaymentControllerListener(recorder);
            // The D20 is given no reader address, and its connect sequence has no battery report.
            controller.setReaderType(app, PaymentController.ReaderType.D20, null);
            controller.initPaymentSession();
            controller.enable();
            recorder.expect("CONNECTED", "START_INIT", "INIT_SUCCESSFULLY");

            PaymentContext payment = new PaymentContext();
            payment.setAmount(120);
            payment.setCurrency(PaymentController.Currency.RUB);
            controller.startPayment(app, payment);
            recorder.expect("WAITING_FOR_CARD");
            // The PIN request starts the pin pad activity, and the test builds and sets up that
            // activity itself from the started intent.
            QPOSService.present(Fixture.chip("4321", Fixture.VISA));
            recorder.expect("PIN_REQUEST");

            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(PinPadActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<PinPadActivity> pad = Robolectric.buildActivity(PinPadActivity.class, started).setup();
            recorder.expect("EMV_TRANSACTION_STARTED", "PIN_ENTERED", "STARTED", "FINISHED");
            // Idling the main looper lets the activity's finish run before it is checked.
            shadowOf(Looper.getMainLooper()).idle();

            PinPadView view = ReflectionHelpers.getField(pad.get(), "pinPadView");
            // The view's input field is 4 once the four-digit PIN 4321 has been entered.
            assertEquals(4, (int) ReflectionHelpers.getField(view, "input"));
            assertEquals(11, view.getD20LayoutKeys().split(";").length); // ten digits and the delete key
            assertTrue(pad.get().isFinishing());
            assertEquals(120, server.transactions().get(0).getDouble("Amount"), 0);
            // The reader serial sent to the server is lowercase hex, matching the form of
            // ReaderInfo's default serial.
            assertTrue(server.transactions().get(0).getJSONObject("ReaderInfo").getString("serialNumber").matches("[0-9a-f]+"));
        } finally {
            controller.disable();
            controller.setPaymentControllerListener(null);
            controller.setReaderType(app, null, null);
        }
    }
}
