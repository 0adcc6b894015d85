/*
 * Shows a full-screen PIN pad in its own task and exchanges package-scoped broadcasts with the
 * rest of the app. Callers start it with the intent from Build, then drive it with sendInput and
 * sendDismiss. Its receiver acts only on intents that carry this process's random token. Once the
 * pad is laid out, it sends its key layout, XOR-masked with a repeating byte key, to a
 * PinPadViewInitializedReceiver. The receiver is registered in onCreate and removed in onDestroy,
 * so inputs sent outside that window reach nothing.
 */
package com.galvevik.sdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class PinPadActivity extends Activity {
    private static final String ACTION = "com.galvevik.sdk.ui.PinPadActivity";
    private static final String INTENT_ARGS = "Args";
    private static final String ACTION_DISMISS = String.format("%s.%s", PinPadActivity.class.getCanonicalName(), "DISMISS");

    private static final String ACTION_INPUT = String.format("%s.%s", PinPadActivity.class.getCanonicalName(), "INPUT");
    private static final String ARG_INPUT = "INPUT";
    private static final String ARG_TOKEN = "TOKEN";
    /**
     * Generated once per process, so only intents built by localIntent in this process pass
     * isLocal.
     */
    private static final long TOKEN = new SecureRandom().nextLong();

    private static Intent localIntent(final Context context, final String action) {
        return new Intent(action).setPackage(context.getPackageName()).putExtra(ARG_TOKEN, TOKEN);
    }

    private static boolean isLocal(final Intent intent) {
        // A missing token extra defaults to ~TOKEN, which always differs from TOKEN (e.g. TOKEN 5
        // gives a default of -6), so an intent without the extra is rejected.
        return intent.getLongExtra(ARG_TOKEN, ~TOKEN) == TOKEN;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a Service, start this activity.
     */
    static Intent Build(final Context context, final PinPadArgs args) {
        Intent intent = new Intent(context, PinPadActivity.class);
        intent.putExtra(INTENT_ARGS, args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static void sendDismiss(final Context context) {
        context.sendBroadcast(localIntent(context, ACTION_DISMISS));
    }

    static void sendInput(final Context context, final int input) {
        context.sendBroadcast(localIntent(context, ACTION_INPUT).putExtra(ARG_INPUT, input));
    }

    private PinPadView pinPadView;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction() != null ? intent.getAction() : "";
            // The token is checked before any action, so outside broadcasts are ignored; a missing
            // action becomes the empty string and matches neither branch.
            if (!isLocal(intent)) return;
            if (ACTION_DISMISS.equals(action)) {
                finishAndRemoveTask();
            } else if (ACTION_INPUT.equals(action)) {
                // A missing input extra is passed on as 0.
                pinPadView.setInput(intent.getIntExtra(ARG_INPUT, 0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final PinPadArgs args;
        // API 33 and later use the typed getSerializableExtra; older versions need the untyped
        // call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            args = getIntent().getSerializableExtra(INTENT_ARGS, PinPadArgs.class);
        else
            args = (PinPadArgs) getIntent().getSerializableExtra(INTENT_ARGS);

        pinPadView = new PinPadView(this);
        // Both options are applied before the view is attached, ahead of the first layout pass
        // that triggers the report below.
        if (args.isWithDelButton()) pinPadView.drawDelButton();
        if (args.isRandomizeNums()) pinPadView.randomizeNums();
        pinPadView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the key layout is reported once
                        // and not on every later layout pass.
                        pinPadView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        PinPadViewInitializedReceiver.sendInitialized(PinPadActivity.this, pinPadView.getD20LayoutKeys());
                    }
                }
        );
        setContentView(pinPadView);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INPUT);
        filter.addAction(ACTION_DISMISS);
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    static class PinPadViewInitializedReceiver extends BroadcastReceiver {
        private static final String ARG_DATA = "DATA";
        private static final String ACTION_INITIALIZED = String.format("%s.%s", PinPadViewInitializedReceiver.class.getCanonicalName(), "INITIALIZED");
        private static final byte[] MAGIC = "kD8ScNGfCtpYxIyC".getBytes(StandardCharsets.UTF_8);
        static void sendInitialized(final Context context, final String data) {
            final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            // XORs each UTF-8 byte with MAGIC, repeating its 16 bytes; onReceive applies the same
            // XOR, which restores the original string.
            for (int i = 0; i < bytes.length; i++)
                bytes[i] ^= MAGIC[i % MAGIC.length];
            context.sendBroadcast(localIntent(context, ACTION_INITIALIZED).putExtra(ARG_DATA, bytes));
        }

        /**
         * Unlike the activity's own receiver, this one is registered by the caller, who must also
         * unregister it.
         */
        public void register(final Context context) {
            final IntentFilter filter = new IntentFilter(ACTION_INITIALIZED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(this, filter);
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (ACTION_INITIALIZED.equals(intent.getAction()) && isLocal(intent)) {
                final byte[] bytes = intent.getByteArrayExtra(ARG_DATA);
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] ^= MAGIC[i % MAGIC.length];
                onPinInitialized(new String(bytes, StandardCharsets.UTF_8));
            }
        }

        /**
         * Empty by default; subclasses override it to receive the decoded layout string.
         */
        protected void onPinInitialized(String data) {

        }
    }
}
