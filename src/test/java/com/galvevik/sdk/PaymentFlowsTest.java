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
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import standin.processing.ProcessingServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {
    private final PaymentController controller = PaymentController.getInstance();
    private final Fixture.Recorder recorder = new Fixture.Recorder();
    private Context context;
    private ProcessingServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Fixture.server();
        controller.setProcessingHost(server.url());
        controller.setCredentials(Fixture.LOGIN, Fixture.PASSWORD);
        assertTrue(controller.auth(context).isValid());
        controller.setPaymentControllerListener(recorder);
        controller.setSingleStepEMV(false);
        Fixture.pairReader();
    }

    @After
    public void tearDown() {
        controller.disable();
        controller.setPaymentControllerListener(null);
        controller.setReaderType(context, null, null);
        server.close();
    }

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
        payment.setAcquirerCode("A1");
        return payment;
    }

    @Test
    public void chipPaymentWithPinAndTwoApplications() throws Exception {
        startP17(true);
        recorder.application = 1;
        controller.startPayment(context, payment(250.5, "order-1"));
        recorder.expect("WAITING_FOR_CARD");
        QPOSService.present(Fixture.chip("1234", Fixture.VISA, Fixture.MIR));
        recorder.expect("EMV_TRANSACTION_STARTED", "SELECT [" + Fixture.VISA + ", " + Fixture.MIR + "]",
                "PIN_REQUEST", "PIN_ENTERED", "STARTED", "FINISHED");

        assertFalse(recorder.result.isRequiresSignature());
        JSONObject made = server.transactions().get(0);
        assertEquals("427638******5678", made.getJSONObject("Card").getString("PanMasked"));
        assertEquals("MIR", made.getJSONObject("EMVData").getString("APP"));
        assertEquals("CHIP", made.getString("InputType"));
        assertEquals(recorder.result.getTranId(), made.getString("ID"));
    }
}
