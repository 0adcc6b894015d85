/*
 * Checks that LogFactory gives one Logger per name and that entries logged before a callback is
 * set are kept and reach that callback. The first kept result carries both earlier entries in
 * order; a later entry arrives as a separate kept result.
 */
package com.sysanex.front.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sysanex.front.CordovaHost;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void entriesReachTheCallbackAsBatchesBeforeAndAfterItIsSet() {
        CordovaHost host = new CordovaHost();
        Logger logger = LogFactory.getInstance("com.example.driver");
        // A second lookup with the same name must return the identical instance.
        assertSame(logger, LogFactory.getInstance("com.example.driver"));

        logger.info("started");
        logger.error("failed", "paper out");
        // The context's id "log1" is the callback id under which the host collects the batches.
        logger.setCallbackContext(new CallbackContext("log1", host.webView));
        logger.warn("low paper");

        // Blocks until two results have arrived for "log1" and removes them from the host.
        List<CordovaHost.Result> batches = host.results("log1", 2);
        assertTrue(batches.get(0).keep && batches.get(1).keep);
        // Each entry maps its level to the message; error adds detailedMessage.
        assertEquals("[{\"info\":\"started\"},{\"error\":\"failed\",\"detailedMessage\":\"paper out\"}]", batches.get(0).payload);
        assertEquals("[{\"warn\":\"low paper\"}]", batches.get(1).payload);
    }
}
