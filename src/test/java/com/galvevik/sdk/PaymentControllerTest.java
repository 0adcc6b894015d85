/*
 * Checks PaymentController's account-level calls against the local processing server that
 * Fixture.ServerTest provides. It covers authentication with good, wrong and unreachable
 * credentials, lookup of transactions by external ID and by RRN, saving and restoring the session
 * through a parcelled Bundle, and listing paired Bluetooth readers. The lookup tests post their
 * sales directly through APIClient.Payment.submit, so no reader or listener is involved.
 */
package com.galvevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Parcel;

import com.galvevik.sdk.entities.APIAuthResult;
import com.galvevik.sdk.entities.Account;
import com.galvevik.sdk.hardware.reader.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest extends Fixture.ServerTest {

    /** A swiped card's payment straight to the server, as the operation submits it. */
    private void paid(String extId, double amount) {
        PaymentContext payment = new PaymentContext();
        payment.setAmount(amount);
        payment.setCurrency(PaymentController.Currency.RUB);
        payment.setExtID(extId);
        SessionData session = new SessionData();
        session.setEmail(Fixture.LOGIN);
        session.setPassword(Fixture.PASSWORD);
        session.setProcessing(server.url(), false);
        // The assertion fails the calling test at once if the server rejects a sale, so later
        // lookups can rely on every posted sale being stored.
        assertTrue(APIClient.Payment.submit(context, session, 7, payment, PaymentController.PaymentInputType.SWIPE,
                "QPOS_MINI", "5100000000000008=3001101", null).isValid());
    }

    @Test
    public void authIsValidInvalidOrUnreachable() throws Exception {
        // A valid auth loads the account: its card acquirers, its currency code and the Visa
        // no-CDCVM limit, which ConfigUtils then reads back from the context as 100000.
        APIAuthResult result = controller.auth(context);
        assertTrue(result.isValid());
        Account account = result.getAccount();
        assertEquals("Coffee House", account.getClientName());
        assertEquals(Map.of("A1", "First Bank"), account.getAcquirersByMethods().get(PaymentController.PaymentMethod.CARD));
        assertEquals(PaymentController.Currency.RUB, PaymentController.Currency.getCurrencyByCode(account.getCurrencyCode()));
        assertEquals(100000, ConfigUtils.getNoCDCVMVisaLimit(context));

        // A login the server doesn't know and a known login with a wrong password each give a
        // result that is not valid, rather than null.
        controller.setCredentials("cashier:other-shop", Fixture.PASSWORD);
        assertFalse(controller.auth(context).isValid());
        controller.setCredentials(Fixture.LOGIN, "wrong");
        assertFalse(controller.auth(context).isValid());

        // Binding port 0 and then closing the socket leaves a local port that nothing listens on,
        // so the connection is refused and auth returns null instead of an invalid result.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        controller.setProcessingHost("http://127.0.0.1:" + closedPort);
        controller.setCredentials(Fixture.LOGIN, Fixture.PASSWORD);
        assertNull(controller.auth(context));
    }

    @Test
    public void historyFindsNoneOneOrSeveralTransactions() throws Exception {
        // Two sales share order-2, so the lookup by that external ID must return both, while
        // order-9 matches none.
        paid("order-1", 100);
        paid("order-2", 200);
        paid("order-2", 300);

        assertEquals(0, controller.getTransactionByExtID(context, "order-9").getTransactions().size());
        assertEquals(100, controller.getTransactionByExtID(context, "order-1").getTransactions().get(0).getAmount(), 0);
        assertEquals(2, controller.getTransactionByExtID(context, "order-2").getTransactions().size());
        // Index 2 is the third posted sale, the one for 300, so its RRN must lead back to amount
        // 300.
        String rrn = server.transactions().get(2).getString("RRN");
        assertEquals(300, controller.getTransactionByRRN(context, rrn).getTransactions().get(0).getAmount(), 0);
    }

    @Test
    public void sessionSurvivesSaveAndRestore() throws Exception {
        // A sale is posted first so that the restored session has something to find.
        paid("order-1", 100);
        controller.auth(context);
        controller.setReaderType(context, PaymentController.ReaderType.P17, Fixture.READER);
        Bundle state = new Bundle();
        controller.onSaveInstanceState(state);
        // Writing the Bundle to a Parcel and reading it back checks that the saved state survives
        // real marshalling, not just an in-memory Bundle.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);

        // With the credentials and reader cleared the lookup finds nothing, which shows that the
        // later hit comes from the restored state.
        controller.setCredentials(null, null);
        controller.setReaderType(context, null, null);
        assertTrue(controller.getTransactionByExtID(context, "order-1").getTransactions().isEmpty());

        // An empty Bundle restores nothing, so the reader type stays null until the parcelled
        // state is given.
        controller.onCreate(context, new Bundle());
        assertNull(controller.getReaderType());
        controller.onCreate(context, restored);
        assertEquals(PaymentController.ReaderType.P17, controller.getReaderType());
        assertEquals(1, controller.getTransactionByExtID(context, "order-1").getTransactions().size());
    }

    @Test
    public void bluetoothDevicesAreThePairedOnes() {
        Fixture.pairReader();
        assertEquals(Fixture.READER, controller.getBluetoothDevices(context).get(0).getAddress());
        // Disabling the adapter empties the list even though the reader is still paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(controller.getBluetoothDevices(context).isEmpty());
    }
}
