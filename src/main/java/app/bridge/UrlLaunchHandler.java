/*
 * Dispatches Flutter method calls in two modes chosen by kind. Mode 0 sends "read", "write" and
 * "delete" to a SessionOperation on SessionVault's single-thread executor, so vault work leaves
 * the calling thread and runs in call order. Any other kind answers only "open", which hands an
 * https link to an app that can view it.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import messaging.SessionOperation;

public final class UrlLaunchHandler implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final int kind;

    public UrlLaunchHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (!Intrinsics.areEqual(method, "read") && !Intrinsics.areEqual(method, "write")
                        && !Intrinsics.areEqual(method, "delete")) {
                    result.notImplemented();
                } else {
                    Object arguments = call.arguments;
                    // A non-string argument, such as a missing one, reaches the operation as null.
                    String argument = arguments instanceof String ? (String) arguments : null;
                    // The result object goes to the operation and is not answered here.
                    SessionVault.executor.execute(new SessionOperation(this.context, method, argument, result, 1));
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(call, "call");
                if (!Intrinsics.areEqual(call.method, "open")) {
                    result.notImplemented();
                    return;
                }
                Object arguments = call.arguments;
                String url = arguments instanceof String ? (String) arguments : null;
                Context context = this.context;
                Intrinsics.checkNotNullParameter(context, "context");
                boolean opened = false;
                // Only https links with a host and without user info are handed to a browser
                if (url != null) {
                    Uri uri;
                    try {
                        uri = Uri.parse(url);
                    } catch (Exception exception) {
                        uri = null;
                    }
                    if (uri != null && Intrinsics.areEqual(uri.getScheme(), "https")) {
                        String host = uri.getHost();
                        if (host != null && host.length() != 0 && uri.getUserInfo() == null) {
                            try {
                                context.startActivity(new Intent("android.intent.action.VIEW", uri)
                                        .addCategory("android.intent.category.BROWSABLE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                opened = true;
                            } catch (ActivityNotFoundException | SecurityException exception) {
                                // No app can handle the link, or the start was not allowed; Dart
                                // receives false.
                                opened = false;
                            }
                        }
                    }
                }
                result.success(opened);
                return;
            }
        }
    }
}
