package messaging;

import android.content.Context;

import app.bridge.SessionVault;

import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 1: one read, write or delete of Dart's session through the shared vault. It runs on the vault
 * thread and replies on the main thread; a storage failure replies as a channel error.
 */
public final class SessionOperation implements Runnable {
    public final Context context;
    public final String method;
    public final String argument;
    public final MethodChannel.Result result;
    public final int kind;

    public SessionOperation(Context context, String method, String argument, MethodChannel.Result result, int kind) {
        this.context = context;
        this.method = method;
        this.argument = argument;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1: {
                Object value = null;
                Exception failure = null;
                try {
                    SessionVault vault = SessionVault.Companion.getInstance(this.context);
                    if ("read".equals(this.method)) {
                        value = vault.load();
                    } else if ("write".equals(this.method) && this.argument != null) {
                        vault.save(this.argument);
                    } else {
                        // delete, and a write of no string, leave no session behind.
                        vault.clear();
                    }
                } catch (Exception exception) {
                    failure = exception;
                }
                final Object reply = value;
                final Exception error = failure;
                SessionVault.mainHandler.post(() -> {
                    if (error == null) {
                        result.success(reply);
                    } else {
                        result.error("session_storage_unavailable", error.getMessage(), null);
                    }
                });
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + this.kind);
        }
    }
}
