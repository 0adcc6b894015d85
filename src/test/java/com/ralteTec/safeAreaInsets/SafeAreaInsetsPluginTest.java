/*
 * Checks that a subscription to the safe-area inset plugin is answered at once with the current
 * insets and again whenever the web view's window insets change. The pixel values are divided by
 * the display density, and each change is also announced to the page as a `safeAreaUpdated` event.
 */
package com.ralteTec.safeAreaInsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sysanex.front.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaInsetsPluginTest {
    @Test
    public void subscriberGetsCurrentAndLaterInsetsInDp() throws Exception {
        CordovaHost host = new CordovaHost();
        String first = host.exec("SafeAreaInsets", "onSafeAreaInsetsApplied");
        CordovaHost.Result initial = host.result(first);
        // The callback is kept open, so later inset changes reach the same callback id.
        assertTrue(initial.keep);
        assertEquals("{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0,\"keyboard\":0}", initial.json().toString());

        // With a density of 2, the pixel insets below become 63 → 32 (31.5 rounded up), 10 → 5, 40
        // → 20 and 600 → 300. The IME inset is reported as `keyboard` and is not added to
        // `bottom`.
        host.activity.getResources().getDisplayMetrics().density = 2f;
        View view = host.webView.getView();
        ViewCompat.dispatchApplyWindowInsets(view, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(10, 0, 0, 40))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
                .build());
        CordovaHost.Result changed = host.result(first);
        assertEquals("{\"top\":32,\"right\":0,\"bottom\":20,\"left\":5,\"keyboard\":300}", changed.json().toString());
        // The page event is loaded through the main looper, so it shows up only after pending
        // tasks run.
        CordovaHost.idle();
        assertEquals("javascript:window.dispatchEvent(new Event('safeAreaUpdated'))",
                shadowOf((WebView) host.webView.getEngine().getView()).getLastLoadedUrl());

        String second = host.exec("SafeAreaInsets", "onSafeAreaInsetsApplied");
        // A new subscriber replaces the old one, whose callback is released. The new subscriber
        // gets the current insets straight away.
        assertFalse(host.result(first).keep);
        assertEquals(32, host.result(second).json().getInt("top"));
    }
}
