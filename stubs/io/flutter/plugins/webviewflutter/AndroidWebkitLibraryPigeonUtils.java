// Stand-in for the webview_flutter plugin's pigeon error factory (unreached ActionRunnable kinds 2-3).
package io.flutter.plugins.webviewflutter;

public class AndroidWebkitLibraryPigeonUtils {
    /** An error with code, message and details. */
    public static Exception createError(String code, String message, String details) {
        return new IllegalStateException(code + ": " + message + (details.isEmpty() ? "" : " (" + details + ")"));
    }
}
